/*
 * Turns server JSON text into the app's entity beans and builds MD5 request signatures. Each parse
 * method works alone: it takes the raw response string, reads keys with org.json, fills a new bean
 * or list, and prints a JSONException rather than throwing it. Callers therefore get null, an
 * empty list or a partly filled result when JSON parsing fails. Some methods expect a bare JSON
 * array; others expect a wrapper object with retCode, message and data, where a nonzero retCode
 * ends parsing early. The signing path runs getMd5Sign, which sorts the parameters and joins their
 * values with the token, into getMD5Str for the hex digest. The only outside state touched is the
 * caller's parameter list, which getMd5Sign changes, and the ConfigurationData storage written by
 * parseAppConfig.
 */
package com.quarirex.vbaby.networkmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quarirex.vbaby.entity.AddressBookChildBean;
import com.quarirex.vbaby.entity.CallRecordsBean;
import com.quarirex.vbaby.entity.ChatBean;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.entity.DeviceVersionBean;
import com.quarirex.vbaby.entity.DrivingTrackPointsAck;
import com.quarirex.vbaby.entity.FenceAck;
import com.quarirex.vbaby.entity.FenceInfo;
import com.quarirex.vbaby.entity.GpsPointInfo;
import com.quarirex.vbaby.entity.GuardianInfo;
import com.quarirex.vbaby.entity.Linkman;
import com.quarirex.vbaby.entity.MsgInfoDetail;
import com.quarirex.vbaby.entity.PowerModeBean;
import com.quarirex.vbaby.entity.QueryPhoneBean;
import com.quarirex.vbaby.entity.RemindSetBean;
import com.quarirex.vbaby.entity.SoundRecordInfo;
import com.quarirex.vbaby.entity.StealthTimeBean;
import com.quarirex.vbaby.entity.WearnSetsInfo;
import com.quarirex.vbaby.entity.WeatherBean;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ContextUtil;
import com.torteren.datacenter.aidl.HttpParam;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析网络返回的数据
 */
public class HttpResultParser {
	/**
	 *计算签名
	 * @param token
	 */
	public static String getSign(String token) {
		// Returns the full 32-character lowercase hex MD5 of the token, because a 16-byte digest
		// gives exactly 32 hex digits. A null token yields an empty string.
		return getMD5Str(token, 0, 32);
	}
	/**
	 *计算签名
	 * @param params
	 * @param token
	 */
	public static String getMd5Sign(List<HttpParam> params, String token) {
		// Builds the same signature without collecting the query string, and the parameter list is
		// still changed in place.
		return  getMd5Sign(params,token,null);
	}

	/**
	 * Signs by appending v=100 to the caller's list, sorting it by name, joining only the values
	 * in that order, adding the token and hashing. Example: a=2 and b=1 with token T sort to a, b,
	 * v and hash "21100T", while buf, when given, receives "a=2&b=1&v=100". The list is mutated,
	 * so passing the same list twice adds a second v entry and changes the result.
	 */
	public static String getMd5Sign(List<HttpParam> params, String token,StringBuilder buf) {
		params.add(new HttpParam("v", "100"));
		// String.compareTo orders by character code, so uppercase names sort before lowercase
		// ones, for example "Z" before "a". The hash depends on this exact order.
		Collections.sort(params, new Comparator<HttpParam>() {

			@Override
			public int compare(HttpParam arg0, HttpParam arg1) {
				return arg0.getName().compareTo(arg1.getName());
			}
		});
		int len = params.size();
		StringBuilder end = new StringBuilder();
		for (int i = 0; i < len; i++) {
			HttpParam temp = params.get(i);
			// Only values enter the hash; names and the = and & separators go into buf alone.
			end.append(temp.getValue());
			if (buf!=null){
				// The & is written before every pair except the first, so buf has no leading or
				// trailing separator.
				if (i > 0) {
					buf.append("&");
				}
				buf.append(temp.getName()).append("=").append(temp.getValue());
			}
		}
		// The token is appended after all values, never among them.
		end.append(token);

		return getMD5Str(end.toString(), 0, 32);
	}


