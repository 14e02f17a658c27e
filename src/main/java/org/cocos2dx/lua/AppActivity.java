package org.cocos2dx.lua;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import yl.util.countly.Countly;

/**
 * The app's start: it hands itself to AppInterface and reports its life to Countly, with the
 * reporter's settings from the manifest.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppInterface.setActivity(this);
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			int versionCode = pm.getPackageInfo(getPackageName(), 0).versionCode;
			Countly.sharedInstance().init(this, app.metaData.getString("countly_app_key"), versionCode,
					app.metaData.getString("countly_report_url"), null);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Countly.TAG, "no package info", e);
		}
		Countly.sharedInstance().onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Countly.sharedInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Countly.sharedInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Countly.sharedInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Countly.sharedInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Countly.sharedInstance().onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Countly.sharedInstance().onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
}
