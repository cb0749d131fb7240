/*
 * Keeps one session with the business server and runs HTTP requests, delivering request results
 * and errors on the main thread. getInstance must come first, and initNetwork must run before any
 * request, since requests post to mWorkHandler. Socket and HTTP requests draw their ids from one
 * counter. mOnLine is set on connect and cleared by closeSession. It decides whether a send
 * failure or a disconnect message closes the session and reports an error, and it keeps the
 * heartbeat running once a successful login ack has started it.
 */
package com.torteren.datacenter.network;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.aidl.IErrorRespone;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.aidl.IOnNetworkStateChangeListener;
import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.NetDataDecode;
import com.torteren.datacenter.databuffer.NetProtocolLayer;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.PublicEnum;
import com.torteren.datacenter.entity.ThreadMessage;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.msgdistribute.MsgDistribute;
import com.torteren.datacenter.utils.DataCenterLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * NetworkCenter: 网络管理中心
 * 工作线程: 连接、登录、心跳、登出和HTTP请求; 接收线程: OnLineManager.receiveNetData;
 * 主线程Handler: 处理收到的报文(259)和连接异常(260-262), 所有回调和异常通知都在主线程发出.
 * 文件上传: 名为"file"的参数的值是本地文件路径, 以文件发送, 其余参数为普通表单字段.
 */
public class NetworkCenter {
    private static final String TAG = "NetworkCenter";
    /**
     * 心跳间隔(毫秒)
     **/
    private static final int HEARTBEAT_INTERVAL = 30 * 1000;
    /**
     * 文件上传时作为文件发送的参数名
     **/
    private static final String FILE_PARAM = "file";
    /**
     * Connect and read timeout of each HTTP request, in milliseconds.
     */
    private static final int HTTP_TIMEOUT = 15 * 1000;

    /**
     * Created on the first getInstance call; guarded by getInstance's class lock.
     */
    private static NetworkCenter sNetworkCenter = null;

    private Context mContext;
    private IErrorRespone mErrorRespone;
    /**
     * The same object is handed to OnLineManager in the constructor, so address and port written
     * later by getInstance reach it.
     */
    private NetWorkParams mNetWorkParams = new NetWorkParams();
    private OnLineManager mOnLineManager;
    private Handler mMainHandler;
    private HandlerThread mWorkThread;
    /**
     * Null until initNetwork; request methods and closeSession post to it.
     */
    private Handler mWorkHandler;

    // 等待应答的登录/登出回调
    private INetResult mLoginResult;
    private INetResult mLoginOutResult;
    // 会话连接是否打开
    private volatile boolean mOnLine = false;
    /**
     * Pre-incremented, so the first id is 1; login answers carry the packet's sequence number
     * instead (see onPacket).
     */
    private int mRequestId = 0;
    /**
     * Bytes counted: successful socket sends, received packets including their header, and HTTP
     * response bodies; uploads are not counted.
     */
    private int mNetworkFlow = 0;
    private int mNetworkState = PublicEnum.NetworkState.CON_NETWORK_NONE;
    // 未完成的HTTP请求
    private final HashMap<Integer, INetResult> mHttpRequests = new HashMap<Integer, INetResult>();
    /**
     * A listener added twice is notified twice; remove drops one occurrence.
     */
    private final List<IOnNetworkStateChangeListener> mListeners = new ArrayList<IOnNetworkStateChangeListener>();

