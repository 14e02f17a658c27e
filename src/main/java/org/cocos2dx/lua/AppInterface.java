package org.cocos2dx.lua;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge that Lua calls through the engine's Java bridge: each method name has its handler.
 */
public class AppInterface {

	private static final String TAG = "AppInterface";
	private static final AppInterface instance = new AppInterface();
	private static final Map<String, IHandler> handlers = new HashMap<String, IHandler>();

	static {
		handlers.put("sendUserInfo", new SendUserInfo());
	}

	public Activity _activity;

	static void setActivity(Activity activity) {
		instance._activity = activity;
	}

	public static Activity getActivity() {
		return instance._activity;
	}

	/**
	 * Returns the handler's answer, or "" for an unknown method or a handler that throws.
	 */
	public static String call(String method, String arg, String callbackId) {
		IHandler handler = handlers.get(method);
		if(handler == null) {
			Log.e(TAG, "no handler for " + method);
			return "";
		}
		try {
			return handler.handle(instance, method, arg, callbackId);
		} catch (Exception e) {
			Log.e(TAG, method + " failed", e);
			return "";
		}
	}
}
