/*
 * Acts as the process-wide entry point for event and crash logging. sharedInstance returns one
 * object whose public methods lock on it, check ENABLE_LOGGING and the queue, forward to
 * CountlyQueue, and print any exception instead of throwing. init must run first: until it creates
 * the queue, every forwarding call does nothing. Settings are public static fields that
 * CountlyQueue and CountlyProcessor read directly, so a setter affects only later records and
 * pushes. After init, a single-thread scheduler calls onTimer every PUSH_DELAY ms so that queued
 * records get flushed.
 */
package yl.util.countly;

import android.content.Context;
import android.view.KeyEvent;

import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Countly {

	public static final String TAG = "countly";
	/**
	 * Written into every record by CountlyQueue. It is set by onNetStateChange, or by setNetState,
	 * which takes no lock.
	 */
	public static int NET_STATE = 0;
	/**
	 * Delay between timer ticks in milliseconds.
	 */
	public static int PUSH_DELAY = 5 * 1000;
	public static int SIZE_LIMIT = 256 * 1024;
	public static int FILE_LIMIT = 1024;
	/**
	 * CountlyQueue writes at most this many consecutive presses of the same key. It records the
	 * total later in one summary record.
	 */
	public static int KEYDOWN_LIMIT = 3;
	public static boolean ENABLE_LOGGING = true;
	public static String REPORT_URL = null;
	public static String UPLOAD_URL = null;
	/**
	 * Records are tab-separated fields with one record per line. DeviceInfo.delimiterReplace is
	 * applied to crash payloads before they are embedded.
	 */
	public static final char ROW_DELIMITER = '\n';
	public static final char COL_DELIMITER = '\t';
	private ExceptionHandler exceptionHandler_;
	private CountlyQueue countlyQueue_;
	private ScheduledExecutorService timerService_;
	
	/**
	 * Seconds since the epoch, truncated to int.
	 */
	public static int currentTimestamp() {
		return (int)(System.currentTimeMillis()/1000);
	}
	
	/**
	 * Runs on the scheduler thread. The lock keeps it from running inside the queue at the same
	 * time as calls from other threads.
	 */
	private void onTimer() {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onTimer();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}	

	public static Countly sharedInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The holder class is initialised on the first sharedInstance call, and class initialisation
	 * makes that creation happen once.
	 */
	private static class SingletonHolder {
		static final Countly instance = new Countly();
	}

	public void clearData() {
		synchronized(this) {
			if(countlyQueue_!=null) {
				countlyQueue_.clearData();
			}
		}
	}

	public void info(String msg) {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.info(msg);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null context or an empty key returns before anything is set. Both URLs are assigned only
	 * while still null, so values from setReportUrl or setUploadUrl made before init win, and a
	 * second init does not replace them.
	 */
	public void init(Context cxt_, String appKey_, int pkgVer_, String reportUrl_, String uploadUrl_) {
		synchronized(this) {
			try {
				if(cxt_==null||appKey_==null||appKey_.length()==0) {
					return;
				}
				if(REPORT_URL==null) {
					REPORT_URL = reportUrl_;
				}
				if(UPLOAD_URL==null) {
					if(uploadUrl_!=null&&!uploadUrl_.equals("")) {
						UPLOAD_URL = uploadUrl_;
					}
					else if(reportUrl_!=null&&!reportUrl_.equals("")) {
						// An absolute path replaces the whole path of the base. A report URL with
						// path /a/b gives the same scheme and host with path /upload.
						UPLOAD_URL = new URL(new URL(reportUrl_), "/upload").toString();
					}
				}
				if(exceptionHandler_==null) {
					exceptionHandler_ = new ExceptionHandler();
				}
				// The queue and the timer are created once. A later init only reruns
				// countlyQueue_.init, which takes the new context and builds a new store.
				if(countlyQueue_==null) {
					countlyQueue_ = new CountlyQueue(appKey_, pkgVer_);
					timerService_ = Executors.newSingleThreadScheduledExecutor();
					timerService_.scheduleWithFixedDelay(new Runnable() {
						@Override
						public void run() {
							onTimer();
						}
					}, PUSH_DELAY, PUSH_DELAY, TimeUnit.MILLISECONDS);
				}
				if(countlyQueue_!=null) {
					countlyQueue_.init(cxt_);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}		
		}
	}

	public void javaCrash(String t, String s) {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.javaCrash(t, s);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void nativeCrash(String path_, String stack_) {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.nativeCrash(path_, stack_);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}

	public void onCreate() {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onCreate();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onDestroy() {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onDestroy();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onKeyDown(int code_, KeyEvent evt_) {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onKeyDown(code_, evt_);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * NET_STATE is updated even when logging is disabled or init has not run; only the event
	 * record depends on those.
	 */
	public void onNetStateChange(int state) {
		synchronized(this) {
			try {
				NET_STATE = state;
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onNetStateChange(state);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	public void onPause() {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onPause();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onResume() {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onResume();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onStart() {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onStart();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onStop() {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.onStop();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void scriptError(String t ,String s) {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.scriptError(t, s);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Turning logging off makes the forwarding methods no-ops and stops timer flushes. The
	 * scheduler itself keeps running, and clearData is not gated by this flag.
	 */
	public void setEnable(boolean value_) {
		synchronized(this) {
			ENABLE_LOGGING = value_;
		}
	}
	
	public void setFileLimit(int value_) {
		synchronized(this) {
			// Values of 4 MB or more are ignored.
			if(value_<4*1024*1024) {
				FILE_LIMIT = value_;
			}
		}		
	}
	
	public void setNetState(int value_) {
		NET_STATE = value_;
	}
	
	/**
	 * Values of 100 or less are ignored. Before init, timerService_ is null and the exception is
	 * caught after PUSH_DELAY has already been stored, so init later schedules with the new delay.
	 */
	public void setPushDelay(int value_) {
		synchronized(this) {
			try {
				if(value_>100) {
					PUSH_DELAY = value_;
					timerService_.shutdownNow();
					// a shut down executor rejects new tasks, so a fresh one is needed
					timerService_ = Executors.newSingleThreadScheduledExecutor();
					timerService_.scheduleWithFixedDelay(new Runnable() {
						@Override
						public void run() {
							onTimer();
						}
					}, PUSH_DELAY, PUSH_DELAY, TimeUnit.MILLISECONDS);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setReportUrl(String value_) {
		synchronized(this) {
			REPORT_URL = value_;
		}
	}
	
	public void setSizeLimit(int value_) {
		synchronized(this) {
			if(value_<4*1024*1024) {
				SIZE_LIMIT = value_;
			}
		}		
	}
	
	public void setUploadUrl(String value_) {
		synchronized(this) {
			UPLOAD_URL = value_;
		}		
	}
	
	public void step(String str_) {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.step(str_);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Writes the message the same way info does, then pushes at once instead of waiting for the
	 * next timer tick.
	 */
	public void warn(String msg) {
		synchronized(this) {
			try {
				if(ENABLE_LOGGING&&countlyQueue_!=null) {
					countlyQueue_.info(msg);
					countlyQueue_.push();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