    private NetworkCenter() {
        // Bound to the main looper, so these cases run on the main thread whichever thread sends
        // the message.
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ThreadMessage.MAIN_RESPONSE_CLIENT_DATA:
                        // 收到一个完整的业务包
                        onPacket((byte[]) msg.obj);
                        break;
                    case ThreadMessage.MAIN_DISCONNECT:
                        // 服务端关闭了连接
                        if (mOnLine) {
                            cleanNetWorkConnection(BaseDefine.ERR_NETWORK_DISCON);
                        }
                        break;
                    case ThreadMessage.MAIN_SOCKET_ERROR:
                        // 接收出错
                        if (mOnLine) {
                            cleanNetWorkConnection(BaseDefine.ERR_NETWORK_ERROR);
                        }
                        break;
                    case ThreadMessage.MAIN_PARSE_ERROR:
                        // 数据为空
                        onError(BaseDefine.ERR_DATA_ERROR);
                        break;
                }
            }
        };
        // mNetWorkParams is already built by its field initializer, so OnLineManager gets the
        // instance getInstance fills in.
        mOnLineManager = new OnLineManager(this, mNetWorkParams);
    }

    /**
     * Every call, even on an existing instance, overwrites context, error callback, port and
     * address; an IP that cannot be resolved only prints the stack trace and keeps the previous
     * address, or null on the first call.
     */
    public static synchronized NetworkCenter getInstance(Context context, String businessIp,
                                                         String businessPort, IErrorRespone iErrorRespone) {
        if (sNetworkCenter == null) {
            sNetworkCenter = new NetworkCenter();
        }
        sNetworkCenter.mContext = context;
        sNetworkCenter.mErrorRespone = iErrorRespone;
        sNetworkCenter.mNetWorkParams.mBusinessPort = businessPort;
        try {
            sNetworkCenter.mNetWorkParams.setBusinessAddress(InetAddress.getByName(businessIp));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return sNetworkCenter;
    }

    /**
     * 启动工作线程
     */
    public void initNetwork() {
        // A second call before uninitNetwork does nothing.
        if (mWorkThread != null) {
            return;
        }
        mWorkThread = new HandlerThread("NetworkCenterThread");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
    }

    /**
     * 关闭连接, 停止工作线程
     */
    public void uninitNetwork() {
        // Cleared first so a later disconnect is not reported; removing all queued work also stops
        // the heartbeat. The disconnect runs on the caller's thread. Needs initNetwork to have
        // run.
        mOnLine = false;
        mWorkHandler.removeCallbacksAndMessages(null);
        mOnLineManager.disConnectBusinessService();
        mWorkThread.quit();
        mWorkThread = null;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * 连接业务服务器, 开始接收, 发送登录包; 登录应答(0x0012)回调iNetResult
     */
    public int validate(final int nCMDID, final byte[] data, INetResult iNetResult) {
        // Held until the login ack arrives; a later validate replaces it.
        mLoginResult = iNetResult;
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops any earlier connection, so calling validate again reconnects.
                mOnLineManager.disConnectBusinessService();
                // A result of 0 ends the task here: no login packet is sent and no answer is
                // given.
                if (mOnLineManager.connectBusService() == 0) {
                    return;
                }
                // Set before the receive thread starts, so disconnect and error messages that
                // follow are acted on.
                mOnLine = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mOnLineManager.receiveNetData();
                    }
                }, "NetworkReceiveThread").start();
                send(NetProtocolLayer.getInstance().createPacket((short) nCMDID, data, data.length));
            }
        });
        // The id returned is not the one passed to iNetResult: onPacket answers with the ack's
        // sequence number.
        return ++mRequestId;
    }

    /**
     * 发送登出包(0x0013), 应答(0x0014)回调iNetResult后关闭会话
     */
    public int loginOut(final int nUserId, final byte bSystemType, final INetResult iNetResult) {
        final int requestId = ++mRequestId;
        mLoginOutResult = iNetResult;
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // On failure the answer is -1 with this request id; if the session was open, send
                // has already closed it and reported the error.
                if (!send(new MakeRequestPacket().makeLoginOutStream_0x0013(nUserId, bSystemType))) {
                    answer(iNetResult, requestId, -1, null);
                }
            }
        });
        return requestId;
    }

    /**
     * 发送Socket请求, 回调发送结果
     */
    public int sendSocketReq(final int nCMDID, final byte[] data, final INetResult iNetResult) {
        final int requestId = ++mRequestId;
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean bRet = send(NetProtocolLayer.getInstance().createPacket((short) nCMDID, data, data.length));
                // 0 means only that the packet was written, not that the server answered.
                answer(iNetResult, requestId, bRet ? 0 : -1, null);
            }
        });
        return requestId;
    }

    public int reqHttpGet(String url, INetResult iNetResult) {
        return reqHttp(ThreadMessage.HTTP_TYPE_GET, url, null, iNetResult);
    }

    public int reqHttPost(List<HttpParam> params, String url, INetResult iNetResult) {
        return reqHttp(ThreadMessage.HTTP_TYPE_POST, url, params, iNetResult);
    }

    public int reqHttpPostFile(List<HttpParam> params, String url, INetResult iNetResult) {
        return reqHttp(ThreadMessage.HTTP_TYPE_POST_FILE, url, params, iNetResult);
    }

    /**
     * 取消请求: 不再回调结果
     */
    public void cancelHttpRequests(int requestId) {
        // The request still runs; its completion then finds no callback and answers nothing. An
        // unknown id is ignored.
        synchronized (mHttpRequests) {
            mHttpRequests.remove(requestId);
        }
    }

    public void registerNetworkListener(IOnNetworkStateChangeListener listener) {
        mListeners.add(listener);
    }

    public void unregisterNetworkListener(IOnNetworkStateChangeListener listener) {
        mListeners.remove(listener);
    }

    public int getNetworkFlow() {
        return mNetworkFlow;
    }

    public void setNetworkFlow(int nByte) {
        mNetworkFlow = nByte;
    }

    /**
     * 测试: 直接向业务连接发送数据
     */
    public int test(Object buffer) {
        // Writes on the caller's thread and bypasses send, so the bytes are not counted and a
        // failure does not close the session.
        return mOnLineManager.sendData((byte[]) buffer) ? 1 : 0;
    }

    public int getNetworkState() {
        return mNetworkState;
    }

    public void networkStateChanged(int state) {
        mNetworkState = state;
        for (IOnNetworkStateChangeListener listener : mListeners) {
            listener.onNetworkStateChange(state);
        }
    }

    /**
     * 关闭会话连接, 在主线程通知errorType
     */
    public void cleanNetWorkConnection(int errorType) {
        // Can run on the work thread (from send) or the main thread; both steps below only post
        // work.
        DataCenterLog.d(TAG, "cleanNetWorkConnection " + errorType);
        closeSession();
        onError(errorType);
    }

    private void closeSession() {
        // Cleared before the disconnect so later messages are ignored and the heartbeat stops
        // rescheduling; the disconnect is queued behind pending work-thread tasks.
        mOnLine = false;
        mWorkHandler.removeCallbacks(mHeartbeat);
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnLineManager.disConnectBusinessService();
            }
        });
    }

    private void onError(final int errorType) {
        // Posts even from the main thread, so the error callback always runs in a later main-loop
        // pass; a null callback is skipped.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mErrorRespone != null) {
                    mErrorRespone.onErrorRespone(errorType);
                }
            }
        });
    }

    /**
     * 心跳: 登录成功后每隔HEARTBEAT_INTERVAL发送一次, 会话关闭时停止
     */
    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            // First posted by onPacket on a successful login; once mOnLine is false it stops
            // without rescheduling.
            if (mOnLine) {
                send(new MakeRequestPacket().makeHeartbeatStreadm_0x0010(NetProtocolLayer.userId));
                mWorkHandler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    /**
     * 在工作线程发送数据, 会话中发送失败则关闭连接
     */
    private boolean send(byte[] packet) {
        // Only successful sends are counted. A failure while offline just returns false; while
        // online it also closes the session and reports ERR_NETWORK_ERROR.
        if (mOnLineManager.sendData(packet)) {
            mNetworkFlow += packet.length;
            return true;
        }
        if (mOnLine) {
            cleanNetWorkConnection(BaseDefine.ERR_NETWORK_ERROR);
        }
        return false;
    }

    /**
     * 在主线程处理收到的业务包
     */
    private void onPacket(byte[] packet) {
        mNetworkFlow += packet.length;
        TypeDefine.XT_HEAD head = new TypeDefine.XT_HEAD();
        // Fills head and returns the body, or null when the packet cannot be decoded.
        byte[] body = new NetDataDecode().getRealData(packet, packet.length, head);
        if (body == null) {
            onError(BaseDefine.ERR_DATA_ERROR);
            return;
        }
        // Commands are matched on the id from getCmdId; the P2P branch forwards the raw head.cmd.
        // Packets with any other command are dropped.
        int cmd = NetProtocolLayer.getCmdId(head.cmd);
        if (cmd == BaseDefine.CMD_CLIENT_LOGIN_ACK) {
            INetResult result = mLoginResult;
            mLoginResult = null;
            // The first body byte is the login result and becomes nRet; 0 starts the heartbeat,
            // removed first so a repeated ack does not run two loops.
            if (body[0] == 0) {
                mWorkHandler.removeCallbacks(mHeartbeat);
                mWorkHandler.post(mHeartbeat);
            }
            answer(result, head.seq, body[0], body);
        } else if (cmd == BaseDefine.CMD_CLIENT_LOGOFF_ACK) {
            INetResult result = mLoginOutResult;
            mLoginOutResult = null;
            // The session closes before the callback runs, and nRet is always 0.
            closeSession();
            answer(result, head.seq, 0, body);
        } else if (cmd == BaseDefine.CMD_CLIENT_P2P) {
            MsgDistribute.getInstance().distribute(mContext, head.seq, head.cmd, body);
        }
    }

    /**
     * 在主线程回调结果
     */
    private void answer(final INetResult result, final int requestId, final int nRet, final byte[] data) {
        if (result == null) {
            return;
        }
        // Called from another thread, it re-posts itself to the main looper, so onNetResult always
        // runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    answer(result, requestId, nRet, data);
                }
            });
            return;
        }
        // A RemoteException from the callback is only printed.
        try {
            result.onNetResult(requestId, nRet, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private int reqHttp(final int type, final String url, final List<HttpParam> params, INetResult iNetResult) {
        final int requestId = ++mRequestId;
        // Registered before posting, so cancelHttpRequests works even before the request starts.
        synchronized (mHttpRequests) {
            mHttpRequests.put(requestId, iNetResult);
        }
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stays -1 on any IOException, such as a timeout or missing upload file; otherwise
                // it holds the HTTP status, with 200 turned into 0. Example: a 404 answers nRet
                // 404 with a null body.
                int nRet = -1;
                byte[] body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(HTTP_TIMEOUT);
                    conn.setReadTimeout(HTTP_TIMEOUT);
                    if (type == ThreadMessage.HTTP_TYPE_POST) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        StringBuilder sb = new StringBuilder();
                        // params must not be null for POST or file upload.
                        for (HttpParam param : params) {
                            // Example: params (a, 1) and (b, x y) give the body a=1&b=x+y.
                            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getName(), "UTF-8"))
                                    .append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                        }
                        conn.getOutputStream().write(sb.toString().getBytes("UTF-8"));
                    } else if (type == ThreadMessage.HTTP_TYPE_POST_FILE) {
                        String boundary = "----DataCenter" + System.currentTimeMillis();
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        OutputStream out = conn.getOutputStream();
                        for (HttpParam param : params) {
                            StringBuilder sb = new StringBuilder("--").append(boundary)
                                    .append("\r\nContent-Disposition: form-data; name=\"").append(param.getName()).append("\"");
                            // Only a parameter named exactly file is read from disk: its value is
                            // the path and the file's name is sent as filename; several such
                            // parameters send several files.
                            if (FILE_PARAM.equals(param.getName())) {
                                File file = new File(param.getValue());
                                sb.append("; filename=\"").append(file.getName())
                                        .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                                out.write(sb.toString().getBytes("UTF-8"));
                                FileInputStream in = new FileInputStream(file);
                                copy(in, out);
                                in.close();
                            } else {
                                // Other values are written as raw UTF-8 text, without escaping.
                                sb.append("\r\n\r\n").append(param.getValue());
                                out.write(sb.toString().getBytes("UTF-8"));
                            }
                            out.write("\r\n".getBytes());
                        }
                        out.write(("--" + boundary + "--\r\n").getBytes());
                    }
                    nRet = conn.getResponseCode();
                    if (nRet == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        copy(conn.getInputStream(), out);
                        body = out.toByteArray();
                        mNetworkFlow += body.length;
                        nRet = 0;
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final int fRet = nRet;
                final byte[] fBody = body;
                // The callback is looked up at delivery on the main thread, so a cancel up to that
                // moment suppresses it; removal also frees the map entry.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        INetResult result;
                        synchronized (mHttpRequests) {
                            result = mHttpRequests.remove(requestId);
                        }
                        answer(result, requestId, fRet, fBody);
                    }
                });
            }
        });
        return requestId;
    }

    /**
     * Copies in 4096-byte chunks until end of stream; closes neither stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
