package com.torteren.datacenter.network;

import android.content.Context;

import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.aidl.IErrorRespone;
import com.torteren.datacenter.aidl.INetResult;
import com.torteren.datacenter.aidl.IOnNetworkStateChangeListener;
import com.torteren.datacenter.databuffer.NetProtocolLayer;

import java.util.List;

/**
 * Thin forwarder. Every call goes to the NetworkCenter obtained in the constructor, and return
 * codes pass back unchanged. Construction also calls initNetwork, so creating a proxy starts the
 * network module; there is no separate start call.
 */
public class NetworkCenterProxy {
    /**
     * 网络管理模块
     **/
    private NetworkCenter mNetworkCenter = null;

    /**
     * 物理网络连接
     *
     * @param context
     * @param businessIp
     * @param businessPort
     * @param iErrorRespone
     */
    public NetworkCenterProxy(Context context, String businessIp,
                              String businessPort, IErrorRespone iErrorRespone) {
        // 实例化网络管理对象
        mNetworkCenter = NetworkCenter.getInstance(context, businessIp,
                businessPort, iErrorRespone);
        // 初始化网络管理模块
        mNetworkCenter.initNetwork();
    }

    /**
     * Calls uninitNetwork but keeps the reference, so later calls on this proxy still reach the
     * same NetworkCenter.
     */
    public void StopNetServiceProxy() {
        // 停止网络管理模块
        mNetworkCenter.uninitNetwork();
    }

    /**
     * 用户连接验证
     *
     * @param nCMDID
     * @param data
     * @param iNetResult
     * @return
     */
    public int userValidate(int nCMDID, byte[] data,
                            INetResult iNetResult) {
        // 用户验证
        return mNetworkCenter.validate(nCMDID, data, iNetResult);
    }

    /**
     * 用户登出
     *
     * @param nUserId
     * @param bSystemType
     * @param iNetResult
     * @return
     */
    public int userLoginOut(int nUserId, byte bSystemType, INetResult iNetResult) {
        // 用户登出
        return mNetworkCenter.loginOut(nUserId, bSystemType, iNetResult);
    }

    /**
     * Socket方式请求
     *
     * @param nCMDID
     * @param data
     * @param iNetResult
     * @return
     */
    public int socketSendRequest(int nCMDID, byte[] data,
                                 INetResult iNetResult) {
        // Socket请求
        return mNetworkCenter.sendSocketReq(nCMDID, data, iNetResult);
    }

    /**
     * HttpGet请求
     *
     * @param url
     * @param iNetResult
     * @return
     */
    public int httpGetRequest(String url, INetResult iNetResult) {
        return mNetworkCenter.reqHttpGet(url, iNetResult);
    }

    /**
     * HttpPost请求
     *
     * @param params
     * @param url
     * @param iNetResult
     * @return
     */
    public int httpPostRequest(List<HttpParam> params, String url,
                               INetResult iNetResult) {
        // The callee is spelled reqHttPost. The plain post and the file-upload post take the same
        // arguments and differ only in which NetworkCenter method they call.
        return mNetworkCenter.reqHttPost(params, url, iNetResult);
    }

    /**
     * HttpPost文件上传请求
     * httpPostFileRequest
     *
     * @param params      请求的参数
     * @param url         请求的URL
     * @param iNetResult
     * @return
     */
    public int httpPostFileRequest(List<HttpParam> params, String url,
                                   INetResult iNetResult) {

        return mNetworkCenter.reqHttpPostFile(params, url, iNetResult);
    }

    /**
     * 取消指定的HTTP请求
     *
     * @param requestId 要取消的请求ID
     */
    public void cancelHttpRequests(int requestId) {
        // Nothing is returned, so the caller cannot tell whether a request with this id was found.
        mNetworkCenter.cancelHttpRequests(requestId);
    }

    /**
     * 注册网络事问监事器
     *
     * @param listener
     */
    public void registerNetworkListener(IOnNetworkStateChangeListener listener) {
        mNetworkCenter.registerNetworkListener(listener);
    }

    /**
     * 取消注册网络事问监事器
     *
     * @param listener
     */
    public void unregisterNetworkListener(IOnNetworkStateChangeListener listener) {
        mNetworkCenter.unregisterNetworkListener(listener);
    }

    /**
     * 获取到网络流量
     *
     * @return
     */
    public int getNetworkFlow() {
        return mNetworkCenter.getNetworkFlow();
    }

    /**
     * 设置网络流量
     *
     * @param nByte
     */
    public void setNetworkFlow(int nByte) {
        mNetworkCenter.setNetworkFlow(nByte);
    }

    /**
     * 测试代码
     *
     * @param buffer
     * @return
     */
    public int test(Object buffer) {
        // 测试方法
        return mNetworkCenter.test(buffer);
    }

    /**
     * 获取到网络状态
     *
     * @return
     */
    public int getNetworkState() {
        return mNetworkCenter.getNetworkState();
    }

    /**
     * 清空网络连接
     *
     * @param errorType
     */
    public void cleanConnections(int errorType) {
        mNetworkCenter.cleanNetWorkConnection(errorType);
    }

    /**
     * 获取到用户Id
     *
     * @return
     */
    public int getUserid() {
        // Reads the static NetProtocolLayer.userId directly rather than asking mNetworkCenter.
        // Every proxy therefore sees the same shared value.
        return NetProtocolLayer.userId;
    }

    /**
     * 网络状态改变
     *
     * @param state
     */
    public void networkStateChanged(int state) {
        mNetworkCenter.networkStateChanged(state);
    }
}
