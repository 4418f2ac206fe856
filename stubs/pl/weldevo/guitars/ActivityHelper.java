package pl.weldevo.guitars;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the ad, analytics and app-store services, which are not part of this build. Nothing
 * is shown or sent (a log line tells what was asked for), the user is always unpaid, and rating
 * opens the app's store page.
 */
public class ActivityHelper {
    public static final ActivityHelper instance = new ActivityHelper();
    private static final String TAG = "ActivityHelper";

    public void init(Application application) {
        Log.d(TAG, "init " + application.getPackageName());
    }

    public boolean hasNoAds() {
        return false;
    }

    public void showAd(AppCompatActivity activity, int delay) {
        Log.d(TAG, "showAd " + activity.getLocalClassName() + " " + delay);
    }

    public void showInterstitial(Activity activity, String screen) {
        Log.d(TAG, "showInterstitial " + screen);
    }

    public void sendScreenView(Activity activity, String screen) {
        Log.d(TAG, "sendScreenView " + screen);
    }

    public void rateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
