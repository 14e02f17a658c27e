package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import report.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private static ReportServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ReportServer(ReportServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// the app as Android runs it: launched, paused, resumed, a key, stopped and destroyed
	@Test
	public void lifeIsReported() throws Exception {
		ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
		assertNotNull(server.await("\t20\t"));
		assertNotNull(server.await("\t10001"));
		app.pause().resume();
		app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		app.stop().destroy();
		for(String code : new String[]{"10002", "10003", "10004", "10005", "10006", "10007\t29\t"}) {
			assertNotNull(code, server.await("\t" + code));
		}
	}

	@Test
	public void sendUserInfoReachesSdk() {
		Robolectric.buildActivity(AppActivity.class).setup();
		String role = "\"server_id\":\"s1\",\"server_name\":\"one\",\"role_name\":\"hero\",\"role_id\":\"r1\",\"user_level\":\"7\"";
		String more = ",\"gold\":\"5\",\"vip_level\":\"1\",\"camp_name\":\"c\",\"roleCTime\":\"1\",\"roleLevelMTime\":\"2\"";
		for(String type : new String[]{"0", "1", "2"}) {
			assertEquals("", AppInterface.call("sendUserInfo", "{" + role + ",\"sub_type\":\"" + type + "\"" + more + "}", "1"));
		}
		// without "gold" the role data still goes through, but no setData
		AppInterface.call("sendUserInfo", "{" + role + ",\"sub_type\":\"2\"}", "1");
		assertEquals("", AppInterface.call("noSuchMethod", "{}", "1"));
		List<String> calls = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("SFOnlineHelper")) {
			calls.add(item.msg.split(" \\{")[0]);
		}
		String roleData = "setRoleData r1 hero 7 s1 one";
		assertEquals(Arrays.asList(roleData, "setData createrole", roleData, "setData enterServer",
				roleData, "setData levelup", roleData), calls);
	}
}
