/*
 * Tests of the fret screen. openFretScreen starts the splash with the "FretActivity" extra, so the
 * fret sounds load before FretActivity opens. Touches are placed with stringY and fretX, which map
 * a string and a fret to view pixels from the neck's height. played then looks up the note for
 * that string and fret and checks the matching shadow fret pool. The tests cover down and release
 * play modes, slides between strings, scrolling from the thumbnail, the volume keys and the
 * redirect through the splash.
 */
package pl.weldevo.guitars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FretScreenTest extends AppTestBase {

    private FretActivity fret;
    private View neck;

    private void openFretScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("FretActivity", true);
        fret = AppTestBase.<FretActivity>open(intent).get();
        neck = fret.findViewById(R.id.my_surface1);
    }

    /** Screen y of string s; the neck image is 100 high with strings at 15 + 14 s. */
    private float stringY(int s) {
        // For s = 3 on a 200-high neck: (15 + 42) * 200 / 100 = 114.
        return (15 + 14 * s) * neck.getHeight() / 100f;
    }

    /** Screen x in the middle of fret f before scrolling; frets are half the neck's height wide. */
    private float fretX(int f) {
        // For f = 1 on a 200-high neck: 1.5 * 100 = 150, the middle of the second fret slot.
        return (f + 0.5f) * neck.getHeight() / 2f;
    }

    private static boolean played(int string, int fret) {
        return shadowOf(AppSettings.fretSoundPools[string]).wasResourcePlayed(GuitarTables.stringNotes[string][fret]);
    }

    @Test
    public void touchPlaysTheStringsNoteAtThatFret() throws Exception {
        openFretScreen();
        touch(neck, MotionEvent.ACTION_DOWN, fretX(0), stringY(0));
        touch(neck, MotionEvent.ACTION_UP, fretX(0), stringY(0));
        touch(neck, MotionEvent.ACTION_DOWN, fretX(1), stringY(3));
        // The first touch was let go before the next one, and the down at fret 1 plays the fretted
        // note, not string 3's open note.
        assertTrue(played(0, 0));
        assertTrue(played(3, 1));
        assertFalse(played(3, 0));
        assertEquals(30, shadowOf(AppSettings.vibrator).getMilliseconds());

        // a slide onto the next string plays it too
        touch(neck, MotionEvent.ACTION_MOVE, fretX(1), stringY(4));
        assertTrue(played(4, 1));
    }

    @Test
    public void releaseModePlaysOnLettingGoAndOnSlidingOff() throws Exception {
        AppSettings.getPreferencesFor(RuntimeEnvironment.getApplication()).edit()
                .putString("play_mode", "MODE_UP").commit();
        openFretScreen();
        touch(neck, MotionEvent.ACTION_DOWN, fretX(1), stringY(2));
        assertFalse(played(2, 1));
        touch(neck, MotionEvent.ACTION_MOVE, fretX(1), stringY(3));
        // In release mode, sliding off string 2 plays its note, while string 3 waits until the
        // finger is lifted.
        assertTrue(played(2, 1));
        assertFalse(played(3, 1));
        touch(neck, MotionEvent.ACTION_UP, fretX(1), stringY(3));
        assertTrue(played(3, 1));
    }

    @Test
    public void thumbnailTouchScrollsTheNeck() throws Exception {
        openFretScreen();
        MyThumbView thumb = fret.findViewById(R.id.thumb);
        // The expected highlight is thumb width times the visible share of the neck, where the
        // whole neck is 11 heights long (22 frets of half a height each). The tolerance is 1
        // pixel.
        assertEquals(thumb.getWidth() * neck.getWidth() / (11 * neck.getHeight()), thumb.getHighlightWidth(), 1);
        touch(thumb, MotionEvent.ACTION_DOWN, thumb.getWidth() / 2f, 1);
        // the middle of the thumbnail centres the neck's middle, between frets 10 and 11
        touch(neck, MotionEvent.ACTION_DOWN, neck.getWidth() / 2f + neck.getHeight() / 4f, stringY(1));
        // x = w/2 + h/4 is half a fret right of the middle. Fret 11 spans 5.5h to 6h, so after
        // centring on 5.5h this lands on fret 11's centre.
        assertTrue(played(1, 11));
    }

    @Test
    public void volumeKeyChangesTheNotesVolume() throws Exception {
        openFretScreen();
        AudioManager audio = (AudioManager) fret.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Volume 5, one step down, gives 4, so the next note plays at 4 / max.
        fret.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        touch(neck, MotionEvent.ACTION_DOWN, fretX(0), stringY(5));
        float expected = 4f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(expected, shadowOf(AppSettings.fretSoundPools[5])
                .getResourcePlaybacks(GuitarTables.stringNotes[5][0]).get(0).leftVolume, 0.001);
    }

    @Test
    public void fretScreenWithoutSoundsGoesThroughTheSplashAndBack() throws Exception {
        // Opened with no fret sounds loaded, the fret screen starts the splash instead.
        open(new Intent(RuntimeEnvironment.getApplication(), FretActivity.class));
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        FretActivity back = AppTestBase.<FretActivity>open(splash).get();
        // After the splash, the app records the fret sound set and the neck has been laid out.
        assertEquals("fret", AppSettings.soundSet);
        assertTrue(back.findViewById(R.id.my_surface1).getWidth() > 0);
    }
}
