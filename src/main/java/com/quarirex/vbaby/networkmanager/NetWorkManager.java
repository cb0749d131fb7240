package com.quarirex.vbaby.networkmanager;

import android.content.Context;
import android.content.Intent;

import com.quarirex.vbaby.service.DataCenterService;
import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.network.NetworkCenterProxy;
import com.torteren.datacenter.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 网络请求管理：登录、注销交给DataCenterService；业务请求签名后以POST发到 业务地址/方法名，
 * 结果在主线程回调NetResult
 */
public class NetWorkManager {

	/**
	 * Singleton. setNetProxy must run before any request or upload; otherwise mProperties and
	 * mNetProxy are null and the call throws NullPointerException.
	 */
	private static NetWorkManager sInstance;
	private NetworkCenterProxy mNetProxy;
	/** 服务器地址配置，key为Utils.KEY_* */
	private HashMap<String, String> mProperties;

	private NetWorkManager() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NetWorkManager getInstance() {
		if (sInstance == null) {
			sInstance = new NetWorkManager();
		}
		return sInstance;
	}

	/**
	 * Replacing the proxy or the properties affects only requests made afterwards.
	 */
	public void setNetProxy(NetworkCenterProxy proxy, HashMap<String, String> properties) {
		mNetProxy = proxy;
		mProperties = properties;
	}

	/**
	 * 登录(由DataCenterService完成)
	 * 
	 * @param account
	 * @param password
	 * @param context
	 */
	public void requestLogin(String account, String password, Context context) {
		Intent intent = new Intent(DataCenterService.PHONE_LOGIN_ACTION);
		// setPackage limits delivery to receivers in this app, so the account and password extras
		// only reach this app's receivers.
		intent.setPackage(context.getPackageName());
		intent.putExtra(DataCenterService.PACKAGE_NAME, context.getPackageName());
		intent.putExtra(DataCenterService.USERID, account);
		intent.putExtra(DataCenterService.PASSWORD, password);
		context.sendBroadcast(intent);
	}

	/**
	 * 注销登录(由DataCenterService完成)
	 * 
	 * @param context
	 */
	public void requestLoginOut(Context context) {
		Intent intent = new Intent(DataCenterService.PHONE_LOGOUT_ACTION);
		// Logout sends no account; only the package name travels with it.
		intent.setPackage(context.getPackageName());
		intent.putExtra(DataCenterService.PACKAGE_NAME, context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * 上传文件到文件服务器
	 * 
	 * @param type
	 *            文件类型 p_appPic、p_logo、p_appVoice
	 * @param filePath
	 *            本地文件路径
	 * @param userId
	 * @param netResult
	 */
	public void upload(String type, String filePath, String userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("type", type));
		params.add(new HttpParam("userId", userId));
		// The sign covers only type and userId; the sign itself and the file path are added
		// afterwards and are not signed.
		String sign = HttpResultParser.getMd5Sign(params, mProperties.get(Utils.KEY_BIZ_TOKENKEY));
		params.add(new HttpParam("sign", sign));
		// 要上传的文件，不参与签名
		params.add(new HttpParam("file", filePath));
		// The file server address is used as it is, with no method name appended.
		mNetProxy.httpPostFileRequest(params, mProperties.get(Utils.KEY_FILE_IP), netResult.result);
	}

	// ---------------------------- 账号 ----------------------------
	/** 获取手机验证码 type: 1找回密码 2注册 */
	public void verifyMobile(String mobileno, String type, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("mobileno", mobileno));
		params.add(new HttpParam("type", type));
		request("verifyMobile", params, netResult);
	}

