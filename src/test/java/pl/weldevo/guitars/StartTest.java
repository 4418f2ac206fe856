package pl.weldevo.guitars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLoadsChordSoundsAndOpensChordScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent next = null;
        while (next == null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(333));
            next = nextStarted();
        }
        TextView text = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Sounds loaded in: 100%", text.getText().toString());
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = AppTestBase.<MainActivity>open(next).get();
        assertTrue(main.findViewById(R.id.guitar_view).getWidth() > 0);
    }
}
