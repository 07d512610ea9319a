/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it start
 * intents for play, pause, stop, skip and rewind. Title, time text and buttons are updated from
 * the service broadcasts this activity receives between onStart and onStop. The playlist is either
 * built in onCreate from four parallel string-array resources or, when Playlist.isExpandable says
 * so, loaded or expanded by Radio10303_PlaylistManager, whose broadcasts return the result through
 * getCurrentPlaylist. A per-track context menu offers track info, fetched by a background
 * TrackInfoTask and shown in two managed dialogs, and setting the track as a ringtone,
 * notification or alarm sound once write-settings and storage permissions are granted. Repeat and
 * shuffle choices are kept in a shared preferences file and copied onto both this activity's
 * playlist and the service's.
 */
package com.mivorio.dev137436.app215343;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity displays a list of audio items that playback on stream or local
 */
public class Radio10303 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {

    /**
     * Ids for the managed dialogs opened with showDialog and dropped with removeDialog.
     * onCreateDialog builds each dialog once and onPrepareDialog runs on every show. For
     * DIALOG_GETTING_TRACK_INFO that preparation is what starts the lookup. DIALOG_TRACK_INFO
     * displays the result.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and stored in
     * permissionRequestCode. requestMediaPermission and onRequestPermissionsResult each map them
     * to a RingtoneManager type, so the three values must stay distinct. Two of them equal the
     * dialog ids, which is harmless because permissions and dialogs use separate id spaces.
     */
    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * media request that was pending before the screen opened.
     */
    private static final int REQUEST_CODE_SET_SYSTEM_SETTINGS = 50;

    private static boolean firstLaunch = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True while the info dialog should show its content. showTrackInfo sets it, and the dialog's
     * OK and cancel handlers clear it. onPrepareDialog fills the views only while it is true.
     * onCreate reads the restored value to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Text shown in the info dialog's sections; onPrepareDialog hides a section whose string is
     * null or empty. showTrackInfo sets artist, album and year to empty strings, so after one of
     * its lookups only the title, shoutcast and description sections can appear.
     */
    String trackInfoTitle ;
    String trackInfoAlbum ;
    String trackInfoArtist ;
    String trackInfoYear ;
    String trackInfoShoutcast ;
    String trackInfoDescription ;
    /**
     * Inflated in onCreateDialog. onPrepareDialog reads it to fill the sections, and
     * onSaveInstanceState reads it to capture the description scroll position. trackInfoDialog
     * keeps the same dialog so updateTrackInfoDialog can refill it without showDialog.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Vertical offset of the info dialog's ScrollView. onSaveInstanceState captures it from the
     * live view, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets it
     * to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
     * the task. It is saved as a parcelable, so a lookup interrupted by recreation starts again.
     * It is cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel handler and cancelTrackInfoRequest
     * can stop it with cancel(true).
     */
    TrackInfoTask infoTask;
    /**
     * volatile because track-info callbacks write it. The value is compared with a stream URI in
     * differsFromLastBadHtml; when they match, no stream query is made for that stream. It is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes through Radio10303_PlaylistManager rather than straight from
     * resources. onRestart uses it to reload or re-expand, and onStop uses it to save the list to
     * file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection that finds a bound service starts
     * playback at item 0 and then clears the flag. onCreate resets it to false on every creation.
     */
    private boolean needsRefresh;
    private boolean configChanging;
    protected RecyclerView recycler ;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose expanded action view serves as the progress indicator. It is null
     * until onCreateOptionsMenu finds it and stays null when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can expand the action once the item exists. It is saved in the instance
     * state so the indicator survives recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for manager-backed
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Like the other receivers, this is set to null when unregistered in onStop, so the null check
     * in onStart registers it again on the next start and never twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The visibility the blink runnable applies on its next tick. The runnable inverts it after
     * each tick.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private CacheObserver cacheObserver;
    /**
     * -1 until onCreate resolves it through AppNameHelper. It names the app in the fallback share
     * text "listening to <app name>".
     */
    int defaultNameRes = -1;
    /**
     * titleText, timeText and seekBar are found by id only when first needed by their setters.
     * onStop sets titleText and seekBar to null so they are looked up again after a restart.
     */
    private TextView titleText;
    /**
     * The last text passed to setTitleText, recorded even when the title view is missing. It is
     * saved with the instance state and reapplied in onCreate, and the broadcast handlers compare
     * it with the no-track placeholder.
     */
    private String statusText;
    private TextView timeText;
    private SeekBar seekBar;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 in both fields means no permission request is pending. permissionItemPos holds the list
     * position of the item.
     */
    private int permissionRequestCode = -1;
    private int permissionItemPos = -1;
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast reused by showToast. Its text is replaced and it is shown again, so a new message
     * replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;

    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * The control buttons are cached after their first lookup by id. A missing button is tolerated
     * everywhere it is used.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is true from the bindService
     * call until onStop. Together they stop onStart and playTrack from binding a second time and
     * tell onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * These flags decide which context-menu entries onTrackContextMenu adds and which of those
     * onContextItemSelected acts on. All of them start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Created when the activity is constructed, on the main thread, so every runnable posted to it
     * runs on the UI thread. It moves dialog work out of onPrepareDialog and out of task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display recorded in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    private CacheSyncTask syncTask;
    /**
     * The list the adapter shows. It is replaced by playlists arriving from the manager, and by
     * the service's own instance when onServiceConnected finds the two are the same list, so index
     * and state are then shared with the service.
     */
    private Playlist playlist;