	/**
	 * Hex-encodes the MD5 of str's UTF-8 bytes and returns the characters from start up to end,
	 * exclusive. With 0 and 32 that is the whole digest, and an end above 32 throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getMD5Str(String str, int start, int end) {
		MessageDigest messageDigest = null;
		if (str != null) {
			try {
				messageDigest = MessageDigest.getInstance("MD5");

				messageDigest.reset();
				messageDigest.update(str.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				System.out.println("NoSuchAlgorithmException caught!");
				System.exit(-1);
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte[] byteArray = messageDigest.digest();
			StringBuffer md5StrBuff = new StringBuffer();
			for (int i = 0; i < byteArray.length; i++) {
				// toHexString drops leading zeros, so a byte such as 0x0a prints as "a" and gets a
				// "0" prefix. Masking with 0xFF turns a negative byte such as -1 into "ff" instead
				// of a sign-extended int.
				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
					md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
				else
					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
			return md5StrBuff.substring(start, end).toString();
		} else {
			return "";
		}
	}

	/**
	 * 解析设备信息
	 * 
	 * @param strData
	 * @return
	 */
	public static DeviceInfoBean parseDeviceInfo(String strData) {
		DeviceInfoBean deviceInfo = null;
		if (strData == null) {
			return null;
		}
		try {
			// Only the first array element is read and further devices are ignored; an empty array
			// returns null.
			JSONArray ja_devices = new JSONArray(strData);
			if (ja_devices != null && ja_devices.length() > 0) {
				JSONObject jo = ja_devices.getJSONObject(0);
				if (jo != null) {
					deviceInfo = new DeviceInfoBean();
					deviceInfo.setSn(jo.optString("sn"));
					deviceInfo.setImei(jo.optString("imei"));
					deviceInfo.setHeadIconPath(jo.optString("url"));
					deviceInfo.setNickName(jo.optString("nicName"));
					deviceInfo.setTdcodePath(jo.optString("qrCode"));
					deviceInfo.setBirthday(jo.optString("birthday"));
					deviceInfo.setSex(jo.optInt("sex"));
					deviceInfo.setHeight(jo.optString("height"));
					deviceInfo.setWeight(jo.optString("weight"));
					// relation_named falls back to a fixed default text and role to 1 when the
					// keys are missing. The other string fields become empty strings and sex
					// becomes 0.
					deviceInfo.setRelation(jo.optString("relation_named", "爸爸"));
					deviceInfo.setRole(jo.optInt("role", 1));
					deviceInfo.setPhoneNum(jo.optString("simPhone"));
					deviceInfo.setAdminPhoneNum(jo.optString("mobileno"));
					deviceInfo.setRemark(jo.optString("remark"));
				}
			}

		} catch (Exception e) {
			// Any exception is printed and swallowed, so text that is not a JSON array returns
			// null.
			e.printStackTrace();
		}
		return deviceInfo;
	}

