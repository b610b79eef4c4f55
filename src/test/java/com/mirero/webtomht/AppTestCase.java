package com.mirero.webtomht;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.mirero.webtomht.helpers.DataBaseHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs a test in the app as MyApplication starts it, and clears the process-wide singletons after
 * it, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Runs the main looper until the condition holds, giving background tasks time to finish. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets posted and delayed work and background tasks finish, until nothing is left to run. */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20_000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next started activity of the given class, skipping others (such as the coach screen). */
    protected static Intent nextStarted(Activity activity, Class<?> target) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next activity started for a result with the given class, skipping others. */
    protected static IntentForResult nextStartedForResult(Activity activity, Class<?> target) {
        IntentForResult started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(target.getName())) {
                return started;
            }
        }
        return null;
    }

    /** Hands the finished activity's result to the caller, as the system does. */
    protected static void returnResult(Activity caller, IntentForResult request, Activity finished) {
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** The activity that the share sheet lists under this label for the intent, as the manifest declares it. */
    protected static Class<? extends Activity> shareTarget(Intent intent, int label) throws ClassNotFoundException {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (ResolveInfo target : packageManager.queryIntentActivities(intent, 0)) {
            if (target.loadLabel(packageManager).toString().equals(RuntimeEnvironment.getApplication().getString(label))) {
                return Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            }
        }
        throw new AssertionError("No share target is labelled " + RuntimeEnvironment.getApplication().getString(label));
    }

    @After
    public void resetSingletons() throws Exception {
        setStatic(EventBus.class, "defaultInstance", null);
        closeDatabase();
        // FileProvider keeps its roots per authority, and every test has a data folder of its own.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Play services keep the first test's package manager and the manifest values read through it.
        Field wrappers = com.google.android.gms.common.wrappers.Wrappers.class.getDeclaredField("zza");
        wrappers.setAccessible(true);
        Field wrapper = com.google.android.gms.common.wrappers.Wrappers.class.getDeclaredField("zzb");
        wrapper.setAccessible(true);
        wrapper.set(wrappers.get(null), null);
        setStatic(Class.forName("com.google.android.gms.common.internal.zzah"), "zzb", false);
        setStatic(ViewSettings.class, "mInstance", null);
        setStatic(com.mirero.webtomht.helpers.DriveHelper.class, "sInstance", null);
        for (Class<?> type : new Class<?>[]{History.class, SaveLaterList.class, Bookmarks.class}) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            setStatic(type, "instance", constructor.newInstance());
        }
    }

    /** Closes the database helper, so that the next getInstance opens the file anew. */
    protected static void closeDatabase() throws Exception {
        Field database = DataBaseHelper.class.getDeclaredField("singleton");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((DataBaseHelper) database.get(null)).close();
        }
        database.set(null, null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
