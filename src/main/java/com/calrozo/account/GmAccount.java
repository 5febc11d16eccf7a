/*
 * Keeps one SIP account's settings in step with a remote configuration service and runs the
 * account's HTTP requests for balance, binding, top-up and callback. Each request runs as a
 * Runnable on a new thread and posts its response body to the Handler as a Message. The Message's
 * what is an ACC_MSG code and its bundle holds the body under "value". The Handler, which runs on
 * the thread that built this object, parses the JSON reply, updates the public fields and the
 * stored SIP profile, and reports to the user through InvApp. Public callers first write the
 * underscore-prefixed fields (_cardid, _cardpin, _cb_num, _rebind), and worker threads read them
 * later. A second call made before a thread has read them replaces the values that thread will
 * send.
 */
package com.calrozo.account;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.calrozo.app.InvApp;
import com.melmerio.R;
import com.melmerio.api.ISipService;
import com.melmerio.api.SipConfigManager;
import com.melmerio.api.SipProfile;
import com.melmerio.api.SipUri;
import com.melmerio.db.DBProvider;
import com.melmerio.utils.PreferencesWrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GmAccount {
	protected static final String THIS_FILE = "GmAccount";
	/**
	 * These codes travel in Message.what from the worker threads, and handleMessage switches on
	 * them to pick how a reply is parsed.
	 */
	public final static int ACC_MSG_ISTARTUP = 0;
	public final static int ACC_MSG_PIN = 1;
	public final static int ACC_MSG_GETBALANCE = 2;
	public final static int ACC_MSG_GETHISTORY = 3;
	public final static int ACC_MSG_DOBINDCALL = 4;
	public final static int ACC_MSG_QUERYBIND = 5;
	public final static int ACC_MSG_CALLBACK_CALL = 6;
	public final static int ACC_MSG_TOPUP = 7;
	/**
	 * Appended as the last path segment of the callback request URL built in r_callback.
	 */
	public final static String kService = "melmerio";
	public final static String kSettingFilename = "data.plist";
	/**
	 * Hashed together with the current Unix time in url_params to form the short "key" query
	 * parameter.
	 */
	public final static String kAppSecret = "APP_SECRET_PLACEHOLDER";
	private final static String kCfgUrl = "http://cfg1.example/index.php/apple";
	private final static String kCfgUrl2 = "http://cfg2.example/index.php/apple";
	public final static String kDefaultCC = "_";
	public final static String kDefaultDomain = "cfg1.example";
	public final static String kDefaultDomain2 = "cfg2.example";
	public final static String kDefaultEncMode = "0";
	/**
	 * Sent as the "ver" form field in every istartup post.
	 */
	public final static String kVer = "1.6";
	public static String START_SIP_ACTION = "com.calrozo.startSipReceiver";
	public static String START_DIALER_ACTION = "com.calrozo.startDialerReceiver";
	/**
	 * Last accepted configuration reply, or the copy restored by loadSetting. It stays null until
	 * one of those succeeds, and saveSetting does nothing while it is null.
	 */
	public JSONObject jsonobject;
	/**
	 * Set by the connection callbacks. It is null before the bind completes and after a
	 * disconnect, so each user checks it first.
	 */
	private ISipService service;
	private Bundle bundle = null;
	/**
	 * One Intent reused for every start-SIP broadcast; sendStartSipBroadcast sets its action
	 * before each send.
	 */
	private Intent broadcastIntent = null;
	/**
	 * Set by do_callback when the callback must go through a bind call. The DOBINDCALL reply
	 * clears it, so only that one reply builds the callback dial string.
	 */
	private Boolean doBindCallback = false;
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	/**
	 * Loaded in the constructor for id -1. buildAccount later overwrites its fields and id before
	 * saveAccount stores it.
	 */
	protected SipProfile account = null;
	public long accountId = -1;
	/** 连接码 */
	public String token = "";
	/** 设备id */
	public String udid = "";
	/**
	 * '0' followed by my_base64_encode(udid). Used as a path segment in the bind, top-up,
	 * callback, verify and web-page URLs.
	 */
	public String encUdid = "";
	public String vdid = "";
	public String lang = "";
	/** 用户id */
	public String id = "";
	/** 用户密码 */
	public String pin = "";
	/** 用户号码 */
	public String user = "";
	/** 域名 */
	public String domain = "";

	/**
	 * "_" marks an unknown phone; verifyPhone also sends "_" when phone is empty, so its URL path
	 * never has an empty segment.
	 */
	public String phone = "_";
	/** 国家编码 */
	public String cc = "_";
	/**
	 * Country code reported in the configuration reply, used as the fallback for cc.
	 */
	public String ipcc = "";

	public String group = "";

	public String mac = "";

	public String tech = "";

	public String verifyaccess = "";

	public String iddaccess = "";

	public String verifycode = "";

	/**
	 * When this is "1" and realverified is below 1, do_callback sends a bind call instead of a
	 * direct callback request.
	 */
	public String canverify = "0";
	/** 用户余额 */
	public String balance = "";
	public String errmsg = "";
	/** 请求用户地址 */
	public String cfg_url = "";
	/**
	 * Queried only by r_istartup2, and only while no configuration has been accepted.
	 */
	public String cfg_url2 = kCfgUrl2;
	public String url_account = "";
	public String url_balance = "";
	public String url_pin = "";
	public String url_verify = "";
	public String url_contacts = "";
	public String url_buy = "";
	public String url_followme = "";
	public String url_isp = "";

	public String url_site = "";
	public String url_noaccount = "";
	public String url_help = "";
	public String url_ad = "";
	public String url_mail = "";
	public String url_tofriends = "";
	public String url_sms = "";
	public String url_03 = "";
	public String url_shop = "";
	public String url_bbs = "";
	public String url_cb = "";

	/**
	 * parseJson resets this to "0" whenever the reply lacks the key or the device has no mobile or
	 * Wi-Fi connection.
	 */
	public String can_callback = "0";

	public String num_hotline = "";
	public String num_echo = "";
	public String num_mail = "";
	public String num_followme = "";
	public String num_isp = "";
	public String num_topup = "";
	public String num_ad = "";

	/** 邦卡 */
	public Integer bc_binded = 0;
	/**
	 * bc_canbind, bc_bindmode and bc_bindtype are parsed with Integer.valueOf from the bind-call
	 * and query-bind replies.
	 */
	public Integer bc_canbind = 0;
	public Integer bc_bindmode = 0;
	public Integer bc_bindtype = 0;
	/**
	 * Number dialled after a successful bind, taken from the reply's "bindnum".
	 */
	public String bc_num = "";
	public String bc_cardid = "";
	public String bc_cardpin = "";
	public String bc_bindnum = "";

	public Integer verified = 0;
	public Integer realverified = 0;
	public Integer firstInit = 0;

	public Integer canAccessAddressBook = 0;
	public Integer saveAfterGrab = 0;
	public Integer reconfigAfterGrab = 0;

	public Integer changed = 0;
	/* 是否获取默认配置 */
	boolean gotcfg = false;

	public String wx_msg = "";
	public String wx_token = "";
	public String wx_url = "";
	public Integer wx_reged = 0;

	public Integer on_query = 0;
	/**
	 * _rebind, _cardid and _cardpin carry arguments from doBindCall and topup to the worker
	 * threads that post them.
	 */
	private Boolean _rebind = false;
	private String _cardid = "";
	private String _cardpin = "";
	/**
	 * Number to be called back. It is read by r_callback and by the DOBINDCALL dial string, and
	 * r_callback clears it before sending.
	 */
	private String _cb_num = "";

	/**
	 * idds, cdrs and urls are raw strings written back into the saved JSON by saveSetting; urls
	 * keeps the nested object's text unparsed.
	 */
	public String idds = "";
	public String cdrs = "";
	public String urls = "";
	public Integer alerts = 0;
	public Context app;
	/**
	 * Built by getNewHttpClient with a thread-safe connection manager, because several worker
	 * threads may run requests on it at the same time.
	 */
	public HttpClient httpclient;

	// Handle messages asynchronously
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Dispatches on msg.what. A balance reply goes to InvApp as raw text; every other reply
		// must parse as a JSON object. A parse or number failure is only printed, which can leave
		// the fields partly updated.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String ret = msg.getData().getString("value");
			Log.i(THIS_FILE, "reply " + msg.what);
			if (msg.what == ACC_MSG_GETBALANCE) {
				((InvApp) app).showBal(ret, null);
			} else {
				try {
					// A reply that is not a JSON object makes the cast throw ClassCastException,
					// and the catch at the end of this method takes it.
					JSONTokener jsonParser = new JSONTokener(ret);
					JSONObject j = (JSONObject) jsonParser.nextValue();

					switch (msg.what) {
					case ACC_MSG_ISTARTUP:
						if (j.getString("result").equals("OK")) {
							try {
								String new_url = null;
								if (j.has("cfg_url")) {
									new_url = j.getString("cfg_url");
								}
								if (new_url != null && new_url.length() > 10) {
									if (gotcfg == false) {
										cfg_url = new_url;
										istartup(false);
									}
									return;
								}
								// Only the first stored account row is checked. If its username
								// differs from the reply's card_id, gotcfg is reset, so this reply
								// replaces a configuration that was already accepted.
								Cursor c = app.getContentResolver().query(
										SipProfile.ACCOUNT_URI,
										new String[] { "id",
												"username" }, null, null, null);
								if (c != null) {
									try {
										Log.v(THIS_FILE,
												"cursor count:"
														+ Integer
																.toString(c
																		.getCount()));
										if (c.moveToNext()) {
											String old_username = c.getString(1);
											if (j.has("card_id")
													&& !old_username.equals(j
															.getString("card_id"))) {
												gotcfg = false;
											}
										}
									} catch (Exception e) {
										Log.e(THIS_FILE,
												"Retrieving account fault", e);
									} finally {
										c.close();
									}
								}
								;
								// Only the first accepted reply per gotcfg cycle is applied. When
								// both endpoints answer, the later reply is dropped unless the
								// card_id check above reset gotcfg.
								if (gotcfg == false) {
									gotcfg = true;
									if (j.has("posturl")) {
										cfg_url = j.getString("posturl");
									}
									// tryStart is true here, so parseJson may broadcast the
									// start-SIP action if user goes from empty to set.
									parseJson(j, true);
									jsonobject = j;
									// Must follow parseJson, because buildAccount reads user, pin
									// and domain from the fields it just filled. saveSetting then
									// writes those fields back into the JSON.
									saveAccount("MELMERIO");
									saveSetting();
									// Restarts the SIP stack only if the service has bound by now;
									// otherwise this step is skipped.
									if (service != null) {
										try {
											service.askThreadedRestart();
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									}
									getBalance();
									queryRegister();
								}
							} catch (JSONException e) {
								saveAccount("MELMERIO");
								getBalance();
							}
						} else {
							// Failure messages arrive Base64-encoded and are only logged.
							if (j.has("msg")) {
								Log.i(THIS_FILE,
										new String(Base64.decode(
												j.getString("msg"),
												Base64.DEFAULT)));
							}
						}
						break;
					case ACC_MSG_DOBINDCALL:
						if (j.getString("result").equals("OK")) {
							// Bind state is updated before "action" is read. A non-numeric value
							// throws NumberFormatException, which leaves the earlier fields set.
							bc_binded = Integer.valueOf(j.getString("binded"));
							bc_canbind = Integer
									.valueOf(j.getString("canbind"));
							bc_bindtype = Integer.valueOf(j
									.getString("bindnumtype"));
							bc_bindmode = Integer.valueOf(j
									.getString("bindmode"));
							bc_bindnum = j.getString("phone");
							String act = j.getString("action");
							// "cancel" means the card id or pin was rejected.
							if (act.equalsIgnoreCase("cancel")) {
								((InvApp) app).showAlert(R.string.txt_invalid_pin);
							} else if (act.equalsIgnoreCase("binded")
									&& j.getString("bindnum").length() == 0) {
								((InvApp) app)
										.showAlert(R.string.txt_reg_success);
								// A bind with an empty bindnum counts as plain registration and is
								// announced with an account-changed broadcast.
								Intent intent = new Intent(
										"com.melmerio.service.ACCOUNT_CHANGED");
								app.sendBroadcast(intent);
							} else if (act.equalsIgnoreCase("binded")
									|| act.equalsIgnoreCase("precall")) {
								// "binded" with a number, or "precall", dials the bind number when
								// a bind type is set.
								bc_num = j.getString("bindnum");
								if (bc_num.length() > 0
										&& bc_bindtype.intValue() > 0) {
									String callnum = bc_num;
									// Callback dial string example: bc_num "123#", id "45",
									// _cb_num "678". Removing "#" gives "123", and appending
									// "**45*678#" gives "123**45*678#".
									if (doBindCallback) {
										doBindCallback = false;
										callnum = bc_num.replace("#", "") + "**"
												+ id
												+ "*" + _cb_num + "#";
									} else if (bc_bindmode.intValue() > 0) {
										callnum = bc_num + bc_cardid;
									}
									// Spaces are stripped, and Uri.encode percent-encodes '#' but
									// keeps '*', so "123**45*678#" becomes "tel:123**45*678%23".
									String uri = "tel:"
											+ Uri.encode(callnum.trim().replace(" ", ""));
									Log.v(THIS_FILE, " call tel:" + callnum);
									Intent intent = new Intent(Intent.ACTION_CALL);
									intent.setData(Uri.parse(uri));
									// FLAG_ACTIVITY_NEW_TASK is required when an activity is
									// started from a Context that may not be an Activity.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									app.startActivity(intent);
								} else {
									((InvApp) app)
											.showAlert(R.string.txt_reg_failure);
								}
							}
						} else {
							((InvApp) app).showAlert(new String(Base64.decode(
									j.getString("msg"), Base64.DEFAULT)));
						}
						break;
					// The query reply has no result check. An empty "phone" falls back to the
					// account phone.
					case ACC_MSG_QUERYBIND:
						bc_canbind = Integer.valueOf(j.getString("canbind"));
						bc_bindmode = Integer.valueOf(j.getString("bindmode"));
						bc_bindtype = Integer.valueOf(j.getString("bindnumtype"));
						bc_bindnum = j.getString("phone");
						if (bc_bindnum.length() == 0) {
							bc_bindnum = phone;
						}
						break;
					case ACC_MSG_CALLBACK_CALL:
						if (j.getString("result").equals("OK")) {
							((InvApp) app).showAlert(R.string.txt_cb_success);
						} else {
							((InvApp) app).showAlert(R.string.txt_cb_fails);
						}
						break;
					case ACC_MSG_TOPUP:
						if (j.getString("result").equals("OK")) {
							((InvApp) app).showAlert(R.string.txt_topup_success);
							// After a successful top-up the balance is fetched again, so the
							// display shows the new amount.
							getBalance();
						} else {
							((InvApp) app).showAlert(R.string.txt_topup_fails);
						}
						break;
					default:
						break;
					}
				} catch (JSONException | NumberFormatException | ClassCastException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * post_istartup returns "" on any failure, and an empty body sends no message, so a failed
	 * startup leaves the state unchanged.
	 */
	Runnable r_istartup = new Runnable() {
		public void run() {
			String responseBody = post_istartup(cfg_url, kVer);
			if (responseBody.length() > 0) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", responseBody);
				msg.setData(data);
				msg.what = ACC_MSG_ISTARTUP;
				handler.sendMessage(msg);
			} else {
				Log.i(THIS_FILE, "Can't get istartup run");
			}
		}
	};

	/**
	 * Same request against cfg_url2. Its reply goes to the same ACC_MSG_ISTARTUP case, where
	 * gotcfg decides which of the two replies is used.
	 */
	Runnable r_istartup2 = new Runnable() {
		public void run() {
			String responseBody = post_istartup(cfg_url2, kVer);
			if (responseBody.length() > 0) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", responseBody);
				msg.setData(data);
				msg.what = ACC_MSG_ISTARTUP;
				handler.sendMessage(msg);
			} else {
				Log.i(THIS_FILE, "Can't get istartup run");
			}
		}
	};

	Runnable r_getbalance = new Runnable() {
		public void run() {
			// If the balance view does not exist yet, the thread waits 3 seconds once and then
			// continues whether or not the view has appeared.
			if (((InvApp) app).getDialer().getBalTextView() == null) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Users shorter than 4 characters get no request. The URL path carries user, md5(pin)
			// and domain, each passed through my_base64_encode.
			if (user.length() >= 4) {
				String url = url_balance.equals("") ? cfg_url : url_balance;
				Log.i(THIS_FILE, url + "/getbalance/");
				url += "/getbalance/" + my_base64_encode(user) + "/"
						+ my_base64_encode(md5(pin)) + "/"
						+ my_base64_encode(domain);
				HttpGet request = new HttpGet(url);
				HttpResponse response = null;
				try {
					response = httpclient.execute(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stays "" if the request or the read fails, and that empty text is still posted
				// to the handler.
				String responseBody = "";
				try {
					responseBody = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", responseBody);
				msg.setData(data);
				msg.what = ACC_MSG_GETBALANCE;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Posts the encoded udid plus the pending rebind flag, card id and pin. The reply is handled
	 * as ACC_MSG_DOBINDCALL.
	 */
	Runnable r_bindcall = new Runnable() {
		public void run() {
			String url = cfg_url + "/bindcall/" + encUdid;
			Log.i(THIS_FILE, "Post " + url);
			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("udid", encUdid));
			params.add(new BasicNameValuePair("rebind", _rebind ? "1" : "0"));
			params.add(new BasicNameValuePair("cardid", _cardid));
			params.add(new BasicNameValuePair("cardpin", _cardpin));

			try {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						params);
				request.setEntity(formEntity);
				HttpResponse response = httpclient.execute(request);
				String responseBody = EntityUtils.toString(response.getEntity());
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", responseBody);
				msg.setData(data);
				msg.what = ACC_MSG_DOBINDCALL;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same bind request as r_bindcall, except that the form's udid field holds the raw udid.
	 */
	Runnable r_regpin = new Runnable() {
		public void run() {
			String url = cfg_url + "/bindcall/" + encUdid;
			Log.i(THIS_FILE, url);
			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("udid", udid));
			params.add(new BasicNameValuePair("rebind", _rebind ? "1" : "0"));
			params.add(new BasicNameValuePair("cardid", _cardid));
			params.add(new BasicNameValuePair("cardpin", _cardpin));

			try {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						params);
				request.setEntity(formEntity);
				HttpResponse response = httpclient.execute(request);
				String responseBody = EntityUtils.toString(response.getEntity());
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", responseBody);
				msg.setData(data);
				msg.what = ACC_MSG_DOBINDCALL;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Posts the raw udid and the pending card pin to /topup; the reply is handled as
	 * ACC_MSG_TOPUP.
	 */
	Runnable r_topup = new Runnable() {
		public void run() {
			String url = cfg_url + "/topup/" + encUdid;
			Log.i(THIS_FILE, url);
			HttpPost request = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("udid", udid));
			params.add(new BasicNameValuePair("cardpin", _cardpin));

			try {
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						params);
				request.setEntity(formEntity);
				HttpResponse response = httpclient.execute(request);
				String responseBody = EntityUtils.toString(response.getEntity());
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("value", responseBody);
				msg.setData(data);
				msg.what = ACC_MSG_TOPUP;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable r_callback = new Runnable() {
		public void run() {
			// The callback service URL wins over cfg_url. _cb_num is cleared before the request,
			// so a later run does nothing until do_callback sets a new number.
			if (!_cb_num.equals("")) {
				String s = url_cb.length() > 0 ? url_cb : cfg_url;
				String url = s + "/cb/" + encUdid + '/' + Uri.encode(_cb_num) + '/' + user + '/'
						+ kService;
				_cb_num = "";
				boolean ret = do_url_get(url, ACC_MSG_CALLBACK_CALL, handler);
				if (!ret) {
					((InvApp) app).showAlert(R.string.txt_cb_fails);
				}
			}
		}
	};

	/**
	 * do_url_get runs synchronously on this worker thread and posts the reply as
	 * ACC_MSG_QUERYBIND.
	 */
	Runnable r_querybind = new Runnable() {
		public void run() {
			String url = cfg_url + "/bindcall/" + encUdid;
			try {
				do_url_get(url, ACC_MSG_QUERYBIND, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * udid must be set first, because encUdid and token are built from it. token is "android_"
	 * followed by md5(udid). loadSetting runs last, so stored values override the defaults set
	 * above it.
	 */
	public GmAccount(Context context) {
		app = context;
		bundle = new Bundle();
		broadcastIntent = new Intent();
		account = SipProfile.getProfileFromDbId(app, accountId,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		OpenUDID_manager.sync(context);
		if (OpenUDID_manager.isInitialized()) {
			udid = OpenUDID_manager.getOpenUDID();
		} else {
			udid = "000000";
		}
		encUdid = '0' + my_base64_encode(udid);
		token = platform() + '_' + md5(udid);
		cfg_url = kCfgUrl;
		Log.i("acc udid", udid + " + " + encUdid + " : " + token);
		idds = "";
		httpclient = getNewHttpClient();
		loadSetting();
	}

	/**
	 * Replaces each character of A with the character at the same index in B. B must be at least
	 * as long as A, or charAt throws. The replacements run in order, which is harmless here
	 * because no target character is also a source.
	 */
	public static String strtr(String src, String A, String B) {
		for (int i = 0; i < A.length(); i++) {
			src = src.replace(A.charAt(i), B.charAt(i));
		}
		return src;
	}

	/**
	 * Base64 without line breaks, with '+', '/' and '=' mapped to '*', '-' and '_' so the result
	 * fits in a URL path. For example, "1234" gives "MTIzNA==", which becomes "MTIzNA__".
	 * getBytes() uses the platform default charset.
	 */
	public static String my_base64_encode(String src) {
		return strtr(Base64
				.encodeToString(src.getBytes(), Base64.NO_WRAP),
				"+/=", "*-_");
	}

	/**
	 * Reverses my_base64_encode: it maps '*', '-' and '_' back to '+', '/' and '=' before
	 * decoding.
	 */
	public static String my_base64_decode(String src) {
		return new String(Base64.decode(strtr(src, "*-_", "+/="), Base64.NO_WRAP));
	}

	/**
	 * Reuses the id of the first stored account row, or -1 when there is none. A port in domain
	 * stays in reg_uri but is dropped from acc_id; for example, "host:5060" gives acc_id
	 * "<sip:user@host>" and reg_uri "sip:host:5060".
	 */
	public SipProfile buildAccount(SipProfile account) {
		account.id = -1;
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { "id" }, null, null, null);

		if (c != null) {
			try {
				if (c.moveToNext()) {
					account.id = c.getLong(0);
				}
			} catch (Exception e) {

				Log.e(THIS_FILE, "Something went wrong while retrieving the account",
						e);
			} finally {
				c.close();
			}
		}

		Log.d(THIS_FILE, "save account, Id: " + Long.toString(account.id) + ","
				+ user + "@" + domain);

		account.display_name = user;
		String[] serverParts = domain.split(":");
		String regUri = "sip:" + domain;
		account.acc_id = "<sip:" + SipUri.encodeUser(user.trim()) + "@"
				+ serverParts[0].trim() + ">";
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		account.reg_timeout = 60;
		account.ka_interval = 40;
		account.publish_enabled = 0;
		account.realm = "*";
		account.username = user;
		account.data = pin;
		account.scheme = "Digest";
		account.datatype = 0;
		// UDP
		account.transport = 1;

		return account;
	}

	public void grabAccountByPin(String newpin) {
	}

	/**
	 * Returns 32 lowercase hex characters. Bytes below 0x10 get a leading zero, so 0x0a becomes
	 * "0a" and not "a".
	 */
	public static String md5(final String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Binds the SIP service on every call so that service gets filled. The second endpoint is
	 * asked only when multi is true and no configuration is accepted yet.
	 */
	public void istartup(boolean multi) {
		app.bindService(new Intent().setClassName(app, "com.melmerio.service.SipService"), connection, Context.BIND_AUTO_CREATE);
		new Thread(r_istartup).start();
		if (!gotcfg && multi) {
			new Thread(r_istartup2).start();
		}
	}

	/**
	 * Skipped when neither a mobile nor a Wi-Fi network is connected.
	 */
	public void getBalance() {
		if (isNetworkOnline()) {
			new Thread(r_getbalance).start();
		}
	}

	public static String platform() {
		return "android";
	}

	/**
	 * Restores the JSON saved by saveSetting. tryStart is false here, so restored data never
	 * broadcasts the start-SIP action. Any error is only logged.
	 */
	public void loadSetting() {
		try {
			String json = InvApp.shareInstance().getApplicationContext()
					.getSharedPreferences("data", Context.MODE_PRIVATE)
					.getString("json", "");
			if (json.length() > 0) {
				jsonobject = new JSONObject(json);
				parseJson(jsonobject, false);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "loadSetting Error", e);
		}
	}

	/**
	 * Writes the live fields into jsonobject and stores its text under "json", with cc stored
	 * separately. commit() writes synchronously.
	 */
	public void saveSetting() {
		try {
			if (jsonobject != null) {
				jsonobject.put("cc", cc.equals("_") ? ipcc : cc);
				jsonobject.put("card_id", user);
				jsonobject.put("card_pin", pin);
				jsonobject.put("domain", domain);
				jsonobject.put("verified", verified.toString());
				jsonobject.put("realverified", realverified.toString());
				jsonobject.put("phone", phone);
				jsonobject.put("cdrs", cdrs);
				jsonobject.put("idds", idds);
				jsonobject.put("num_ad", num_ad);
				jsonobject.put("urls", urls);
				SharedPreferences.Editor sharedata = InvApp.shareInstance()
						.getApplicationContext()
						.getSharedPreferences("data", Context.MODE_PRIVATE)
						.edit();
				sharedata.putString("cc", cc.equals("_") ? ipcc : cc);
				sharedata.putString("json", jsonobject.toString());
				sharedata.commit();
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "saveSetting Error", e);
			e.printStackTrace();
		}
	}

	/**
	 * Only keys present in j overwrite fields. notStart is taken before user changes, so the start
	 * broadcast fires only when user goes from empty to non-empty. An exception stops parsing and
	 * leaves the earlier fields updated.
	 */
	public void parseJson(JSONObject j, Boolean tryStart) {
		try {
			Boolean notStart = user.length() == 0;
			if (j.has("id")) {
				id = j.getString("id");
			}
			if (j.has("card_id")) {
				user = j.getString("card_id");
			}
			if (j.has("card_pin")) {
				pin = j.getString("card_pin");
			}
			if (j.has("domain")) {
				domain = j.getString("domain");
			}
			if (j.has("realverified")) {
				realverified = Integer.valueOf(j.getString("realverified"));
			}
			if (j.has("verified")) {
				verified = Integer.valueOf(j.getString("verified"));
			}
			if (j.has("cc")) {
				cc = j.getString("cc");
			}
			if (j.has("ipcc")) {
				ipcc = j.getString("ipcc");
				if (cc.equals("_")) {
					cc = ipcc;
				}
			}
			if (j.has("canverify")) {
				canverify = j.getString("canverify");
			}
			if (j.has("can_callback") && isNetworkOnline()) {
				can_callback = j.getString("can_callback");
			} else {
				can_callback = "0";
			}
			if (j.has("phone")) {
				phone = j.getString("phone");
			}
			if (j.has("idds")) {
				idds = j.getString("idds");
			}
			if (j.has("nums")) {
				// "nums" and "urls" hold JSON text that is parsed a second time. A missing inner
				// key resets num_hotline or num_ad to "".
				JSONObject nn = new JSONObject(j.getString("nums"));
				num_hotline = nn.has("num_hotline") ? nn.getString("num_hotline") : "";
				num_ad = nn.has("num_ad") ? nn.getString("num_ad") : "";
			}
			if (j.has("urls")) {
				urls = j.getString("urls");
				JSONObject jj = new JSONObject(j.getString("urls"));
				if (jj.has("url_help")) {
					url_help = jj.getString("url_help");
				}
				if (jj.has("url_pin")) {
					url_pin = jj.getString("url_pin");
				}
				if (jj.has("url_site")) {
					url_site = jj.getString("url_site");
				}
				if (jj.has("url_shop")) {
					url_shop = jj.getString("url_shop");
				}
				if (jj.has("url_bbs")) {
					url_bbs = jj.getString("url_bbs");
				}
				if (jj.has("url_tofriends")) {
					url_tofriends = jj.getString("url_tofriends");
				}
				if (jj.has("url_cb")) {
					url_cb = jj.getString("url_cb");
				}
			}
			// bc_bindnum is reset to phone on every parse, which discards any number set earlier
			// by a bind reply.
			bc_bindnum = phone;
			if (notStart && tryStart && user.length() != 0) {
				sendStartSipBroadcast();
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "parserJSON error:" + e.getMessage());
		}
	}

	private File getCacheDir() {
		return null;
	}

	public String encodeStr(String str) {
		return str;
	}

	public String normalizeNumber(String num) {
		return num;
	}

	/**
	 * Sends the verify request on its own thread with its own client. The result is only logged
	 * and changes no fields.
	 */
	public void verifyPhone() {
		Runnable r = new Runnable() {
			public void run() {
				String myCC = cc.length() == 0 ? "_" : cc;
				String myPhone = phone.length() == 0 ? "_" : phone;
				String url = (url_verify.length() == 0 ? cfg_url : url_verify) + "/verify/"
						+ encUdid + "/" + myCC + "/" + myPhone;
				try {
					HttpClient getClient = new DefaultHttpClient();
					HttpGet request = new HttpGet(url);
					HttpResponse response = getClient.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						String responseBody = EntityUtils.toString(response
								.getEntity());
						Log.i("http", "http require successful: " + responseBody);
					} else {
						Log.i("http", "http request fail!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * If building the configured client throws, a default client is returned, so httpclient is
	 * never null.
	 */
	public HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
					registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	// wifi状态
	public static String getWIFILocalIpAdress(Context mContext) {
		// 获取wifi服务
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// 判断wifi是否开启
		if (!wifiManager.isWifiEnabled())
			return "";
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return formatIpAddress(ipAddress);
	}

	/**
	 * Reads the int low byte first. For example, 0x0100A8C0 gives 192.168.0.1. Masking each
	 * shifted value with 0xFF drops the sign bits that >> copies in.
	 */
	private static String formatIpAddress(int ipAdress) {
		return (ipAdress & 0xFF) + "." +
				((ipAdress >> 8) & 0xFF) + "." +
				((ipAdress >> 16) & 0xFF) + "." +
				(ipAdress >> 24 & 0xFF);
	}

	/**
	 * Returns "" instead of null when no MAC is reported.
	 */
	public static String getMacAddress(Context mContext) {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macStr;
		if (wifiInfo.getMacAddress() != null) {
			macStr = wifiInfo.getMacAddress();
		} else {
			macStr = "";
		}
		return macStr;
	}

	/**
	 * Returns the first non-loopback address of any interface, which may be IPv6 or Wi-Fi rather
	 * than mobile. Returns null when there is none or the lookup fails.
	 */
	public static String getGPRSLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	/**
	 * Turns off native dialer and call-log integration on every save. The first stored row is
	 * updated only when its username or reg_uri differs; a new row is inserted when none exists.
	 * The restart broadcast is sent only when a row was written.
	 */
	private void saveAccount(String wizardId) {
		boolean needRestart = false;
		SipConfigManager.setPreferenceBooleanValue(app, "integrate_with_native_dialer", false);
		SipConfigManager.setPreferenceBooleanValue(app, "integrate_with_native_calllogs", false);
		PreferencesWrapper prefs = new PreferencesWrapper(app);
		account = buildAccount(account);
		account.wizard = wizardId;
		Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { "id", "username", "reg_uri" }, null, null,
				null);
		if (c != null) {
			try {
				if (c.moveToNext()) {
					String old_username = c.getString(1);
					String old_reguri = c.getString(2);
					Log.v(THIS_FILE, "old username:" + old_username + " reg_uri:"
							+ old_reguri);
					if (!old_username.equals(account.username)
							|| !old_reguri.equals(account.reg_uri)) {
						prefs.startEditing();
						prefs.endEditing();
						app.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(), null, null);
						needRestart = true;
					}
				} else { // add new
					prefs.startEditing();
					prefs.endEditing();
					Uri uri = app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
					account.id = ContentUris.parseId(uri);
					needRestart = true;
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "Something went wrong while retrieving the account", e);
			} finally {
				c.close();
			}
		} else { // add new
			prefs.startEditing();
			prefs.endEditing();
			Uri uri = app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
			account.id = ContentUris.parseId(uri);
			needRestart = true;
		}
		if (needRestart) {
			Intent intent = new Intent("com.melmerio.service.ACTION_SIP_REQUEST_RESTART");
			app.sendBroadcast(intent);
		}
	}

	public void queryRegister() {
		new Thread(r_querybind).start();
	}

	/**
	 * Joins with '&' if the URL already has a query, otherwise with '?'. For example, "h/shop/"
	 * becomes "h/shop/?udid=…", and "h?a=1" becomes "h?a=1&udid=…".
	 */
	private String add_url_params(String base_url) {
		String url = base_url;
		if (base_url.contains("?")) {
			url += "&" + url_params();
		} else {
			url += "?" + url_params();
		}
		return url;
	}

	public String getCrmUrl() {
		String s = url_help.length() > 0 ? url_help : cfg_url;
		String url = add_url_params(s + "/" + encUdid);
		Log.i(THIS_FILE, url);
		return url;
	}

	public String getInviteUrl() {
		String s = url_tofriends.length() > 0 ? url_tofriends : cfg_url;
		String url = add_url_params(s + "/to_friends/" + encUdid);
		Log.i(THIS_FILE, url);
		return url;
	}

	public String getShopUrl() {
		String url = cfg_url;
		if (url_shop.length() > 0) {
			url = add_url_params(url_shop);
		} else {
			url = add_url_params(url + "/shop/");
		}
		Log.i(THIS_FILE, url);
		return url;
	}

	public String getMsgUrl() {
		String url = cfg_url;
		if (url_help.length() > 0) {
			// Every "/help" in the help URL becomes "/msg/1"; for example, "h/help" becomes
			// "h/msg/1" before the parameters are added.
			url = add_url_params(url_help.replace("/help", "/msg/1"));
		} else {
			url = add_url_params(url + "/msg/1/");
		}
		Log.i(THIS_FILE, url);
		return url;
	}

	public String getBBSUrl() {
		String url = cfg_url;
		if (url_bbs.length() > 0) {
			url = add_url_params(url_bbs);
		} else {
			url = add_url_params(url + "/bbs/");
		}
		Log.i(THIS_FILE, url);
		return url;
	}

	/**
	 * The time is taken in whole seconds, and the key is the first 3 hex characters of md5 of that
	 * time followed by kAppSecret. The udid parameter is built the same way as encUdid. The
	 * language is always zh_CN.
	 */
	private String url_params() {
		long _t = System.currentTimeMillis() / 1000;
		String key = md5(_t + kAppSecret);
		return "udid=0" + my_base64_encode(udid) + "&_time=" + _t + "&key="
				+ key.substring(0, 3) + "&lang=zh_CN";
	}

	/**
	 * Always returns true right away; the server's answer reaches the handler later as
	 * ACC_MSG_DOBINDCALL.
	 */
	public Boolean doBindCall(Boolean rebind, String cardid, String cardpin) {
		_rebind = rebind;
		_cardid = cardid;
		_cardpin = cardpin;
		new Thread(r_bindcall).start();
		return true;
	}

	/**
	 * Runs on the caller's thread with a new client. It returns false only when the request or the
	 * read throws; non-200 replies are still posted to h.
	 */
	public boolean do_url_get(String url, int what, Handler h) {
		HttpClient getClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		boolean ret = true;
		try {
			HttpResponse response = getClient.execute(request);
			String responseBody = EntityUtils.toString(response.getEntity());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", responseBody);
			msg.setData(data);
			msg.what = what;
			h.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Registration is a bind call with rebind false.
	 */
	public void regpin(String new_id, String new_pin) {
		doBindCall(false, new_id, new_pin);
	}

	public void topup(String new_pin) {
		_cardpin = new_pin;
		new Thread(r_topup).start();
	}

	/**
	 * Example: with canverify "1" and realverified 0, an empty bind call is sent, and its reply
	 * dials the bind number with the callback string. In every other case a direct /cb request is
	 * made.
	 */
	public void do_callback(String num) {
		_cb_num = num;

		if (canverify.equals("1") && realverified.intValue() < 1) {
			doBindCallback = true;
			doBindCall(false, "", "");
		} else {
			doBindCallback = false;
			new Thread(r_callback).start();
		}
	}

	/**
	 * Posts device, account and verification fields as a form. Returns "" when the request or read
	 * fails, and r_istartup treats "" as "no reply".
	 */
	private String post_istartup(String url, String ver) {
		String post_url = url + "/istartup";
		HttpPost request = new HttpPost(post_url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("posturl", url));

		params.add(new BasicNameValuePair("ver", ver));
		params.add(new BasicNameValuePair("lang", "zh-Hans"));
		params.add(new BasicNameValuePair("net", ""));
		params.add(new BasicNameValuePair("device", Build.DEVICE));
		params.add(new BasicNameValuePair("mac", getMacAddress(app)));

		params.add(new BasicNameValuePair("country", ""));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("user", user));
		params.add(new BasicNameValuePair("pin", pin));

		params.add(new BasicNameValuePair("domain", domain));
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("verified", verified.toString()));

		String responseBody = "";
		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params);
			request.setEntity(formEntity);
			HttpResponse response = httpclient.execute(request);
			responseBody = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			Log.e(THIS_FILE, "istartup post error");
		}

		return responseBody;
	}

	private void sendStartSipBroadcast() {
		broadcastIntent.setAction(START_SIP_ACTION);
		app.sendBroadcast(broadcastIntent);
	}

	public ISipService getSipService() {
		return service;
	}

	/**
	 * Checks the mobile network first, then Wi-Fi; other network types count as offline. Any
	 * exception also gives false.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) app
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}
}
