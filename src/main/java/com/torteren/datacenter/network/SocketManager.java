/*
 * Keeps one process-wide business socket and its receive path. connectBusServer opens the socket
 * from NetWorkParams and sets the state to CON_BUSINESS. sendData, getInputStream and reciveData
 * use the socket only while that state holds. disConnectBusServer closes the socket and resets the
 * state to CON_NONE. reciveData blocks in a loop, reading into a fixed 64 KB buffer and handing
 * each chunk to NetDataBuffer, until end of stream or an exception.
 */
package com.torteren.datacenter.network;

import com.torteren.datacenter.databuffer.NetDataBuffer;
import com.torteren.datacenter.entity.PublicEnum;
import com.torteren.datacenter.utils.DataCenterLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 *SocketManager.java: 业务Socket的连接与收发
 */
public class SocketManager {
    private static final String TAG = "SocketManager";
    /**
     * This instance is created by the first two-argument getInstance call with non-null params.
     * Later calls return it and ignore their arguments.
     */
    private static SocketManager sSocketManager = null;

    // DataCenter的网络参数
    private NetWorkParams mNetWorkParams = null;
    // 业务数据的Socket
    private Socket mBusSocket = null;

    // 网络接受Buffer
    private byte[] mReadData = null;
    // 网络接受Buffer的大小
    private static final int MAX_READBUF_LEN = 64 * 1024;
    // 网络数据缓冲区
    private NetDataBuffer mNetDataBuffer = null;

    // 网络连接的状态
    private PublicEnum.CONNECT_STATE mConnectState;

    /**
     * The receive buffer is allocated once and reused by every read. NetDataBuffer is bound to the
     * OnLineManager given at creation.
     */
    private SocketManager(OnLineManager onLineManager, NetWorkParams netWorkParams) {
        mReadData = new byte[MAX_READBUF_LEN];
        mNetDataBuffer = new NetDataBuffer(onLineManager);
        mConnectState = PublicEnum.CONNECT_STATE.CON_NONE;
        mNetWorkParams = netWorkParams;
    }

    /**
     * This returns null until the two-argument getInstance has created the instance.
     */
    public static SocketManager getInstance() {
        return sSocketManager;
    }

    public static SocketManager getInstance(OnLineManager onLineManager,
                                            NetWorkParams netWorkParams) {
        if (netWorkParams == null) {
            return null;
        }
        if (sSocketManager == null) {
            sSocketManager = new SocketManager(onLineManager, netWorkParams);
        }
        return sSocketManager;
    }

    public NetWorkParams getNetWorkParams() {
        return mNetWorkParams;
    }

    /**
     * Only the next new connection uses these params. An open socket is kept as it is.
     */
    public boolean setNetWorkParams(NetWorkParams netWorkParams) {
        if (netWorkParams == null) {
            return false;
        }
        mNetWorkParams = netWorkParams;
        return true;
    }

    /**
     * 连接业务服务端
     *
     * @return
     */
    public boolean connectBusServer() {
        // The buffer position is reset on every call, including when a socket already exists and
        // no new connection is made.
        mNetDataBuffer.resetBufferPosition();
        // An existing socket is reused and reported as success without any liveness check.
        if (mBusSocket == null) {
            try {
                DataCenterLog.d(TAG, "ip:" + mNetWorkParams.getBusinessAddress() + ":"
                        + mNetWorkParams.mBusinessPort);
                // The port is held as a string and parsed here. A non-numeric port throws
                // NumberFormatException, which the catch turns into a false return, as it does for
                // connection errors.
                mBusSocket = new Socket(mNetWorkParams.getBusinessAddress(),
                        Integer.parseInt(mNetWorkParams.mBusinessPort));
            } catch (Exception e) {
                e.printStackTrace();
                DataCenterLog.e(TAG, "connectBusServer fail... ");
                return false;
            }
            mConnectState = PublicEnum.CONNECT_STATE.CON_BUSINESS;
            DataCenterLog.d(TAG, "connectBusServer success... ");
        }
        return true;
    }

