package yl.util.countly;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The queue's store: text records and dump file paths, a row a line, each kind in its own file in
 * the app's files dir so that it survives a restart. The send thread and the app use it at once.
 */
class CountlyStore {

	private final Rows info_;
	private final Rows file_;

	CountlyStore(Context cxt_) {
		info_ = new Rows(new File(cxt_.getFilesDir(), "countly_info"));
		file_ = new Rows(new File(cxt_.getFilesDir(), "countly_file"));
	}

	synchronized void appendInfo(String row_) {
		info_.append(row_, Countly.SIZE_LIMIT);
	}

	synchronized long infoSize() {
		return info_.file_.length();
	}

	synchronized String fetchInfo() throws IOException {
		return info_.fetch();
	}

	synchronized void clearInfo() throws IOException {
		info_.clear();
	}

	synchronized void appendFile(String path_) {
		file_.append(path_, Countly.FILE_LIMIT);
	}

	synchronized long fileSize() {
		return file_.file_.length();
	}

	synchronized String fetchFile() throws IOException {
		return file_.fetch();
	}

	synchronized void clearFile() throws IOException {
		file_.clear();
	}

	synchronized void clearAll() {
		info_.delete();
		file_.delete();
	}

	static byte[] readAll(InputStream in_) throws IOException {
		try {
			ByteArrayOutputStream out_ = new ByteArrayOutputStream();
			byte[] buf_ = new byte[8192];
			for(int n = in_.read(buf_); n > 0; n = in_.read(buf_)) {
				out_.write(buf_, 0, n);
			}
			return out_.toByteArray();
		}
		finally {
			in_.close();
		}
	}

	/**
	 * One file of rows, each ended by ROW_DELIMITER.
	 */
	private static class Rows {

		final File file_;
		// bytes that the last fetch returned, which the next clear removes
		private int fetched_ = 0;

		Rows(File file_) {
			this.file_ = file_;
		}

		// a row that would take the file past its limit is dropped
		void append(String row_, int limit_) {
			try {
				byte[] data_ = (row_+Countly.ROW_DELIMITER).getBytes("UTF-8");
				if(file_.length()+data_.length <= limit_) {
					write(data_, 0, true);
				}
			}
			catch(IOException e) {
				Log.e(Countly.TAG, "store append failed", e);
			}
		}

		// all rows, joined by ROW_DELIMITER
		String fetch() throws IOException {
			byte[] data_ = read();
			fetched_ = data_.length;
			return data_.length > 0 ? new String(data_, 0, data_.length-1, "UTF-8") : "";
		}

		// removes what the last fetch returned: rows appended since then stay
		void clear() throws IOException {
			byte[] data_ = read();
			write(data_, Math.min(fetched_, data_.length), false);
			fetched_ = 0;
		}

		void delete() {
			file_.delete();
			fetched_ = 0;
		}

		private byte[] read() throws IOException {
			return file_.exists() ? readAll(new FileInputStream(file_)) : new byte[0];
		}

		private void write(byte[] data_, int from_, boolean append_) throws IOException {
			FileOutputStream out_ = new FileOutputStream(file_, append_);
			try {
				out_.write(data_, from_, data_.length-from_);
			}
			finally {
				out_.close();
			}
		}
	}
}
