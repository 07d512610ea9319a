/*
 * Handles one intent at a time on IntentService's worker thread. It reads an AudioItem, an asset
 * folder and a RingtoneManager type, then creates a media store entry flagged for that type. It
 * fills the file behind that entry with bytes from the assets or a URL and makes the entry the
 * default for the type. The broadcast's action reports success or failure, and it carries the type
 * back.
 */
package com.mivorio.dev137436.app215343;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: enters it in the media store in
 * the public folder for that type, copies its file there and sets it with RingtoneManager, then
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app215343.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app215343.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app215343.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev137436.app215343.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev137436.app215343.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE; this value chooses the media store flags, the
        // folder and which default is changed.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action stays at failure unless setAsDefault returns, so a null item, an IOException
        // or a RuntimeException all broadcast ERROR.
        String action = ERROR;
        try {
            if (item != null) {
                setAsDefault(item, folder, type);
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(broadcast);
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // For example, uri "tones/bell.mp3" gives "bell.mp3", which serves as display name,
        // fallback title and the input for the MIME guess.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        // The source is opened first, so an unreadable source fails before any media store entry
        // is made.
        InputStream in = open(item, folder);
        try {
            String mimeType = URLConnection.guessContentTypeFromName(fileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true; any other type sets none but is
            // still filed under Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("Media store refused " + fileName);
            }
            // The media store names the file it made in the type's folder; since Android 11 its owner
            // may write it by that path
            Cursor cursor = getContentResolver().query(soundUri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IOException("No file for " + soundUri);
                }
                // DATA holds the file path that the store assigned; its parent folder is created
                // in case it does not exist yet.
                File file = new File(cursor.getString(0));
                file.getParentFile().mkdirs();
                // copy() closes the output stream itself; the input is closed in the outer
                // finally.
                copy(in, new FileOutputStream(file));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs only after the copy succeeds, so the default is never set when writing the file
            // threw.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } finally {
            in.close();
        }
    }

    /**
     * A bundled file is read from the assets (folder/uri); any other from its uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "tones" with uri "bell.mp3" reads asset "tones/bell.mp3"; a null or empty
            // folder reads the uri alone as the asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectory(int type) {
        // Maps the type to its RELATIVE_PATH folder; TYPE_RINGTONE and any unknown type go to
        // Ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
