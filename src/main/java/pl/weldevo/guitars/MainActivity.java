/*
 * Runs the main guitar screen once the static note tables exist. It builds the scrollable neck
 * view, eight chord toggle buttons bound through a TuningSelector, and a chord picker list that
 * slides in over the neck. Every button click goes through onGripChange to the TuningSelector. The
 * camera button flips between the neck and the picker, where the list and the chord diagram follow
 * the first checked button. Each button's chosen chord index is saved to preferences on destroy
 * and restored at start; without the tables the activity hands over to SplashActivity instead of
 * building anything.
 */
package pl.weldevo.guitars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
	/**
	 * Screen width in pixels, refreshed on every onCreate; MyThumbView reads it as a fallback
	 * highlight width.
	 */
	public static int screenWidth;

	private AudioManager audioManager;
	private ImageView chordImage = null;
	private int guitarViewId = 0;
	private int coordsId = 0;
	/**
	 * Holds the eight toggle buttons in buttonIds order; slot i is the one saved under the key
	 * "button" plus i.
	 */
	private static ToggleButton[] chordButtons;
	private int imageResId125;
	private int imageResId133;
	private int imageResId150;
	private int imageResId = 0;
	private String[]	chordNames = null;
	private int[] buttonIds = null;
	private TuningSelector buttonBinder;
	private boolean exiting;
	private AlertDialog dialog = null;
	private MyGuitarView guitarView = null;

	/**
	 * Both tables are filled outside this class; if either is still null, onCreate sends the user
	 * to SplashActivity instead of building the screen.
	 */
	public static int[][] openNotes;
	public static int[][] noteTable;
	private Context context = null;
	private boolean ready = false;
	private boolean chordPickerOpen = false;
	private ListView chordList = null;
	private ArrayAdapter<String> chordNameAdapter = null;
	private SongListAdapter chordListAdapter = null;

	private PopupMenuHelper popupHelper;

	/**
	 * Diagram resources in the same order as chordNames, so chordImages[j] is shown for
	 * chordNames[j].
	 */
	private int[] chordImages = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131558431);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		if (noteTable==null || openNotes==null) {
			// exiting makes onDestroy skip saveButtons and the bitmap cleanup, since buttonBinder
			// and guitarView are only built by initialize.
			exiting = true;
			Intent i = new Intent(this, SplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		else {
			initialize();
		}
		popupHelper = new PopupMenuHelper(this, false);
	}

	/**
	 * Writes each button's current tuning index under the keys button0 to button7, the same keys
	 * restoreButtons reads.
	 */
	private void saveButtons(){
		for (int i = 0; i < 8; i++) {
			AppSettings.getPreferencesFor(this)
					.edit().putInt("button" + i, buttonBinder.getTuningIndex(i)).apply();
		}
	}

	@Override
	public void onDestroy() {
		if(!exiting){
			saveButtons();
			guitarView.recycleBitmap();
			chordImage = null;
			ready = false;
			System.gc();
		}
		if(AppSettings.vibrationEnabled)
			AppSettings.vibrationEnabled = false;
		super.onDestroy();
	}

	/**
	 * Click handler for the grip buttons; clicks that arrive before initialize has finished are
	 * ignored through ready.
	 */
	public void onGripChange(View view){
		if(ready) {
			if(buttonBinder == null) {
				Log.d("test", "obiekt nie zainicjalizowany");
				return;
			}
			// TuningSelector sees every click first, the camera button included, before the picker
			// is toggled or refreshed.
			this.buttonBinder.onButtonChecked(view.getId());

			// The camera button opens or closes the picker; any other button only refreshes the
			// diagram and list while the picker is open.
			if(view.getId() == R.id.cameraButton) {
				if(!chordPickerOpen)
					showChordPicker();
				else{
					hideChordPicker();
				}
			}
			else if(chordPickerOpen) {
				updateChordView();

			}
		}
	}

	/**
	 * List positions equal indexes into chordNames, which onChordSelected passes straight to
	 * assignTuning as the tuning index.
	 */
	private void setupChordList(){
		chordList = findViewById(R.id.text_matches);
		SongItem[] items = new SongItem[chordNames.length];
		for(int i = 0; i < chordNames.length; ++i){
			items[i] = new SongItem(2131231253, chordNames[i]);
		}
		chordListAdapter = new SongListAdapter(this, 2131558495, items);
		chordList.setAdapter(chordListAdapter);
		chordList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		chordList.setOnItemClickListener((adapterView, view, position, l) ->
				onChordSelected(adapterView, view, position, l)
		);
	}

	/**
	 * A new popup is shown only when none is open; returning true marks the menu key as handled.
	 */
	private boolean openMenu() {
		if (popupHelper.popup == null)
			popupHelper.showMenu(ActivityHelper.instance.hasNoAds());
		return true;
	}

	private void setupToggleListener(){
		findViewById(R.id.toggle_bar).setOnClickListener(view -> onMenuClick(view));
	}

	/**
	 * The loop does not stop at the first checked button, so with several checked the last one
	 * decides the list selection.
	 */
	private void syncSelection(){
		for(int i = 0; i < 8; ++i){
			if(chordButtons[i].isChecked())
			{
				chordList.setItemChecked(buttonBinder.getTuningIndex(i), true);
				chordList.setSelection(buttonBinder.getTuningIndex(i));
				chordListAdapter.setSelectedIndex(buttonBinder.getTuningIndex(i));
			}
		}
	}

	/**
	 * Takes the first checked button; with none checked, the picker's image, label and list are
	 * hidden and a toast is shown.
	 */
	private void updateChordView() {
		int index = -1;
		for(int i = 0; i < 8; ++i)	{
			if (chordButtons[i].isChecked()) {
				index = i;
				break;
			}
		}
		if(index == -1){
			findViewById(R.id.chordImage).setVisibility(View.INVISIBLE);
			findViewById(R.id.chordImageLabel).setVisibility(View.INVISIBLE);
			findViewById(R.id.text_matches).setVisibility(View.INVISIBLE);

			Toast t = Toast.makeText(context, getString(2131820989), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
		else{
			// The diagram is found by matching the button's text against chordNames; text that
			// matches no name leaves the previous image in place.
			String selected = chordButtons[index].getText().toString();
			for(int j = 0; j < chordNames.length; ++j){
				if(selected.equals(chordNames[j])){
					showChordImage(j);
					break;
				}
			}

			findViewById(R.id.chordImage).setVisibility(View.VISIBLE);
			findViewById(R.id.chordImageLabel).setVisibility(View.VISIBLE);
			findViewById(R.id.text_matches).setVisibility(View.VISIBLE);

			syncSelection();
		}
	}

	/**
	 * id is an index into chordNames; chordImage must already have been set by initViews.
	 */
	private void showChordImage(int id){
		chordImage.setImageResource(chordImages[id]);
	}

	/**
	 * Needs guitarViewId, coordsId, chordNames and buttonIds, which initialize sets first.
	 */
	private void initViews() {
		this.guitarView = findViewById(this.guitarViewId);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int maxWidth = metrics.widthPixels;
		int maxHeight = metrics.heightPixels;
		// pick the neck image whose aspect ratio is closest to the screen's
		float proportion = (float)maxWidth / maxHeight;
		// Example: a 1280x800 screen gives 1.6, which is 0.178 from 16:9; 5:4 and 4:3 are farther
		// away, and 3:2 at 0.1 wins. A 16:9 screen keeps the imageResId set in initialize.
		float minDiff = Math.abs(proportion - (16.0f / 9.0f));
		if(Math.abs(proportion - (5.0 / 4.0) ) < minDiff){
			minDiff = Math.abs(proportion - (5.0f / 4.0f));
			imageResId = imageResId125;
		}
		if(Math.abs(proportion - (4.0 / 3.0) ) < minDiff){
			minDiff = Math.abs(proportion - (4.0f / 3.0f));
			imageResId = imageResId133;
		}
		if(Math.abs(proportion - (3.0 / 2.0) ) < minDiff){
			imageResId = imageResId150;
		}

		Bitmap bmp = SoundManager.decodeScaledBitmap(getResources(), imageResId, maxWidth, maxHeight);
		this.guitarView.setImageBitmap(bmp);
		// The sound player must exist before the first layout, because MyGuitarView.onSizeChanged
		// resizes it then; after enableSoundDrag, neck touches play notes instead of scrolling.
		this.guitarView.initSoundPlayer(this, this.coordsId, openNotes);
		this.guitarView.enableSoundDrag();

		chordButtons = new ToggleButton[8];
		for(int i = 0; i < 8; ++i)
		{
			chordButtons[i] = findViewById(buttonIds[i]);
		}
		try {
			this.buttonBinder = new TuningSelector(chordButtons, noteTable, chordNames, openNotes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// restoreButtons uses buttonBinder's current indexes as defaults, so it must follow the
		// TuningSelector construction.
		restoreButtons();
		this.audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		// The picker views start GONE and are shown only by updateChordView once the picker opens.
		findViewById(R.id.chordImage).setVisibility(View.GONE);
		findViewById(R.id.chordImageLabel).setVisibility(View.GONE);

		findViewById(R.id.text_matches).setVisibility(View.GONE);

		((ToggleButton)findViewById(R.id.cameraButton)).setChecked(false);

		setupChordList();

		chordImage = findViewById(R.id.chordImage);

		setupToggleListener();
	}

	/**
	 * A missing key falls back to the button's current index, so a first start keeps
	 * TuningSelector's own assignment.
	 */
	private void restoreButtons(){
		for(int i = 0; i < 8; ++i){
			int index = AppSettings.getPreferencesFor(this)
					.getInt("button" + i, buttonBinder.getTuningIndex(i));
			buttonBinder.assignTuning(chordButtons[i].getId(), index);
		}
		// assignTuning selects each chord in turn, but no button is checked yet: open strings play.
		AppSettings.tuningChanged = false;
	}

	/**
	 * Sets every field that initViews reads, then builds the views; hardware volume keys are tied
	 * to the music stream used for playback.
	 */
	private void initialize(){
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		guitarViewId = R.id.guitar_view;
		coordsId = GuitarTables.chordCoordsId;
		chordNames = new String[] { "E-dur", "e-moll", "A-dur", "a-moll", "D-dur", "d-moll", "G-dur", "g-moll",
				"C-dur", "c-moll", "F-dur", "f-moll", "B-dur", "b-moll",
				"Es-dur", "es-moll", "As-dur", "as-moll", "Cis-dur", "cis-moll",
				"Fis-dur", "fis-moll", "H-dur", "h-moll" };

		buttonIds = new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4,
				R.id.button5, R.id.button6, R.id.button7, R.id.button8 };

		imageResId = 2131231031;
		imageResId125 = 2131231031;
		imageResId133 = 2131231031;
		imageResId150 = 2131231031;

		// Ordered to match chordNames index by index, which showChordImage relies on.
		this.chordImages = new int[]{ 2131231015, 2131231016, 2131230736, 2131230737,
				2131230995, 2131230996, 2131231026, 2131231027,
				2131230970, 2131230971, 2131231021, 2131231022, 2131230955, 2131230956,
				2131231019, 2131231020, 2131230951, 2131230952,
				2131230972, 2131230973, 2131231023, 2131231024, 2131231033, 2131231034
		};

		this.context = this;

		// Any stored value other than MODE_DOWN selects sound on release; a missing value counts
		// as MODE_DOWN.
		if(AppSettings.getPreferencesFor(this).getString("play_mode", "MODE_DOWN")
				.equals("MODE_DOWN")){
			FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_DOWN);
		}
		else{
			FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_UP);
		}

		initViews();
		// ready becomes true only after initViews, so onGripChange cannot reach null views or a
		// null buttonBinder.
		this.ready = true;
		this.guitarView.setTouchable(true);
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The intro dialog is shown once; first_run is set to 1 right after it, so later starts
		// skip it.
		int mIsFirstRun = mPrefs.getInt("first_run", 0);
		if (mIsFirstRun == 0) {
			new AlertDialog.Builder(this).setTitle(getString(2131820687)).setMessage(getString(2131820688))
					.setPositiveButton("Ok", (dialogInterface, i) -> {}).show();
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putInt("first_run", 1);
			mEditor.apply();
		}
	}

	private void onChordSelected(AdapterView<?> parent, View v, int position, long id)
	{
		// A pick is applied to the first checked button only; with no button checked, the click
		// changes no tuning.
		int button = -1;
		for(int i = 0; i < 8; ++i)	{
			if (chordButtons[i].isChecked()) {
				button = i;
				break;
			}
		}
		if(button != -1){
			buttonBinder.assignTuning(chordButtons[button].getId(), position);
			chordList.setItemChecked(position, true);
			chordListAdapter.setSelectedIndex(position);
			// The text is read after assignTuning, so the diagram follows what the button now
			// shows.
			String selected = chordButtons[button].getText().toString();
			for(int i = 0; i < chordNames.length; ++i){
				if(selected.equals(chordNames[i])){
					showChordImage(i);
					break;
				}
			}
		}
	}

	private void onMenuClick(View view) {
		openMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key; the back key falls through to the default handling
		// unless it closed the picker.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:	// Menu
				return openMenu();
			case KeyEvent.KEYCODE_BACK:
				if(chordPickerOpen){
					hideChordPicker();
					return true;
				}
				break;
			// Volume keys change the music stream with the system slider shown, then call
			// SoundManager.updateVolume so playback follows the new level.
			case KeyEvent.KEYCODE_VOLUME_UP: // key volume up
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				SoundManager.updateVolume();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN: // key volume down
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				SoundManager.updateVolume();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset on every resume, so returning from another screen sets soundSet back to main.
		AppSettings.soundSet = "main";
	}

	/**
	 * Both picker methods call showNext on the flipper, so they must alternate; chordPickerOpen
	 * tracks the state and callers check it first.
	 */
	public void hideChordPicker(){
		this.chordPickerOpen = false;
		Animation leftout = AnimationUtils.loadAnimation(this, R.anim.picker_out);
		this.guitarView.startAnimation(leftout);
		this.guitarView.setTouchable(true);
		ViewFlipper flipper = findViewById(R.id.viewFlipper);
		flipper.showNext();
		((ToggleButton)findViewById(R.id.cameraButton)).setChecked(false);

		findViewById(R.id.chordImage).setVisibility(View.INVISIBLE);
		findViewById(R.id.chordImageLabel).setVisibility(View.INVISIBLE);
		findViewById(R.id.text_matches).setVisibility(View.INVISIBLE);
	}

	public void showChordPicker(){
		this.chordPickerOpen = true;
		Animation rightin = AnimationUtils.loadAnimation(this, R.anim.picker_in);
		this.guitarView.startAnimation(rightin);
		// Neck touches are disabled while the picker covers the neck and are re-enabled in
		// hideChordPicker.
		this.guitarView.setTouchable(false);
		ViewFlipper flipper = findViewById(R.id.viewFlipper);
		flipper.showNext();
		updateChordView();
		((ToggleButton)findViewById(R.id.cameraButton)).setChecked(true);
	}

	public void trackScreen() {
		ActivityHelper.instance.sendScreenView(this,"Main activity");
	}
}
