/*
 * Takes role data sent from the script side as a JSON string and reports it to SFOnlineHelper on
 * the UI thread. The Runnable first passes the role fields to setRoleData. It then turns sub_type
 * into an event name and sends a second JSON, with renamed keys, through setData. handle returns
 * "" at once, before the Runnable runs, so the caller never sees a result or an error.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import org.json.JSONException;
import org.json.JSONObject;

class SendUserInfo implements IHandler{


	@Override
	public String handle(AppInterface appInterface,String method,final String arg,String callbackId) throws Exception {
		appInterface._activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {

					// getString throws JSONException for any missing key, and the catch below ends
					// the Runnable. A payload without "sub_type" skips both helper calls. One that
					// has the role fields but lacks, say, "gold" still reaches setRoleData but
					// skips setData.
					JSONObject json_obj = new JSONObject(arg);
					Log.e("json_obj_SendUserInfo==", json_obj.toString());
					String server_id = json_obj.getString("server_id");
					String server_name = json_obj.getString("server_name");
					String role_name = json_obj.getString("role_name");
					String role_id = json_obj.getString("role_id");
					String user_level = json_obj.getString("user_level");
					String subType = json_obj.getString("sub_type");
					SFOnlineHelper.setRoleData(AppInterface.getActivity(), role_id, role_name, user_level, server_id, server_name);

					// A sub_type other than "0", "1" or "2" leaves methodType as "", and setData
					// is still called with that empty name.
					String methodType ="";
					if(subType.equals("0")){
						//创建角色
						methodType = "createrole";
					}else if(subType.equals("1")){
						//进入服务器
						methodType = "enterServer";
					}else if(subType.equals("2")){
						//升级
						methodType = "levelup";
					}


					JSONObject roleInfo = new JSONObject();
					roleInfo.put("roleId", json_obj.getString("role_id"));
					roleInfo.put("roleName", json_obj.getString("role_name"));
					roleInfo.put("roleLevel", json_obj.getString("user_level"));
					roleInfo.put("zoneId", json_obj.getString("server_id"));
					roleInfo.put("zoneName", json_obj.getString("server_name"));
					roleInfo.put("balance", json_obj.getString("gold"));
					roleInfo.put("vip", json_obj.getString("vip_level"));
					roleInfo.put("partyName", json_obj.getString("camp_name"));
					roleInfo.put("roleCTime", json_obj.getString("roleCTime"));
					roleInfo.put("roleLevelMTime", json_obj.getString("roleLevelMTime"));

					SFOnlineHelper.setData(AppInterface.getActivity(), methodType, roleInfo.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}


			}
		});
		return "";
	}
}
