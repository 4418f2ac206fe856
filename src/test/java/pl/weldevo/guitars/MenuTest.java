/*
 * Tests of the menus and of what they trigger. Tests open the chord screen through the splash,
 * open the popup menu from its bar or the menu key, and click entries in the latest popup's
 * content view. Effects are checked through stored preferences, the shadow sound pools (with
 * playsOnDown), started intents, and log lines from ActivityHelper counted by prefix with logsOf.
 */
package pl.weldevo.guitars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MenuTest extends AppTestBase {

    private MainActivity main;

    private void openChordScreen() throws Exception {
        main = AppTestBase.<MainActivity>open(launcherIntent()).get();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the chord screen's menu from its bar and clicks the entry with the given id. */
    private void chooseFromMenu(int entry) {
        main.findViewById(R.id.toggle_bar).performClick();
        latestPopup().getContentView().findViewById(entry).performClick();
    }

    private static long logsOf(String what) {
        // Counts ActivityHelper log lines starting with the given word, so each call the helper
        // logs adds one.
        return ShadowLog.getLogsForTag("ActivityHelper").stream().filter(l -> l.msg.startsWith(what)).count();
    }

    /** Down and up on the chord neck's fourth string; returns whether its open note played on down. */
    private boolean playsOnDown() {
        View neck = main.findViewById(R.id.guitar_view);
        float y = 170 * neck.getHeight() / 300f;
        touch(neck, MotionEvent.ACTION_DOWN, 10, y);
        boolean onDown = shadowOf(AppSettings.soundPools[3]).wasResourcePlayed(GuitarTables.openNotes[3][0]);
        touch(neck, MotionEvent.ACTION_UP, 10, y);
        // The note must have played by the time the finger is lifted in either mode. Clearing the
        // record afterwards lets the next call start fresh.
        assertTrue(shadowOf(AppSettings.soundPools[3]).wasResourcePlayed(GuitarTables.openNotes[3][0]));
        shadowOf(AppSettings.soundPools[3]).clearPlayed();
        return onDown;
    }

    @Test
    public void menuOpensOnceFromBarOrMenuKeyAndATapOutsideClosesIt() throws Exception {
        openChordScreen();
        main.findViewById(R.id.toggle_bar).performClick();
        PopupWindow menu = latestPopup();
        assertTrue(menu.isShowing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The menu key while the menu shows opens no second popup.
        assertSame(menu, latestPopup());

        // A click on the popup's content view, which covers the area outside the menu items,
        // closes it.
        menu.getContentView().performClick();
        assertFalse(menu.isShowing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(latestPopup().isShowing());
        assertNotNull(latestPopup().getContentView().findViewById(R.id.menu_home));
    }

    @Test
    public void soundSettingsStoreVibrationAndPlayModeAndApplyTheMode() throws Exception {
        openChordScreen();
        // The menu_retry entry opens the sound settings popup, whose controls write straight to
        // the preferences.
        chooseFromMenu(R.id.menu_retry);
        View settings = latestPopup().getContentView();
        settings.findViewById(R.id.vibrationCheckbox).performClick();
        settings.findViewById(R.id.radioButton_MODE_UP).performClick();
        SharedPreferences prefs = AppSettings.getPreferences();
        assertFalse(prefs.getBoolean("vibration_enable", true));
        assertEquals("MODE_UP", prefs.getString("play_mode", null));

        // With vibration turned off, the touch asks the vibrator for 0 ms.
        assertFalse(playsOnDown());
        assertEquals(0, shadowOf(AppSettings.vibrator).getMilliseconds());
        // Switching the radio back takes effect on the next touch, with no reopening.
        settings.findViewById(R.id.radioButton_MODE_DOWN).performClick();
        assertTrue(playsOnDown());
    }

    @Test
    public void preferencesScreenAppliesThePlayModeAtOnce() throws Exception {
        openChordScreen();
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(main.getPackageName());
        // The preferences activity is found through ACTION_APPLICATION_PREFERENCES, so the test
        // also checks that the manifest answers that action.
        intent.setComponent(main.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        @SuppressWarnings("deprecation")
        ListPreference mode = (ListPreference) preferences.findPreference("play_mode");
        // The listener accepts the change and applies it at once, so the next touch plays only on
        // release.
        assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "MODE_UP"));
        assertFalse(playsOnDown());
    }

    @Test
    public void homeSwitchesToTheFretScreenAndBack() throws Exception {
        openChordScreen();
        // Home finishes the chord screen and starts the fret screen. After that, only the fret
        // pools are loaded and the chord pools are released.
        chooseFromMenu(R.id.menu_home);
        assertTrue(main.isFinishing());
        FretActivity fret = AppTestBase.<FretActivity>open(nextStarted()).get();
        assertNotNull(AppSettings.fretSoundPools);
        assertNull(AppSettings.soundPools);

        fret.findViewById(R.id.menu).performClick();
        latestPopup().getContentView().findViewById(R.id.menu_home).performClick();
        main = AppTestBase.<MainActivity>open(nextStarted()).get();
        assertNotNull(AppSettings.soundPools);
        assertNull(AppSettings.fretSoundPools);
        assertTrue(playsOnDown());
    }

    @Test
    public void adsRatingAndScreenViewsGoToTheStoreHelper() throws Exception {
        openChordScreen();
        View neck = main.findViewById(R.id.guitar_view);
        // showAd must stay at 0 before each of the 15 strums, so the 14th leaves none and the 15th
        // brings the first request.
        for (int i = 0; i < 15; i++) {
            assertEquals(0, logsOf("showAd"));
            touch(neck, MotionEvent.ACTION_DOWN, 10, 50 * neck.getHeight() / 300f);
            touch(neck, MotionEvent.ACTION_UP, 10, 50 * neck.getHeight() / 300f);
        }
        assertEquals(1, logsOf("showAd"));

        // Each of these menu entries logs one screen view.
        chooseFromMenu(R.id.zagraj_dalej);
        assertEquals(1, logsOf("sendScreenView"));
        chooseFromMenu(R.id.menu_rate);
        assertEquals(main.getString(R.string.rate_us),
                ((Button) latestPopup().getContentView().findViewById(R.id.menu_rate)).getText().toString());
        // Rating starts a store view for this package. The menu's rate button keeps its rate_us
        // label.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=pl.weldevo.guitars"), store.getData());
    }
}