    /**
     * 关闭业务Socket连接
     */
    public void disConnectBusServer() {
        if (mBusSocket != null) {
            try {
                // Both directions are shut down before close. If any step throws, close is tried
                // once more in the catch. Either way the field is nulled and the state is reset.
                mBusSocket.shutdownInput();
                mBusSocket.shutdownOutput();
                mBusSocket.close();
                DataCenterLog.d(TAG, "mBusSocket.close()!");
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    mBusSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            mBusSocket = null;
            mConnectState = PublicEnum.CONNECT_STATE.CON_NONE;
        }
    }

    /**
     * 向内部Socket发送数据
     *
     * @param byteArray 数据包
     * @param nStartPos 起始位置
     * @param nLen      数据包长度
     * @return 发送结果
     */
    public boolean sendData(byte[] byteArray, int nStartPos, int nLen) {
        // nStartPos is not checked here. An offset and length outside the array make write throw,
        // which is caught and yields false.
        if (byteArray == null || nLen <= 0) {
            return false;
        }
        Socket socket = null;
        // 判断是否为业务连接
        if (mConnectState == PublicEnum.CONNECT_STATE.CON_BUSINESS) {
            socket = mBusSocket;
        }
        boolean bResult = false;
        if (socket != null) {
            try {
                OutputStream stream = socket.getOutputStream();
                stream.write(byteArray, nStartPos, nLen);
                stream.flush();
                bResult = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bResult;
    }

    /**
     * 获取当前Socket的输入流
     *
     * @return 输入流
     */
    public InputStream getInputStream() {
        Socket socket = null;
        // 判断是否为业务Socket
        if (mConnectState == PublicEnum.CONNECT_STATE.CON_BUSINESS) {
            socket = mBusSocket;
        }
        InputStream inputStream = null;
        // The result is null when there is no business connection or getInputStream throws.
        if (socket != null) {
            try {
                inputStream = socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    /**
     * 接收Socket的返回数据
     *
     * @return 0: 无连接; -1: 接收出错; -2: 服务端关闭连接; 1: 本地Socket已关闭
     */
    public int reciveData() {
        Socket socket = null;
        if (mConnectState == PublicEnum.CONNECT_STATE.CON_BUSINESS) {
            socket = mBusSocket;
        }
        // The default -1 is returned when getting the stream fails or when any read or buffer step
        // throws.
        int nRet = -1;

        if (socket != null) {
            InputStream inputStream = null;
            try {
                inputStream = socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return nRet;
            }
            DataCenterLog.d(TAG, "receiveData begin...");
            // read blocks until data arrives. Each chunk, up to 64 KB, goes to dealBuffer with its
            // real length, so leftover bytes past nNetDataLen in the reused array are ignored.
            while (true) {
                try {
                    // 从网络接受数据
                    int nNetDataLen = inputStream.read(mReadData);
                    DataCenterLog.d(TAG, "network datas Len = " + nNetDataLen);
                    if (nNetDataLen == -1) {
                        // 网络断开
                        Thread.sleep(10);
                        if (!socket.isClosed()) {
                            // 本地没有关闭，说明是服务器关闭
                            DataCenterLog.e(TAG, "the service is closed...");
                            nRet = -2;
                        } else {
                            DataCenterLog.d(TAG, "our socket is closed...");
                            nRet = 1;
                        }
                        return nRet;
                    }
                    // 放入网络数据缓存
                    if (mNetDataBuffer != null
                            && !mNetDataBuffer.dealBuffer(mReadData, nNetDataLen)) {
                        // A false from dealBuffer is only logged. The loop keeps reading.
                        DataCenterLog
                                .e(TAG,
                                        "mNetPackBuffer.addBuffer(mReadData, realLen) is false");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return nRet;
                }
            }
        } else {
            // There is no business socket, either because the state is not CON_BUSINESS or because
            // the socket is null.
            nRet = 0;
        }
        return nRet;
    }

    /**
     * 获取当前连接状态
     *
     * @return
     */
    public PublicEnum.CONNECT_STATE getConnectState() {
        return mConnectState;
    }

}