	/**
	 * 解析设备信息列表
	 * 
	 * @param strData
	 * @return
	 */
	public static List<DeviceInfoBean> parseDeviceList(String strData) {

		// Returns null both for null input and for an empty array; a list is created only when at
		// least one element exists.
		List<DeviceInfoBean> deviceInfoList = null;

		if (strData == null) {
			return null;
		}

		try {
			JSONArray ja_devices = new JSONArray(strData);

			if (ja_devices != null && ja_devices.length() > 0) {
				deviceInfoList = new ArrayList<DeviceInfoBean>();

				for (int i = 0; i < ja_devices.length(); i++) {
					// getJSONObject throws on an element that is not an object, which ends the
					// loop and returns the devices read before it.
					JSONObject jo = ja_devices.getJSONObject(i);
					DeviceInfoBean deviceInfo = new DeviceInfoBean();

					// The field mapping and defaults match parseDeviceInfo.
					deviceInfo.setSn(jo.optString("sn"));
					deviceInfo.setImei(jo.optString("imei"));
					deviceInfo.setHeadIconPath(jo.optString("url"));
					deviceInfo.setNickName(jo.optString("nicName"));
					deviceInfo.setTdcodePath(jo.optString("qrCode"));
					deviceInfo.setBirthday(jo.optString("birthday"));
					deviceInfo.setSex(jo.optInt("sex"));
					deviceInfo.setHeight(jo.optString("height"));
					deviceInfo.setWeight(jo.optString("weight"));
					deviceInfo.setRelation(jo.optString("relation_named", "爸爸"));
					deviceInfo.setRole(jo.optInt("role", 1));
					deviceInfo.setPhoneNum(jo.optString("simPhone"));
					deviceInfo.setAdminPhoneNum(jo.optString("mobileno"));
					deviceInfo.setRemark(jo.optString("remark"));
					deviceInfoList.add(deviceInfo);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deviceInfoList;
	}

	/**
	 * Reads the wrapper object, where retCode and message are required. On a zero retCode, the
	 * data object supplies curPage, curRowkey and the dataList of points. Any non-null input, even
	 * unparsable text, returns a non-null ack whose fields keep whatever DrivingTrackPointsAck
	 * starts with.
	 */
	public static DrivingTrackPointsAck paserDrivingTrackPoint(String data)
	{
		DrivingTrackPointsAck drivingTrackPointsAck = null;
		if (data == null) {
			return null;
		}
		drivingTrackPointsAck = new DrivingTrackPointsAck();

		try {

			JSONObject job_alldrivingtrackpoint = new JSONObject(data);

			drivingTrackPointsAck.resultCode = job_alldrivingtrackpoint.getInt("retCode");
			drivingTrackPointsAck.mMsg = job_alldrivingtrackpoint.getString("message");
			// A nonzero retCode returns just the code and message, with no points.
			if (drivingTrackPointsAck.resultCode != 0) {
				return drivingTrackPointsAck;
			}

			JSONObject job_data = job_alldrivingtrackpoint.getJSONObject("data");
			drivingTrackPointsAck.curPage = job_data.getString("curPage");
			drivingTrackPointsAck.curRowkey = job_data.getString("curRowkey");
			JSONArray ja_dataList = job_data.getJSONArray("dataList");

			for (int i = 0; i < ja_dataList.length(); i++) {
				JSONObject job_dataListItem = ja_dataList.getJSONObject(i);
				// Each point's fix comes from the nested gpsinfo object, while rowkey sits on the
				// list item itself.
				JSONObject job_gpsinfo = job_dataListItem.getJSONObject("gpsinfo");
				GpsPointInfo itemInfo = new GpsPointInfo();
				itemInfo.devtime = job_gpsinfo.getString("devtime");
				itemInfo.gpstime = job_gpsinfo.getString("gpstime");
				itemInfo.direction = job_gpsinfo.getString("direction");
				itemInfo.elevation = job_gpsinfo.getString("elevation");
				itemInfo.locationType = job_gpsinfo.getInt("locationType");
				// optDouble gives NaN, not 0, when lat or lng is missing.
				itemInfo.lat = job_gpsinfo.optDouble("lat");
				itemInfo.lng = job_gpsinfo.optDouble("lng");

				itemInfo.rowKey = job_dataListItem.getString("rowkey");

				drivingTrackPointsAck.driveTrackPoints.add(itemInfo);
				System.out.println(itemInfo.lat + "*********************************" + itemInfo.lng);
			}

		} catch (JSONException e) {
			// A missing required key stops the loop, and points added before it stay in the ack.
			e.printStackTrace();
		}

		return drivingTrackPointsAck;
	}


	/**
	 * Uses the same wrapper layout as the track parser, with data as an array of category items.
	 * Each item needs typeId, name, description and categoryName. An error partway through keeps
	 * the items already added.
	 */
	public static WearnSetsInfo paserWearningCategory(String strData)
	{
		WearnSetsInfo wearnSetsInfo = null;

		if (strData == null) {
			return null;
		}

		wearnSetsInfo = new WearnSetsInfo();

		try {

			JSONObject job_wearncategory = new JSONObject(strData);

			wearnSetsInfo.retCode = job_wearncategory.getInt("retCode");
			wearnSetsInfo.message = job_wearncategory.getString("message");

			// Items are read only when retCode is 0; otherwise data stays as WearnSetsInfo created
			// it.
			if (wearnSetsInfo.retCode == 0) {
				JSONArray ja_dataArry = job_wearncategory.getJSONArray("data");

				if (ja_dataArry != null && !"".equals(ja_dataArry)) {
					for (int i = 0; i < ja_dataArry.length(); i++) {
						WearnSetsInfo.ItemInfo adItem = new WearnSetsInfo.ItemInfo();
						JSONObject jo = ja_dataArry.getJSONObject(i);
						adItem.typeId = jo.getLong("typeId");
						adItem.typeName = jo.getString("name");
						adItem.typeDesc = jo.getString("description");
						adItem.categoryName = jo.getString("categoryName");
						wearnSetsInfo.data.add(adItem);
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return wearnSetsInfo;
	}

	/**
	 * Hands each array element's JSON text to paserMsgInfoDetail, then keeps only messages that
	 * end up with a non-empty serviceId. An empty array returns null.
	 */
	public static List<MsgInfoDetail> paserMsgInfoDetails(String strData) {

		List<MsgInfoDetail> msgInfoDetails = null;

		if (strData == null) {
			return null;
		}

		try {
			JSONArray ja_array = new JSONArray(strData);

			if (ja_array != null && ja_array.length() > 0) {
				msgInfoDetails = new ArrayList<MsgInfoDetail>();
				for (int i = 0; i < ja_array.length(); i++) {
					JSONObject jo_array = ja_array.getJSONObject(i);
					MsgInfoDetail msgInfoDetail = new MsgInfoDetail();
					// Reserializing the element reuses the single-object parser, which fills the
					// bean passed in.
					paserMsgInfoDetail(msgInfoDetail, jo_array.toString());
					// optString returns an empty string for a missing id, so such messages are
					// skipped. Because id is read last, an object missing any earlier key never
					// reaches that assignment.
					if (!TextUtils.isEmpty(msgInfoDetail.serviceId)) {
						msgInfoDetails.add(msgInfoDetail);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msgInfoDetails;
	}

	/**
	 * Fills the given bean in place and returns nothing. The keys c, t, lat, lng, address and time
	 * are required in that order. The first missing one stops the remaining assignments, while
	 * earlier values stay set.
	 */
	public static void paserMsgInfoDetail(MsgInfoDetail msgInfodetail, String strData) {

		try {

			JSONObject msgObj = new JSONObject(strData);
			msgInfodetail.msgContent = msgObj.getString("c");
			msgInfodetail.msgType = msgObj.getString("t");
			msgInfodetail.lat = msgObj.getString("lat");
			msgInfodetail.lng = msgObj.getString("lng");
			msgInfodetail.address = msgObj.getString("address");
			msgInfodetail.time = msgObj.getString("time");
			msgInfodetail.serviceId = msgObj.optString("id");
			// locaTimeMillis records when parsing happened on this device, not the message's own
			// time field.
			msgInfodetail.locaTimeMillis = System.currentTimeMillis();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each guardian element needs userId, logUrl, relation_named, role and mobileno. acc_type
	 * falls back to an empty string and userSex to "1". A missing required key ends the loop with
	 * the guardians read so far, and an empty array returns null.
	 */
	public static List<GuardianInfo> parseGuardian(String strData) {

		List<GuardianInfo> guardianInfos = null;

		if (strData == null) {
			return null;
		}

		try {
			JSONArray jsonarray_guardian = new JSONArray(strData);

			if (jsonarray_guardian != null && jsonarray_guardian.length() > 0) {
				guardianInfos = new ArrayList<GuardianInfo>();

				for (int i = 0; i < jsonarray_guardian.length(); i++) {

					JSONObject obj_guardian = jsonarray_guardian.getJSONObject(i);
					GuardianInfo guardianInfo = new GuardianInfo();
					guardianInfo.setUserId(obj_guardian.getString("userId"));
					guardianInfo.setHeadIconPath(obj_guardian.getString("logUrl"));
					guardianInfo.setRelation(obj_guardian.getString("relation_named"));
					guardianInfo.setRole(obj_guardian.getString("role"));
					guardianInfo.setMobileno(obj_guardian.getString("mobileno"));
					guardianInfo.setAccType(obj_guardian.optString("acc_type"));
					guardianInfo.setSex(obj_guardian.optString("userSex","1"));
					guardianInfos.add(guardianInfo);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return guardianInfos;
	}

	/**
	 * Builds chat entries for one device, stamping each with the caller's userId and using sn
	 * where an item lacks its own sn or userId. Only items whose srcount is missing or not above
	 * zero are returned.
	 */
	public static List<ChatBean> parseTalkBack(String strData,int userId,String sn) {

		List<ChatBean> recordInfoList = null;

		if (strData == null) {
			return null;
		}

		try {
			JSONArray jsonarray_talkback = new JSONArray(strData);

			if (jsonarray_talkback != null && jsonarray_talkback.length() > 0) {
				recordInfoList = new ArrayList<>();
				for (int i = 0; i < jsonarray_talkback.length(); i++) {
					JSONObject obj_talkback = jsonarray_talkback.getJSONObject(i);
					ChatBean recordInfo = new ChatBean();
					recordInfo.setServiceId(obj_talkback.optString("id"));
					String date = obj_talkback.optString("createTime");
					// Text such as yyyy-MM-dd HH:mm:ss.0 keeps its first 19 characters, which
					// drops the fractional part. Strings without ".0" pass unchanged.
					if (!TextUtils.isEmpty(date)&&date.length()>2&&date.contains(".0")){
						date = date.substring(0,19);
					}
					recordInfo.setDate(date);
					recordInfo.setCommand(obj_talkback.optString("command"));
					recordInfo.setDuration(obj_talkback.optInt("soundtime"));
					recordInfo.setUrl(obj_talkback.optString("url"));
					recordInfo.setSn(obj_talkback.optString("sn",sn));
					recordInfo.setUserId(userId+"");
					String  uid = obj_talkback.optString("userId");
					// An item with no userId is attributed to the device, so the sender becomes
					// sn.
					if (TextUtils.isEmpty(uid))uid = sn;
					recordInfo.setSenderId(uid);
					// A missing headImg becomes the literal text "null", not a null reference.
					recordInfo.setHeadPath(obj_talkback.optString("headImg","null"));

					int srcount = obj_talkback.optInt("srcount",0);
					// srcount above 0 maps to status 0 and anything else to 1. For example,
					// srcount 3 gives 0, and an absent srcount gives 1.
					recordInfo.setStatus(srcount>0?0:1);
					recordInfo.setType(2);
					recordInfo.setUploadstatus(2);
					recordInfo.setText(obj_talkback.optString("text"));
					recordInfo.setNickname(obj_talkback.optString("nickname"));
					recordInfo.setInfoType(obj_talkback.optInt("infoType"));
					// Only status 1 entries enter the list, so the result can be empty even when
					// the array was not.
					if(recordInfo.getStatus()==1)recordInfoList.add(recordInfo);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return recordInfoList;
	}

	/**
	 * Reads the first array element as the city forecast and its content array as per-day details.
	 * Unlike most parsers here, any exception discards the partial bean and returns null. Null or
	 * empty input and an empty array also return null.
	 */
	public static WeatherBean paserWeatherBean(String data) {
		if (TextUtils.isEmpty(data)) return  null;
		WeatherBean weatherBean = null;
		try {
			JSONArray jArray = new JSONArray(data);
			if (jArray != null && jArray.length() > 0) {
				// The element is read as text and parsed again into an object.
				JSONObject jObject = new JSONObject(jArray.getString(0));
				weatherBean = new WeatherBean();
				weatherBean.cityName = jObject.optString("cityName");
				weatherBean.forecastDate = jObject.optString("forecastDate");
				weatherBean.currTemp = jObject.optString("currTemp");

				// content is required, so its absence throws and the method returns null. An empty
				// content array leaves weatherDataList as WeatherBean created it.
				JSONArray jArrayData = new JSONArray(jObject.getString("content"));
				if (jArrayData != null && jArrayData.length() > 0) {
					WeatherBean.WeatherDeatil weatherDeatil = null;
					JSONObject jObjectItem = null;
					for (int i = 0; i < jArrayData.length(); i++) {
						jObjectItem = jArrayData.getJSONObject(i);
						weatherDeatil = new WeatherBean.WeatherDeatil();
						weatherDeatil.clean = jObjectItem.optString("clean");
						weatherDeatil.cleanCarTips = jObjectItem.optString("cleanCarTips");
						weatherDeatil.dayOfWeek = jObjectItem.optString("dayOfWeek");
						weatherDeatil.future = jObjectItem.optString("future");
						weatherDeatil.high = jObjectItem.optString("high");
						weatherDeatil.icon = jObjectItem.optString("icon");
						weatherDeatil.low = jObjectItem.optString("low");
						weatherDeatil.weather = jObjectItem.optString("weather");
						weatherBean.weatherDataList.add(weatherDeatil);
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			weatherBean = null;
		}
		return weatherBean;
	}

	/**
	 * Parses the fence query wrapper; on retCode 0, each data item becomes a FenceInfo with every
	 * baseInfo field filled. All keys are required except baiduAddress and googleAddress, which
	 * default to empty strings. The first missing key ends the loop with the fences read so far.
	 */
	public static FenceAck paserSearchFence(String strData) {

		FenceAck fenceAck = null;

		if (strData == null) {
			return null;
		}

		fenceAck = new FenceAck();

		try {

			JSONObject job_baseinfos = new JSONObject(strData);

			fenceAck.retCode = job_baseinfos.getInt("retCode");
			fenceAck.message = job_baseinfos.getString("message");

			if (fenceAck.retCode == 0) {
				JSONArray baseinfos_dataArry = job_baseinfos.getJSONArray("data");

				if (baseinfos_dataArry != null && !"".equals(baseinfos_dataArry)) {

					for (int i = 0; i < baseinfos_dataArry.length(); i++) {
						JSONObject baseinfos_dataItem = baseinfos_dataArry.getJSONObject(i);
						FenceInfo FenceObj = new FenceInfo();

						FenceObj.baseInfo.endTime = baseinfos_dataItem.getString("endTime");
						FenceObj.baseInfo.startTime = baseinfos_dataItem.getString("startTime");
						FenceObj.baseInfo.source = baseinfos_dataItem.getInt("source");
						FenceObj.baseInfo.desc = baseinfos_dataItem.getString("desc");
						FenceObj.baseInfo.status = baseinfos_dataItem.getInt("status");
						FenceObj.baseInfo.fenceUserType = baseinfos_dataItem.getString("fenceUserType");
						FenceObj.baseInfo.fenceId = baseinfos_dataItem.getInt("fenceId");
						FenceObj.baseInfo.fenceType = baseinfos_dataItem.getInt("fenceType");
						FenceObj.baseInfo.lon = ContextUtil.toDouble(baseinfos_dataItem.getString("lon"));
						FenceObj.baseInfo.lat = ContextUtil.toDouble(baseinfos_dataItem.getString("lat"));
						FenceObj.baseInfo.radius = baseinfos_dataItem.getInt("radius");
						FenceObj.baseInfo.points = baseinfos_dataItem.getString("points");
						FenceObj.baseInfo.frombussys = baseinfos_dataItem.getString("frombussys");
						FenceObj.baseInfo.createtime = baseinfos_dataItem.getString("createtime");
						FenceObj.baseInfo.gsmsn = baseinfos_dataItem.getString("gsmsn");
						FenceObj.baseInfo.deviceType = baseinfos_dataItem.getInt("deviceType");
						FenceObj.baseInfo.deviceId = baseinfos_dataItem.getString("deviceId");
						FenceObj.baseInfo.mindType = baseinfos_dataItem.getInt("mindType");
						FenceObj.baseInfo.timeType = baseinfos_dataItem.getInt("timeType");
						FenceObj.baseInfo.weekParam = baseinfos_dataItem.getString("weekParam");
						FenceObj.baseInfo.startDate = baseinfos_dataItem.getString("startDate");
						FenceObj.baseInfo.endDate = baseinfos_dataItem.getString("endDate");
						FenceObj.baseInfo.baidu_address = baseinfos_dataItem.optString("baiduAddress");
						FenceObj.baseInfo.google_address = baseinfos_dataItem.optString("googleAddress");
						fenceAck.data.add(FenceObj);
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fenceAck;
	}

	/**
	 * 录音信息
	 * 
	 * @param strData
	 * @return
	 */
	public static List<SoundRecordInfo> parseSoundRecordInfo(String strData) {

		List<SoundRecordInfo> recordInfoList = null;

		if (strData == null) {
			return null;
		}

		try {
			JSONArray jsonarray_record = new JSONArray(strData);

			// The list is created whenever the text parses as an array, so "[]" returns an empty
			// list here, whereas parseDeviceList returns null for it.
			if (jsonarray_record != null && !"".equals(jsonarray_record)) {
				recordInfoList = new ArrayList<SoundRecordInfo>();
				for (int i = 0; i < jsonarray_record.length(); i++) {
					JSONObject obj_record = jsonarray_record.getJSONObject(i);
					SoundRecordInfo recordInfo = new SoundRecordInfo();
					recordInfo.setId(obj_record.getString("id"));
					recordInfo.setCreateTime(obj_record.getString("createTime"));
					recordInfo.setRemark(obj_record.getString("remark"));
					recordInfo.setAltasname(obj_record.getString("altasname"));
					recordInfo.setNickname(obj_record.getString("nickname"));
					recordInfo.setStarttime(obj_record.getString("starttime"));
					recordInfo.setLat(obj_record.getString("lat"));
					recordInfo.setLon(obj_record.getString("lon"));
					recordInfo.setFilesize(obj_record.getString("filesize"));
					recordInfo.setSoundtime(obj_record.getString("soundtime"));
					// Every key is read with a required getter; srcount is read as an int into
					// count.
					recordInfo.setCount(obj_record.getInt("srcount"));
					recordInfo.setUrl(obj_record.getString("url"));
					recordInfoList.add(recordInfo);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return recordInfoList;
	}

	/**
	 * 设备版本
	 * 
	 * @param strData
	 * @return
	 */
	public static DeviceVersionBean parseDeviceVersionInfo(String strData) {

		// Null input and text that is not a JSON object both return null, because the bean is
		// created only after the object parses. dversion fills description, and version and
		// newversion default to 0.
		DeviceVersionBean deviceVersionBean = null;

		if (strData != null) {
			try {

				JSONObject jsonObj = new JSONObject(strData);

				deviceVersionBean = new DeviceVersionBean();
				deviceVersionBean.description = jsonObj.optString("dversion");
				deviceVersionBean.version=jsonObj.optInt("version",0);
				deviceVersionBean.newVersion=jsonObj.optInt("newversion",0);
				deviceVersionBean.upgradeContent=jsonObj.optString("upgradeContent");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return deviceVersionBean;
	}

	/**
	 * 亲情关联--------》解析宝贝列表
	 * 
	 * @param strData
	 * @return 返回设备信息列表
	 */
	public static List<DeviceInfoBean> parseBabyList(String strData) {

		// Uses the same element mapping, defaults and null rules as parseDeviceList.
		List<DeviceInfoBean> deviceInfoList = null;

		if (strData == null) {
			return null;
		}

		try {
			JSONArray ja_devices = new JSONArray(strData);

			if (ja_devices != null && ja_devices.length() > 0) {
				deviceInfoList = new ArrayList<DeviceInfoBean>();

				for (int i = 0; i < ja_devices.length(); i++) {
					JSONObject jo = ja_devices.getJSONObject(i);

					DeviceInfoBean deviceInfo = new DeviceInfoBean();
					deviceInfo.setSn(jo.optString("sn"));
					deviceInfo.setImei(jo.optString("imei"));

					deviceInfo.setHeadIconPath(jo.optString("url"));
					deviceInfo.setNickName(jo.optString("nicName"));
					deviceInfo.setTdcodePath(jo.optString("qrCode"));
					deviceInfo.setBirthday(jo.optString("birthday"));
					deviceInfo.setSex(jo.optInt("sex"));
					deviceInfo.setHeight(jo.optString("height"));
					deviceInfo.setWeight(jo.optString("weight"));
					deviceInfo.setRelation(jo.optString("relation_named", "爸爸"));
					deviceInfo.setRole(jo.optInt("role", 1));
					deviceInfo.setPhoneNum(jo.optString("simPhone"));
					deviceInfo.setAdminPhoneNum(jo.optString("mobileno"));
					deviceInfo.setRemark(jo.optString("remark"));
					deviceInfoList.add(deviceInfo);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deviceInfoList;
	}

	/**
	 * 亲情关联--------》解析亲情号码
	 * 
	 * @param strData
	 * @return 返回亲情号码列表
	 */
	public static List<Linkman> parseLinkMam(String strData) {

		List<Linkman> linkmanList = null;

		if (strData == null) {
			return null;
		}
		try {
			JSONArray ja_devices = new JSONArray(strData);

			if (ja_devices != null && ja_devices.length() > 0) {
				JSONObject jo = ja_devices.getJSONObject(0);
				// Takes the phone list from the first array element only; its phone value is read
				// as text and parsed as an array.
				JSONArray ja_phones = new JSONArray(jo.getString("phone"));
				if (ja_phones != null && ja_phones.length() > 0) {
					linkmanList = new ArrayList<Linkman>();
					for (int i = 0; i < ja_phones.length(); i++) {
						JSONObject jo_phone = ja_phones.getJSONObject(i);
						Linkman linkman = new Linkman();
						// A missing grade takes the element's index, so a third entry without one
						// gets 2.
						linkman.grade = jo_phone.optInt("grade",i);
						linkman.alias = jo_phone.getString("alias");
						linkman.number = jo_phone.getString("number");
						linkmanList.add(linkman);
					}
				}
			}

		} catch (Exception e) {
			// Any exception, including a missing alias or number, ends parsing. It returns the
			// entries gathered so far, or null if it fails before the first.
			e.printStackTrace();
		}
		return linkmanList;
	}

	/**
	 * 解析隐身时间
	 * 
	 * @param strData
	 * @return
	 */
	public static List<StealthTimeBean> parseStealthTime(String strData) {

		List<StealthTimeBean> stealthTimeList = null;

		if (strData == null) {
			return null;
		}
		try {
			JSONArray jsonarray_stel = new JSONArray(strData);

			if (jsonarray_stel != null && jsonarray_stel.length() > 0) {

				// Each entry needs all seven keys; the first missing one stops the loop with the
				// entries read before it. An empty array returns null.
				stealthTimeList = new ArrayList<StealthTimeBean>();
				for (int i = 0; i < jsonarray_stel.length(); i++) {
					JSONObject jo = jsonarray_stel.getJSONObject(i);
					StealthTimeBean stealthTimeBean = new StealthTimeBean();
					stealthTimeBean.setId(jo.getString("id"));
					stealthTimeBean.setOpenflag(jo.getString("openflag"));
					stealthTimeBean.setWeeks(jo.getString("weeks"));
					stealthTimeBean.setSource(jo.getString("source"));
					stealthTimeBean.setBegintime(jo.getString("begintime"));
					stealthTimeBean.setEndtime(jo.getString("endtime"));
					stealthTimeBean.setCreatetime(jo.getString("createtime"));
					stealthTimeList.add(stealthTimeBean);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return stealthTimeList;

	}

	/**
	 * 解析省电模式
	 * 
	 * @param strData
	 * @return
	 */
	public static PowerModeBean parsePowerMode(String strData) {
		// Returns null for null input or text that is not an object; missing keys become empty
		// strings or 0.
		PowerModeBean model = null;
		if (strData != null) {
			try {
				JSONObject jo = new JSONObject(strData);
				model = new PowerModeBean();
				model.sn = jo.optString("sn");
				model.userid = jo.optInt("userid");
				model.switchon = jo.optInt("switchon");
				model.begintime = jo.optString("begintime");
				model.endtime = jo.optString("endtime");
				model.createtime = jo.optString("createtime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	/**
	 * 解析提醒设置
	 * 
	 * @param strData
	 * @return
	 */
	public static List<RemindSetBean> parseRemindSet(String strData) {

		// The list exists before parsing, so an empty array or unparsable text yields an empty
		// list rather than null.
		List<RemindSetBean> list = new ArrayList<RemindSetBean>();
		try {
			JSONArray jsonarray_rs = new JSONArray(strData);
			if (jsonarray_rs != null) {
				for (int i = 0; i < jsonarray_rs.length(); i++) {

					JSONObject jo = jsonarray_rs.getJSONObject(i);
					RemindSetBean remindSetBean = new RemindSetBean();
					remindSetBean.id = jo.optString("id");
					remindSetBean.sn = jo.optString("sn");
					remindSetBean.alerttime = jo.optString("alerttime");
					remindSetBean.alertdate = jo.optString("alertdate");
					remindSetBean.remark = jo.optString("remark");
					// The isopen key fills openFlag.
					remindSetBean.openFlag = jo.optString("isopen");
					remindSetBean.createtime = jo.optString("createtime");
					remindSetBean.updatetime = jo.optString("updatetime");
					remindSetBean.isnormal = jo.optString("isnormal");
					list.add(remindSetBean);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 解析通讯簿
	 * 
	 * @param strData
	 * @return
	 */
	public static List<List<AddressBookChildBean>> parseAddressBook(String strData) {
		// The order of the adds fixes the result positions: index 0 holds dearphone entries, 1
		// whitephone and 2 friendphone.
		List<List<AddressBookChildBean>> list = new ArrayList<List<AddressBookChildBean>>();
		if (strData == null) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(strData);
			String strDear = jsonObj.getString("dearphone");
			Log.d("taxi", "strDear = " + strDear);
			List<AddressBookChildBean> dearList = parseAddressBookChildList(strDear);
			Log.d("taxi", "list1 = " + dearList);
			// An empty group adds null rather than an empty list, which keeps later groups at
			// their indexes.
			list.add(dearList);
			String strwhitephone = jsonObj.getString("whitephone");
			List<AddressBookChildBean> whiteList = parseAddressBookChildList(strwhitephone);
			list.add(whiteList);
			String strfriendphone = jsonObj.getString("friendphone");
			List<AddressBookChildBean> friendList = parseAddressBookChildList(strfriendphone);
			list.add(friendList);

		} catch (JSONException e) {
			// A missing key stops further groups, so the outer list can hold fewer than three
			// entries.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 解析联系人的集合
	 * 
	 * @param strData
	 * @return
	 */
	private static List<AddressBookChildBean> parseAddressBookChildList(String strData) {
		// Returns null for null text or an empty array. On a bad element, it returns the contacts
		// read so far.
		List<AddressBookChildBean> list = null;
		if (strData == null) {
			return null;
		}
		try {
			JSONArray jsonArray = new JSONArray(strData);
			if (jsonArray != null && jsonArray.length() > 0) {
				list = new ArrayList<AddressBookChildBean>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					AddressBookChildBean addressBookBean = new AddressBookChildBean();
					addressBookBean.number = jo.optString("number");
					addressBookBean.alias = jo.optString("alias");
					addressBookBean.grade = jo.optInt("grade");
					addressBookBean.source = jo.optString("source");
					list.add(addressBookBean);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 解析通话记录
	 * 
	 * @return
	 */
	public static List<CallRecordsBean> queryCallLog(String strData) {
		// Null input returns null, but an empty array or unparsable text returns an empty list.
		List<CallRecordsBean> list = new ArrayList<CallRecordsBean>();
		if (strData == null) {
			return null;
		}
		try {
			JSONArray jsonarray_cr = new JSONArray(strData);

			if (jsonarray_cr != null && jsonarray_cr.length() > 0) {
				for (int i = 0; i < jsonarray_cr.length(); i++) {
					JSONObject jo = jsonarray_cr.getJSONObject(i);
					CallRecordsBean crbean = new CallRecordsBean();
					crbean.id = jo.optInt("id");
					crbean.name = jo.optString("name");
					crbean.phone = jo.optString("phone");
					crbean.ownerPhoneId = jo.optInt("ownerPhoneId");
					crbean.createTime = jo.optString("createTime");
					crbean.callTime = jo.optInt("callTime");
					crbean.status = jo.optInt("status");
					// Missing coordinates become NaN through optDouble.
					crbean.lat = jo.optDouble("lat");
					crbean.lng = jo.optDouble("lng");
					crbean.address = jo.optString("address");
					list.add(crbean);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 解析差找手机
	 * 
	 * @param strData
	 * @return
	 */
	public static List<QueryPhoneBean> parseQueryPhone(String strData) {
		// Null input returns null. id and userid are required; without either, parsing stops with
		// the entries already added. Other keys default to empty strings or 0.
		List<QueryPhoneBean> list = new ArrayList<QueryPhoneBean>();
		if (strData == null) {
			return null;
		}
		try {
			JSONArray jsonArray = new JSONArray(strData);
			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					QueryPhoneBean queryPhoneBean = new QueryPhoneBean();
					queryPhoneBean.id = jo.getInt("id");
					queryPhoneBean.userid = jo.getString("userid");
					queryPhoneBean.type = jo.optInt("type");
					queryPhoneBean.sn = jo.optString("sn");
					queryPhoneBean.receivecontent = jo.optString("receivecontent");
					queryPhoneBean.pushcontent = jo.optString("pushcontent");
					queryPhoneBean.phonenum = jo.optString("phonenum");
					queryPhoneBean.updatetime = jo.optString("updatetime");
					queryPhoneBean.createtime = jo.optString("createtime");
					list.add(queryPhoneBean);

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}

	/**
	 * 配置参数
	 */
	public static void parseAppConfig(Context context,String strData){
		// Saves each confKey and confValue pair from data through
		// ConfigurationData.saveSpDataString and returns nothing, so its only effect is the stored
		// values.
		try {
			JSONObject jo = new JSONObject(strData);
			// getString turns a numeric retCode into text, so a 0 sent as a number also matches
			// "0".
			String retCode = jo.getString("retCode");
			// 查询成功
			if ("0".equals(retCode)) {
				Log.e("app_config","----------------------");
				JSONArray array = jo.getJSONArray("data");
				JSONObject object;
				if (array!=null){
					for (int i= 0;i<array.length();i++){
						object = array.getJSONObject(i);
						// confKey is required and stops the loop when absent; confValue defaults
						// to an empty string. Pairs already saved before a failure stay saved.
						ConfigurationData.saveSpDataString(context,object.getString("confKey"),object.optString("confValue"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
