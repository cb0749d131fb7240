/*
 * Decodes P2P packets into lists of JSON messages and hands each message to registered listeners
 * whose type matches. distribute reads one wide string through RecPacketOper, paserMsgInfoList
 * parses it, and dealMsg fans each MsgInfo out. One lazily created instance owns the listener
 * list.
 */
package com.torteren.datacenter.msgdistribute;

import android.content.Context;
import android.text.TextUtils;

import com.torteren.datacenter.dataOperator.RecPacketOper;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.utils.DataCenterLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description:消息分发
 */
public class MsgDistribute {
	private static MsgDistribute instance;

	/**
	 * Duplicates are allowed: a listener registered twice receives each matching message twice,
	 * and each unregister call removes one entry.
	 */
	private ArrayList<ReceiveMessageListener> listenerList = new ArrayList<ReceiveMessageListener>();

	private MsgDistribute() {
	}

	public void registerMsgListen(ReceiveMessageListener listener) {
		if (listener != null) {
			listenerList.add(listener);
		}
	}

	public void unregisterMsgListen(ReceiveMessageListener listener) {
		if (listener != null) {
			listenerList.remove(listener);
		}
	}

	public static MsgDistribute getInstance() {
		if (instance == null) {
			instance = new MsgDistribute();
		}
		return instance;
	}

	/**
	 * 解析P2P消息包并分发给对应类型的监听者
	 */
	public void distribute(Context mContext, int seq, short cmdId, byte[] data) {
		if (mContext == null || data == null) {
			return;
		}
		// cmdId is a short, so the constant is cast, giving -28670. Any other command is ignored.
		if(cmdId == (short) BaseDefine.CMD_CLIENT_P2P){
			RecPacketOper rePacket = new RecPacketOper(data, data.length);
			StringBuffer sb = new StringBuffer();
			rePacket.readSpecialStrW(sb);
			ArrayList<MsgInfo> msgInfoList = paserMsgInfoList(sb.toString());
			DataCenterLog.d("MsgDistribute_msg", "cmdId = " + cmdId + " seq = "
					+ seq);
			if(msgInfoList != null){
				for (MsgInfo msgInfo : msgInfoList) {
					DataCenterLog.d("MsgDistribute_msg", "msgType = " + msgInfo.type);
					DataCenterLog.d("MsgDistribute_msg", "msg = " + msgInfo.content);
					dealMsg(msgInfo);
				}
			}else {
				DataCenterLog.d("MsgDistribute_msg", "MsgInfoList == null");
			}
		}
	}

	private void dealMsg(MsgInfo info) {
		// Iterating a copy lets a listener register or unregister from inside receive without a
		// ConcurrentModificationException. Such changes apply from the next message.
		for (ReceiveMessageListener listener : new ArrayList<ReceiveMessageListener>(listenerList)) {
			if (listener.type == info.type)
				listener.receive(info);
		}
	}

	 /**
	  * Returns null for empty input or malformed JSON, otherwise one MsgInfo per array element. A
	  * missing type, timer or content key throws JSONException, and the whole list is discarded.
	  */
	 public ArrayList<MsgInfo> paserMsgInfoList(String result) {
	 if (TextUtils.isEmpty(result)) {
	 return null;
	 }else {
		try {
			ArrayList<MsgInfo> list = new ArrayList<MsgInfo>();
			DataCenterLog.d("MsgDistribute_msg", result);
		 	JSONArray jo = new JSONArray(result);
		 	for (int i = 0; i < jo.length(); i++) {
		 		MsgInfo msgInfo = new MsgInfo();
		 		JSONObject obj = jo.getJSONObject(i);
		 		msgInfo.type = obj.getInt("type");
		 		msgInfo.time = obj.getString("timer");
		 		msgInfo.content = obj.getString("content");
			 	list.add(msgInfo);
			}
		 	return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	 }
	 }

}
