/*
 * Runs the fretboard screen. onCreate continues only when the static soundMap is set. It then
 * applies the saved play mode to FretboardTouch, decodes screen-scaled bitmaps into the guitar and
 * thumb views, and wires the menu button. When soundMap is null it sends the user to
 * SplashActivity and finishes. Dragging on the thumb scrolls the guitar view. The volume keys
 * change the music stream and refresh SoundManager's cached volume, and the menu key and button
 * open PopupMenuHelper's menu.
 */
package pl.weldevo.guitars;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class FretActivity extends AppCompatActivity {
    /**
     * Filled by SoundManager.loadFretSounds with the per-string note table. onCreate reads null as
     * fret sounds not yet loaded in this process, and setupViews hands the table to the guitar
     * view's sound player.
     */
    public static int[][] soundMap;
    private PopupMenuHelper popupHelper;
    // Setup
    private int guitarViewId;
    private int coordsRes;
    private int backgroundRes;
    private Class<?> nextActivityClass = null;
    private int thumbImageRes;
    // Views
    private MyGuitarView guitarView;
    private MyThumbView thumbView;
    /**
     * True only when onCreate took the redirect path, where setupViews never ran and the view
     * fields stay null.
     */
    private boolean splashRedirected;
    private AudioManager audioManager = null;
    private AlertDialog menuDialog = null;

    private void bindMenuButton() {
        findViewById(R.id.menu).setOnClickListener(this::onMenuButtonClicked);
    }

    /**
     * Opens a menu only while none is showing, because PopupMenuHelper clears popup on dismiss.
     * Returning true lets onKeyDown report the menu key as consumed.
     */
    private boolean showMenu() {
        if (popupHelper.popup == null) {
            popupHelper.showMenu(ActivityHelper.instance.hasNoAds());
        }
        return true;
    }

    private void setupViews() {
        guitarView = findViewById(guitarViewId);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        guitarView.enableAspectRatio();
        guitarView.setImageBitmap(SoundManager.decodeScaledBitmap(getResources(), backgroundRes, screenWidth, screenHeight));
        guitarView.initSoundPlayer(this, coordsRes, soundMap);

        thumbView = findViewById(R.id.thumb);
        // The thumbnail target is a tenth of the screen each way, e.g. 108 by 192 on a 1080 by
        // 1920 screen.
        thumbView.setImageBitmap(
                SoundManager.decodeScaledBitmap(
                        getResources(),
                        thumbImageRes,
                        screenWidth / 10,
                        screenHeight / 10
                )
        );
        thumbView.setOnTouchListener(this::onThumbTouch);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        guitarView.enableSoundDrag();
        guitarView.setTouchable(true);

        // Posted so the ratio is computed after layout, when both views report real widths.
        thumbView.post(this::updateThumbHighlight);
    }

    private void onMenuButtonClicked(View view) {
        showMenu();
    }

    /**
     * Turns the touch into a fraction of the thumbnail width, shifted by half the highlight so the
     * highlight centres on the finger. With width 200, highlight 40 and a touch at 120, this gives
     * (120 - 20) / 200 = 0.5. The same fraction scrolls the guitar view and moves the thumb, and
     * returning true keeps later move events coming here.
     */
    private boolean onThumbTouch(View view, MotionEvent event) {
        float thumbWidth = ((MyThumbView) view).getViewWidth();
        float xPos = (event.getX() - thumbView.getHighlightWidth() / 2) / thumbWidth;
        guitarView.setScrollFraction(xPos);
        thumbView.setPosition(xPos);
        return true;
    }

    /**
     * The highlight shows the visible share of the full bitmap, e.g. a 1080 pixel view over a 3240
     * pixel bitmap gives 0.333. The float cast avoids integer division down to 0.
     */
    private void updateThumbHighlight() {
        float proportion = (float) guitarView.getViewWidth() / guitarView.getEndBmWidth();
        thumbView.setHighlight(proportion);
    }

    /**
     * The resource fields are set before setupViews because it reads them.
     */
    private void initialize() {
        guitarViewId = R.id.my_surface1;
        coordsRes = GuitarTables.fretCoordsId;
        backgroundRes = R.drawable.tab_background1;
        nextActivityClass = SplashActivity.class;
        thumbImageRes = 2131231092;

        // A missing preference counts as MODE_DOWN, and any other stored value selects sound on
        // release.
        String soundMode = AppSettings.getPreferencesFor(this).getString("play_mode", "MODE_DOWN");
        if (soundMode.equals("MODE_DOWN")) {
            FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_DOWN);
        } else {
            FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_UP);
        }

        setupViews();
        bindMenuButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fret_main);

        if (soundMap != null) {
            initialize();
        } else {
            splashRedirected = true;
            Intent intent = new Intent(this, SplashActivity.class);
            // CLEAR_TOP closes activities above an existing splash instance in this task, and the
            // extra marks the request as coming from this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("FretActivity", true);
            startActivity(intent);
            finish();
        }

        // Created on both paths, so showMenu can reach it either way.
        popupHelper = new PopupMenuHelper(this, true);
    }

    @Override
    public void onDestroy() {
        // Bitmaps are freed only when setupViews ran, since the view fields are null on the
        // redirect path.
        if (!splashRedirected) {
            guitarView.recycleBitmap();
            thumbView.clearBitmap();
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI
                );
                // Recomputes the volume fraction that later SoundPool plays use, so the next note
                // matches the new level.
                SoundManager.updateVolume();
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI
                );
                SoundManager.updateVolume();
                return true;

            case KeyEvent.KEYCODE_MENU:
                return showMenu();

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Called by PopupMenuHelper's resume button when the helper was built for this screen.
     */
    public void showInterstitial() {
        ActivityHelper.instance.showInterstitial(this, "FretActivity");
    }
}
