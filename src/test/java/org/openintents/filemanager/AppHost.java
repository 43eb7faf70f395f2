/*
 * Drives the app under Robolectric the way a device and a user would. The constructor registers a
 * binder for the job service's component name, and configures two networks. That binder is either
 * the real ExecutionService's or a Messenger whose handler decodes and keeps each request. launch,
 * followStarted and finishTop keep `stack` as the back stack, pausing and stopping the activity
 * below and passing results back down. idle, waitFor and settle advance the main looper, and texts
 * and screenshot read what the top activity and the latest showing dialog present.
 */
package org.openintents.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.openintents.executor.service.ExecutionService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ArchiveTaskBase;
import unnamed.EnqueueJobEvent;
import unnamed.JobCommand;
import unnamed.JobMessage;
import unnamed.JobType;

/**
 * The host's part for tests and the start command: gives the app a named network as a device does,
 * connects the app's job service to bindService, starts activities, delivers their results, lets
 * the main looper run, and reads the screen (texts and a picture of the window and the open
 * dialog). Holds no app logic.
 */
public final class AppHost {
    /**
     * The application of the current test; every Intent, ComponentName and system service here is
     * built from it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started activities, oldest first; top() reads the last element, so it must not be empty when
     * top, followStarted or finishTop run.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** The requests sent to the job service when it is replaced by a recorder. */
    public final List<JobCommand> requests = new ArrayList<>();

    /** Binds the app's job service. */
    public AppHost() {
        // Delegates with record false, so requests reach a real ExecutionService and `requests`
        // stays empty.
        this(false);
    }

