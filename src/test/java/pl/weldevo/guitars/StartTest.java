/*
 * Tests of the app's start. The launcher's splash loads the chord sounds, reports 100% and opens
 * the chord screen, and a chord screen opened without sounds sends the user through the splash and
 * back.
 */
package pl.weldevo.guitars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLoadsChordSoundsAndOpensChordScreen() throws Exception {
        // The splash is built directly instead of with open, so the test can read its progress
        // text after it has started the next screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent next = awaitNextScreen();
        TextView text = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Sounds loaded in: 100%", text.getText().toString());
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = AppTestBase.<MainActivity>open(next).get();
        assertTrue(main.findViewById(R.id.guitar_view).getWidth() > 0);
    }

    @Test
    public void chordScreenWithoutSoundsGoesThroughTheSplashAndBack() throws Exception {
        // With no sounds loaded, the chord screen starts the splash, and after the splash the
        // pools exist and the neck is laid out.
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        MainActivity back = AppTestBase.<MainActivity>open(splash).get();
        assertNotNull(AppSettings.soundPools);
        assertTrue(back.findViewById(R.id.guitar_view).getWidth() > 0);
    }
}
