/*
 * One instance backs one test. The constructor prepares the MediaPlayer shadow, clears the static
 * current playlist and creates the single AudioService that every bind and every start aimed at it
 * reaches. launch builds the activity from the launch intent and then calls run, which alternates
 * idling the main looper with handing queued service starts to their services until none remain.
 * recreate and waitFor also end in that loop. The view helpers read from whichever activity the
 * controller currently holds, so launch must come first.
 */
package com.mivorio.dev137436.app215343;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The system's part around the app under Robolectric, shared by RadioLauncher and the tests: it
 * starts the manifest's launcher activity, runs the services the app starts or binds, delivers
 * broadcasts and lets the MediaPlayer shadow take any stream. It does nothing the app does.
 */
class RadioHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one AudioService for the whole host. Its binder answers binds, and run passes it every
     * start intent addressed to it.
     */
    final AudioService audioService;
    ActivityController<? extends Activity> controller;
    /**
     * A counter shared by all services, so every onStartCommand gets a new, increasing id.
     */
    private int startId;

    RadioHost() {
        // Every stream plays: an hour long, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Static, so it would outlive a previous screen in the same process
        Radio10303_PlaylistManager.setCurrentPlaylist(null);
        // Created once here rather than on each start, so the state left by earlier commands and
        // binds stays in place.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // From here on, any bindService to AudioService connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Starts the MAIN/LAUNCHER activity as the launcher would and runs what it starts. */
    Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved launch intent, so the test follows whichever activity
        // the manifest marks as the launcher.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(activity, intent).setup();
        run();
        return controller.get();
    }

    /**
     * Recreates the activity as a configuration change does. Robolectric keeps showDialog's
     * managed dialogs out of the framework's save and restore, so the host does that part: the
     * showing ones close with the old activity and show again on the new one, made and prepared
     * by it, as Android's restoreManagedDialogs does.
     */
    void recreate() {
        List<Integer> showing = new ArrayList<>();
        // Only dialog ids 0 to 99 are probed; a managed dialog with a higher id would not be
        // carried over.
        for (int id = 0; id < 100; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
                // Dismissed before recreate so the old activity's window keeps no showing dialog.
                dialog.dismiss();
            }
        }
        controller.recreate();
        for (int id : showing) {
            // showDialog on the new activity makes and prepares each dialog afresh, so its
            // contents come from the new instance's state.
            controller.get().showDialog(id);
        }
        run();
    }

    /** Delivers what is posted and broadcast, and runs every service started, until all is done. */
    void run() {
        // Capped at 100 rounds, so services that keep starting each other cannot hang the test.
        // The loop returns as soon as the looper is idle and no start is queued.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Starts for AudioService go to the shared instance instead of a new one, so its
                // playback state persists between commands.
                audioService.onStartCommand(intent, 0, ++startId);
            } else {
                runService(intent);
            }
        }
    }

    private void runService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Any other service gets a fresh instance for each intent, created, started and
            // destroyed within this call.
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            if (service.get() instanceof IntentService) {
                // It works on its own thread: wait until that thread has nothing left
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service.get())).idle();
            }
            service.destroy();
        } catch (ReflectiveOperationException e) {
            // A reflection failure (class not found, wrong type, missing field) becomes an
            // unchecked error, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until condition holds (background work, such as lookups, ends). */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds. Each round calls run, so results that
        // background threads post get delivered.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            run();
        }
        // Checked once more after the loop, so a condition met during the last round does not
        // count as a timeout.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lays the window out at its size, as a frame would. */
    View layout() {
        View decor = controller.get().getWindow().getDecorView();
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor to the full display size, so the RecyclerView lays out and
        // binds the rows that row() looks up.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        return decor;
    }

    View row(int position) {
        // A RecyclerView has no view holders before layout. A position that is off screen still
        // has none, and itemView then throws NullPointerException.
        layout();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }
}
