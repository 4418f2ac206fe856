package pl.weldevo.guitars;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher. Loads the chord sounds, or the fret sounds when started with the "FretActivity" extra,
 * shows the progress and then opens the matching screen.
 */
public class SplashActivity extends AppCompatActivity implements ResultListener {
    private TextView progressText;
    private boolean fretMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressText = new TextView(this);
        setContentView(progressText);
        fretMode = getIntent().getBooleanExtra("FretActivity", false);
        ((GuitarApplication) getApplication()).loadSounds(fretMode, this);
    }

    @Override
    public void onResult(String message) {
        progressText.setText(message);
    }

    @Override
    public void onDone() {
        startActivity(new Intent(this, fretMode ? FretActivity.class : MainActivity.class));
        finish();
    }
}
