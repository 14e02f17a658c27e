package yl.util.countly;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the records say of the device.
 */
class DeviceInfo {

	static String getDeviceId(Context cxt_) {
		return Settings.Secure.getString(cxt_.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	static String getDeviceInfo(Context cxt_) {
		DisplayMetrics dm_ = cxt_.getResources().getDisplayMetrics();
		return Build.MANUFACTURER+" "+Build.MODEL+" Android "+Build.VERSION.RELEASE+" "+dm_.widthPixels+"x"+dm_.heightPixels;
	}

	static String getMemInfo() {
		Runtime rt_ = Runtime.getRuntime();
		return "max "+rt_.maxMemory()+" total "+rt_.totalMemory()+" free "+rt_.freeMemory();
	}

	/**
	 * The device log through the logcat program, "" where it can't be run. With dump_ logcat
	 * prints what it has and exits.
	 */
	static String getLogCatInfo(boolean dump_, String[] args_) {
		List<String> cmd_ = new ArrayList<String>();
		cmd_.add("logcat");
		if(dump_) {
			cmd_.add("-d");
		}
		cmd_.addAll(Arrays.asList(args_));
		try {
			Process p_ = new ProcessBuilder(cmd_).redirectErrorStream(true).start();
			return new String(CountlyStore.readAll(p_.getInputStream()), "UTF-8");
		}
		catch(IOException e) {
			return "";
		}
	}

	static String delimiterReplace(String str_) {
		return str_.replace(Countly.ROW_DELIMITER, ' ').replace(Countly.COL_DELIMITER, ' ');
	}
}
