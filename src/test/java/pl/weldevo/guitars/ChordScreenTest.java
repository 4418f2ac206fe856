/*
 * Tests of the chord screen, run under Robolectric. Each test opens the screen the way the
 * launcher does, through the splash, so the chord sounds are loaded first. It then touches the
 * neck view at points set on a 300-high scale, clicks chord buttons or the picker, and reads the
 * shadow sound pools to check which note resources were played and at what volume. The base class
 * clears the static pools and preferences before each test, so a test's state lasts only through
 * its own reopenings.
 */
package pl.weldevo.guitars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChordScreenTest extends AppTestBase {

    /**
     * Set by openChordScreen; kept so a test can pause, stop and destroy the screen and then open
     * it again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void openChordScreen() throws Exception {
        controller = open(launcherIntent());
        main = controller.get();
    }

    /** Touches string s (0..5) of the chord neck, half-way along, and lets go. */
    private void strum(int s) {
        View neck = main.findViewById(R.id.guitar_view);
        // Strings sit at 50 + 40 s on the 300 scale. For s = 1 on a 600-high neck: (50 + 40) * 600
        // / 300 = 180.
        float y = (50 + 40 * s) * neck.getHeight() / 300f;
        touch(neck, MotionEvent.ACTION_DOWN, neck.getWidth() / 2f, y);
        touch(neck, MotionEvent.ACTION_UP, neck.getWidth() / 2f, y);
    }

    /**
     * True once the shadow pool has recorded any playback of that resource, so a check counts
     * every earlier touch in the same test.
     */
    private static boolean played(SoundPool pool, int resId) {
        return shadowOf(pool).wasResourcePlayed(resId);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void touchPlaysOpenStringOrTheCheckedChordsNote() throws Exception {
        openChordScreen();
        strum(1);
        // String 1 with no chord checked plays its open note from the open-note pools, and the
        // touch also asks the vibrator for 30 ms.
        assertTrue(played(AppSettings.soundPools[1], GuitarTables.openNotes[1][0]));
        assertEquals(30, shadowOf(AppSettings.vibrator).getMilliseconds());

        // With the first chord checked, the string-2 note comes from the chord pools, and string 0
        // still plays its open note from the plain pools.
        click(R.id.button1);
        strum(2);
        assertTrue(played(AppSettings.chordSoundPools[2], GuitarTables.chordFrets[0][2]));
        strum(0);
        assertTrue(played(AppSettings.soundPools[0], GuitarTables.openNotes[0][0]));

        // With the fifth button's chord checked, string 5's open note is expected not to play.
        click(R.id.button5);
        strum(5);
        assertFalse(played(AppSettings.soundPools[5], GuitarTables.openNotes[5][0]));
    }

    @Test
    public void touchBetweenStringsPlaysNothing() throws Exception {
        openChordScreen();
        View neck = main.findViewById(R.id.guitar_view);
        // 70 on the 300 scale lies between string 0 at 50 and string 1 at 90, so no string is hit.
        touch(neck, MotionEvent.ACTION_DOWN, neck.getWidth() / 2f, 70 * neck.getHeight() / 300f);
        for (int s = 0; s < 6; s++) {
            assertFalse(played(AppSettings.soundPools[s], GuitarTables.openNotes[s][0]));
        }
    }

    @Test
    public void releaseModePlaysOnLettingGo() throws Exception {
        // The preference is written before the screen opens, so the screen reads MODE_UP as it
        // starts.
        AppSettings.getPreferencesFor(RuntimeEnvironment.getApplication()).edit()
                .putString("play_mode", "MODE_UP").commit();
        openChordScreen();
        View neck = main.findViewById(R.id.guitar_view);
        // 170 on the 300 scale is string 3 (50 + 40 * 3), so the checks below use pool 3.
        float y = 170 * neck.getHeight() / 300f;
        touch(neck, MotionEvent.ACTION_DOWN, 10, y);
        assertFalse(played(AppSettings.soundPools[3], GuitarTables.openNotes[3][0]));
        touch(neck, MotionEvent.ACTION_UP, 10, y);
        assertTrue(played(AppSettings.soundPools[3], GuitarTables.openNotes[3][0]));
    }

    @Test
    public void checkingAChordButtonUnchecksTheOthers() throws Exception {
        openChordScreen();
        click(R.id.button1);
        click(R.id.button2);
        assertFalse(((ToggleButton) main.findViewById(R.id.button1)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.button2)).isChecked());
        // The second button checked gives tuning index 1, so the index counts from 0.
        assertEquals(1, AppSettings.selectedTuning);

        // Clicking the checked button again unchecks it, and the string plays its open note again.
        click(R.id.button2);
        strum(2);
        assertTrue(played(AppSettings.soundPools[2], GuitarTables.openNotes[2][0]));
    }

    @Test
    public void pickerGivesThePickedChordToTheCheckedButton() throws Exception {
        openChordScreen();
        ViewFlipper flipper = main.findViewById(R.id.viewFlipper);
        // With no chord button checked, the picker still flips to child 1, but it shows a toast
        // and keeps the list hidden.
        click(R.id.cameraButton);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(main.getString(2131820989), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.text_matches).getVisibility());
        // Back while the picker shows flips to child 0 without leaving the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, flipper.getDisplayedChild());

        click(R.id.button3);
        click(R.id.cameraButton);
        ListView list = main.findViewById(R.id.text_matches);
        // With button 3 checked the picker lists 24 chords and shows the list.
        assertEquals(24, list.getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(null, 5, 5);
        ToggleButton button3 = main.findViewById(R.id.button3);
        // The picked row's name becomes the button's label.
        assertEquals(((SongItem) list.getItemAtPosition(5)).name, button3.getText().toString());
        ImageView icon = list.getAdapter().getView(5, null, list).findViewById(R.id.imgView);
        // The picked row's icon turns to the play drawable.
        assertEquals(R.drawable.play, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ImageView diagram = main.findViewById(R.id.chordImage);
        assertEquals(2131230996, shadowOf(diagram.getDrawable()).getCreatedFromResId());
        // another pick gives the previous row its own icon back
        list.performItemClick(null, 6, 6);
        icon = list.getAdapter().getView(5, null, list).findViewById(R.id.imgView);
        assertEquals(2131231253, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The camera button also works as a way back from the picker.
        click(R.id.cameraButton);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void chordsOfTheButtonsSurviveARestart() throws Exception {
        openChordScreen();
        click(R.id.button3);
        click(R.id.cameraButton);
        ((ListView) main.findViewById(R.id.text_matches)).performItemClick(null, 5, 5);
        String picked = ((ToggleButton) main.findViewById(R.id.button3)).getText().toString();
        // The base class resets state only before each test, so what the first screen stored is
        // still there when the screen is opened again.
        controller.pause().stop().destroy();

        openChordScreen();
        assertEquals(picked, ((ToggleButton) main.findViewById(R.id.button3)).getText().toString());
    }

    @Test
    public void introDialogShowsOnce() throws Exception {
        openChordScreen();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        assertEquals(main.getString(2131820687), shadowOf(intro).getTitle().toString());
        controller.pause().stop().destroy();

        openChordScreen();
        // The same dialog object is still the latest, so the second opening shows no new intro.
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void volumeKeyChangesTheNotesVolume() throws Exception {
        openChordScreen();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Volume 3, one step up, gives 4, and a note then plays at 4 / max on the left channel,
        // within 0.001.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        strum(4);
        float expected = 4f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(expected, shadowOf(AppSettings.soundPools[4])
                .getResourcePlaybacks(GuitarTables.openNotes[4][0]).get(0).leftVolume, 0.001);
    }

    @Test(expected = Exception.class)
    public void coordinatesFileThatDoesNotMatchTheNoteTableIsRefused() throws Exception {
        // The chord coordinates paired with the fret note table must make the constructor throw,
        // and the test passes only if it does.
        new FretboardTouch(RuntimeEnvironment.getApplication(), GuitarTables.chordCoordsId, GuitarTables.stringNotes);
    }
}
