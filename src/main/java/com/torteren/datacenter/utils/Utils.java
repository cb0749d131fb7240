/*
 * Static helpers for an Android app: reading the installed version name, hashing a string to a
 * slice of its hex MD5, logging, reading a JSON address file and a one-line IMSI file, and
 * checking connectivity. The KEY_ constants name the map entries that parseConfigFile fills. Most
 * failures are logged or printed and turned into an empty string, null or false rather than
 * thrown.
 */
package com.torteren.datacenter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

public class Utils {

	public static final String TOKEN = "token";

	public static String KEY_CHECKIN_IP = "CHECKIN_IP";
	public static String KEY_SOCKET_IP = "SOCKET_IP";
	public static String KEY_SOCKET_PORT = "SOCKET_PORT";
	public static String KEY_BIZ_IP = "BIZ_IP";
	public static String KEY_BIZ_TOKENKEY = "BIZ_TOKENKEY";
	public static String KEY_FILE_IP = "FILE_IP";

	/**
	 * 
	 * @param context
	 *            内容
	 * @param versionAbout
	 *            String
	 * @Description:获取当前运行的APP版本信息
	 */
	public static String getAppVersionName(Context context, String versionAbout) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
			int code = info.versionCode;
			if (version == null || version.length() <= 0) {
				return "";
			}
			// With a prefix, returns the prefix plus the version name, so "V" and "1.2" give
			// "V1.2"; without one, the version code is logged and the bare name returned.
			if (versionAbout != null) {
				version = versionAbout + version;
			} else {
				DataCenterLog.e("VersionCode:", "" + code);
				return version;
			}
		} catch (Exception e) {
			// Returns version as it stood when the exception was thrown.
			DataCenterLog.e("VersionInfo", e,
                    "Exception");
		}
		return version;
	}

	public static String getMD5Str(String source, int begin, int end) {// 需要校验md5的字符串 从第几个截取开始位数到截取结束位数
		MessageDigest messageDigest = null;

		if (source != null) {
			try {
				messageDigest = MessageDigest.getInstance("MD5");

				messageDigest.reset();

				// If UTF-8 encoding fails, update is skipped and the digest below covers no input.
				messageDigest.update(source.getBytes("UTF-8"));

			} catch (NoSuchAlgorithmException e) {

				System.out.println("NoSuchAlgorithmException caught!");

				// A missing MD5 provider ends the whole process instead of returning.
				System.exit(-1);

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

			byte[] byteArray = messageDigest.digest();

			StringBuffer md5StrBuff = new StringBuffer();

			// Each byte becomes two lowercase hex digits, with a leading zero added to single
			// digits, so the full string is 32 characters.
			for (int i = 0; i < byteArray.length; i++) {

				if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)

					md5StrBuff.append("0").append(
							Integer.toHexString(0xFF & byteArray[i]));

				else

					md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
			// begin 8 and end 24 return the middle 16 characters; indices outside 0..32, or begin
			// greater than end, throw StringIndexOutOfBoundsException.
			return md5StrBuff.substring(begin, end).toString();
		}
		return "";
	}

	public static void printLog(String TAG, Object obj) {
		// obj must not be null, since toString is called on it.
		DataCenterLog.i(TAG, obj.toString());
	}

	/**
	 * 解析文件，得到IP地址和端口号信息
	 */
	public static HashMap<String, String> parseConfigFile(final File file) {
		try {
            HashMap<String, String> ipMap = new HashMap<String, String>();
            StringBuffer sb = new StringBuffer("");
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String str;
            // Lines are joined with no separator, and line breaks between JSON tokens are only
            // whitespace.
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str);
            }
            JSONObject jo = new JSONObject(sb.toString());
            // getString throws when any of the six keys is missing, so the method returns either
            // the full map or null; a numeric socketPort is coerced to text.
            ipMap.put(KEY_CHECKIN_IP, jo.getString("checkInIp"));
            ipMap.put(KEY_SOCKET_IP, jo.getString("socketIp"));
            ipMap.put(KEY_SOCKET_PORT, jo.getString("socketPort"));
            ipMap.put(KEY_BIZ_IP, jo.getString("bizIp"));
            ipMap.put(KEY_BIZ_TOKENKEY, jo.getString("bizTokenkey"));
            ipMap.put(KEY_FILE_IP, jo.getString("fileIp"));

			return ipMap;
		} catch (Exception e) {
			e.printStackTrace();
            return null;
        }
		
	}

	/**
	 * 解析IMSI配置文件
	 */
	public static String parseIMSI(File file) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
		try {
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			String str = bufferedReader.readLine();
			if (str != null) {
				// Only the first line is read, and it must start with imsi=; everything after the
				// first = is returned, so imsi=abc gives abc.
				if (str.startsWith("imsi=")) {
					return str.substring(
							str.indexOf("=") + 1, str.length());
				} else {
					return "";
				}
			} else {
				return "";
			}
		} catch (Exception e) {
			// A read failure falls through to the empty string at the end.
			e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return "";

	}

	/**
     * 获取网络状态
	 */
	public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
		// A null context reports the network as available.
		if (context == null) {
            DataCenterLog.i("Utils", "isNetworkAvailable context == null");
            available = true;
        } else {
            try {
                ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conManager.getActiveNetworkInfo();//获取网络信息
                // The result depends only on an active network reporting isAvailable; the type and
                // state checks below only choose a log message.
                if (networkInfo != null && networkInfo.isAvailable()) {
                    DataCenterLog.i("Utils", "网络可用");
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            DataCenterLog.i("Utils", "当前是WIFI网络");
                        }
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            DataCenterLog.i("Utils", "当前是3G网络");
                        }
                    }
                    available = true;
                } else {
                    DataCenterLog.i("Utils", "网络不可用！！！");
                }
            } catch (Exception e) {
                // Any failure leaves available false.
                e.printStackTrace();
            }
        }

		return available;
	}

}
