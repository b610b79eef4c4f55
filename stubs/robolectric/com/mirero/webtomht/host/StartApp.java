/*
 * The start command's host, standing in for a device: runs the manifest's launcher activity under
 * Robolectric and prints what the screen shows. -Dshare (with -Dsubject) shares text into the app
 * as another app would, to the share target labelled -Dshareto; -Dview opens a file from the
 * storage stand-in as a file manager would; -Dfolder is the storage folder that the folder picker
 * hands out; -Daccount is the Google account that signs in (empty: sign-in is cancelled); -Ddrive
 * is the Drive stand-in's folder (empty: no Drive server). -Dsteps (';'-separated) are taps:
 * "click:ID", "type:ID=TEXT", "menu:ITEM_ID", "link:TEXT", "notification:ACTION", "share:TEXT",
 * "launch" (the app's icon), "ok"/"cancel" (latest dialog), "back" (to the top dialog or popup
 * first); a tap that misses the top dialog or popup goes to it. Activities started by the app are
 * opened in one task, results go back to their callers, started services and background tasks run,
 * a destroyed activity's windows go, notifications are printed, and intents for other apps are
 * printed.
 */
package com.mirero.webtomht.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirero.webtomht.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final String SIGN_IN_SCREEN = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> mStack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final Set<Notification> mShownNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private Notification mLatestNotification;
    private File mFolder;
    private Uri mTreeUri;

    @Test
    public void start() throws IOException {
        mFolder = new File(System.getProperty("folder", "target/start-folder")).getAbsoluteFile();
        mTreeUri = FolderDocumentsProvider.install(mFolder);
        String drive = System.getProperty("drive", "target/drive");
        if (!drive.isEmpty()) {
            System.out.println("[Drive stand-in] serving " + new File(drive).getAbsolutePath());
            DriveServer.start(new File(drive).getAbsoluteFile());
        }
        try {
            open(firstIntent(), -1);
            follow();
            performSteps();
        } finally {
            DriveServer.stop();
        }
    }

    /** What starts the app: a share from another app, a file opened from a file manager, or the launcher. */
    private Intent firstIntent() throws IOException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String view = System.getProperty("view");
        if (System.getProperty("share") != null) {
            return share(System.getProperty("share"), System.getProperty("subject"));
        }
        if (view != null) {
            File file = new File(view);
            Files.copy(file.toPath(), new File(mFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Uri uri = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/" + file.getName());
            String type = app.getContentResolver().getType(uri);
            System.out.println("[file manager] opens " + uri + " (" + type + ")");
            return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return launcher();
    }

    /** What the app's icon starts. */
    private static Intent launcher() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static Notification.Action[] actions(Notification notification) {
        return notification != null && notification.actions != null ? notification.actions : new Notification.Action[0];
    }

    /** Text shared as another app shares it, to the share sheet's target labelled -Dshareto (default: open now). */
    private static Intent share(String text, String subject) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
        List<String> labels = new ArrayList<>();
        for (ResolveInfo target : targets) {
            labels.add(target.loadLabel(app.getPackageManager()).toString());
        }
        System.out.println("[share sheet] " + String.join(" | ", labels));
        // Unlike a device's share sheet, where the user picks a target, the target here is chosen
        // by its label; a label that matches none gives indexOf -1, which Math.max turns into 0,
        // the first target listed.
        int chosen = Math.max(0, labels.indexOf(System.getProperty("shareto", app.getString(R.string.share_target_open))));
        System.out.println("[share sheet] chose " + labels.get(chosen));
        return send.setClassName(app, targets.get(chosen).activityInfo.name);
    }

    private void performSteps() {
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (step.isBlank()) {
                continue;
            }
            System.out.println("> " + step.trim());
            perform(step.trim());
            follow();
        }
    }

    private void perform(String step) {
        String[] parts = step.split(":", 2);
        boolean done;
        switch (parts[0]) {
            case "click":
                done = Screen.click(parts[1]) || Screen.tapOutside();
                break;
            case "type":
                String[] target = parts[1].split("=", 2);
                TextView field = (TextView) Screen.find(target[0]);
                if (field != null) {
                    field.setText(target[1]);
                }
                done = field != null || Screen.tapOutside();
                break;
            case "menu":
                done = Screen.clickMenuItem(parts[1]);
                break;
            case "share":
                open(share(parts[1], null), -1);
                done = true;
                break;
            case "launch":
                open(launcher(), -1);
                done = true;
                break;
            case "link":
                WebView page = Screen.topWebView();
                done = page != null && ((ShadowRendererWebView) Shadow.extract(page)).clickLink(parts[1])
                        || Screen.tapOutside();
                break;
            case "notification":
                done = false;
                for (Notification.Action action : actions(mLatestNotification)) {
                    if (parts[1].contentEquals(action.title)) {
                        try {
                            action.actionIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            throw new AssertionError(e);
                        }
                        done = true;
                        break;
                    }
                }
                break;
            case "ok":
            case "cancel":
                Dialog dialog = ShadowDialog.getLatestDialog();
                done = dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing();
                if (done) {
                    ((androidx.appcompat.app.AlertDialog) dialog).getButton(parts[0].equals("ok")
                            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            case "back":
                done = Screen.back();
                if (!done && !mStack.isEmpty()) {
                    mStack.peek().controller.get().onBackPressed();
                    done = true;
                }
                break;
            default:
                done = false;
        }
        if (!done) {
            System.out.println("(nothing to do for \"" + step + "\" on this screen)");
        }
    }

    /** Lets the app work, and waits up to 20 s for its running services and background tasks to end. */
    private void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20_000;
        // Unlike a device, where the main thread runs on its own, the looper here advances in
        // rounds of 600 ms idle time plus a 20 ms sleep: always at least 10 rounds, then more only
        // while services or background tasks remain, until 20 s of wall-clock time have passed.
        for (int i = 0; i < 10 || (!mServices.isEmpty() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty())
                && System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            runServices();
        }
    }

    /** Runs the services that the app started, prints new notifications, and ends stopped services. */
    private void runServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = mServices.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    mServices.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            System.out.println("[service] " + controller.get().getClass().getSimpleName() + " starts");
            // Each start passes flags 0 and start id 1, whereas Android gives every later start of
            // the same service a higher start id.
            controller.get().onStartCommand(started, 0, 1);
        }
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (mShownNotifications.add(notification)) {
                mLatestNotification = notification;
                List<String> actions = new ArrayList<>();
                for (Notification.Action action : actions(notification)) {
                    actions.add(action.title.toString());
                }
                System.out.println("[notification] " + shadowOf(notification).getContentTitle() + ": "
                        + shadowOf(notification).getContentText() + (actions.isEmpty() ? "" : " " + actions));
            }
        }
        mServices.values().removeIf(controller -> {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                System.out.println("[service] " + controller.get().getClass().getSimpleName() + " stops");
                controller.destroy();
                return true;
            }
            return false;
        });
    }

    /** Opens what the app started, hands results back, and prints the screen. */
    private void follow() {
        boolean changed = true;
        while (changed) {
            settle();
            changed = false;
            List<IntentForResult> started = new ArrayList<>();
            IntentForResult next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                started.add(next);
            }
            Collections.reverse(started);
            for (IntentForResult intent : started) {
                open(intent.intent, intent.requestCode);
                changed = true;
            }
            while (!mStack.isEmpty() && mStack.peek().controller.get().isFinishing()) {
                Entry finished = mStack.pop();
                Activity activity = finished.controller.get();
                destroy(finished.controller.pause().stop());
                if (!mStack.isEmpty()) {
                    ActivityController<? extends Activity> caller = mStack.peek().controller;
                    if (finished.requestCode >= 0) {
                        shadowOf(caller.get()).receiveResult(activity.getIntent(),
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    caller.restart().resume();
                }
                changed = true;
            }
            // An activity under the top that finished leaves the task too; the bottom one is its root.
            for (Iterator<Entry> below = mStack.iterator(); below.hasNext(); ) {
                ActivityController<? extends Activity> controller = below.next().controller;
                if (controller.get().isFinishing()) {
                    destroy(controller);
                    below.remove();
                    changed = true;
                }
            }
            if (!mStack.isEmpty()) {
                // Robolectric keeps no task here, so the bottom entry of mStack is marked as the
                // task root by hand.
                shadowOf(mStack.peekLast().controller.get()).setIsTaskRoot(true);
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("[toast] " + toast);
            ShadowToast.reset();
        }
        System.out.println(mStack.isEmpty() ? "[the app is closed]"
                : "== " + mStack.peek().controller.get().getClass().getSimpleName() + " ==\n" + Screen.describe());
    }

    /** Destroys the activity and, as a device does, the windows that it still shows (dialogs, popups). */
    private static void destroy(ActivityController<? extends Activity> controller) {
        List<View> windows = Screen.windowsOf(controller.get());
        controller.destroy();
        Collections.reverse(windows);
        for (View window : windows) {
            if (window.isAttachedToWindow()) {
                WindowManagerGlobal.getInstance().removeView(window, true);
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        // On a device, Google's sign-in activity shows an account chooser; here it is never built,
        // and the top activity gets its result at once: cancelled when -Daccount is empty,
        // otherwise signed in as that account.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SIGN_IN_SCREEN)) {
            String account = System.getProperty("account", "reader@example.org");
            System.out.println("[Google sign-in] " + (account.isEmpty() ? "cancelled" : "signed in as " + account));
            shadowOf(mStack.peek().controller.get()).receiveResult(intent, account.isEmpty() ? Activity.RESULT_CANCELED
                    : Activity.RESULT_OK, account.isEmpty() ? null : ShadowGoogleAuthUtil.signInResult(account));
            return;
        }
        // A device's folder picker lets the user browse and choose; here the one tree made by
        // FolderDocumentsProvider.install always comes back as RESULT_OK, with read and write
        // grants.
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction()) && !mStack.isEmpty()) {
            System.out.println("[folder picker] chose " + mTreeUri);
            shadowOf(mStack.peek().controller.get()).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(mTreeUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            return;
        }
        ResolveInfo target = intent.getComponent() != null ? null
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : target != null ? target.activityInfo.name : null;
        // An intent that resolves to no activity in the app is only printed, while a device would
        // start another app for it; for a chooser, the wrapped EXTRA_INTENT is printed instead.
        if (className == null) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = shared != null ? shared : intent;
            System.out.println("[another app] " + shown + (shown.getExtras() != null ? " " + shown.getExtras() : ""));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
            // Apart from FLAG_ACTIVITY_CLEAR_TASK, launch flags and launch modes are not looked
            // at: every other activity is pushed onto the one stack, while a device could start a
            // new task or reuse an activity.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (boolean top = true; !mStack.isEmpty(); top = false) {
                    ActivityController<? extends Activity> cleared = mStack.pop().controller;
                    destroy(top ? cleared.pause().stop() : cleared);
                }
            } else if (!mStack.isEmpty()) {
                mStack.peek().controller.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            shadowOf(controller.get()).setIsTaskRoot(mStack.isEmpty());
            mStack.push(new Entry(controller.setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
