/*
 * The start command's host, standing in for a device: runs the manifest's launcher activity under
 * Robolectric and prints what the screen shows. -Dshare brings text as a share would, -Dfolder is
 * the storage folder that the folder picker hands out, and -Dsteps (';'-separated) are taps:
 * "click:ID", "type:ID=TEXT", "menu:ITEM_ID", "ok"/"cancel" (latest dialog), "back".
 * Activities started by the app are opened in turn, results go back to their callers, and
 * intents for other apps are printed.
 */
package com.mirero.webtomht.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> mStack = new ArrayDeque<>();
    private Uri mTreeUri;

    @Test
    public void start() {
        mTreeUri = FolderDocumentsProvider.install(new File(System.getProperty("folder", "target/start-folder")).getAbsoluteFile());
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String share = System.getProperty("share");
        if (share != null) {
            launch.putExtra(Intent.EXTRA_TEXT, share);
        }
        open(launch, -1);
        follow();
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
                done = Screen.click(parts[1]);
                break;
            case "type":
                String[] target = parts[1].split("=", 2);
                TextView field = (TextView) Screen.find(target[0]);
                done = field != null;
                if (done) {
                    field.setText(target[1]);
                }
                break;
            case "menu":
                done = Screen.clickMenuItem(parts[1]);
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
                done = !mStack.isEmpty();
                if (done) {
                    mStack.peek().controller.get().onBackPressed();
                }
                break;
            default:
                done = false;
        }
        if (!done) {
            System.out.println("(nothing to do for \"" + step + "\" on this screen)");
        }
    }

    private void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
                finished.controller.pause().stop().destroy();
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
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("[toast] " + toast);
            ShadowToast.reset();
        }
        System.out.println(mStack.isEmpty() ? "[the app is closed]"
                : "== " + mStack.peek().controller.get().getClass().getSimpleName() + " ==\n" + Screen.describe());
    }

    private void open(Intent intent, int requestCode) {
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
        if (className == null) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = shared != null ? shared : intent;
            System.out.println("[another app] " + shown + (shown.getExtras() != null ? " " + shown.getExtras() : ""));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
            if (!mStack.isEmpty()) {
                mStack.peek().controller.pause().stop();
            }
            mStack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
