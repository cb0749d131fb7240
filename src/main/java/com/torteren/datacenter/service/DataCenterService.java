/*
 * Runs a background login flow driven by broadcasts. A login broadcast triggers an HTTP check-in
 * carrying the user id and a hashed password. On success the check-in result supplies the business
 * socket address, port, session id, TEA key and user key, and the service then sends a binary
 * login packet through the network proxy. Each outcome is broadcast as PHONE_LOGIN_SUCC_ACTION,
 * carrying the user id or -1. Every request is gated by isServiceReady, which init sets once after
 * the proxy exists. Proxy errors reach netError, which repeats either the full check-in or only
 * the login, depending on hasConnectedServer.
 */
package com.torteren.datacenter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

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

public class DataCenterService extends Service {

	/**
	 * Filled from the check-in response and sent inside the login packet; it stays empty until the
	 * first successful check-in.
	 */
	private String sessionId = "";
	private ConnectivityManager connectivityManager;
	public static final String TAG = "CommCenterService";
	
	private HandlerThread mHandlerThread = new HandlerThread("CommCenterThread");
	private NetworkCenterProxy mNetProxy;
	/**
	 * Keyed by Utils.KEY_* constants. init fills all six keys, a successful check-in overwrites
	 * the socket IP and port, and accessService reads the check-in URL from here.
	 */
	private HashMap<String, String> mProperties = new HashMap<String, String>();
	/**
	 * Set to true after the first successful check-in and never reset in this class, so after that
	 * netError retries only login().
	 */
	private boolean hasConnectedServer = false;
	
	/**
	 * Every request method returns early while this is false, and their callbacks are then never
	 * called.
	 */
	private boolean isServiceReady = false;
	private IErrorRespone iError;
	
	public static final String PHONE_LOGIN_ACTION = "com.torteren.datacenter.login";
	public static final String PHONE_LOGOUT_ACTION = "com.torteren.datacenter.loginout";

	public static final String PHONE_LOGIN_SUCC_ACTION = "com.torteren.action.loginSuccess";
	
	public static final String USERID = "userId";
	public static final String PASSWORD = "password";

	public static final byte TYPE_ANDROID = 2;
	
	/**
	 * The last credentials received by broadcast, kept so netError can repeat the check-in without
	 * a new broadcast.
	 */
	private String account = "";
	private String pwd = "";

	/**
	 * Holds the elapsedRealtime of the last counted connectivity broadcast, or 0 after a reset.
	 */
	private long interval = 0; //网络状态连续切换间隔
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Fetched before initService so checkNetworkAvailable has it whenever a proxy error
		// arrives.
		connectivityManager = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mHandlerThread.start();

