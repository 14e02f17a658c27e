package yl.util.countly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import report.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CountlyTest {

	private static ReportServer server;
	private final Countly countly = Countly.sharedInstance();
	private Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ReportServer(ReportServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// as the app's manifest sets it up, on a device with an id
	@Before
	public void init() {
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		countly.init(context, "local", 1, "http://localhost:" + ReportServer.PORT + "/report", null);
	}

	// warn sends at once, before the timer's next tick
	@Test
	public void recordsArriveWithTheirColumns() throws Exception {
		countly.info("info-1");
		countly.step("step-1");
		countly.warn("warn-1");
		assertNotNull(server.await("warn-1", 2000));
		for(String msg : new String[]{"info-1", "step-1", "warn-1"}) {
			String[] cols = server.await(msg).split("\t");
			assertTrue(Math.abs(Countly.currentTimestamp() - Integer.parseInt(cols[0])) < 60);
			assertArrayEquals(new String[]{String.valueOf(Countly.NET_STATE), "local", "1", "device-1"},
					Arrays.copyOfRange(cols, 2, 6));
			assertEquals(msg, cols[cols.length - 1]);
		}
	}

	@Test
	public void crashesAreReported() throws Exception {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("java-crash-1");
			}
		});
		thread.start();
		thread.join();
		assertTrue(server.await("java-crash-1").contains("\t10012\t"));

		countly.scriptError("script-1", "at a\tb\nat c");
		String script = server.await("script-1");
		assertTrue(script.contains("\t10010\t"));
		assertTrue(script.endsWith("\tscript-1\tat a b at c"));

		String name = UUID.randomUUID() + ".dmp";
		File dump = new File(context.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(dump);
		out.write(new byte[]{1, 2, 3});
		out.close();
		countly.nativeCrash(dump.getPath(), "lua-stack-1");
		assertTrue(server.await("lua-stack-1").contains("\t10011\t" + name.substring(0, 36) + "\t"));
		assertNotNull(server.await("upload " + name + " 3 bytes"));
		assertArrayEquals(new byte[]{1, 2, 3}, server.uploads.get(name));
	}

	// a run of one key logs its first three presses, and its count when another key comes
	@Test
	public void keyRunsAreCounted() throws Exception {
		synchronized(countly) {
			for(int i = 0; i < 5; i++) {
				countly.onKeyDown(100, null);
			}
			countly.onKeyDown(101, null);
		}
		server.await("\t10007\t101\t1");
		List<String> keys = new ArrayList<String>();
		for(String record : server.records) {
			if(record.matches(".*\t10007\t10[01]\t.*")) {
				keys.add(record.substring(record.indexOf("\t10007\t") + 7));
			}
		}
		assertEquals(Arrays.asList("100\t1", "100\t2", "100\t3", "100\t5", "101\t1"), keys);
	}

	@Test
	public void netStateGoesIntoLaterRecords() throws Exception {
		countly.onNetStateChange(3);
		countly.warn("net-1");
		assertNotNull(server.await("\t10008\t3"));
		assertEquals("3", server.await("net-1").split("\t")[2]);
		countly.setNetState(0);
	}

	@Test
	public void disabledRecordsNothing() throws Exception {
		countly.setEnable(false);
		countly.info("disabled-1");
		countly.setEnable(true);
		countly.warn("enabled-1");
		server.await("enabled-1");
		for(String record : server.records) {
			assertFalse(record.contains("disabled-1"));
		}
	}

	@Test
	public void timerSendsWhatNothingPushed() throws Exception {
		countly.setPushDelay(200);
		countly.info("timer-1");
		assertNotNull(server.await("timer-1", 2000));
		countly.setPushDelay(5000);
	}

	// what a send fetched is cleared, rows appended meanwhile stay; a row past the limit is dropped
	@Test
	public void storeKeepsRowsAcrossRestarts() throws Exception {
		new CountlyStore(context).appendInfo("a");
		CountlyStore store = new CountlyStore(context);
		store.appendInfo(new String(new char[Countly.SIZE_LIMIT]));
		store.appendInfo("b");
		assertEquals("a\nb", store.fetchInfo());
		store.appendInfo("c");
		store.clearInfo();
		assertEquals("c", store.fetchInfo());
	}

	@Test
	public void postToNoServerFails() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		HttpRequest request = new HttpRequest();
		request.setMaxNrRetries(1);
		assertFalse(request.post("http://localhost:" + socket.getLocalPort() + "/report", "x"));
	}

	// a send that fails ends, and a later one sends the records and dumps that it kept
	@Test
	public void failedSendEndsAndKeepsWhatItHad() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		String dead = "http://localhost:" + socket.getLocalPort();
		String name = UUID.randomUUID() + ".dmp";
		File dump = new File(context.getFilesDir(), name);
		new FileOutputStream(dump).close();
		String upload = Countly.UPLOAD_URL;
		countly.setReportUrl(dead + "/report");
		countly.setUploadUrl(dead + "/upload");
		countly.nativeCrash(dump.getPath(), "kept-1");
		countly.setReportUrl("http://localhost:" + ReportServer.PORT + "/report");
		countly.setUploadUrl(upload);
		countly.setPushDelay(200);
		assertNotNull(server.await("kept-1"));
		assertNotNull(server.await("upload " + name + " 0 bytes"));
		countly.setPushDelay(5000);
	}

	@Test
	public void clearDataEmptiesTheStore() {
		countly.setReportUrl("");
		countly.info("cleared-1");
		countly.clearData();
		countly.setReportUrl("http://localhost:" + ReportServer.PORT + "/report");
		assertEquals(0, new CountlyStore(context).infoSize());
	}
}
