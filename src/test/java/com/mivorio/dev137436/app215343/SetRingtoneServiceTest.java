/*
 * Runs SetRingtoneService under Robolectric with a local sound file and checks both outcomes. A
 * readable file ends in a RINGTONE_SET broadcast and becomes the default sound for the requested
 * type only. A file that can't be read ends in ERROR and leaves that default unset. The run helper
 * starts the service with the item, an empty folder extra and the type, then waits for the
 * broadcast that the service sends from its worker thread. The item helper builds the AudioItem
 * that both tests pass in.
 */
package com.mivorio.dev137436.app215343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Returns the last broadcast the application has sent. It polls 200 rounds with a 25 ms sleep
     * each, about 5 s in all, before failing with "no broadcast".
     */
    private Intent run(AudioItem item, int type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The IntentService works on its own thread
        for (int i = 0; i < 200; i++) {
            // Idling the main looper each round runs anything the worker posted back before the
            // broadcast list is read.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            if (!sent.isEmpty()) {
                // The last intent is taken, so if several were sent the test checks the final
                // outcome.
                return sent.get(sent.size() - 1);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no broadcast");
    }

    /**
     * Only uri and title are set; every other field keeps what build() gives it by default.
     */
    private static AudioItem item(String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Evening Tide";
        return builder.build();
    }

    @Test
    public void setsTheSoundAsDefaultAndBroadcastsRingtoneSet() throws Exception {
        // A temp file with four known bytes lets the test compare the registered copy byte for
        // byte.
        File source = File.createTempFile("tide", ".mp3");
        Files.write(source.toPath(), new byte[] {1, 2, 3, 4});
        // source.toURI() yields a file: URI string, which is the form the service receives as the
        // item's uri.
        Intent result = run(item(source.toURI().toString()), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        Application app = RuntimeEnvironment.getApplication();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // Only the notification default may change; the ringtone default staying null shows that
        // the type extra chose which setting was written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The default URI points at a media row: _data is the path of the file the service wrote,
        // and is_notification is the flag for the chosen type.
        Cursor row = app.getContentResolver().query(sound, new String[] {"_data", "is_notification"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(row.getString(0)).toPath()));
        assertEquals(1, row.getInt(1));
        row.close();
    }

    @Test
    public void aFileThatCantBeReadBroadcastsError() throws Exception {
        // The parent directory doesn't exist, so reading fails, and the alarm default must stay
        // null afterwards.
        Intent result = run(item(new File("/nonexistent/none.mp3").toURI().toString()), RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM));
    }
}
