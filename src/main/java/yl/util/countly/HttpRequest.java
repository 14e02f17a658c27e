package yl.util.countly;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One send to the report server: records as a post body, or a dump file's bytes.
 */
class HttpRequest {

	private int connectionTimeOut_ = 30000;
	private int socketTimeOut_ = 30000;
	private int maxNrRetries_ = 0;

	void setConnectionTimeOut(int value_) {
		connectionTimeOut_ = value_;
	}

	void setSocketTimeOut(int value_) {
		socketTimeOut_ = value_;
	}

	void setMaxNrRetries(int value_) {
		maxNrRetries_ = value_;
	}

	boolean post(String url_, String body_) throws IOException {
		return send(url_, body_.getBytes("UTF-8"));
	}

	boolean upload(String url_, String path_) throws IOException {
		return send(url_, CountlyStore.readAll(new FileInputStream(path_)));
	}

	/**
	 * True on a 2xx answer; a failed try is repeated up to maxNrRetries_ times.
	 */
	private boolean send(String url_, byte[] data_) {
		for(int i = 0; i <= maxNrRetries_; i++) {
			HttpURLConnection conn_ = null;
			try {
				conn_ = (HttpURLConnection)new URL(url_).openConnection();
				conn_.setConnectTimeout(connectionTimeOut_);
				conn_.setReadTimeout(socketTimeOut_);
				conn_.setRequestMethod("POST");
				conn_.setDoOutput(true);
				conn_.setFixedLengthStreamingMode(data_.length);
				OutputStream out_ = conn_.getOutputStream();
				out_.write(data_);
				out_.close();
				int code_ = conn_.getResponseCode();
				if(code_/100 == 2) {
					return true;
				}
				Log.e(Countly.TAG, "http "+code_+" "+url_);
			}
			catch(IOException e) {
				Log.e(Countly.TAG, "http failed "+url_, e);
			}
			finally {
				if(conn_ != null) {
					conn_.disconnect();
				}
			}
		}
		return false;
	}
}
