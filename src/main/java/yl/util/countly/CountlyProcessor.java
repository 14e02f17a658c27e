/*
 * A Runnable that CountlyQueue.push submits to send what the store holds. run first posts batches
 * of records to the report URL until the store is empty or a post fails. It then uploads each
 * stored file path to the upload URL. Both URLs are captured when the object is built, so later
 * changes in Countly take effect with the next processor.
 */
package yl.util.countly;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CountlyProcessor implements Runnable {

	private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000; //30 * 1000ms = 30s
	private static final int RETRY_TIME = 3;
	private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;
	private final String reportUrl_;
	private final String uploadUrl_;
	private final CountlyStore store_;

	CountlyProcessor(CountlyStore store_, String reportUrl_, String uploadUrl_) {
		this.reportUrl_ = reportUrl_;
		this.uploadUrl_ = uploadUrl_;
		this.store_ = store_;
		// On releases older than Froyo, HTTP keep-alive is switched off for the whole process.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * fetchFile returns newline-separated paths. A path whose file no longer exists is skipped
	 * without being re-added. Each pass uploads the batch and then clears it, and a failure ends
	 * the loop after that batch so no retry happens in this run.
	 */
	private void push_file() throws IOException {
		while(uploadUrl_!=null&&!uploadUrl_.equals("") && store_.fileSize()>0) {
			String files = store_.fetchFile();
			if(files == null ||files.length()==0) {
				break;
			}
			String[] paths = files.split(String.valueOf(Countly.ROW_DELIMITER));
			boolean failed = false;
			for(String ele : paths) {
				File f = new File(ele);
				if(f.exists()) {
					HttpRequest request = new HttpRequest();
					request.setConnectionTimeOut(CONNECT_TIMEOUT_IN_MILLISECONDS);
					request.setSocketTimeOut(READ_TIMEOUT_IN_MILLISECONDS);
					request.setMaxNrRetries(RETRY_TIME);
					// The file's own name is appended, so a dump named x.dmp goes to uploadUrl_ +
					// "/x.dmp".
					String url = uploadUrl_+"/"+f.getName();
					Log.e(Countly.TAG, "upload-crash url "+url);
					// A failed upload puts the path back into the store, and the next pass tries it again.
					boolean success = request.upload(url, ele);
					if(!success) {
						store_.appendFile(ele);
						failed = true;
					}
				}
			}
			Log.e(Countly.TAG, "push file "+paths.length);
			store_.clearFile();
			if(failed) {
				break;
			}
		}
	}
	
	private void push_info() throws IOException {
		// The store is cleared only after a successful post; a failure ends the pass, and the
		// next pass sends the same records again.
		while(reportUrl_!=null&&!reportUrl_.equals("") && store_.infoSize()>0) {
			String msgs = store_.fetchInfo();
			if(msgs == null ||msgs.length()==0) {
				break;
			}
			HttpRequest request = new HttpRequest();
			request.setConnectionTimeOut(CONNECT_TIMEOUT_IN_MILLISECONDS);
			request.setSocketTimeOut(READ_TIMEOUT_IN_MILLISECONDS);
			request.setMaxNrRetries(RETRY_TIME);
			// request is set to retry up to RETRY_TIME (3) times before this returns false.
			boolean success = request.post(reportUrl_, msgs);
			if(success) {
				store_.clearInfo();
			}
			else {
				break;
			}
		}
	}

	@Override
	public void run() {
		try {
			// Records go first, so a crash record such as 10011 is sent before its dump file is
			// uploaded.
			push_info();
			push_file();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
