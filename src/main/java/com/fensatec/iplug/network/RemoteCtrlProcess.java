/*
 * Runs a background worker that talks to a remote-control server over HTTP. It makes one request
 * pass each time startThread releases a permit on the shared remote-control semaphore. Callers
 * first set the send type, MAC, token, on/off or brightness values and the activity handlers,
 * because run reads these fields on every pass. Activation and deactivation build an
 * IPlugRemoteCtrl from the device database and POST JSON to the register and auth endpoints.
 * Status and control commands go out as GETs with the token in the path. Results return as Message
 * codes to the settings, device-list or device-status handler, and reply values are kept in fields
 * for the getters.
 */
package com.fensatec.iplug.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fensatec.iplug.CommonFunction;
import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugControl;
import com.fensatec.iplug.param.IPlugDevice;
import com.fensatec.iplug.param.IPlugDoDB;
import com.fensatec.iplug.param.IPlugRemoteCtrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCtrlProcess extends Thread {

	/**
	 * Handlers are assigned by setHandler: m_dcHandler gets read-status results, m_dsHandler gets
	 * on/off results and m_setHandler gets activation and deactivation results.
	 */
	private Handler m_dcHandler = null;
	private Handler m_dsHandler = null;
	private Handler m_tlHandler = null;
	private Handler m_setHandler = null;

	private String m_targetURL = "";
	private byte[] m_requestBody = null;
	private Handler m_handler = null;

	private Context m_context = null;

	/**
	 * Chooses the request the next pass of run makes, and remoteGet also reads it to decide how to
	 * parse a reply and whom to notify.
	 */
	private int m_iSendType = 0;
	/**
	 * Token placed in the GET path; it is set by setToken or replaced by the token the auth POST
	 * returns.
	 */
	private String m_sToken = null;
	private String m_sMac = null;
	private int m_iOnOff = 0;
	private int m_iBrightness = 0;
	/**
	 * Values parsed from the last on/off reply; a reply that fails to parse leaves the earlier
	 * values here.
	 */
	private int m_iOnOffRspOnOff = 0;
	private int m_iOnOffRspBrightness = 0;
	/**
	 * Filled by setDeviceByReadstatus and returned by getIPlugDevice; the same object is reused
	 * across passes.
	 */
	private IPlugDevice m_iPlugDevice = new IPlugDevice();

	private IPlugRemoteCtrl m_plugRemoteCtrl;
	private IPlugDoDB m_iPlugDoDB;
	List<Map<String, Object>> m_equipList = new ArrayList<Map<String, Object>>();
	
	/**
	 * Server base URL, which the iplug.rcserver system property can override.
	 */
	private String m_sRCServerAddr = System.getProperty("iplug.rcserver", "https://device.remote.example");

	public RemoteCtrlProcess() {
	}

	public RemoteCtrlProcess(Context aContext) {
		this.m_context = aContext;
	}

	public void run() {
		Boolean bResult = false;

		// Each iteration blocks on the semaphore until startThread releases one permit, so one
		// startThread call yields one request pass.
		while (true) {

			try {
				bResult = false;

				// gain the network semaphore
				CommonFunction.g_semRemoteCtrlProc.acquire();

				// select the server by the device version
				if (CommonFunction.getDevMaxVer().compareTo("V2.40") >= 0) {
					// Reached when the device version string sorts at or after "V2.40"
					// lexicographically, e.g. "V2.41" or "V2.5" but not "V2.39"; the field keeps
					// this address for all later passes.
					m_sRCServerAddr = System.getProperty("iplug.rcserver", "https://ca1.remote.example");
				}

				// Only register and unregister passes need credentials and the device list, and a
				// new IPlugRemoteCtrl each time keeps earlier passes' data out of the request.
				if ((m_iSendType == IPlugConst.REMOTE_CTRL_ACTIVE_CATEGORY) || (m_iSendType == IPlugConst.REMOTE_CTRL_DEACTIVE_CATEGORY)) {
					m_plugRemoteCtrl = new IPlugRemoteCtrl();

					String sUserName = CommonFunction.getRcUserEmail();
					String sPassword = CommonFunction.getRcUserPwd();
					// get uuid
					String sAppId = CommonFunction.getUUID(m_context);
					// calculate the md5
					String sAuth = CommonFunction.getMd5Str(sAppId);

					// The auth value is built from characters 3 to 5 of the app id, so the id must
					// be at least six characters long or charAt throws and the pass ends in the
					// catch. Example: app id "abcdefgh" gives "def" + "C" + "ef" + "B" + "f" =
					// "defCefBf".
					sAuth = "" + sAppId.charAt(3) + sAppId.charAt(4) + sAppId.charAt(5) + "C" + sAppId.charAt(4)
							+ sAppId.charAt(5) + "B" + sAppId.charAt(5);

					m_plugRemoteCtrl.setUserName(sUserName);
					m_plugRemoteCtrl.setPassword(sPassword);
					m_plugRemoteCtrl.setAppId(sAppId);
					m_plugRemoteCtrl.setAuth(sAuth);

					// Database singleton read by both loaders below and written later by
					// setControlTable.
					m_iPlugDoDB = IPlugDoDB.getInstance();

					// get device mac info from DB
					getDeviceMacFromDB();

					// get device info from DB
					getDeviceDetailFromDB();
				}

				if (m_iSendType == IPlugConst.REMOTE_CTRL_ACTIVE_CATEGORY) {
					m_plugRemoteCtrl.setState("activate");
					// Activation takes two steps: register with state "activate", then request a
					// token from auth only if that succeeded. If either step fails,
					// RC_START_FAILED is reported.
					bResult = remotePost(m_sRCServerAddr + "/api/v1/register", IPlugConst.REMOTE_REGISTER_ACTIVE_CATEGORY);

					if (bResult) {
						bResult = remotePost(m_sRCServerAddr + "/api/v1/auth", IPlugConst.REMOTE_AUTH_CATEGORY);
					}

					// initialize the messager
					Message message = new Message();

					if (bResult) {
						// post result
						message.what = IPlugConst.RC_START_SUCCESS;
						Log.i("IPLUG", CommonFunction.getTime() + "Remote Control active succeed.");
					} else {
						// post result
						message.what = IPlugConst.RC_START_FAILED;
						Log.i("IPLUG", CommonFunction.getTime() + "Remote Control active failed.");
					}
					// send the message
					this.m_setHandler.sendMessage(message);

				} else if (m_iSendType == IPlugConst.REMOTE_CTRL_DEACTIVE_CATEGORY) {
					m_plugRemoteCtrl.setState("delete");
					// Deactivation sends only the register request with state "delete" and leaves
					// the stored token alone.
					bResult = remotePost(m_sRCServerAddr + "/api/v1/register", IPlugConst.REMOTE_REGISTER_DEACTIVE_CATEGORY);

					// initialize the messager
					Message message = new Message();

					if (bResult) {
						// post result
						message.what = IPlugConst.RC_END_SUCCESS;
						Log.i("IPLUG", CommonFunction.getTime() + "Remote Control deactive succeed.");
					} else {
						// post result
						message.what = IPlugConst.RC_END_FAILED;
						Log.i("IPLUG", CommonFunction.getTime() + "Remote Control deactive failed.");
					}
					// send the message
					this.m_setHandler.sendMessage(message);

				} else if (m_iSendType == IPlugConst.READ_STATUS_CATEGORY) {
					String sUrl;
					// The command is URL-encoded: %20 is a space and %0D%0A is a CRLF, so the
					// server receives "readstatus " followed by a line break. remoteGet reports
					// the outcome.
					sUrl = m_sRCServerAddr + "/api/v1/" + m_sToken + "?rid=" + m_sMac
							+ "&cmd=readstatus%20%0D%0A";
					Log.i("IPLUG", CommonFunction.getTime() + sUrl);
					remoteGet(sUrl);
				} else if (m_iSendType == IPlugConst.SET_BRIGHTNESS_CATEGORY) {
					String sUrl;
					// Sends setbrightness, the value and 254 as space-separated words; no handler
					// is notified for this command.
					sUrl = m_sRCServerAddr + "/api/v1/" + m_sToken + "?rid=" + m_sMac
							+ "&cmd=setbrightness%20" + m_iBrightness + "%20254";
					Log.i("IPLUG", CommonFunction.getTime() + sUrl);
					remoteGet(sUrl);
				} else if (m_iSendType == IPlugConst.SET_ONOFF_CATEGORY) {
					String sUrl;
					// Sends setonoff with m_iOnOff and 254; remoteGet parses the reply into the
					// response fields and notifies m_dsHandler.
					sUrl = m_sRCServerAddr + "/api/v1/" + m_sToken + "?rid=" + m_sMac
							+ "&cmd=setonoff%20" + m_iOnOff + "%20254";
					Log.i("IPLUG", CommonFunction.getTime() + sUrl);

					remoteGet(sUrl);
				}

			} catch (Exception ex) {
				// output the exception message
				ex.printStackTrace();
				// Any exception in a pass, including a short app id or a failed database read,
				// lands here. Only activation and deactivation set a failure code; for other send
				// types, what keeps its default of 0. The message goes to m_setHandler in every
				// case.
				Log.e("IPLUG", CommonFunction.getTime() + "RemoteCtrlProcess run: " + ex.getMessage());

				// initialize the messager
				Message message = new Message();
				if (m_iSendType == IPlugConst.REMOTE_CTRL_ACTIVE_CATEGORY) {
					// post result
					message.what = IPlugConst.RC_START_FAILED;
					Log.i("IPLUG", CommonFunction.getTime() + "Remote Control active failed.");
				} else if (m_iSendType == IPlugConst.REMOTE_CTRL_DEACTIVE_CATEGORY) {
					// post result
					message.what = IPlugConst.RC_END_FAILED;
					Log.i("IPLUG", CommonFunction.getTime() + "Remote Control deactive failed.");
				}
				// send the message
				this.m_setHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Sends one JSON POST and returns true for register categories when the HTTP status is 2xx,
	 * and for auth when the reply parses and holds a "token" string. Any exception, such as bad
	 * JSON or a missing token, returns false. Each call creates a new client and shuts down its
	 * connection manager in finally.
	 */
	private Boolean remotePost(String url, int iCategory) {
		Boolean bRslt = false;

		HttpClient httpclient = new DefaultHttpClient();
		try {

			int subNumber = 1;
			HttpPost httpPost = new HttpPost(url);

			JSONObject jsonObject = new JSONObject();
			if ((iCategory == IPlugConst.REMOTE_REGISTER_ACTIVE_CATEGORY) || (iCategory == IPlugConst.REMOTE_REGISTER_DEACTIVE_CATEGORY)) {
				jsonObject.accumulate("username", m_plugRemoteCtrl.getUserName());
				jsonObject.accumulate("password", m_plugRemoteCtrl.getPassword());
				jsonObject.accumulate("appid", m_plugRemoteCtrl.getAppId());
				JSONArray detailList = new JSONArray();
				for (IPlugDevice iPlugDevice : m_plugRemoteCtrl.getDetail()) {
					JSONObject detail = new JSONObject();
					detail.accumulate("dev", iPlugDevice.getDevid());
					// Detail indexes are 1-based strings in the order getDetail yields devices,
					// e.g. three devices get "1", "2" and "3".
					detail.accumulate("index", String.valueOf(subNumber));
					detail.accumulate("location", iPlugDevice.getLocation());
					detail.accumulate("name", iPlugDevice.getName());
					detail.accumulate("product", iPlugDevice.getProduct());
					detail.accumulate("selected", "0");
					detail.accumulate("version", iPlugDevice.getVersion());
					detailList.put(detail);
					subNumber++;
				}
				JSONArray list = new JSONArray();
				for (String str : m_plugRemoteCtrl.getRid()) {
					list.put(str);
				}
				jsonObject.accumulate("rid", list);
				jsonObject.accumulate("state", m_plugRemoteCtrl.getState());

				jsonObject.accumulate("detail", detailList);

				String json = jsonObject.toString();

				StringEntity se = new StringEntity(json);

				httpPost.setEntity(se);

			} else if (iCategory == IPlugConst.REMOTE_AUTH_CATEGORY) {
				JSONArray list = new JSONArray();
				for (String str : m_plugRemoteCtrl.getRid()) {
					list.put(str);
				}
				jsonObject.accumulate("rid", list);
				jsonObject.accumulate("expire", "UTC-Time");
				jsonObject.accumulate("appid", m_plugRemoteCtrl.getAppId());
				jsonObject.accumulate("auth", m_plugRemoteCtrl.getAuth());

				String json = jsonObject.toString();

				StringEntity se = new StringEntity(json);

				httpPost.setEntity(se);
			}
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Accept-Encoding", "gzip, deflate");
			HttpResponse httpResponse = httpclient.execute(httpPost);

			InputStream inputStream = httpResponse.getEntity().getContent();

			if (inputStream != null) {

				if ((iCategory == IPlugConst.REMOTE_REGISTER_ACTIVE_CATEGORY) || (iCategory == IPlugConst.REMOTE_REGISTER_DEACTIVE_CATEGORY)) {

					// The body is read and logged but not inspected; success depends only on the
					// status, e.g. 201 / 100 == 2 passes and 404 / 100 == 4 fails.
					convertInputStreamToString(inputStream);

					// set postResult success only when the server accepted the request
					bRslt = httpResponse.getStatusLine().getStatusCode() / 100 == 2;
				} else if (iCategory == IPlugConst.REMOTE_AUTH_CATEGORY) {
					String result = convertInputStreamToString(inputStream);
					JSONObject jsonObj = new JSONObject(result);
					m_sToken = jsonObj.getString("token");
					Log.i("IPLUG", CommonFunction.getTime() + "token received");
					// The token is saved before bRslt is set, so an exception thrown while saving
					// makes the call return false.
					setControlTable();
					bRslt = true;
				}
			}
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "remotePost: " + ex.getMessage());

		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return bRslt;
	}

	/**
	 * Interprets the JSON reply by m_iSendType, not by the URL. The finally block notifies
	 * m_dcHandler for read status and m_dsHandler for on/off even when the request or parsing
	 * fails, so those handlers must be set first.
	 */
	public Boolean remoteGet(String url) {
		Boolean bRslt = false;

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		HttpResponse httpResponse = null;
		InputStream inputStream = null;
		try {
			httpResponse = httpclient.execute(request);

			// get the response content
			inputStream = httpResponse.getEntity().getContent();
			String result;

			if (inputStream != null) {
				result = convertInputStreamToString(inputStream);

				JSONObject jsonObj = new JSONObject(result);
				if (m_iSendType == IPlugConst.READ_STATUS_CATEGORY) {
					setDeviceByReadstatus(jsonObj);
				} else if (m_iSendType == IPlugConst.SET_BRIGHTNESS_CATEGORY) {
					// nothing is read back for the brightness command
				} else if (m_iSendType == IPlugConst.SET_ONOFF_CATEGORY) {
					// Both values arrive as strings and are parsed to int. If onoff fails to
					// parse, neither field changes; if only brightness fails, onoff has already
					// been updated.
					m_iOnOffRspOnOff = Integer.parseInt(jsonObj.getString("onoff"));
					m_iOnOffRspBrightness = Integer.parseInt(jsonObj.getString("brightness"));
				}
			}
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "remoteGet: " + ex.getMessage());
		} finally {
			httpclient.getConnectionManager().shutdown();
			if (m_iSendType == IPlugConst.READ_STATUS_CATEGORY) {
				Message message = new Message();
				message.what = IPlugConst.AP_READ_STATUS_RESULT_RC;
				this.m_dcHandler.sendMessage(message);
			} else if (m_iSendType == IPlugConst.SET_ONOFF_CATEGORY) {
				Message message = new Message();
				message.what = IPlugConst.SET_ONOFF_RC_END;
				this.m_dsHandler.sendMessage(message);
			}
		}
		return bRslt;
	}

	public void startThread() {
		// release the network semaphore
		CommonFunction.g_semRemoteCtrlProc.release();
	}

	/**
	 * Joins all lines with their line breaks dropped, closes the stream even on a read error, and
	 * logs the text before returning it.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		try {
			while ((line = bufferedReader.readLine()) != null)
				result += line;
		} finally {
			inputStream.close();
		}
		Log.i("IPLUG", CommonFunction.getTime() + result);
		return result;
	}

	/**
	 * The return of getDeviceInfo serves as the row count for the list read next, so the list must
	 * hold at least that many maps or get throws. Each row's DEVID goes to setRid.
	 */
	private void getDeviceMacFromDB() {
		Map<String, Object> map = new HashMap<String, Object>();
		int iDeviceDBCount = m_iPlugDoDB.getDeviceInfo();

		// get device db list
		m_equipList = m_iPlugDoDB.getDeviceList();

		for (int i = 0; i < iDeviceDBCount; i++) {
			map = m_equipList.get(i);
			String sMac = (String) map.get("DEVID");
			m_plugRemoteCtrl.setRid(sMac);
		}
	}

	/**
	 * Reads the same rows again and copies DEVID, LOCATION, NAME, PRODUCT and VERSION into a new
	 * IPlugDevice per row; the JSON detail entries come from these objects.
	 */
	private void getDeviceDetailFromDB() {
		Map<String, Object> map = new HashMap<String, Object>();
		int iDeviceDBCount = m_iPlugDoDB.getDeviceInfo();

		// get device db list
		m_equipList = m_iPlugDoDB.getDeviceList();

		for (int i = 0; i < iDeviceDBCount; i++) {
			IPlugDevice iPlugDevice = new IPlugDevice();
			map = m_equipList.get(i);
			String sDev = (String) map.get("DEVID");
			String sLocation = (String) map.get("LOCATION");
			String sName = (String) map.get("NAME");
			String sProduct = (String) map.get("PRODUCT");
			String sVersion = (String) map.get("VERSION");
			iPlugDevice.setDevid(sDev);
			iPlugDevice.setLocation(sLocation);
			iPlugDevice.setName(sName);
			iPlugDevice.setProduct(sProduct);
			iPlugDevice.setVersion(sVersion);
			m_plugRemoteCtrl.setDetail(iPlugDevice);
		}
	}

	/**
	 * Stores the token in the sBk1 field of a single IPlugControl and passes it to saveControl.
	 */
	private void setControlTable() {
		IPlugControl iPlugControl = new IPlugControl();
		iPlugControl.setSBk1(m_sToken);

		Vector<IPlugControl> vIPlugControl = new Vector<IPlugControl>();
		vIPlugControl.add(iPlugControl);
		m_iPlugDoDB.saveControl(vIPlugControl);
	}

	private void setDeviceByReadstatus(JSONObject jsonObj) {

		// The id is cleared first, so a reply missing onoff or brightness leaves the device with
		// an empty id instead of the previous MAC.
		m_iPlugDevice.setDevid("");
		int iOnOff = 0;

		try {
			// Only the exact string "ON" maps to 1; "on", "OFF" or anything else maps to 0, and
			// brightness is kept as a string.
			if (jsonObj.getString("onoff").equals("ON")) {
				iOnOff = 1;
			} else {
				iOnOff = 0;
			}
			String sBrightness = jsonObj.getString("brightness");

			m_iPlugDevice.setDevid(m_sMac);
			m_iPlugDevice.setOnOff(iOnOff);
			m_iPlugDevice.setBrightness(sBrightness);

		} catch (NumberFormatException ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "setDeviceByReadstatus NumberFormatException: " + ex.getMessage());
		} catch (JSONException ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "setDeviceByReadstatus JSONException: " + ex.getMessage());
		}
	}

	/**
	 * Stores the handler under one of four activity categories; an unknown category is ignored.
	 */
	public void setHandler(Handler handler, int iCategory) {
		if (iCategory == IPlugConst.DC_ACTIVITY) {
			this.m_dcHandler = handler;
		} else if (iCategory == IPlugConst.DS_ACTIVITY) {
			this.m_dsHandler = handler;
		} else if (iCategory == IPlugConst.TL_ACTIVITY) {
			this.m_tlHandler = handler;
		} else if (iCategory == IPlugConst.SET_ACTIVITY) {
			this.m_setHandler = handler;
		}
	}

	public void setSendType(int iSendType) {
		this.m_iSendType = iSendType;
	}

	public void setMac(String sMac) {
		this.m_sMac = sMac;
	}

	public void setOnOff(int iOnOff) {
		this.m_iOnOff = iOnOff;
	}

	public void setBrightness(int iBrightness) {
		this.m_iBrightness = iBrightness;
	}

	/**
	 * Returns the last parsed on/off reply value, which stays 0 until a reply arrives.
	 */
	public int getRspOnOff() {
		return m_iOnOffRspOnOff;
	}

	public int getRspBrightness() {
		return m_iOnOffRspBrightness;
	}

	public IPlugDevice getIPlugDevice() {
		return m_iPlugDevice;
	}

	/**
	 * Token used in GET paths; an auth pass overwrites it.
	 */
	public void setToken(String sToken) {
		this.m_sToken = sToken;
	}
}
