/*
 * Connects to the business server through the shared SocketManager and turns socket outcomes into
 * messages for the NetworkCenter's main handler. The constructor needs a non-null NetworkCenter;
 * otherwise both fields stay null and nothing is connected. A failed connect clears the network
 * connection through NetworkCenter. Received data and receive results are posted as ThreadMessage
 * codes when the main handler exists, and are dropped silently when it is null. SocketManager is
 * created with this manager, and it hands the same reference to its NetDataBuffer.
 */
package com.torteren.datacenter.network;

import android.os.Message;

import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.ThreadMessage;
import com.torteren.datacenter.utils.DataCenterLog;

/**
 * OnLineManager: 管理业务服务的连接与数据收发
 */
public class OnLineManager {
    private static final String TAG = "OnLineManager";
    /**
     * 网络中心类
     **/
    private NetworkCenter mNetCenter = null;
    /**
     * Socket管理类
     **/
    private SocketManager mSocketManager = null;

    public OnLineManager(NetworkCenter networkCenter, NetWorkParams netWorkParams) {
        // 网络中心为空
        if (networkCenter == null) {
            DataCenterLog.e(TAG, "NetworkCenter == null");
            return;
        }
        // The NetworkCenter is stored before the SocketManager is fetched. If a SocketManager
        // singleton already exists, it keeps the OnLineManager and params it was first built with.
        mNetCenter = networkCenter;
        // 获取SocketManager
        mSocketManager = SocketManager.getInstance(this, netWorkParams);
    }

    /**
     * connectBusService: 连接业务服务，成功返回1，失败返回0
     */
    public int connectBusService() {
        // This returns true at once when a socket already exists. Only a new connection attempt
        // can fail and reach the cleanup below.
        boolean bRet = mSocketManager.connectBusServer();
        if (!bRet) {
            /**  连接失败时清除网络连接  **/
            mNetCenter.cleanNetWorkConnection(BaseDefine.ERR_NETWORK_ERROR);
            return 0;
        }
        return 1;
    }


    /**
     * disConnectBusinessService: 断开业务服务连接
     */
    public void disConnectBusinessService() {
        DataCenterLog.d(TAG, "disConnectBusinessService");
        mSocketManager.disConnectBusServer();
    }

    /**
     * onTransactData: 将收到的业务数据交给主线程处理
     *
     * @param bData
     * @return
     */
    public boolean onTransactData(byte[] bData) {
        // Outcomes: null data posts MAIN_PARSE_ERROR and returns false. Non-null data is posted as
        // MAIN_RESPONSE_CLIENT_DATA with the array as obj and returns true. With no main handler,
        // nothing is posted and the result is false.
        boolean bRet = false;

        // 数据为空
        if (bData == null && mNetCenter.getMainHandler() != null) {
            Message msg = mNetCenter.getMainHandler().obtainMessage(ThreadMessage.MAIN_PARSE_ERROR);
            msg.sendToTarget();
        } else if (mNetCenter.getMainHandler() != null) {
            // 转发业务数据
            bRet = true;
            Message msg = mNetCenter.getMainHandler().obtainMessage(ThreadMessage.MAIN_RESPONSE_CLIENT_DATA, bData);
            msg.sendToTarget();
        }
        return bRet;
    }

    /**
     * send data to business service
     *
     * @param byteArray data to send
     * @return
     */
    public boolean sendData(byte[] byteArray) {
        boolean bRet = false;
        if (byteArray != null) {
            // The whole array is sent from offset 0. A null array returns false without touching
            // the socket.
            bRet = mSocketManager.sendData(byteArray, 0, byteArray.length);
        }
        return bRet;
    }

    /**
     * recieve data from business service
     **/
    public int receiveNetData() {
        // 接受返回数据
        int iRet = mSocketManager.reciveData();
        /**  服务端关闭了连接  **/
        if (iRet == -2) {
            if (mNetCenter.getMainHandler() != null) {
                DataCenterLog.d("receiveNetData ret == -2");
                Message msg = mNetCenter.getMainHandler().obtainMessage(ThreadMessage.MAIN_DISCONNECT);
                msg.sendToTarget();
            }
        } else if (iRet == -1) {
            /**  接收失败  **/
            if (mNetCenter.getMainHandler() != null) {
                Message msg = mNetCenter.getMainHandler().obtainMessage(ThreadMessage.MAIN_SOCKET_ERROR);
                msg.sendToTarget();
            }
        }
        // This blocks until SocketManager's read loop ends. Only -2 (MAIN_DISCONNECT) and -1
        // (MAIN_SOCKET_ERROR) post a message. The results 0 (no business socket) and 1 (local
        // socket closed) are returned with no message.
        return iRet;
    }
}
