/*
 * Stand-in for the channel SDK's helper (its sign-in and payment are not rebuilt here): it only
 * logs the role data that the game hands it.
 */
package com.snowfish.cn.ganga.helper;

import android.content.Context;
import android.util.Log;

public class SFOnlineHelper {

	private static final String TAG = "SFOnlineHelper";

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel, String zoneId, String zoneName) {
		Log.i(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}

	public static void setData(Context context, String key, String value) {
		Log.i(TAG, "setData " + key + " " + value);
	}
}