	/** 校验手机验证码 */
	public void compareVerifyCode(String mobileno, String verifyNo, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("mobileno", mobileno));
		params.add(new HttpParam("verifyNo", verifyNo));
		request("compareVerifyCode", params, netResult);
	}

	/** 找回密码：校验手机验证码 */
	public void forgetPwd(String mobileno, String verifyNo, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("mobileno", mobileno));
		params.add(new HttpParam("verifyNo", verifyNo));
		request("forgetPwd", params, netResult);
	}

	/** 注册 */
	public void registerUser(String mobileno, String verifyNo, String password, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("mobileno", mobileno));
		params.add(new HttpParam("verifyNo", verifyNo));
		params.add(new HttpParam("password", password));
		request("registerUser", params, netResult);
	}

	/** 修改密码(userId为用户id或账号，重置密码时oldPassword为空) */
	public void updPassword(String userId, String oldPassword, String password, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userId", userId));
		// When resetting, oldPassword is empty but is still sent and signed.
		params.add(new HttpParam("oldPassword", oldPassword));
		params.add(new HttpParam("password", password));
		request("updPassword", params, netResult);
	}

	/** 修改用户信息 */
	public void updUserInfo(List<HttpParam> params, NetResult netResult) {
		// Caller-built lists are changed in place because request appends "sign", so a list must
		// not be reused for a second call.
		request("updUserInfo", params, netResult);
	}

	/** 意见反馈 */
	public void sendFeedBackMsg(List<HttpParam> params, NetResult netResult) {
		request("sendFeedBackMsg", params, netResult);
	}

	// ---------------------------- 设备绑定 ----------------------------
	/** 查询设备绑定情况(是否已有管理员) */
	public void getBindRole(String imei, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("imei", imei));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("getBindRole", params, netResult);
	}

	/** 给管理员发送验证短信 */
	public void sendSMS(String mobileno, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("mobileno", mobileno));
		request("sendSMS", params, netResult);
	}

	/** 校验设备验证码 */
	public void compareDeviceVerifyCode(String imei, String verifyNo, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("imei", imei));
		params.add(new HttpParam("verifyNo", verifyNo));
		request("compareDeviceVerifyCode", params, netResult);
	}

	/** 绑定设备 */
	public void bindDevice(List<HttpParam> params, NetResult netResult) {
		request("bindDevice", params, netResult);
	}

	/** 解除绑定 type: 1自己解绑 2管理员删除监护人; restore: 1恢复出厂 2不恢复 */
	public void unBindDevice(String userId, String sn, String type, String role, String restore, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userId", userId));
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("type", type));
		params.add(new HttpParam("role", role));
		params.add(new HttpParam("restore", restore));
		request("unBindDevice", params, netResult);
	}

	// ---------------------------- 设备 ----------------------------
	/** 设备列表 */
	public void queryDeviceList(int userId, int curPage, int pageSize, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userId", String.valueOf(userId)));
		// Paging is sent as strings; for example, page 1 with size 20 becomes "1" and "20".
		params.add(new HttpParam("curPage", String.valueOf(curPage)));
		params.add(new HttpParam("pageSize", String.valueOf(pageSize)));
		request("queryDeviceList", params, netResult);
	}

	/** 切换当前设备 offline: 0切换 1下线 */
	public void changeDevice(String sn, String offline, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("offline", offline));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("changeDevice", params, netResult);
	}

	/** 设备信息 */
	public void loadDeviceInfo(String sn, String userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", userId));
		request("loadDeviceInfo", params, netResult);
	}

	/** 修改设备信息 */
	public void updDeviceInfo(List<HttpParam> params, NetResult netResult) {
		request("updDeviceInfo", params, netResult);
	}

	/** 设备状态(电量、定位方式等) */
	public void queryDeviceQ(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryDeviceQ", params, netResult);
	}

	/** 设备版本 */
	public void queryDeviceVersionVO(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryDeviceVersionVO", params, netResult);
	}

	/** 同步设置到手表 */
	public void synchroToDevice(int userId, String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		// Key spelling differs between endpoints ("userid" here, "userId" in others) and must be
		// kept exactly as written for each one.
		params.add(new HttpParam("userid", String.valueOf(userId)));
		params.add(new HttpParam("sn", sn));
		request("synchroToDevice", params, netResult);
	}

	/** 设备设置(摘表等开关) */
	public void getDSIBySN(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("getDSIBySN", params, netResult);
	}

	/** 设备设置(监听) */
	public void queryDSIBySN(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryDSIBySN", params, netResult);
	}

	/** 保存设备设置开关 */
	public void saveOrUpdateDeviceSetup(List<HttpParam> params, NetResult netResult) {
		request("saveOrUpdateDeviceSetup", params, netResult);
	}

	/** 设置监听权限 */
	public void setListenerSetSwitch(int listenstatus, String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("listenstatus", String.valueOf(listenstatus)));
		params.add(new HttpParam("sn", sn));
		request("setListenerSetSwitch", params, netResult);
	}

	/** 修改定位模式 */
	public void updateLocationMode(List<HttpParam> params, NetResult netResult) {
		request("updateLocationMode", params, netResult);
	}

	/** 省电模式 */
	public void getPowerMode(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("getPowerMode", params, netResult);
	}

	/** 设置省电模式 */
	public void setPowerMode(List<HttpParam> params, NetResult netResult) {
		request("setPowerMode", params, netResult);
	}

	/** 驱蚊设置 */
	public void queryExpelMosquito(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryExpelMosquito", params, netResult);
	}

	/** 修改驱蚊设置 */
	public void updateExpelMosquito(List<HttpParam> params, NetResult netResult) {
		request("updateExpelMosquito", params, netResult);
	}

	/** 话费流量查询 type: 1话费 2流量 */
	public void checkFlowByHttp(String sn, String userId, String type, String mobileNo, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userid", userId));
		params.add(new HttpParam("type", type));
		params.add(new HttpParam("mobileno", mobileNo));
		request("checkFlowByHttp", params, netResult);
	}

	// ---------------------------- 手表指令 ----------------------------
	/** 查找手表 */
	public void findDevice(List<HttpParam> params, NetResult netResult) {
		request("findDevice", params, netResult);
	}

	/** 远程关机 */
	public void shutdownDevice(List<HttpParam> params, NetResult netResult) {
		request("shutdownDevice", params, netResult);
	}

	/** 网络修复、重启 */
	public void repairDevice(List<HttpParam> params, NetResult netResult) {
		request("repairDevice", params, netResult);
	}

	/** 立即定位 */
	public void locationDevice(List<HttpParam> params, NetResult netResult) {
		request("locationDevice", params, netResult);
	}

	/** 监听：手表回拨phoneNum */
	public void monitorDevice(int userId, String sn, String phoneNum, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(userId)));
		params.add(new HttpParam("sn", sn));
		// The call-back number travels in "content", not under a key of its own.
		params.add(new HttpParam("content", phoneNum));
		request("monitorDevice", params, netResult);
	}

	/** 远程录音(watch_record_start) */
	public void recordDevice(List<HttpParam> params, NetResult netResult) {
		request("recordDevice", params, netResult);
	}

	/** 手表的录音列表 */
	public void querySoundRecord(String sn, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("querySoundRecord", params, netResult);
	}

	/** 手表的通话记录 */
	public void queryCallLog(String sn, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("queryCallLog", params, netResult);
	}

	/** 查询指令最近的执行结果 */
	public void qryNearStatus(int userId, String sn, String command, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(userId)));
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("command", command));
		request("qryNearStatus", params, netResult);
	}

	// ---------------------------- 定位、轨迹、围栏 ----------------------------
	/** 设备最新位置 */
	public void queryDriveTrack(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryDriveTrack", params, netResult);
	}

	/** 历史轨迹 */
	public void findTrackHis(String sn, String startTime, String endTime, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("startTime", startTime));
		params.add(new HttpParam("endTime", endTime));
		request("findTrackHis", params, netResult);
	}

	/** 有轨迹记录的日期 */
	public void getDataCurrent(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("getDataCurrent", params, netResult);
	}

	/** 天气 */
	public void getWeather(double lat, double lon, String cityName, String date, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		// Coordinates use Double.toString, so 31.2304 becomes "31.2304", while very small values
		// switch to exponent form such as "1.0E-4".
		params.add(new HttpParam("lat", String.valueOf(lat)));
		params.add(new HttpParam("lon", String.valueOf(lon)));
		params.add(new HttpParam("cityName", cityName));
		params.add(new HttpParam("date", date));
		request("getWeather", params, netResult);
	}

	/** 安全区域列表 */
	public void searchFence(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("searchFence", params, netResult);
	}

	/** 添加安全区域 */
	public void addfence(List<HttpParam> params, NetResult netResult) {
		request("addfence", params, netResult);
	}

	/** 修改安全区域 */
	public void updateFence(List<HttpParam> params, NetResult netResult) {
		request("updateFence", params, netResult);
	}

	/** 删除安全区域 */
	public void deleteFence(int userId, int fenceId, String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userId", String.valueOf(userId)));
		params.add(new HttpParam("fenceId", String.valueOf(fenceId)));
		params.add(new HttpParam("sn", sn));
		request("deleteFence", params, netResult);
	}

	// ---------------------------- 消息 ----------------------------
	/** 告警类型 */
	public void queryWearningCatagory(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryWearningCatagory", params, netResult);
	}

	/** 未收取的告警消息 */
	public void qryDeviceAlertUserList(String sn, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("qryDeviceAlertUserList", params, netResult);
	}

	/** 告警消息已收取 ids: 服务器id,逗号分隔 */
	public void updDeviceAlertUser(String ids, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		// ids is one comma-separated string, for example "12,15,20", not one param per id.
		params.add(new HttpParam("ids", ids));
		request("updDeviceAlertUser", params, netResult);
	}

	/** 未收取的对讲消息 */
	public void queryTalkBackMsg(String sn, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("queryTalkBackMsg", params, netResult);
	}

	/** 对讲消息已读 ids: 服务器id,逗号分隔 */
	public void updateChatInfo(String ids, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("ids", ids));
		request("updateChatInfo", params, netResult);
	}

	/** 发送对讲消息 */
	public void sendTalkBackMsg(List<HttpParam> params, NetResult netResult) {
		request("sendTalkBackMsg", params, netResult);
	}

	/** 删除对讲消息 ids: 服务器id,逗号分隔 */
	public void removeTalkBackRecord(String ids, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("ids", ids));
		request("removeTalkBackRecord", params, netResult);
	}

	// ---------------------------- 监护人、亲情号码、隐身时间、提醒 ----------------------------
	/** 监护人列表 */
	public void loadGuardianList(String sn, int curPage, int pageSize, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("curPage", String.valueOf(curPage)));
		params.add(new HttpParam("pageSize", String.valueOf(pageSize)));
		request("loadGuardianList", params, netResult);
	}

	/** 添加监护人 */
	public void addGuardian(String sn, String relation, String mobileno, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		// The server key is "relation_named", not "relation".
		params.add(new HttpParam("relation_named", relation));
		params.add(new HttpParam("mobileno", mobileno));
		request("addGuardian", params, netResult);
	}

	/** 转让管理员给toUserId */
	public void transferAdmin(String sn, String toUserId, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("toUserId", toUserId));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("transferAdmin", params, netResult);
	}

	/** 亲情号码 */
	public void queryFamilyNum(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryFamilyNum", params, netResult);
	}

	/** 保存亲情号码 */
	public void updFamilyNum(List<HttpParam> params, NetResult netResult) {
		request("updFamilyNum", params, netResult);
	}

	/** 通讯录：亲情号码、白名单、好友 */
	public void queryAddressBook(String sn, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		request("queryAddressBook", params, netResult);
	}

	/** 保存通讯录 */
	public void updAddressBook(List<HttpParam> params, NetResult netResult) {
		request("updAddressBook", params, netResult);
	}

	/** 隐身时间 */
	public void queryStealthTime(String sn, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		request("queryStealthTime", params, netResult);
	}

	/** 添加、修改隐身时间 */
	public void updStealthSet(List<HttpParam> params, NetResult netResult) {
		request("updStealthSet", params, netResult);
	}

	/** 删除隐身时间 */
	public void deleteStealthSet(String id, String sn, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("id", id));
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userid", String.valueOf(userId)));
		request("deleteStealthSet", params, netResult);
	}

	/** 提醒列表 */
	public void queryRemind(String sn, int userId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userid", String.valueOf(userId)));
		request("queryRemind", params, netResult);
	}

	/** 添加、修改提醒 */
	public void updateRemind(List<HttpParam> params, NetResult netResult) {
		request("updateRemind", params, netResult);
	}

	/** 删除提醒 */
	public void deleteRemind(int userId, String sn, String id, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("userid", String.valueOf(userId)));
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("id", id));
		request("deleteRemind", params, netResult);
	}

	// ---------------------------- 计步、许愿树 ----------------------------
	/** 本月的计步 days: 本月已过天数 */
	public void qryNearDayRevise(String sn, int userId, int days, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		params.add(new HttpParam("days", String.valueOf(days)));
		request("qryNearDayRevise", params, netResult);
	}

	/** 保存计步目标 */
	public void saveStepTarget(String sn, int target, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("target", String.valueOf(target)));
		request("saveStepTarget", params, netResult);
	}

	/** 计步排行 */
	public void qryFriendRankingStep(List<HttpParam> params, NetResult netResult) {
		request("qryFriendRankingStep", params, netResult);
	}

	/** 许愿树 status: 1当前 2历史 */
	public void getWishTree(String sn, int userId, int status, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		// MainActivity asks for status 1, the current tree.
		params.add(new HttpParam("status", String.valueOf(status)));
		request("getWishTree", params, netResult);
	}

	/** 种下新的许愿树(watch_plantwishtree) */
	public void plantWishTree(List<HttpParam> params, NetResult netResult) {
		request("plantWishTree", params, netResult);
	}

	/** 许愿树的任务 */
	public void getTaskList(String sn, int userId, String wishingTreeId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("userId", String.valueOf(userId)));
		params.add(new HttpParam("wishingTreeId", wishingTreeId));
		request("getTaskList", params, netResult);
	}

	/** 发布任务 */
	public void addTask(List<HttpParam> params, NetResult netResult) {
		request("addTask", params, netResult);
	}

	/** 修改任务状态 */
	public void updateTaskStatus(String sn, String id, int status, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("sn", sn));
		params.add(new HttpParam("id", id));
		params.add(new HttpParam("status", String.valueOf(status)));
		request("updateTaskStatus", params, netResult);
	}

	/** 许愿树的祝福 */
	public void getWishList(String wishingTreeId, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("wishingTreeId", wishingTreeId));
		request("getWishList", params, netResult);
	}

	/** 修改祝福状态 */
	public void updateWishStatus(String id, String status, NetResult netResult) {
		List<HttpParam> params = new ArrayList<HttpParam>();
		params.add(new HttpParam("id", id));
		params.add(new HttpParam("status", status));
		request("updateWishStatus", params, netResult);
	}

	/**
	 * 签名后POST到 业务地址/方法名
	 * 
	 * @param method
	 *            方法名
	 * @param params
	 * @param netResult
	 */
	private void request(String method, List<HttpParam> params, NetResult netResult) {
		// Every business call above goes through here. The sign is computed over the params as
		// they stand, before "sign" is added, so it never covers itself.
		String sign = HttpResultParser.getMd5Sign(params, mProperties.get(Utils.KEY_BIZ_TOKENKEY));
		params.add(new HttpParam("sign", sign));
		// The URL is the business base address, a slash and the method name; a base of B with
		// method getBindRole gives B/getBindRole.
		mNetProxy.httpPostRequest(params, mProperties.get(Utils.KEY_BIZ_IP) + "/" + method, netResult.result);
	}
}
