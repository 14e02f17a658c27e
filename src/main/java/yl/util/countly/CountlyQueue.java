/*
 * Turns events into tab-separated records, appends them to a CountlyStore and starts a background
 * CountlyProcessor to send them. Each record holds a timestamp, elapsed seconds, the network
 * state, a fixed head (app key, package version, device id, init time), then an event code and its
 * fields. init must run before anything is written. The lifecycle and crash methods use store_
 * directly, so before init they throw, and Countly catches and prints the exception. Countly holds
 * its lock around every call, which serialises access to the key-repeat counters.
 */
package yl.util.countly;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class CountlyQueue {

	private Context context_;
	private CountlyStore store_;
	private ExecutorService executor_;
	private Future<?> executorFuture_;
	private String fixedHead_;
	private String appKey_;
	private int startCount_ = 0;
	private int pkgVer_ = 0;
	private int lastStepTime_ = 0;
	private int lastKeyCode_ = 0;
	private int keyRepeat_ = 0;
	private int keyLimit_ = 0;

	CountlyQueue(String key_, int ver_) {
		appKey_ = key_;
		pkgVer_ = ver_;
	}

	void clearData() {
		if(store_!=null) {
			store_.clearAll();
		}
	}

	void info(String msg) {
		if(store_!=null) {
			int ts = Countly.currentTimestamp();
			// The elapsed field is always 0 here; only step computes a real interval.
			store_.appendInfo(String.valueOf(ts)+Countly.COL_DELIMITER+"0"+Countly.COL_DELIMITER+Countly.NET_STATE+fixedHead_+msg);
		}
	}

	public void init(Context cxt_) {
		if(appKey_==null) {
			return;
		}
		context_ = cxt_;
		store_ = new CountlyStore(cxt_);
		// The head starts and ends with a tab, so it sits between the network state and the
		// message. Key "k" and version 3 give tab k tab 3 tab device id tab init time tab.
		fixedHead_ = Countly.COL_DELIMITER+appKey_+Countly.COL_DELIMITER+pkgVer_
				   +Countly.COL_DELIMITER+DeviceInfo.getDeviceId(cxt_)+Countly.COL_DELIMITER+Countly.currentTimestamp()+Countly.COL_DELIMITER;
	}

	void javaCrash(String t ,String stack_) throws JSONException {
		String uuid = UUID.randomUUID().toString();
		JSONObject info = new JSONObject();
		info.put("mem", DeviceInfo.getMemInfo());
		info.put("logcat", DeviceInfo.getLogCatInfo(true,new String[]{"-t","100"}));
		info.put("stack", stack_);
		String s = uuid+Countly.COL_DELIMITER+DeviceInfo.delimiterReplace(info.toString());
		info("10012"+Countly.COL_DELIMITER+s);
		push();
	}

	void nativeCrash(String path_, String stack_) throws JSONException {
		// Paths shorter than 41 characters are replaced so the substring below always has 40
		// characters before the end.
		if(path_.length()<41) {
			path_ = "/000000000000000000000000000000000000.dmp";
		}
		// the 36 characters before ".dmp" identify the dump
		String dumpId = path_.substring(path_.length()-40, path_.length()-4);
		JSONObject info = new JSONObject();
		info.put("mem", DeviceInfo.getMemInfo());
		info.put("logcat", DeviceInfo.getLogCatInfo(true,new String[]{"-t","100"}));
		info.put("dump_file", path_);
		info.put("lua_stack", stack_);
		String str = dumpId+Countly.COL_DELIMITER+DeviceInfo.delimiterReplace(info.toString());
		info("10011"+Countly.COL_DELIMITER+str);
		// The dump path is queued for upload by push_file after the 10011 record has been written.
		store_.appendFile(path_);
		push();
	}

	public void onCreate() {
		Log.i(Countly.TAG, "start size "+store_.infoSize());
		// The device-info step is written only on the first onCreate this queue sees.
		if(startCount_ == 0) {
			String s = "20"+Countly.COL_DELIMITER+DeviceInfo.getDeviceInfo(context_);
			step(s);
		}
		startCount_++;
		info("10001");
		push();
	}

	public void onDestroy() {
		Log.i(Countly.TAG, "destroy size "+store_.infoSize());
		info("10006");
	}

	/**
	 * Repeats of one key are counted, but after KEYDOWN_LIMIT (3) presses no further records are
	 * written. For example, pressing key 4 five times writes counts 1, 2 and 3. A press of another
	 * key, or the next onTimer, then writes one summary record with count 5.
	 */
	public void onKeyDown(int code_, KeyEvent evt) {
		if(code_ == lastKeyCode_) {
			keyRepeat_++;
			keyLimit_++;
			if(keyLimit_>Countly.KEYDOWN_LIMIT) {
				return;
			}
		}
		else {
			if((lastKeyCode_!=0)&&(keyLimit_>Countly.KEYDOWN_LIMIT)) {
				info("10007"+Countly.COL_DELIMITER+lastKeyCode_+Countly.COL_DELIMITER+keyRepeat_);
			}
			lastKeyCode_ = code_;
			keyRepeat_ = 1;
			keyLimit_ = 1;
		}
		info("10007"+Countly.COL_DELIMITER+code_+Countly.COL_DELIMITER+keyRepeat_);
		push();
	}

	public void onNetStateChange(int state) {
		info("10008"+Countly.COL_DELIMITER+state);
		push();
	}
	
	public void onPause() {
		info("10003");
		push();
	}

	public void onResume() {
		info("10004");
	}

	public void onStart() {
		info("10002");
	}

	public void onStop() {
		info("10005");
	}

	public void onTimer() {
		// Resetting lastKeyCode_ to 0 means the next press, even of the same key, starts a new
		// run. The summary check at the top of the else branch is skipped for it.
		if((lastKeyCode_!=0)&&(keyLimit_>Countly.KEYDOWN_LIMIT)) {
			info("10007"+Countly.COL_DELIMITER+lastKeyCode_+Countly.COL_DELIMITER+keyRepeat_);
			lastKeyCode_ = 0;
			keyRepeat_ = 0;
			keyLimit_ = 0;
		}
		push();
	}

	/**
	 * At most one processor runs at a time; while one is busy, this returns and the timer tries
	 * again later. A non-empty REPORT_URL is required even when only files are waiting.
	 */
	void push() {
		if(Countly.REPORT_URL!=null&&Countly.REPORT_URL.length()>0 && store_ != null&&(store_.infoSize()>0||store_.fileSize()>0)) {
			if(executorFuture_==null||executorFuture_.isDone()) {
				if(executor_==null) {
					executor_ = Executors.newSingleThreadExecutor();
				}
				executorFuture_ = executor_.submit(new CountlyProcessor(store_, Countly.REPORT_URL, Countly.UPLOAD_URL));
			}
		}
	}


	void scriptError(String t, String stack_) throws JSONException {
		String uuid = UUID.randomUUID().toString();
		info("10010"+Countly.COL_DELIMITER+uuid+Countly.COL_DELIMITER+t
			+Countly.COL_DELIMITER+DeviceInfo.delimiterReplace(stack_));
		push();
	}

	void step(String str_) {
		if(store_!=null) {
			int ts = Countly.currentTimestamp();
			// Seconds since the previous step, and 0 for the first one. Steps at times 100 and 130
			// give dt 30.
			int dt = lastStepTime_ != 0 ? (ts-lastStepTime_) : 0;
			lastStepTime_ = ts;
			store_.appendInfo(String.valueOf(ts)+Countly.COL_DELIMITER+dt+Countly.COL_DELIMITER+Countly.NET_STATE+fixedHead_+str_);
			push();
		}
	}
}