		// Runs before the receiver is registered, so mNetProxy and isServiceReady are in place
		// before any login broadcast can be handled.
		initService();
		registerRecevier();
	}
	
	/**
	 * If the config file exists, its values are used; otherwise a default check-in URL is used
	 * with the other five values empty. Any exception is only printed, so isServiceReady may stay
	 * false and every later request is dropped.
	 */
	private void initService() {
		DataCenterLog.i(TAG, "1: =====================Start to init ServerAddress=====================");
		
		try {
			File f = new File("/data/system/AppConfig.prop");
			
			if (f.exists()) {//自定义
				DataCenterLog.e(TAG, "/data/system/AppConfig.prop ===================== file.exists()");

				// A key missing from the file gives null, and init stores that null as it is.
				HashMap<String, String> map = Utils.parseConfigFile(f);
				init(map.get(Utils.KEY_CHECKIN_IP), map.get(Utils.KEY_SOCKET_IP), map.get(Utils.KEY_SOCKET_PORT), 
						map.get(Utils.KEY_BIZ_IP), map.get(Utils.KEY_BIZ_TOKENKEY), map.get(Utils.KEY_FILE_IP));
			} else { //缺省
				init("http://10.0.0.114:8080/phone/index.do", "", "", "", "", "");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	private void accessService(String userId, String password) {
		DataCenterLog.i(TAG, "2: =====================Start to Connect Server=====================");
		
		try {
			// If encoding fails, the unencoded userId is used; UTF-8 is a charset every Java
			// platform must support.
			userId = URLEncoder.encode(userId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuffer url = new StringBuffer();
		// The URL is the check-in address plus "?userId=" plus the encoded id plus "&password=".
		// The password value is the result of Utils.getMD5Str applied twice, the inner result
		// feeding the outer call, so the plain password never enters the URL.
		url.append(mProperties.get(Utils.KEY_CHECKIN_IP))
		.append("?userId=").append(userId)
		.append("&password=").append(Utils.getMD5Str(Utils.getMD5Str(password, 0, 32), 0, 32));
		
		DataCenterLog.e(TAG, mProperties.get(Utils.KEY_CHECKIN_IP) + "?userId=" + userId);
		
		// requestGet returns -1 without calling back when the service is not ready; the return
		// value is ignored here, so no failure broadcast is sent in that case.
		requestGet(url.toString(), new INetResult() {
			
			@Override
			public IBinder asBinder() {
				return null;
			}
			
			@Override
			public void onNetResult(int callindid, int nRet, byte[] data)
					{
				// A null parse result falls into the failure branch below.
				CheckBizResult result = HttpParse.getInstance().paserCheckIn(data);
				
				if (result !=null && result.mRet == BaseDefine.RET_SUCCESS) {
					DataCenterLog.i(TAG, "=====================access to server success=====================");

					// The order matters. The socket address and port are stored, then
					// setNetworkParams drops the old connections, then the session id, TEA key and
					// user key are set. These last values must be in place before login() builds
					// its packet from them.
					DataCenterService.this.networkStateChanged(PublicEnum.NetworkState.CON_CSERVICE_SUCCESS); 
					
					if (mProperties != null) {
						mProperties.put(Utils.KEY_SOCKET_IP, result.mBusiIP);
						mProperties.put(Utils.KEY_SOCKET_PORT, result.mPort);
					}
					
					DataCenterService.this.setNetworkParams(result.mPort, result.mBusiIP);
					DataCenterService.this.sessionId = result.mSessionId;
					// A static field, so the key is shared by all encryption done in the process.
					EncryptUntils.teaKey = result.mTeaKey;
					DataCenterService.this.hasConnectedServer = true;
					
					//服务器接入系统返回的用户主键(userId)
					NetProtocolLayer.userId = result.userId;

					login();
				}  else {

					DataCenterLog.i(TAG, "=====================access to server fail=====================");
					DataCenterService.this.networkStateChanged(PublicEnum.NetworkState.CON_CSERVICE_FAIL);
					// -1 in place of a user id tells listeners the check-in failed.
					notifyLoginSucc(DataCenterService.this, -1);
				}

			}
		});
	}
	
	/**
	 * Builds a CMD_CLIENT_LOGIN packet and sends it through requestLogin; an nRet of 0 is read as
	 * success, and any other value as failure.
	 */
	private void login() {
		DataCenterLog.i(TAG, "3: =====================Start to login=====================");

		short uCMDID = BaseDefine.CMD_CLIENT_LOGIN;
		// Uses the user key and session id stored by the last successful check-in, the Android
		// type code, fixed version and name strings, and the device id.
		byte[] datas = MakeRequestPacket.makeLogin_0x0011(NetProtocolLayer.userId, sessionId, TYPE_ANDROID, "4.2.2", "测试的Android", getIMEI(), "1.2", "");
		
		requestLogin(uCMDID, datas, new INetResult() {
			
			@Override
			public IBinder asBinder() {
				return null;
			}
			
			@Override
			public void onNetResult(int callindid, int nRet, byte[] data)
					{
				
				DataCenterLog.d(TAG, "----->>> nRet = " + nRet);
				
				//登录成功
				if(nRet == 0){
					DataCenterLog.i(TAG, "=====================login successful\u951b\ufffd====================");
					MakeResponsePacket responseProtocol = new MakeResponsePacket();
					// Parses the reply bytes into the login ACK; the fields printed below come
					// from that object.
					UserLoginACK struct = responseProtocol.makeLoginACKObj_0x0012(data);
					
					System.out.println("*******************************************");
					System.out.println("Ret = " + struct.mnRet);
					
					Calendar timer = struct.time;
					int year = timer.get(java.util.Calendar.YEAR);
					int month = timer.get(java.util.Calendar.MONTH) + 1; // 注意，月份是从0开始的	
					int hour = timer.get(java.util.Calendar.HOUR_OF_DAY);
					int day = timer.get(java.util.Calendar.DATE);
					int minute = timer.get(java.util.Calendar.MINUTE);
					int second = timer.get(java.util.Calendar.SECOND);
					
					System.out.println("Time = " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);
					System.out.println("cbSize = " + struct.cbSize);
					System.out.println("userId = " + struct.userId);
					System.out.println("nickName = " + struct.nickName);
					System.out.println("sex = " + (int) struct.sex);	
					System.out.println("isActive = " + (int) struct.isActive);
					
					timer = struct.activeDate;
					year = timer.get(java.util.Calendar.YEAR);
					month = timer.get(java.util.Calendar.MONTH) + 1; // 注意，月份是从0开始的	
					hour = timer.get(java.util.Calendar.HOUR_OF_DAY);
					day = timer.get(java.util.Calendar.DATE);
					minute = timer.get(java.util.Calendar.MINUTE);
					second = timer.get(java.util.Calendar.SECOND);
					
					System.out.println("activeDate = " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);
					
					System.out.println("signature = " + struct.signature);
					System.out.println("photoId = " + struct.photoId);
					System.out.println("cityId = " + struct.cityId);
					System.out.println("carId = " + struct.carId);
					System.out.println("iconPhoto = " + struct.iconPhoto);
					System.out.println("carPhoto = " + struct.carPhoto);
					System.out.println("mobileNo = " + struct.mobileNo);
					System.out.println("email = " + struct.email);
					System.out.println("carMame = " + struct.carMame);
					System.out.println("nickNamepy = " + struct.nickNamepy);
					System.out.println("sn = " + struct.sn);
					System.out.println("*******************************************");
					
					// Listeners receive the user id from the ACK, not the one typed in, before the
					// state change is reported.
					DataCenterService.this.notifyLoginSucc(DataCenterService.this, struct.userId);
					DataCenterService.this.networkStateChanged(PublicEnum.NetworkState.CON_BSERVICE_SUCCESS);
					
				}else{
					// A failed login is both reported to the proxy and broadcast as -1.
					DataCenterService.this.networkStateChanged(PublicEnum.NetworkState.CON_BSERVICE_FAIL);
					DataCenterService.this.notifyLoginSucc(DataCenterService.this, -1);
				}
			}
		});
	}
	
	/**
	 * 获取设备IMEI号.
	 * 
	 */
	private String getIMEI(){
		// The device id from TelephonyManager, used only as a field of the login packet.
		TelephonyManager telephonyManager  = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
	}
	
	
	
	/**
	 * Returns -1 when the service is not ready; otherwise it returns whatever the proxy's HTTP GET
	 * returns.
	 */
	public int requestGet(String url, INetResult callback) {
		if (!isServiceReady) return -1;
		return mNetProxy.httpGetRequest(url, callback);
	}

	/**
	 * Updates the business port and address in the SocketManager's shared parameters. It then
	 * cleans existing connections so later ones use the new endpoint.
	 */
	private void setNetworkParams(String port, String ip) {
		if (!isServiceReady) return;

		NetWorkParams tParams =
				SocketManager.getInstance().getNetWorkParams();
		
		if (tParams != null) {
			tParams.mBusinessPort = port;
			try {
				// getByName may resolve a host name over DNS. If resolution fails,
				// CON_NETWORK_NONE is reported, but the parameters are still stored with the new
				// port and the previous address.
				tParams.setBusinessAddress(InetAddress
						.getByName(ip));
			} catch (UnknownHostException e) {
				e.printStackTrace();
				mNetProxy.networkStateChanged(PublicEnum.NetworkState.CON_NETWORK_NONE);
			}

			SocketManager.getInstance().setNetWorkParams(tParams);
			
			// The iError handler only logs ERR_LOGINOUT, so this code does not start netError if
			// it is passed on to iError.
			mNetProxy.cleanConnections(BaseDefine.ERR_LOGINOUT);
		}
	}

	/**
	 * When the service is not ready, the packet is dropped and the callback never runs.
	 */
	private void requestLogin(int cmdId, byte[] data, INetResult callback) {
		if (!isServiceReady) return;
		mNetProxy.userValidate(cmdId, data, callback);
	}

	public void requestLoginOut(int userId, byte bSystemType, INetResult callback) {
		if (!isServiceReady) return;
		mNetProxy.userLoginOut(userId, bSystemType, callback);
	}

	private void networkStateChanged(int networkState) {
		if (!isServiceReady) return;
		mNetProxy.networkStateChanged(networkState);
	}

	/**
	 * Acts only on the first call, because iError is created once. It builds the proxy with the
	 * initial socket address and port, records all six settings, and only then marks the service
	 * ready.
	 */
	private void init(String checkInAddr, String socketAddr, String socketPort,
			String bizAddr, String bizTokenKey, String fileAddr) {
		if (iError == null) {
			iError = new IErrorRespone() {

				@Override
				public void onErrorRespone(int errDeal) {
					// ERR_RELOGIN and ERR_LOGINOUT are only logged, while any other code starts
					// netError. For example, 0x1ff is logged as "ff" because of the & 0xff mask.
					if (errDeal == BaseDefine.ERR_RELOGIN) {
						DataCenterLog.d(TAG, "Relogin");
					} else if (errDeal == BaseDefine.ERR_LOGINOUT){
						DataCenterLog.e(TAG, "LogOut");
					} else {
						DataCenterLog.e(TAG, "onErrorRespone----" + Integer.toHexString(errDeal&0xff));
						netError();
					}
				}
			};

			DataCenterLog.d(TAG, "=====================init Datacenter=====================");
			mNetProxy = new NetworkCenterProxy(this, socketAddr, socketPort, iError);

			mProperties.put(Utils.KEY_CHECKIN_IP, checkInAddr);
			mProperties.put(Utils.KEY_SOCKET_IP, socketAddr);
			mProperties.put(Utils.KEY_SOCKET_PORT, socketPort);
			mProperties.put(Utils.KEY_BIZ_IP, bizAddr);
			mProperties.put(Utils.KEY_BIZ_TOKENKEY, bizTokenKey);
			mProperties.put(Utils.KEY_FILE_IP, fileAddr);

			
			// Set last, so no request can reach mNetProxy before it is assigned.
			isServiceReady = true;
		}
	}

	private ConnectionChangeReceiver mReceiver ;

	
	private void registerRecevier(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction(PHONE_LOGIN_ACTION);
		filter.addAction(PHONE_LOGOUT_ACTION);
		mReceiver  = new ConnectionChangeReceiver();
		// From API 33 on, a runtime receiver must declare whether it is exported. Below that, only
		// senders holding the named permission can reach this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}
	
	
	/**
	 * Dispatches on the intent action: connectivity changes only update interval, login starts the
	 * check-in, and logout sends a logout request.
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			//网络状态更新广播
			if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())){
				DataCenterLog.i(TAG, "network state changed !!!");
				
		         // The first broadcast records the time, and a second one within 250 ms resets
		         // interval to 0. For example, at 1000 ms interval becomes 1000; at 1100 the gap
		         // of 100 is under 250, so interval becomes 0; at 1400 interval becomes 1400.
		         if (interval == 0) {
		             interval  = SystemClock.elapsedRealtime();
		          } else {
		         
		              if ((SystemClock.elapsedRealtime() - interval) < 250) {
		  		      	interval = 0;
		              } else {
		            	  interval  = SystemClock.elapsedRealtime();
		    		   }
		          
		          }
		         
			}else if(DataCenterService.PHONE_LOGIN_ACTION.equals(intent.getAction())){
				//登录广播
				String userId = intent.getStringExtra(USERID);
				// The extras are read with no default, so a missing extra gives null.
				String password = intent.getStringExtra(PASSWORD);
				
				// Stored before the check-in so that netError can repeat it with the same values.
				DataCenterService.this.account = userId;
				DataCenterService.this.pwd = password;
				accessService(userId, password);

			}else if(DataCenterService.PHONE_LOGOUT_ACTION.equals(intent.getAction())){
				//登出广播
				requestLoginOut(NetProtocolLayer.userId, TYPE_ANDROID, new INetResult() {
					
					@Override
					public IBinder asBinder() {
						return null;
					}
					
					@Override
					public void onNetResult(int callindid, int nRet, byte[] data) throws RemoteException {
						
						if (nRet == 0) {
							DataCenterLog.i(TAG, "=====================loginOut successful\u951b\ufffd====================");
							
							MakeResponsePacket responseProtocol = new MakeResponsePacket();
							// Only the return code of the logout ACK is used; no state in this
							// service changes on logout.
							UserLoginOutACK ack =  responseProtocol.makeLoginOffACKObj_0x0014(data);
							System.out.println(ack.mnRet);
						} else {
							DataCenterLog.i(TAG, "=====================loginOut fail\u951b\ufffd====================");
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * Returns true when there is an active, available network of any type. Otherwise it broadcasts
	 * -1, reports CON_NETWORK_NONE and returns false. An exception also gives false.
	 */
	private boolean checkNetworkAvailable(Context context){
	 
  	    try{
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            
            NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
            DataCenterLog.i(TAG, "network state, Mobile : " + (mobNetInfo != null && mobNetInfo.isConnected()) 
            +" WIFI : " + (wifiNetInfo != null && wifiNetInfo.isConnected())
            );
            
            if(info != null && info.isAvailable()){
            	DataCenterLog.i(TAG, "network actived !!!");
            	networkStateChanged(PublicEnum.NetworkState.NETWORK_AVILABEL);
                // The Wi-Fi and mobile branches only log; both, like any other available type,
                // return true.
                if(info.getType() == android.net.ConnectivityManager.TYPE_WIFI){
                    if(info.getState()==NetworkInfo.State.CONNECTED){
                   	 DataCenterLog.i(TAG, "wifi ok");
                    }
                    
                    return true;
                } else if(info.getType() == android.net.ConnectivityManager.TYPE_MOBILE){
                    if(info.getState()==NetworkInfo.State.CONNECTED){
                   	 DataCenterLog.i(TAG, "3G ok");
                    }
                }
                return true;
            } else {
            	DataCenterLog.i(TAG, "no network availbale!!!");
            	notifyLoginSucc(this, -1);
            	networkStateChanged(PublicEnum.NetworkState.CON_NETWORK_NONE);
            }
  	    }catch(Exception e){
            e.printStackTrace();
        }
        return false;
	}
	
	/**
	 * Failure is broadcast first. Then, if a network is available, a service that has never
	 * checked in repeats the full check-in with the stored credentials; otherwise only login() is
	 * retried, reusing the stored session id and TEA key.
	 */
	private void netError() {
		notifyLoginSucc(this, -1);
		
		if (checkNetworkAvailable(this)) {
			if (!hasConnectedServer) {
				accessService(account, pwd);
			} else {
				login();
			}
		} 
	}
	
	/**
	 * Broadcasts PHONE_LOGIN_SUCC_ACTION with an int extra under USERID: the user id on success,
	 * -1 on any failure. The same key holds a String in the login broadcast.
	 */
	private void notifyLoginSucc(Context mContext, int userId){
		
		Intent intt = new Intent(DataCenterService.PHONE_LOGIN_SUCC_ACTION);
		intt.putExtra(USERID, userId);
	
		mContext.sendBroadcast(intt);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The receiver is unregistered only if registration created it.
		if (mReceiver != null)
        this.unregisterReceiver(mReceiver);
		}
}
