package pl.weldevo.guitars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Clears the app's static state before each test, and opens screens the way the app chains them:
 * a splash is polled until it starts the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void clearStaticState() throws Exception {
        Field prefs = AppSettings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        SoundManager.releaseMainSounds();
        SoundManager.releaseFretSounds();
        MainActivity.noteTable = null;
        MainActivity.openNotes = null;
        FretActivity.soundMap = null;
        FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_DOWN);
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the intent's activity, and through a splash the screen that the splash opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // As on a device, an activity that finishes in onCreate is destroyed and never shown.
        if (controller.get().isFinishing()) {
            return controller.destroy();
        }
        controller.start().postCreate(null).resume().visible();
        if (!(controller.get() instanceof SplashActivity)) {
            return controller;
        }
        return open(awaitNextScreen());
    }

    /** Lets the splash's loading and its progress polls run until it starts the next screen. */
    static Intent awaitNextScreen() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(333));
            Intent next = nextStarted();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("the splash did not finish loading");
    }

    /** Sends one touch event at view coordinates x, y. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
