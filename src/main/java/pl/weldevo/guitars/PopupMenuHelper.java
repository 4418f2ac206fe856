/*
 * Shows full-screen transparent PopupWindows over the host activity's root view, one at a time:
 * the main menu and a sound-settings popup. The popup field is the shared handle. Each dismiss
 * listener resets it to null, and FretActivity opens a menu only while it is null. The settings
 * popup reads and writes the vibration_enable and play_mode preferences and pushes play-mode
 * changes straight into FretboardTouch. fromFretActivity decides which activity type the resume
 * and home buttons work with.
 */
package pl.weldevo.guitars;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

class PopupMenuHelper
{
	/**
	 * Null whenever no popup is showing. It is package-private so the host activity can test it.
	 */
	PopupWindow popup = null;

	private final Activity activity;
	private final boolean fromFretActivity;

	public PopupMenuHelper(Activity activity, boolean fromFretActivity)
	{
		this.activity = activity;
		this.fromFretActivity = fromFretActivity;
	}

	private void setupPopup(View view)
	{
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A tap on any area of the layout that a child view does not handle itself closes the
		// popup.
		view.setOnClickListener(this::dismissPopup);
	}

	private void showSoundPopup()
	{
		View popupView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.sounds_selection_popup, null);
		setupPopup(popupView);

		CheckBox vibration = popupView.findViewById(R.id.vibrationCheckbox);
		RadioButton up = popupView.findViewById(R.id.radioButton_MODE_UP);
		RadioButton down = popupView.findViewById(R.id.radioButton_MODE_DOWN);

		// Both defaults match FretActivity's: vibration on, play on press.
		boolean vibrationValue = AppSettings.getPreferencesFor(activity).getBoolean("vibration_enable", true);
		String playMode = AppSettings.getPreferencesFor(activity).getString("play_mode", "MODE_DOWN");

		vibration.setChecked(vibrationValue);
		// A play_mode other than the two known values leaves both radio buttons unchecked.
		if (playMode.compareTo("MODE_DOWN") == 0)
		{
			down.setChecked(true);
		}
		else if (playMode.compareTo("MODE_UP") == 0)
		{
			up.setChecked(true);
		}

		// Listeners are attached after the saved state is applied, so restoring the checks does
		// not write preferences back.
		vibration.setOnCheckedChangeListener(this::onVibrationChanged);
		down.setOnCheckedChangeListener(this::onDownModeChanged);
		up.setOnCheckedChangeListener(this::onUpModeChanged);
		popup.setOnDismissListener(this::onSoundPopupDismissed);

		popup.showAtLocation(
				(View) activity.findViewById(R.id.chord_diagram_activity_root_view),
				Gravity.CENTER,
				0,
				0
		);
	}

	private void dismissPopup(View view)
	{
		popup.dismiss();
	}

	private void onVibrationChanged(CompoundButton buttonView, boolean isChecked)
	{
		// commit writes the preference synchronously before returning.
		AppSettings.getPreferencesFor(activity).edit().putBoolean("vibration_enable", isChecked).commit();
	}

	/**
	 * Acts only when its button becomes checked, so an unchecking callback changes nothing.
	 */
	private void onDownModeChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			AppSettings.getPreferencesFor(activity).edit().putString("play_mode", "MODE_DOWN").commit();
			FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_DOWN);
		}
	}

	private void onUpModeChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			AppSettings.getPreferencesFor(activity).edit().putString("play_mode", "MODE_UP").commit();
			FretboardTouch.setSoundMode(FretboardTouch.SoundMode.SOUND_ON_UP);
		}
	}

	/**
	 * Clearing the handle lets the next showMenu call open a new menu.
	 */
	private void onSoundPopupDismissed()
	{
		popup = null;
	}

	/**
	 * The menu is dismissed and cleared before showSoundPopup replaces the field, so the old
	 * window is not left open without a handle.
	 */
	private void onRetryClicked(View view)
	{
		popup.dismiss();
		popup = null;
		showSoundPopup();
	}

	/**
	 * Both branches restart SplashActivity with CLEAR_TOP and finish the host. Only a non-fret
	 * host adds the FretActivity extra.
	 */
	private void onHomeClicked(View view)
	{
		popup.dismiss();
		popup = null;

		if (!fromFretActivity)
		{
			Intent intent = new Intent(activity, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("FretActivity", true);
			activity.startActivity(intent);
			activity.finish();
		}
		else
		{
			Intent intent = new Intent(activity, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	private void onRateClicked(View view)
	{
		ActivityHelper.instance.rateApp(activity);
	}

	/**
	 * The cast follows fromFretActivity: true needs a FretActivity host and false needs a
	 * MainActivity, or the cast throws.
	 */
	private void onResumeClicked(View view)
	{
		popup.dismiss();
		popup = null;
		if (fromFretActivity)
		{
			((FretActivity) activity).showInterstitial();
		}
		else
		{
			((MainActivity) activity).trackScreen();
		}
	}

	private void onMenuPopupDismissed()
	{
		popup = null;
	}

	/**
	 * When GuitarTables.enabled is set the home button is hidden. With hasNoAds, zagraj_dalej is
	 * hidden and the rate button gets the no-ads label. Otherwise zagraj_dalej resumes through
	 * onResumeClicked.
	 */
	public void showMenu(boolean hasNoAds)
	{
		View popupView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.popup_window_menu, null);
		setupPopup(popupView);

		popupView.findViewById(R.id.menu_retry).setOnClickListener(this::onRetryClicked);
		if (GuitarTables.enabled)
		{
			popupView.findViewById(R.id.menu_home).setVisibility(View.GONE);
		}
		else
		{
			popupView.findViewById(R.id.menu_home).setOnClickListener(this::onHomeClicked);
		}
		popupView.findViewById(R.id.menu_rate).setOnClickListener(this::onRateClicked);
		if (hasNoAds)
		{
			popupView.findViewById(R.id.zagraj_dalej).setVisibility(View.GONE);
			((Button) popupView.findViewById(R.id.menu_rate)).setText(R.string.rate_us_no_ads);
		}
		else
		{
			popupView.findViewById(R.id.zagraj_dalej).setOnClickListener(this::onResumeClicked);
			((Button) popupView.findViewById(R.id.menu_rate)).setText(R.string.rate_us);
		}
		popup.setOnDismissListener(this::onMenuPopupDismissed);

		// The host layout must contain a view with this id, since it anchors the window.
		popup.showAtLocation(
				(View) activity.findViewById(R.id.chord_diagram_activity_root_view),
				Gravity.CENTER,
				0,
				0
		);
	}
}
