package yl.util.countly;

import android.util.Log;

/**
 * Records an uncaught exception as a java crash, then hands it on to the handler before it.
 */
class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous_;

	ExceptionHandler() {
		previous_ = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread_, Throwable ex_) {
		Countly.sharedInstance().javaCrash(ex_.toString(), Log.getStackTraceString(ex_));
		if(previous_ != null) {
			previous_.uncaughtException(thread_, ex_);
		}
	}
}
