/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. onHandleIntent picks the job by action.
 * LOAD reads a file through loadPlaylist and checks its age. EXPAND builds a new playlist from
 * string-array resources plus the current playlist's metadata. SAVE writes the current playlist
 * through savePlaylist. The static current playlist is the input to EXPAND and SAVE, and a
 * successful LOAD or EXPAND replaces it. Progress is a status persisted to private shared
 * preferences so the static is* helpers can query it, while CANCEL is handled on the main thread
 * through volatile flags.
 */
package com.mivorio.dev137436.app215343;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app215343.Playlist.PlaylistExpander.ExpanderStatus;
import com.mivorio.dev137436.app215343.Playlist.PlaylistLoader.LoaderStatus;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio10303_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLISTLOADED = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLISTNOTLOADED = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLISTEXPANDED = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLISTSAVED = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app215343.Radio10303.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app215343.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app215343.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app215343.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app215343.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app215343.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app215343.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app215343.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app215343.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app215343.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used by LOAD when the intent has no max-age extra: 86,400,000 ms, so a file whose timestamp
	 * is 25 hours (90,000,000 ms) old is reported as STALE.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // One day

	public Radio10303_PlaylistManager() {
		super("Radio10303_PlaylistManager");

	}

	/**
	 * Shared by every instance and read by callers through getCurrentPlaylist; LOAD and EXPAND
	 * replace it before broadcasting success, so a receiver can fetch it when notified.
	 */
	static private Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * In-memory copy of the last status written by saveStatus; broadcasts take their status extra
	 * from here, so each failure path calls saveStatus before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the persisted status, so it works from any context without a service instance; returns
	 * UNKNOWN when nothing is stored, and a stored name matching no PlaylistStatus constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper
				.getSharedPreferences(
						"com.mivorio.dev137436.app215343.Radio10303.PlaylistManager",
						ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}

		}

		return status;
	}

	/**
	 * Updates the field and the preference; commit writes synchronously, so a readStatus call made
	 * right after sees the new value.
	 */
	private void saveStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app215343.Radio10303.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving; an expand can end with a save
	 * when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private volatile boolean cancelled = false;

	/**
	 * Hold the job in progress so onStartCommand and onDestroy, which run on the main thread, can
	 * mark it cancelled while the worker thread is inside load or expand.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A loader created for a save is left alone, so destroying the service does not interrupt
		// writing the file; only a pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.status == LoaderStatus.PENDING
					|| this.loader.status == LoaderStatus.RUNNING) {
				this.loader.status = LoaderStatus.CANCELLED;
			}
		}

		if (this.expander != null) {
			if (this.expander.status == ExpanderStatus.PENDING
					|| this.expander.status == ExpanderStatus.RUNNING) {

				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier intent is still being handled; the intent still goes to super and reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.status = LoaderStatus.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh, otherwise null with the reason in
	 * status (STALE, NOT_FOUND or ERROR_LOADING); a cancelled or failed load keeps the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {

				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (!this.loader.isCancelled()
						&& this.loader.status != LoaderStatus.ERROR) {

					// A max age of zero or less means the playlist never expires
					long age = now - this.loader.timestamp;
					// age >= 0 rejects a timestamp later than now. With max age 86,400,000, age
					// 3,600,000 gives FRESH while -5,000 or 90,000,000 gives STALE; with max age
					// 0, any age gives FRESH.
					if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
						Playlist playlist = new Playlist(this.loader, this, (byte) 0);

						saveStatus(PlaylistStatus.FRESH);
						return playlist;
					} else {
						saveStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Writes the playlist to a private app file through a loader wrapped around it and broadcasts
	 * PLAYLIST_SAVED on success; a missing argument or any IOException becomes ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		try {

			if (playlist == null || filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}

			saveStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				this.loader.status = LoaderStatus.RUNNING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename,
									ContextWrapper.MODE_PRIVATE)));
					this.loader.write(dos);
					this.loader.status = LoaderStatus.DONE;
				} catch (IOException e) {
					this.loader.status = LoaderStatus.ERROR;
					// Rethrown so the outer catch records ERROR_SAVING; the finally block still
					// flushes and closes the stream first.
					throw (e);
				} finally {
					if (dos != null) {
						// close runs even if flush throws, and an IOException from either also
						// lands in the outer catch.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}

				}

				saveStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(BROADCAST_PLAYLISTSAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_FILENAME,
						filename);
				sendBroadcast(broadcastIntent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

					// Cancellation wins over the load result: even a fully loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {

						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						if (playlist != null) {

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLISTLOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before sendBroadcast so a receiver calling
								// getCurrentPlaylist gets this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										EXTRA_FILENAME,
										filename);
								sendBroadcast(broadcastIntent);
							}
						} else {

							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLISTNOTLOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries why nothing loaded, taken from the status loadPlaylist left,
							// such as STALE or NOT_FOUND.
							broadcastIntent.putExtra(
									EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(
									EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the current playlist; without one, the else branch reports
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.id;

					// Ids of four string-array resources handed straight to getStringArray; an
					// absent extra gives 0.
					int filesResId = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypeResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// Needs the extra set to true and a filename that is not empty; a missing
					// filename still passes the emptiness test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !""
							.equals(filename)
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false);

					Playlist expandedPlaylist = null;

					if (this.cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else {

						Resources res = getResources();
						if (unexpandedPlaylist != null && res != null) {

							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,unexpandedPlaylist.name);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypeResId);

								// The expander is built with the source's id and name and is given
								// its author, artwork URL, description and link before expand
								// runs.
								expander.author = unexpandedPlaylist.author;
								expander.artworkUrl = unexpandedPlaylist.artworkUrl;
								expander.description = unexpandedPlaylist.description;
								expander.link = unexpandedPlaylist.link;

								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).getPlaylist();
							}
						}
					}

					// A cancel that arrived during expand outranks the result. A built playlist
					// becomes current, is announced by id and is saved if requested. A null result
					// without cancellation is ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (expandedPlaylist != null) {
						saveStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLISTEXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Runs in the same worker call after the EXPANDED broadcast, so the
							// status moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}

					} else if (!this.cancelled) {

						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a null current
				// playlist goes straight to ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// A no-op. Handled in onStartCommand()
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name and whichever of filename and
	 * playlist id is non-null; load and save failures pass the filename, expand failures the id.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);
		}

		if (id != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(broadcastIntent);
	}
}