    /** With record set, the job service is replaced by a recorder of the requests it gets. */
    public AppHost(boolean record) {
        // The component that bindService must name; any bind to ExecutionService in this app gets
        // the binder chosen below.
        ComponentName name = new ComponentName(app, ExecutionService.class);
        IBinder binder;
        if (record) {
            // The handler runs on the main looper, so requests are handled only while idle,
            // waitFor or settle run it.
            binder = new Messenger(new Handler(Looper.getMainLooper(), message -> {
                // message.what is used as an index into JobType.values(), so a value outside that
                // range throws ArrayIndexOutOfBoundsException.
                JobCommand command = JobType.values()[message.what].command();
                // execute runs before the command is stored, so the recorded object is the one
                // tests later read fields such as job, jobId and message from.
                command.execute(new JobMessage(false, message));
                requests.add(command);
                // Returning true marks the message as handled, so the Handler's own handleMessage
                // is not called.
                return true;
            })).getBinder();
        } else {
            // setupService creates the service and runs onCreate; onBind is called directly to get
            // the binder that bindService will hand out.
            ExecutionService service = Robolectric.setupService(ExecutionService.class);
            binder = service.onBind(new Intent(app, ExecutionService.class));
        }
        // From here on, bindService calls for `name` connect to `binder`.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        // The connected Wi-Fi network and the idle mobile one, with their type names.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Wi-Fi is CONNECTED and mobile DISCONNECTED; both are marked available by the true
            // argument.
            boolean wifi = type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // getTypeName reads the private mTypeName field, set here by reflection so callers see
            // WIFI or MOBILE.
            ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(type, info);
        }
    }

    /** The jobs queued so far (recorder only). */
    public List<ArchiveTaskBase> queued() {
        // Only EnqueueJobEvent requests carry a job; other commands are skipped and the order of
        // `requests` is kept.
        List<ArchiveTaskBase> jobs = new ArrayList<>();
        for (JobCommand command : requests) {
            if (command instanceof EnqueueJobEvent) jobs.add(((EnqueueJobEvent) command).job);
        }
        return jobs;
    }

    public Activity top() {
        // Throws IndexOutOfBoundsException on an empty stack.
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Starts the activity that the intent names (resolving it from the manifest if needed); the one
     * below stops, as on a device.
     */
    public Activity launch(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            // An implicit intent is resolved to the first matching manifest activity; with no
            // match, get(0) throws.
            android.content.pm.ActivityInfo info = app.getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo;
            intent.setComponent(new ComponentName(info.packageName, info.name));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
            intent.getComponent().getClassName());
        // The previous top runs onPause and onStop before the new activity is created.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> controller =
            Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        // Runs what the new activity posted while starting, before the caller inspects it.
        idle();
        return controller.get();
    }

    /** Runs what is due on the main looper, and the next frame (so lists lay out their rows). */
    public void idle() {
        // Advances the paused main looper's clock by 20 ms and runs every task due by then; tasks
        // scheduled further ahead stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** Lets the looper and the job threads run until the condition holds (or 20 s pass). */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 60000 ms of wall-clock time after the call.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Each pass idles first and then checks, so even a condition already true costs one
            // looper pass.
            idle();
            if (condition.getAsBoolean()) return true;
            // Job threads run in real time during this sleep, since idle only moves the looper's
            // clock.
            Thread.sleep(20);
        }
        // Reached only when the deadline passed without the condition holding.
        return false;
    }

    /** Lets things run for a while. */
    public void settle(long millis) throws InterruptedException {
        // No early exit: the loop runs until millis of wall-clock time have passed, idling about
        // every 20 ms; with millis of zero or less it does nothing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the top one asked for, if it is one of the app's. */
    public Activity followStarted() throws ClassNotFoundException {
        // Only peeked first, so an intent for another package, or one with no component, stays
        // queued and null is returned.
        Intent next = shadowOf(top()).peekNextStartedActivity();
        if (next == null || next.getComponent() == null
            || !next.getComponent().getPackageName().equals(app.getPackageName())) {
            return null;
        }
        // Consumes the intent just peeked, so a later call does not start it twice.
        shadowOf(top()).getNextStartedActivity();
        return launch(next);
    }

    /**
     * Closes the top activity and hands its result to the one below, for the request that started
     * it; the one below comes back.
     */
    public void finishTop() {
        // Needs at least two entries: after the removal, top() must still find the activity that
        // receives the result.
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        Activity activity = done.get();
        // Result code and data are read before any lifecycle call below.
        Intent data = shadowOf(activity).getResultIntent();
        int resultCode = shadowOf(activity).getResultCode();
        done.pause();
        // The request is identified by the finished activity's launch intent, which receiveResult
        // matches against the intents the lower activity started for result.
        shadowOf(top()).receiveResult(activity.getIntent(), resultCode, data);
        // The lower activity restarts and resumes before the finished one is stopped and
        // destroyed.
        stack.get(stack.size() - 1).restart().resume();
        done.stop().destroy();
        idle();
    }

    /**
     * Only the most recently created dialog is considered; once it is dismissed this returns null
     * even if an older dialog still shows.
     */
    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts shown: the window's, then the open dialog's. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        Dialog dialog = openDialog();
        if (dialog != null) {
            // The marker separates window texts from dialog texts, so a test can tell where a text
            // appeared.
            texts.add("--- dialog ---");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty and null texts are dropped.
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof android.widget.AdapterView) {
            // A list's rows are read from its adapter, laid out or not.
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            android.widget.Adapter adapter = list.getAdapter();
            // Each row is built with a null convertView, and a null adapter ends the loop at once;
            // the AdapterView's own children are not visited, so laid-out rows are not counted
            // twice.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, list), texts);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /**
     * Measures exactly at the view's current size and lays it out in its current bounds, so
     * pending layout is done before drawing without resizing.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Draws the window and, centred over it, the open dialog into a PNG file. */
    public void screenshot(File png) throws IOException {
        View window = top().getWindow().getDecorView();
        layout(window);
        // Math.max(1, ...) keeps createBitmap from rejecting a window of zero size; such a picture
        // is 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()),
            Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background, so pixels the window leaves transparent come out white.
        canvas.drawColor(Color.WHITE);
        window.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            layout(view);
            // Dims the window with half-transparent black before the dialog is drawn on top.
            canvas.drawColor(0x80000000);
            canvas.save();
            // Centres the dialog: for a 480x800 bitmap and a 400x300 dialog the origin moves to
            // (40, 250).
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f,
                (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            // Undoes the translation.
            canvas.restore();
        }
        // Creates missing folders; the absolute form makes getParentFile non-null even for a bare
        // file name.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
