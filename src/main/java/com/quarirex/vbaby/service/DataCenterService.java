/*
 * An Android service that runs a two-stage sign-in to a remote back end and broadcasts each
 * outcome to the app. It loads server addresses from a config file or a built-in check-in URL and
 * builds a NetworkCenterProxy with them. A login broadcast for this app's package starts an HTTP
 * check-in. Its reply supplies the business socket address, session id and encryption key, and a
 * binary login packet then goes out over that socket. Fields shared between the receiver and the
 * callbacks let the error callback repeat check-in or login once the network returns. The request
 * helpers do nothing until init has set isServiceReady.
 */
package com.quarirex.vbaby.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.receivemsglistener.ReceiveMsgManager;
import com.quarirex.vbaby.utils.ContextUtil;
import com.torteren.datacenter.aidl.IErrorRespone;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.databuffer.HttpParse;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.MakeResponsePacket;
import com.torteren.datacenter.databuffer.NetProtocolLayer;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.CheckBizResult;
import com.torteren.datacenter.entity.PublicEnum;
import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.entity.UserLoginOutACK;
import com.torteren.datacenter.network.NetWorkParams;
import com.torteren.datacenter.network.NetworkCenterProxy;
import com.torteren.datacenter.network.SocketManager;
import com.torteren.datacenter.utils.DataCenterLog;
import com.torteren.datacenter.utils.EncryptUntils;
import com.torteren.datacenter.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class DataCenterService extends Service {
	public static final String TAG = "CommCenterService";

	private NetworkCenterProxy mNetProxy;
	public static final String PHONE_LOGIN_ACTION = "com.torteren.datacenter.login";
	public static final String PHONE_LOGOUT_ACTION = "com.torteren.datacenter.loginout";
	public static final String PHONE_LOGIN_SUCC_ACTION = "com.torteren.action.loginSuccess";
	public static final String PACKAGE_NAME = "packageName";
	public static final String PASSWORD = "password";
	public static final String USERID = "userId";

	/**
	 * Sent as the system type in both the login packet and the logout request.
	 */
	public static final byte TYPE_ANDROID = 2;

	private HandlerThread mHandlerThread = new HandlerThread("CommCenterThread");

	private ConnectivityManager connectivityManager;

	/**
	 * Set only after a successful check-in; netError uses it to choose between repeating check-in
	 * and resending only the login packet.
	 */
	private boolean hasConnectedServer = false;
	/**
	 * Session id from the check-in reply, sent inside the login packet.
	 */
	private String sessionId = "";
	private String mPackageName;

	/**
	 * Credentials from the most recent login broadcast, kept so netError can repeat check-in; both
	 * stay empty strings until such a broadcast arrives.
	 */
	private String account = "";
	private String pwd = "";
	private ConnectionChangeReceiver mReceiver;
	/**
	 * Set at the end of init; every request helper checks it and returns without sending while it
	 * is false.
	 */
	private boolean isServiceReady = false;
	/**
	 * Addresses keyed by Utils constants. init fills it, a successful check-in overwrites the
	 * socket IP and port, and init hands it to NetWorkManager.
	 */
	private HashMap<String, String> mProperties = new HashMap<String, String>();
	/**
	 * Elapsed-realtime milliseconds of the last counted connectivity broadcast, or 0 when none is
	 * pending; see ConnectionChangeReceiver.
	 */
	private long interval = 0;
	private IErrorRespone iError;
	/**
	 * Created on the first successful login; later logins copy field by field into the same
	 * object, so anyone holding this reference sees the new values.
	 */
	public UserLoginACK ack;

	/**
	 * Cleared by a logout broadcast and set back to true when any login reply arrives; netError
	 * resends login only while it is true.
	 */
	public boolean isNeedLogin = true;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public DataCenterBinder mBinder = new DataCenterBinder();

	/**
	 * getService returns this instance directly, so a bound client calls the service's methods
	 * without any IPC marshalling.
	 */
	public class DataCenterBinder extends Binder {
		public DataCenterService getService() {
			return DataCenterService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "----------------------onCreate()");
		Log.d("TAG", "service process id is " + android.os.Process.myPid());
		// Compared with the packageName extra of login and logout broadcasts, so only requests
		// naming this app are acted on.
		mPackageName = getApplicationContext().getPackageName();
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mHandlerThread.start();
		// Runs before the receiver is registered, so the proxy and addresses already exist when a
		// login broadcast can first be handled.
		initService();
		registerRecevier();
		ReceiveMsgManager.registerReceiveMsgListener(this);
	}

	private void initService() {
		DataCenterLog
				.i(TAG,
						"1: =====================Start to init ServerAddress=====================");
		try {
			// When this file exists, its six keys supply every address; a missing key yields null
			// from HashMap.get and is passed on as null.
			File file = new File("/data/system/AppConfig.prop");
			if (file.exists()) {
				DataCenterLog
						.e(TAG,
								"/data/system/AppConfig.prop ===================== file.exists()");
				HashMap<String, String> prop = Utils.parseConfigFile(file);
				init(prop.get(Utils.KEY_CHECKIN_IP),
						prop.get(Utils.KEY_SOCKET_IP),
						prop.get(Utils.KEY_SOCKET_PORT),
						prop.get(Utils.KEY_BIZ_IP),
						prop.get(Utils.KEY_BIZ_TOKENKEY),
						prop.get(Utils.KEY_FILE_IP));

			} else {
				// Without the config file, only the check-in URL is set and the other five
				// addresses are empty strings, to be filled later by the check-in reply.
				init("http://conn-http.checkin.example:8801/phone/index.do", "", "", "", "", "");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void accessService(String userId, String password) {
		DataCenterLog
				.i(TAG,
						"2: =====================Start to Connect Server=====================");

		// Builds checkinUrl?userId=<URL-encoded id>&password=<hash>. For example, the userId "a b"
		// becomes "a+b", because URLEncoder encodes a space as a plus sign.
		StringBuffer sb = new StringBuffer();
		sb.append(mProperties.get(Utils.KEY_CHECKIN_IP));
		sb.append("?");

		try {
			sb.append(USERID + "=" + URLEncoder.encode(userId, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.append("&");
		// Only the value from two nested Utils.getMD5Str calls goes into the URL; the outer call
		// hashes the inner call's result.
		sb.append(PASSWORD + "="
				+ Utils.getMD5Str(Utils.getMD5Str(password, 0, 32), 0, 32));

		DataCenterLog.e(TAG, mProperties.get(Utils.KEY_CHECKIN_IP));
		// requestGet returns -1 without calling back when the service is not ready, so no result
		// broadcast is sent in that case.
		requestGet(sb.toString(), new INetResult() {

			@Override
			public IBinder asBinder() {
				return null;
			}

			@Override
			public void onNetResult(int callindid, int nRet, byte[] data) {
				CheckBizResult mCheckBiz = HttpParse.getInstance()
						.paserCheckIn(data);
				// A null parse result counts as failure just like a non-success return code.
				if (mCheckBiz != null && mCheckBiz.mRet == BaseDefine.RET_SUCCESS) {
					DataCenterLog
							.i(TAG,
									"=====================access to server success=====================");
					networkStateChanged(PublicEnum.NetworkState.CON_CSERVICE_SUCCESS);
					if (mProperties != null) {
						// The socket address from the reply replaces the configured one in the
						// shared map before the socket params are repointed.
						mProperties.put(Utils.KEY_SOCKET_IP, mCheckBiz.mBusiIP);
						mProperties.put(Utils.KEY_SOCKET_PORT, mCheckBiz.mPort);
					}
					// The business address must be switched before login, because the login packet
					// goes over the business socket.
					setNetworkParams(mCheckBiz.mPort, mCheckBiz.mBusiIP);
					// The session id and the static userId must be set before login(), which reads
					// both to build the packet.
					sessionId = mCheckBiz.mSessionId;
					// The TEA key is stored in a static field of EncryptUntils and is not kept
					// anywhere else in this class.
					EncryptUntils.teaKey = mCheckBiz.mTeaKey;
					hasConnectedServer = true;
					NetProtocolLayer.userId = mCheckBiz.userId;
					login();
				} else {
					DataCenterLog
							.i(TAG,
									"=====================access to server fail=====================");
					networkStateChanged(PublicEnum.NetworkState.CON_CSERVICE_FAIL);
					// The failure broadcast carries user_id -1, plus the reply's "msg" text when
					// the body parses as JSON.
					notifyLoginSucc(DataCenterService.this, null, data);
				}
			}
		});
	}

	private void login() {
		DataCenterLog
				.i(TAG,
						"3: =====================Start to login=====================");
		// The packet combines the userId and sessionId saved by check-in with device and app
		// details from ContextUtil.
		requestLogin(
				BaseDefine.CMD_CLIENT_LOGIN,
				MakeRequestPacket.makeLogin_0x0011(NetProtocolLayer.userId,
						sessionId, TYPE_ANDROID,
						ContextUtil.getDeviceVersionName(),
						ContextUtil.getDeviceModle(),
						ContextUtil.getIMEI(getApplicationContext()),
						ContextUtil.getAppVersionName(getApplicationContext()),
						ContextUtil.getAppPackageLastName(getApplicationContext())),
				new INetResult() {

					@Override
					public IBinder asBinder() {
						return null;
					}

					@Override
					public void onNetResult(int callindid, int nRet, byte[] data) {
						DataCenterLog.d(TAG, "----->>> nRet = " + nRet);
						// Reset on every reply, success or failure, so a login after an earlier
						// logout turns automatic re-login back on.
						isNeedLogin = true;
						if (nRet == 0) {
							DataCenterLog
									.i(TAG,
											"=====================login successful！=====================");
							// 返回登录结果给界面
							MakeResponsePacket responseProtocol = new MakeResponsePacket();
							UserLoginACK _ack = responseProtocol
									.makeLoginACKObj_0x0012(data);
							// The first login keeps the parsed object; later ones overwrite the
							// existing object's fields instead of replacing the reference.
							if (ack == null) {
								ack = _ack;
							} else {
								ack.mnRet = _ack.mnRet;
								ack.time = _ack.time;
								ack.cbSize = _ack.cbSize;
								ack.userId = _ack.userId;
								ack.nickName = _ack.nickName;
								ack.sex = _ack.sex;
								ack.isActive = _ack.isActive;
								ack.activeDate = _ack.activeDate;
								ack.signature = _ack.signature;
								ack.photoId = _ack.photoId;
								ack.cityId = _ack.cityId;
								ack.carId = _ack.carId;
								ack.iconPhoto = _ack.iconPhoto;
								ack.carPhoto = _ack.carPhoto;
								ack.mobileNo = _ack.mobileNo;
								ack.email = _ack.email;
								ack.carMame = _ack.carMame;
								ack.nickNamepy = _ack.nickNamepy;
								ack.sn = _ack.sn;
								ack.isVisitor = _ack.isVisitor;
							}
							// Forced to false after the copy, whatever the reply's isVisitor held.
							ack.isVisitor = false;
							System.out
									.println("*******************************************");
							System.out.println("Ret = " + ack.mnRet);
							Calendar timer = ack.time;
							int year = timer.get(Calendar.YEAR);
							// Calendar.MONTH counts from zero, so March is 2 and prints as 3.
							int month = timer.get(Calendar.MONTH) + 1;
							int hour = timer.get(Calendar.HOUR_OF_DAY);
							int day = timer.get(Calendar.DAY_OF_MONTH);
							int minute = timer.get(Calendar.MINUTE);
							int second = timer.get(Calendar.SECOND);
							System.out.println("Time = " + year + "-" + month
									+ "-" + day + " " + hour + ":" + minute
									+ ":" + second);
							System.out.println("cbSize = " + ack.cbSize);
							System.out.println("userId = " + ack.userId);
							System.out.println("nickName = " + ack.nickName);
							System.out.println("sex = " + ack.sex);
							System.out.println("isActive = " + ack.isActive);
							timer = ack.activeDate;
							year = timer.get(Calendar.YEAR);
							month = timer.get(Calendar.MONTH) + 1;
							hour = timer.get(Calendar.HOUR_OF_DAY);
							day = timer.get(Calendar.DAY_OF_MONTH);
							minute = timer.get(Calendar.MINUTE);
							second = timer.get(Calendar.SECOND);
							System.out.println("activeDate = " + year + "-"
									+ month + "-" + day + " " + hour + ":"
									+ minute + ":" + second);
							System.out.println("signature = " + ack.signature);
							System.out.println("photoId = " + ack.photoId);
							System.out.println("cityId = " + ack.cityId);
							System.out.println("carId = " + ack.carId);
							System.out.println("iconPhoto = " + ack.iconPhoto);
							System.out.println("carPhoto = " + ack.carPhoto);
							System.out.println("mobileNo = " + ack.mobileNo);
							System.out.println("email = " + ack.email);
							System.out.println("carMame = " + ack.carMame);
							System.out.println("nickNamepy = " + ack.nickNamepy);
							System.out.println("sn = " + ack.sn);
							System.out
									.println("*******************************************");
							// The whole ack goes out under action "LvMeng_set_user_bean" first.
							// The summary broadcast and the state change follow.
							sendBroadcast(new Intent("LvMeng_set_user_bean")
									.putExtra("data", ack));
							notifyLoginSucc(DataCenterService.this, ack, data);
							networkStateChanged(PublicEnum.NetworkState.CON_BSERVICE_SUCCESS);

						} else {
							// A non-zero nRet means the server rejected the login or the request
							// failed; the app gets user_id -1.
							networkStateChanged(PublicEnum.NetworkState.CON_BSERVICE_FAIL);
							notifyLoginSucc(DataCenterService.this, null, data);
						}
					}
				});
	}

	/**
	 * One receiver handles connectivity changes and the app's own login and logout actions.
	 */
	private void registerRecevier() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(PHONE_LOGIN_ACTION);
		filter.addAction(PHONE_LOGOUT_ACTION);
		mReceiver = new ConnectionChangeReceiver();
		// On API 33 and later the receiver is registered as not exported. On earlier versions,
		// senders must hold a package-specific permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION
					.equals(intent.getAction())) {
				DataCenterLog.i(TAG, "network state changed !!!");
				// Timing works like this. Connectivity broadcasts at 1000, 1100 and 1500 ms set
				// interval to 1000, then 0 (100 < 250), then 1500, because interval was 0.
				if (interval == 0) {
					interval = SystemClock.elapsedRealtime();
				} else if (SystemClock.elapsedRealtime() - interval < 250) {
					interval = 0;
				} else {
					interval = SystemClock.elapsedRealtime();
				}
			} else if (PHONE_LOGIN_ACTION.equals(intent.getAction())) {
				String packageName = intent.getStringExtra(PACKAGE_NAME);
				String userId = intent.getStringExtra(USERID);
				String password = intent.getStringExtra(PASSWORD);
				// A missing packageName extra is null and fails equals, so such broadcasts are
				// ignored. The credentials are saved before check-in so netError can retry with
				// them.
				if (mPackageName.equals(packageName)) {
					account = userId;
					pwd = password;
					accessService(userId, password);
				}
			} else if (PHONE_LOGOUT_ACTION.equals(intent.getAction())) {
				String packageName = intent.getStringExtra(PACKAGE_NAME);
				if (mPackageName.equals(packageName)) {
					System.out.println(NetProtocolLayer.userId
							+ "******LOGOUT");
					// Cleared before the logout request, so a network error reported afterwards
					// does not resend the login packet.
					isNeedLogin = false;
					requestLoginOut(NetProtocolLayer.userId, TYPE_ANDROID,
							new INetResult() {

								@Override
								public IBinder asBinder() {
									return null;
								}

								@Override
								public void onNetResult(int callindid, int nRet,
										byte[] data) throws RemoteException {
									// On success the logout reply is parsed and only its return
									// code is printed.
									if (nRet == 0) {
										DataCenterLog
												.i(TAG,
														"=====================loginOut successful！=====================");
										MakeResponsePacket responseProtocol = new MakeResponsePacket();
										UserLoginOutACK ack = responseProtocol
												.makeLoginOffACKObj_0x0014(data);
										System.out.println(ack.mnRet);
									} else {
										DataCenterLog
												.i(TAG,
														"=====================loginOut fail！=====================");
									}

								}
							});
				}
			}

		}
	}

	public int requestGet(String url, INetResult callback) {
		// Returns -1 when not ready, otherwise whatever the proxy returns for the queued GET.
		return (!isServiceReady) ? -1 : mNetProxy.httpGetRequest(url, callback);
	}

	private void setNetworkParams(String port, String ip) {
		// Does nothing before init, so the check-in reply's address is then dropped.
		if (isServiceReady) {
			NetWorkParams tParams = SocketManager.getInstance().getNetWorkParams();
			if (tParams != null) {
				tParams.mBusinessPort = port;
				try {
					// InetAddress.getByName resolves a host name if given one, which can block on
					// a DNS lookup. If resolution fails, a no-network state is reported, but the
					// params are still stored with their previous address.
					tParams.setBusinessAddress(InetAddress.getByName((ip)));
				} catch (UnknownHostException e) {
					e.printStackTrace();
					mNetProxy.networkStateChanged(PublicEnum.NetworkState.CON_NETWORK_NONE);
				}
				// The params are stored before the connections are cleaned, so the new port and
				// address are already in place when the old connections are dropped.
				SocketManager.getInstance().setNetWorkParams(tParams);
				mNetProxy
						.cleanConnections(BaseDefine.ERR_LOGINOUT);
			}
		}
	}

	private void requestLogin(int urlId, byte[] data, INetResult callback) {
		if (isServiceReady) {
			// When not ready the callback is never invoked, so the caller gets no reply at all.
			mNetProxy.userValidate(urlId, data, callback);
		}
	}

	/**
	 * 功能说明: 请求注销登录
	 * 
	 * @param userId
	 *            用户ID
	 * @param bSystemType
	 *            系统类型
	 * @param callback
	 *            回调接口
	 */
	public void requestLoginOut(int userId, byte bSystemType,
			INetResult callback) {
		if (isServiceReady) {
			mNetProxy.userLoginOut(userId, bSystemType, callback);
		}
	}

	/**
	 * descriptions: 网络状态通知 <br/>
	 * 
	 * @param networkState
	 *            网络状态
	 */
	private void networkStateChanged(int networkState) {
		if (isServiceReady) {
			mNetProxy.networkStateChanged(networkState);
		}
	}

	/**
	 * 功能说明: 检查网络是否可用
	 * 
	 * @param context
	 */
	private boolean checkNetworkAvailable(Context context) {
		try {
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			NetworkInfo mobileInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			DataCenterLog.i(TAG,"network state, Mobile : "
							+ (mobileInfo != null && mobileInfo.isConnected()) + " WIFI : "
							+ (wifiInfo != null && wifiInfo.isConnected()));
			if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
				DataCenterLog.i(TAG,"no network availbale!!!");
				notifyLoginSucc(DataCenterService.this, null, null);
				networkStateChanged(PublicEnum.NetworkState.CON_NETWORK_NONE);
			} else {
				DataCenterLog.i(TAG,"network actived !!!");
				networkStateChanged(PublicEnum.NetworkState.NETWORK_AVILABEL);
				// The Wi-Fi and mobile checks only log and do not change the result.
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED)
						DataCenterLog.i(TAG,"wifi ok");
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (activeNetInfo.getState() == NetworkInfo.State.CONNECTED)
						DataCenterLog.i(TAG,"3G ok");
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void netError() {
		// A failure broadcast goes out on every network error. Without a network,
		// checkNetworkAvailable sends a second one.
		notifyLoginSucc(DataCenterService.this, null, null);
		if (checkNetworkAvailable(DataCenterService.this)) {
			// Before any successful check-in, the whole check-in is repeated with the saved
			// credentials. After one, only the login packet is resent, reusing the stored session
			// id.
			if (!hasConnectedServer) {
				accessService(account, pwd);
			} else {
				if (isNeedLogin) {
					login();
				}
			}
		}
	}

	private void init(String checkInAddr, String socketAddr, String socketPort,
			String bizAddr, String bizTokenKey, String fileAddr) {
		// iError being null makes the body run only once; later calls with other addresses are
		// ignored.
		if (iError == null) {
			iError = new IErrorRespone() {

				@Override
				public void onErrorRespone(int errDeal) {
					// Relogin and logout codes are only logged. Any other code is treated as a
					// network error and leads to netError. The log shows only the low byte: 0x1234
					// prints as "34".
					if (errDeal == BaseDefine.ERR_RELOGIN) {
						DataCenterLog.d(TAG,"Relogin");
					} else if (errDeal == BaseDefine.ERR_LOGINOUT) {
						DataCenterLog.e(TAG,"LogOut");
					} else {
						// 网络错误
						DataCenterLog.e(TAG,"onErrorRespone----"
								+ Integer.toHexString(errDeal & 0xff));
						netError();
					}

				}
			};
			DataCenterLog
					.d(TAG,
							"=====================init Datacenter=====================");
			// The proxy starts with the configured socket address and port. A successful check-in
			// later replaces them through setNetworkParams.
			mNetProxy = new NetworkCenterProxy(this, socketAddr, socketPort,
					iError);
			mProperties.put(Utils.KEY_CHECKIN_IP, checkInAddr);
			mProperties.put(Utils.KEY_SOCKET_IP, socketAddr);
			mProperties.put(Utils.KEY_SOCKET_PORT, socketPort);
			mProperties.put(Utils.KEY_BIZ_IP, bizAddr);
			mProperties.put(Utils.KEY_BIZ_TOKENKEY, bizTokenKey);
			mProperties.put(Utils.KEY_FILE_IP, fileAddr);
			// The ready flag is set after the proxy and map are filled, just before NetWorkManager
			// receives both.
			isServiceReady = true;
			initNetWorkManager();
		}
	}

	private void initNetWorkManager() {
		NetWorkManager.getInstance().setNetProxy(mNetProxy, mProperties);
	}

	/**
	 * Sent for every outcome. Success carries user_id, sn and user_head_icon from the ack; failure
	 * carries an int user_id of -1.
	 */
	private void notifyLoginSucc(Context mContext, UserLoginACK ack,byte[] data) {
		Intent intt = new Intent(PHONE_LOGIN_SUCC_ACTION);
		if (ack != null) {
			intt.putExtra("user_id", ack.userId);
			intt.putExtra("sn", ack.sn);
			intt.putExtra("user_head_icon", ack.photoId);
		} else {
			intt.putExtra("user_id", -1);
		}
		if (data != null) {
			try {
				// The bytes are decoded with the platform default charset. optString gives "" when
				// "msg" is absent; a body that is not JSON leaves the "data" extra unset.
				JSONObject j = new JSONObject(new String(data));
				String message = j.optString("msg");
				intt.putExtra("data", message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mContext.sendBroadcast(intt);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "----------------------onStartCommand()");
		// Returns the superclass's default restart mode unchanged.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "----------------------onDestroy()");
		// Unregisters the receiver registered in onCreate; the null check covers the case where
		// registration never ran.
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}
	}

}