    // Toggles the visibility of the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current blinkVisible and then inverts it, so the time text
            // alternates between visible and invisible. startBlinking posts the runnable and
            // stopBlinking removes it and forces the text visible. The null check covers ticks
            // that arrive before the time view has been looked up.
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler, the music_controls stub and the content
        // ad layout that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // Apply the background color to controls
        if (backColor != Color.WHITE) {
            toolbarColor = backColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio10303_activity_title);

        // Inflating the stub removes it from the hierarchy, so the stub is found only on the first
        // pass through a freshly set content view. The button lookups below work either way
        // because they search the whole view tree.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id it has in its own layout file.
            stub.setInflatedId(View.NO_ID);
            View rootView = stub.inflate();
            if (rootView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button is looked up only if it is not already cached. Each button found gets this
        // activity as its click listener, and onClick then dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // There is no null check here, so audio_main must contain R.id.recycler. A fixed-size
        // recycler does not re-measure itself when the adapter's content changes.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Specifying this as a fixed size improves performance, if applicable
        recycler.setHasFixedSize(true);
        // Use right layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once per instance; later calls keep the first value.
        if(defaultNameRes == -1) {
            defaultNameRes = AppNameHelper.getDefaultNameRes(this);
        }

        // The keys here must match onSaveInstanceState exactly, including LastBad7Html.
        // restoringTrackInfo is true when a lookup was running or the info dialog was open.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running, and a saved showingTrackInfo means
            // the info dialog was open. Either one counts as restoring.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default, so a bundle saved while the dialog was closed restores the
            // description at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTitleText stores statusText again and writes it into track_title if that view
            // exists.
            if(statusText != null) {
                setTitleText(statusText);
            }
            // Restored so that a refresh still running before recreation shows its progress again
            // once onCreateOptionsMenu finds the refresh item.
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        // There are three cases. If the manager is still working, its result arrives later by
        // broadcast. If the playlist is not expandable, it is built here from resources. Otherwise
        // the manager is asked to load the saved file.
        if (Radio10303_PlaylistManager.isLoading(this)) {
            // Only a fresh start asks Playlist.isExpandable. After recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
           // If the manager is expanding rather than loading, progress is shown. Before the menu
           // exists this only sets startProgress.
           if(Radio10303_PlaylistManager.isExpanding(this)) {
               showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this);
            if (!playlistExpandable) {
                // Builds the playlist on the main thread from the packaged resource arrays, with
                // no manager and no file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio10303/radio_playlist_215343_137436_10303";
                expander.status = Playlist.PlaylistExpander.ExpanderStatus.RUNNING;
                Resources resources = getResources();
                // The four arrays are parallel, so entry i of each describes track i. Any missing
                // array or any length mismatch leaves items null. For example, 5 files with 4
                // titles gives a playlist with no items.
                String[] fromUris = resources.getStringArray(R.array.Radio10303_track_files);
                String[] titles = resources.getStringArray(R.array.Radio10303_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio10303_track_descriptions);
                String[] mediaTypes = resources.getStringArray(R.array.Radio10303_track_types);
                expander.items = null;
                expander.status = Playlist.PlaylistExpander.ExpanderStatus.RUNNING;
                if (fromUris != null && titles != null && descriptions != null && mediaTypes != null
                        && fromUris.length == titles.length && fromUris.length == descriptions.length
                        && fromUris.length == mediaTypes.length) {

                    expander.items = new ArrayList<AudioItem>(fromUris.length);
                    int count = fromUris.length;
                    for (int i = 0; i < count && expander.status != Playlist.PlaylistExpander.ExpanderStatus.CANCELLED; i++) {
                        String fromUri = fromUris[i];
                        // valueOf throws IllegalArgumentException unless the type string exactly
                        // matches an AudioItem.MediaType constant name, and that would abort
                        // onCreate.
                        AudioItem.MediaType mediaType = AudioItem.MediaType.valueOf(mediaTypes[i]);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = fromUri;
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.mediaType = mediaType;
                        AudioItem item = builder.build();
                        expander.items.add(item);
                    }
                }
                // The finished expander gets the current time as its timestamp and the shuffle
                // mode from getPlaylistMode. Repeat is OFF whatever was saved. The class name is
                // stored as owner, one of the fields syncWithServicePlaylist compares.
                expander.timestamp = System.currentTimeMillis();
                expander.status = Playlist.PlaylistExpander.ExpanderStatus.DONE;
                expander.updateType = Playlist.UpdateType.AUTOMATIC;
                expander.mode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                // Attaches or updates the adapter and scrolls to the saved list position.
                refreshList();
            }
            else {
                // The playlist is loaded from file with a max age of one day, 1000 × 60 × 60 × 24
                // = 86,400,000 ms. 0 is passed instead when track-info state is being restored.
                long maxAge = 0l;
                if(!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 1000l * 60 * 60 * 24;
                }
                startPlaylistLoad(maxAge);
                // Manager-backed playlists keep the refresh item in the options menu.
                needRefreshAction = true;
            }
        }

        // Volume keys adjust the music stream while this activity has focus, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if(defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the colour from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this once per id until removeDialog is used. The progress dialog is
        // removed after every lookup, so it is rebuilt each time. The info dialog is kept and only
        // refilled.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog owns the view. It is kept so
                // onPrepareDialog and onSaveInstanceState can reach its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            // Both OK and cancel clear showingTrackInfo, so saved state no longer
                            // reports the dialog as open and onPrepareDialog stops filling it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                // Kept so updateTrackInfoDialog can rerun onPrepareDialog on this instance.
                trackInfoDialog = dialog;
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown during a lookup. Cancelling it, for example with
                // back, stops the task, drops the item and removes the dialog, so the next
                // showDialog builds a new one and prepares a new lookup. If no task is set,
                // cancelling only dismisses the dialog.
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, not only the first. Because of that, each
        // showDialog(DIALOG_GETTING_TRACK_INFO) starts exactly one lookup for the current
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            // When showingTrackInfo is false, the views keep whatever they showed last.
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string, so
                    // the title line is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, shoutcast, description) has a
                // heading, a divider line and a text view. All three are shown or hidden together
                // according to whether the section's string is non-empty. Any of them missing from
                // the layout is skipped on its own.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Same visibility rule as the artist section, applied to the album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Same visibility rule, applied to the year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Same visibility rule, applied to the stream statistics that showTrackInfo
                // composes.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The description section is the only one that restores a scroll position, because
                // it is the one expected to overflow the ScrollView.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) heading.setVisibility(View.VISIBLE);
                    if(line != null) line.setVisibility(View.VISIBLE);
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the ScrollView has been laid out
                            // with the new text. Without the post, the scroll would run against
                            // the previous content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null) heading.setVisibility(View.GONE);
                    if(line != null) line.setVisibility(View.GONE);
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // The item is captured in a final local so each callback reports on the item that was
            // asked about, even if pendingItem changes before the task finishes.
            final AudioItem audioItem = pendingItem;
            if(audioItem != null) {
                // A live stream is queried over the network unless its URI equals lastBadHtml. In
                // that case an empty result is shown at once.
                if (audioItem.mediaType.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        // Both callbacks go through showTrackInfo, which posts its UI work to the
                        // handler, so it does not matter which thread the task calls back on.
                        // badRadioHtml also records its value in lastBadHtml, which then
                        // suppresses queries for a stream with that URI.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoAvailable(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void badRadioHtml(String badHtml) {
                                lastBadHtml = badHtml;
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        // The task is stored in infoTask before it runs, so the progress dialog's
                        // cancel handler can stop it.
                        streamTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingItem = audioItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoAvailable(StreamInfo info) {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void badRadioHtml(String badHtml) {
                            lastBadHtml = badHtml;
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    };
                    // An asset item is read through a file descriptor from the APK assets,
                    // prefixed with playlist.assetFolder when that is non-empty. For example,
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if(audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String assetFolder = playlist.assetFolder;
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other non-stream item goes to the remote task, which is given its
                        // URI.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no pending item, for example after recreation once the lookup had finished,
                // the progress dialog is removed on the next pass of the main loop instead of
                // spinning forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }

        }
    }

    /**
     * Refills the track-info dialog from the fields, as showDialog does through onPrepareDialog.
     */
    void updateTrackInfoDialog() {
        if(trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * Stops a running lookup; the dialogs are left to the caller.
     */
    void cancelTrackInfoRequest() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
    }

    /**
     * Forgets the lookup and its item, without cancelling anything.
     */
    void resetTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Clears the lookup state right away, on whichever thread calls it. The UI work is posted: it
     * removes the progress dialog, composes the fields and shows the info dialog. The comparison
     * with StreamInfo.empty() is by reference, so only null or that exact instance takes the plain
     * branch.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        resetTrackInfoState();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info != null && info != StreamInfo.empty()) {
                        // A song title reported by the stream goes two line breaks under the item
                        // title. For example, item "Jazz Radio" with song "Blue" gives "Jazz
                        // Radio", an empty line, then "Blue".
                        String separator = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines built from format strings: online if status is non-zero and
                        // offline if it is 0, then current and unique listeners, peak listeners,
                        // max listeners and bitrate.
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        // Without stream data the title is the item title and the shoutcast text
                        // is empty, which hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item. Artist, album and year
                    // are blanked above, so those sections are hidden.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that is not equal to lastBadHtml. When lastBadHtml
     * equals the URI, or the URI is null, the result is false and no stream query is made.
     */
    private boolean differsFromLastBadHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio10303_activity_title);
    }

    @Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onTrackClick(int pos) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if(pos >= 0) {
            playTrack(pos);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int pos) {
        // Each entry's group id names the action and its item id carries the list position;
        // onContextItemSelected reads both back. An invalid position gives an empty menu with no
        // header.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the item exists. onContextItemSelected
                // handles it by setting pendingItem and showing the progress dialog.
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1, ringtone, also requires a phone radio, because hasTelephony is false only
            // for PHONE_TYPE_NONE devices.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            // Groups 2 (notification), 3 (alarm) and 4 (share) depend only on their allowed flags.
            if (notificationAllowed) {
                contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }


        	if (shareAllowed) {
                contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
        	}
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction the share item is forced into the toolbar with an icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. If a refresh started before
        // the menu existed, startProgress is set and the progress view is expanded now.
        if(needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgress) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the reference makes later showRefreshAction calls only set startProgress.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the already-inflated menu through its own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for items not handled here, and those are passed to the base class at
        // the end.
        boolean result = false;
        switch (item.getItemId()) {
            // Saves the scroll position first so refreshList can return there once the expanded
            // playlist arrives. It then re-expands the list from resources.
            case R.id.refresh:
                result = true;
                savePosition();
                loadDefaultPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; the choice is applied
                // to the service and stored in preferences.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle items leave result false, so the base class also receives them after the
            // mode has been stored.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Stops through a service intent, so nothing happens until the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String subject = "";
                String text = "";
                // When the service has a track, the text is the listening_to string around the
                // now-playing text, then the shareable URI after a space. If the now-playing text
                // is empty or equals the no_track placeholder, only the URI is shared.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    text = audioService.getNowPlayingText();
                    if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, text);
                        text = subject;
                    }
                    else {
                        text = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.hasShareableUri()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getNowPlayingText(item2);
                }
                // When nothing produced text, the share names the app instead.
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getName(this, defaultNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
        }

        if(!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu's item id is the list position, and -1 marks entries that do not belong
        // to this activity, so those go to the base class.
        boolean result = true;
        int groupId = item.getGroupId();
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                // The ringtone, notification and alarm entries share one flow. If the app may
                // write system settings, it goes straight to the storage permission. Otherwise it
                // first asks for write-settings and stores the type and position for
                // onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestMediaPermission(WRITE_PERMISSION_REQUEST_RINGTONE, pos);
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_RINGTONE, pos);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestMediaPermission(WRITE_PERMISSION_REQUEST_NOTIFICATION, pos);
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_NOTIFICATION, pos);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestMediaPermission(WRITE_PERMISSION_REQUEST_ALARM, pos);
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_REQUEST_ALARM, pos);
                    }
                }
                break;
            case 4:
                // Shares the text for a single item using the same formatting as the menu share. A
                // missing playlist or item shows an error toast instead.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if(playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            String text = getNowPlayingText(item2);
                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getName(this, defaultNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Setting pendingItem before showDialog matters, because onPrepareDialog reads it
                // to pick and start the lookup task.
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if(item2 != null) {
                        item2.mediaType.isLiveStream();
                        this.pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Group 11 downloads and autoplays, and group 12 downloads without playing.
                // Non-downloadable items and live streams are skipped. A bound cache service is
                // called directly; otherwise a DOWNLOAD intent carries the URI and the AUTOPLAY
                // flag.
                if(this.playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if(item2 != null && item2.isDownloadable() && !item2.mediaType.isLiveStream()) {
                        if(this.cacheService != null) {
                            cacheService.startDownload(item2.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app215343.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if(item2 != null && item2.isDownloadable() && !item2.mediaType.isLiveStream()) {
                        if(this.cacheService != null) {
                            cacheService.startDownload(item2.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app215343.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Asks FileDownloader to cancel the transfer for this URI. This needs a bound
                // cache service to read the item's cache status.
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if(item2 != null) {
                        // Only a download that is running gets cancelled
                        AudioCacheService service = cacheService;
                        String fromUri = item2.uri;
                        if (service.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheStatus status = service.cache.getStatus(fromUri);
                            if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev137436.app215343.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", fromUri);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both start playback at the chosen position through playTrack.
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(pos);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen
                // position is its current index. Any other item leaves playback untouched.
                if(audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Resets saved progress for the chosen item. If it is the service's current item,
                // the service position is reset too. Otherwise only the cache service's stored
                // progress is set to 0. The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean updatePosition = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        updatePosition = true;
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }
                    } else if (cacheService != null) {
                        updatePosition = true;
                        cacheService.setProgress(playlist.getUri(pos), 0);
                    }
                    if (updatePosition) {
                        // If stopped, just clear the track position
                        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached copy of the item, directly or through a DELETE intent to
                // AudioCacheService when it is not bound.
                if(this.playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if(item2 != null) {
                        if(cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app215343.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playlist state each time the activity leaves the
        // foreground. refreshList later scrolls back to the saved listIndex.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, canWrite is checked directly because that
        // screen's result code carries no answer. If writing is now allowed and a request is
        // pending, the storage-permission step continues for the same type and position. Otherwise
        // the pending request is dropped.
        if (requestCode == REQUEST_CODE_SET_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemPos != -1) {
                    requestMediaPermission(permissionRequestCode, permissionItemPos);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemPos = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return from the stopped state. Status
        // EXPANDED re-expands from resources. Status SAVED reloads the file with a one-day max
        // age, 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening to long.
        // Other statuses do nothing.
        if(playlistExpandable) {
            AdsManager.refresh();
            PlaylistStatus playlistStatus = Radio10303_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.loadDefaultPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The connection sets
        // audioService when it connects, so until then audioService may be null or left over from
        // before onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent playbackIntent = new Intent("com.mivorio.dev137436.app215343.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.mivorio.dev137436.app215343.extra.PLAYER_TYPE", 3);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered on every start because onStop unregisters them and sets
        // them to null. The null checks prevent registering twice.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215343.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215343.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app215343.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On the first start the service is not yet connected, so this does nothing;
        // onServiceConnected calls it again.
        updatePlaybackUi();

    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written to file unless the manager is already saving.
        if(playlistExpandable && !Radio10303_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even when only a bind was requested, since bindService had been called. Both
        // flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the setters look them up again after a restart.
        titleText = null;
        seekBar = null;
        // Collapses the refresh progress and clears startProgress.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any running lookup and drops its item before the activity goes away.
        cancelTrackInfoRequest();
        pendingItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when present, so a restored null means no lookup was running.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the key is absent and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
            View sView = trackInfoView.findViewById(R.id.scrollview);
            if(sView != null) {
                trackInfoScrollY = sView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. The next onPause
        // clears the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
	}

    private void updatePlaybackUi() {
        // Does nothing unless the service is bound and holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                // The title is rewritten only when titleText is null. That is the case after
                // onStop or playTrack, or before the first lookup, so a title set by broadcasts is
                // not overwritten.
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // The service returns -1 when it has no position, and that shows as 0:00.
                int current = audioService.getPosition();
                if(current != -1) {
                    setTimeText(TimeFormatter.format(current));
                }
                else {
                    setTimeText("0:00");
                }
                // While playing, progressUpdater is scheduled one second from now and then
                // reschedules itself.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs once a second while the service plays. It copies the position into the seek bar, when
     * one has been found, and into the time text. It stops rescheduling itself once playback is no
     * longer playing, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if(current != -1) {
                        seekBar.setProgress(current);
                        setTimeText(formatTime(current));
                    }
                    else {
                        seekBar.setProgress(current);
                        setTimeText("0:00");
                    }
                    // Repeat this runnable every 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    getRadioPlaybackAllowed();
                    int current = audioService.getPosition();
                    if(current != -1) {
                        setTimeText(formatTime(current));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    // Repeat this runnable every 1 second
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    } ;

    private void updateControlButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this playlist. In every other case play
        // is shown, including when another playlist is playing. The stop button is not changed.
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app215343.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app215343.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service as rewind and
                // skip. Otherwise they only move the local current index and redraw the list,
                // without starting playback.
                boolean isPlayingThis = isPlayingThisPlaylist();
                if (isPlayingThis) {
                    Intent prevIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if(playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (id == R.id.next) {
                boolean isPlayingThis = isPlayingThisPlaylist();
                if (isPlayingThis) {
                    Intent nextIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if(playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows a toast naming the new mode.
                Playlist.Mode mode = getPlaylistMode();
                if(mode == Playlist.Mode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Priority order is the saved preference, then the playlist's mode, then the service's mode,
     * then SEQUENTIAL. valueOf throws if the saved name is not a Playlist.Mode constant. The
     * preferences file is the one setPlaylistMode writes.
     */
    private Playlist.Mode getPlaylistMode() {
        String modeName = getSharedPreferences("com.mivorio.dev137436.app215343.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.Mode result = modeName != null ? Playlist.Mode.valueOf(modeName) : null;
        if(result == null) {
            if(playlist != null) {
                result = playlist.mode;
            }
            else {
                if(audioService != null) {
                    result = audioService.getPlaylistMode();
                }
                else {
                    result = Playlist.Mode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads only the preference; the playlist's own repeatMode is not consulted. With nothing
        // saved the result is OFF.
        String modeName = getSharedPreferences("com.mivorio.dev137436.app215343.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored. The single toast is created once and has its text
        // replaced on later calls.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeString) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(timeString);
        }
    }

    private void setTitleText(String titleString) {
        // statusText is updated even when the view is missing, so onSaveInstanceState and the
        // broadcast checks always see the latest title.
        this.statusText = titleString;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(titleString);
        }
    }

    /**
     * The mode goes to the service, to the local playlist and to preferences. commit writes
     * synchronously, so the next getRepeatMode already sees the value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app215343.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Compares with isSame rather than by reference, so an equivalent copy of this playlist held
     * by the service still counts. Without a service or a playlist the result is false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if(audioService != null && this.playlist != null) {
            result = this.playlist.isSame(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Before Android M apps may write system settings without asking, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending type and position first, because the answer arrives later in
     * onActivityResult. Cancel, back or the negative button clear the pending state.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemPos) {
        permissionRequestCode = permissionType;
        permissionItemPos = itemPos;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package and
                                // returns with REQUEST_CODE_SET_SYSTEM_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app215343"));
                                startActivityForResult(intent, REQUEST_CODE_SET_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                    permissionRequestCode = -1;
                                    permissionItemPos = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemPos = -1;
                    }
                }
        );
    }

    private void requestMediaPermission(int permissionType, int itemPos) {
        // The type and position are stored before any dialog, because the permission result
        // arrives later in onRequestPermissionsResult and reads them from these fields.
        permissionRequestCode = permissionType;
        permissionItemPos = itemPos;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the user
                                        // presses OK, not from the parameter.
                                        ActivityCompat.requestPermissions(Radio10303.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemPos = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemPos = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType
                );
            }
        } else {
            // Permission has already been granted
            switch(permissionType) {
                // When storage permission is already granted, the item is set right away and the
                // pending state is cleared.
                case WRITE_PERMISSION_REQUEST_RINGTONE:
                    setAsMedia(itemPos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsMedia(itemPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM:
                    setAsMedia(itemPos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemPos = -1;
        }
    }

    /**
     * The item position comes from permissionItemPos, stored before the request. An empty
     * grantResults, as when the request is interrupted, counts as a refusal. The pending state is
     * cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(permissionItemPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(permissionItemPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(permissionItemPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemPos = -1;
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType) {
        String mediaTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                mediaTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mediaTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                mediaTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return mediaTypeName;
    }

    private boolean hasTelephony() {
        // Defaults to true when the telephony service is unavailable; only PHONE_TYPE_NONE gives
        // false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, position valid, item
     * not a live stream, and a phone radio for ringtones. Only then are the item, the asset folder
     * and the type handed to SetRingtoneService. Each failed check shows a toast naming the sound
     * type where that applies.
     */
    private void setAsMedia(int itemPos, int ringtoneType) {
        // Check that media can be written to public storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = playlist.isValidIndex(itemPos) ? playlist.getItem(itemPos) : null;
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app215343.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev137436.app215343.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        serviceIntent.putExtra("com.mivorio.dev137436.app215343.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev137436.app215343.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app215343.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the shown
     * list, a missing file triggers expansion from resources, and an expansion error collapses the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or holds the current one, and false when there is no service or it
                // plays another list.
                boolean serviceHasThisPlaylist = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    serviceHasThisPlaylist = false;
                }
                // The saved repeat and shuffle modes are read before the swap and put on the
                // loaded playlist, so a reload keeps the user's choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.Mode oldPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio10303_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.mode = oldPlaylistMode;
                    // Sync comes first so the loaded list takes the service's current index and
                    // state before the adapter shows it. The list is then written back to file.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // Update playlist in audioService
                    if(serviceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekingEnabled();
                    getRadioPlaybackAllowed();
                    updatePlaybackUi();
                    // If the service is paused on this list, the time text starts blinking, as it
                    // does on a Paused broadcast.
                    if(audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the list is rebuilt from resources.
                loadDefaultPlaylist();
            }
            else if("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
            else if("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that the list is not saved here. The
                // progress is collapsed even when no playlist came back.
                boolean serviceHasThisPlaylist = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    serviceHasThisPlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.Mode oldPlaylistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio10303_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.mode = oldPlaylistMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    // Update playlist in audioService
                    if(serviceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                hideRefreshAction();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // activity's playback does not touch this UI.
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev137436.app215343.broadcast.STATE_CHANGED".equals(action)) {
                    String audioState = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app215343.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
                    switch (state) {
                        case Stopped:
                            resetProgress();
                            updateControlButtons(false);
                            stopBlinking();
                            // On stop the title is blanked unless it already shows the no-track
                            // placeholder.
                            if(statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                                setTitleText("");
                            }
                            break;
                        case Paused:
                            updateControlButtons(false);
                            startBlinking();
                            break;
                        case Preparing:
                            if(audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // updatePlaybackUi refreshes title and time and restarts progressUpdater
                        // for the new playback.
                        case Playing:
                            isSeekingEnabled();
                            getRadioPlaybackAllowed();
                            updatePlaybackUi();
                            updateControlButtons(true);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so each row can reflect the
                    // current item's state.
                    RecyclerView.Adapter<?> adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
	        	}
	        	else if ("com.mivorio.dev137436.app215343.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The new position comes from the SEEK_POSITION extra, which defaults to 0
                        // when absent.
                        int newPos = intent.getIntExtra("com.mivorio.dev137436.app215343.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setTimeText(formatTime(newPos));
                    }
                    else {
                        getRadioPlaybackAllowed();
                        int newPos = intent.getIntExtra("com.mivorio.dev137436.app215343.extra.SEEK_POSITION", 0);
                        setTimeText(formatTime(newPos));
                    }
	        	}
                else if("com.mivorio.dev137436.app215343.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String text = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track placeholder. Text that arrives while the
                    // service is stopped and the title is not the placeholder becomes an empty
                    // title.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                    setTitleText(text);
                }
                else if("com.mivorio.dev137436.app215343.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.ERROR_MESSAGE");
                    if(message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service. The null
            // checks below cover a reference that returns null.
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceReference.get();
            serviceBound = true;
            getRadioPlaybackAllowed();
            updatePlaybackUi();
            // If the service is already paused on this list when it connects, the time text starts
            // blinking.
            if(audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist.
                // If the service already holds the same list, its instance is adopted so the
                // activity and the service share the current index and state, and the adapter
                // switches to it. A service holding a different list is left alone.
                if(newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(isCacheEnabled());
                }
                else {
                    if (playlist.isSame(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // A pending needsRefresh starts the first item once the service is available.
                if(needsRefresh) {
                    // Start playing first item
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Binds the cache service to this activity's cache file. If another file is loaded, that
        // file is saved first and this one is recorded as pending. If this file is already loaded,
        // the pending name is cleared. If nothing is loaded, this file is loaded directly.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
            cacheBound = true;
            AudioCacheService audioCacheService = cacheService;
            if ("Radio10303_cache.dat".length() > 0) {
                if (audioCacheService.mLoadedFile != null && audioCacheService.mLoadedFile.length() != 0) {
                    // Another cache file is open: save it and switch over afterwards
                    if (!"Radio10303_cache.dat".equals(audioCacheService.mLoadedFile)) {
                        audioCacheService.mPendingFile = "Radio10303_cache.dat";
                        audioCacheService.saveCache(audioCacheService.mLoadedFile);
                    } else {
                        audioCacheService.mPendingFile = "";
                    }
                } else {
                    audioCacheService.loadCache("Radio10303_cache.dat");
                }
            }
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
            isCacheEnabled();
        }
    };

    private void savePosition() {
        if(layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible.
            // getPreferences is this activity's private file, separate from the AudioActivity file
            // that holds the modes.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, then appends the URI after a
     * space when it is shareable, and wraps the result in the listening_to string. For example,
     * title "Morning", album "Live", artist "Ann" and no year give "Morning (Live, Ann)". With no
     * title the URI alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if(item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void playTrack(int pos) {
        if(playlist != null) {
            // The local index always moves. Playback starts only when the adapter's playlist has
            // an item at pos and the service is connected.
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(pos) : null) : null ;
        if(item != null && audioService != null) {
            // The service receives this playlist with cache use off and a PLAY intent carrying the
            // track index. titleText is set to null so updatePlaybackUi writes the new title.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);

            // Start audio service
            final Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app215343.extra.TRACK_INDEX", pos);
            startService(playIntent);
            titleText = null;

            // Bind if not bound yet, otherwise refresh the UI right away
            if(!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The mode is applied to the local playlist, to the service's playlist if one exists, and to
     * preferences, so getPlaylistMode returns it next time.
     */
    private void setPlaylistMode(Playlist.Mode mode, String msg) {
        if(playlist != null) {
            playlist.mode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app215343.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument. Back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback);
            confirmDialog.setNegativeButton(android.R.string.cancel, callback);
            confirmDialog
                    .setOnCancelListener(cancelListener)
                    .create().show();
    }

    private void applyToolbarColors(int swatchColor) {
        // -1 means the colour comes from the toolbar theme. If the theme attribute is missing,
        // themeColor keeps its previous value. Any other value is used as given.
        if(swatchColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;
        // The accent colour is derived from the toolbar theme, with themeColor as the fallback.
        int themeAttr = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which replaces the icon colour while
        // keeping its shape. The title and time texts take the same colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if(button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static boolean getRadioPlaybackAllowed() {
        boolean result = true;

        return result;
    }

    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Uses the same formatter as updatePlaybackUi, so every path shows positions in one style.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False for a null or empty URI or with no cache service. Otherwise it checks the path the
     * cache service reports for that URI.
     */
    private boolean cachedFileExists(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getFilePath(fromUri)).exists();
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The blinking flag stops a second post while one is already pending. The delay comes from the
     * timer.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.blinking) {
                timer.blinkHandler.postDelayed(timer.blinkRunnable, timer.delayMilliSeconds);
                timer.blinking = true;
            }
        }
    }

    /**
     * Removes any pending tick and forces the time text visible, so it never stays hidden after
     * playback resumes or stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeText != null) {
            BlinkTimer timer = blinkTimer;
            timer.blinkHandler.removeCallbacks(timer.blinkRunnable);
            timer.blinking = false;
            timeText.setVisibility(View.VISIBLE);
        }
    }

    // Brings the service's playlist state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean equal;
                // Equal means the same instance, or the same values in every listed field,
                // compared with ObjectUtils.equal.
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current instanceof Playlist) {
                    equal = ObjectUtils.equal(servicePlaylist.sourceName, current.sourceName)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.updateType, current.updateType)
                            && ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                            && ObjectUtils.equal(servicePlaylist.mode, current.mode)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.name, current.name);
                } else {
                    equal = false;
                }
                if (!equal) {
                    // If the lists differ and the service's list is not the same playlist as the
                    // new one, the method returns and the service keeps its own list.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first with equals and then by case-insensitive URI. For example, playing
                    // "A.mp3" when the new list holds "a.mp3" at 1 gives index 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        index = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String fromUri = playingItem.uri;
                                if (newPlaylist.items != null && fromUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (fromUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist and the method did not return early.
                newPlaylist.state = audioService.getState();
            }
            // The service receives the new list whenever there is a service and a playlist and the
            // method did not return early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load the playlist file if it is no older than maxAge. The answer
        // arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.LOAD",
                null, this,
                Radio10303_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.FILENAME", "Radio10303_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void loadDefaultPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio10303_PlaylistManager.class);
        // An item-less playlist with the same name, modes and owner is set as the manager's
        // current playlist. The manager then receives the four resource array ids to fill it, a
        // file name and a request to save after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio10303/radio_playlist_215343_137436_10303";
        expander.updateType = Playlist.UpdateType.AUTOMATIC;
        expander.mode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio10303_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.FILES_RES_ID", R.array.Radio10303_track_files);
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio10303_track_titles);
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio10303_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio10303_track_types);
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.FILENAME", "Radio10303_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses
        // it.
        showRefreshAction();
    }

    private void refreshList() {
        if(recycler != null) {
            // Create new adapter and set list
            if(recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        this.playlist
                );
                recycler.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Move to saved location
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                // Returns to the saved scroll position; 0 when none was saved.
                int savedIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (this.needsRefresh && this.playlist != null && audioService != null) {
                boolean hasSameList = playlist.isSame(audioService.getPlaylist());
                // Start playback if the service is stopped, or paused on another list
                if (audioService.isStopped() || audioService.isPaused() && !hasSameList) {
                    playTrack(0);
                }
                this.needsRefresh = false;
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.SAVE",
                null, this,
                Radio10303_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app215343.PlaylistManager.extra.FILENAME", "Radio10303_playlist.json");
        // The current playlist is handed to the manager before the SAVE intent is sent, so the
        // manager saves this list.
        Radio10303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshAction() {
        // Expands the action view when the item exists; otherwise startProgress lets
        // onCreateOptionsMenu do it later.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * Always clears startProgress, so a later onCreateOptionsMenu does not expand the progress
     * again.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * Background task that brings the cache state in line with the playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it without a null check.
         */
        Radio10303 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since files only need to be found.
                boolean externalCacheAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                int itemCount;
                // With a service, play status is matched to the service's current item. Without
                // one, only downloaded flags are checked against the files on disk.
                if (this.activity.audioService != null) {
                    boolean playlistIsPlaying = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playlistIsPlaying) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, no item counts as current, so every
                        // item marked playing or streaming is reset to STOPPED.
                        playingItem = AudioItem.empty();
                    }
                    itemCount = this.activity.playlist.size();
                    changed = false;

                    // Cancellation is checked before each item, so cancelling the task stops the
                    // loop at the next item.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = false;
                            if ((playingItem != null) && (item.uri != null) && (playingItem.uri != null)) {
                                // URIs are normalized and compared case-insensitively to find the
                                // item that is playing.
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            }

                            if (this.activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                                // A downloaded file that can't be found any more is no longer cached
                                if (cacheItem.downloaded && !(externalCacheAvailable && this.activity.cachedFileExists(fromUri))) {
                                    this.activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading when the network allows it. Live
                                // streams and items that cannot be downloaded are skipped.
                                if (downloadAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && ((!playlistIsPlaying) || (!isCurrent))
                                        ) {
                                    // If stream/playing, check it is OK
                                    this.activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of this list gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (playlistIsPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    itemCount = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.activity.cacheService.hasItem(fromUri)
                                    && this.activity.cacheService.getItem(fromUri).downloaded
                                    && !(externalCacheAvailable && this.activity.cachedFileExists(fromUri))) {
                                this.activity.cacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Reports whether any cache entry changed. onPostExecute redraws the list only in that
            // case.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter<?> adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
