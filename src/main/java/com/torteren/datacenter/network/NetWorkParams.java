/*
 * Holds the business server's port as a public string and its resolved address behind a getter and
 * setter; NetworkCenter shares one instance with OnLineManager.
 */
package com.torteren.datacenter.network;

import java.net.InetAddress;

/**
 * NetWorkParams: 业务服务器的地址与端口
 */
public class NetWorkParams {
    // 业务服务器端口
    public String mBusinessPort;
    // 业务服务器地址
    private InetAddress mBusinessAddress;

    public InetAddress getBusinessAddress() {
        return mBusinessAddress;
    }

    public void setBusinessAddress(InetAddress address) {
        mBusinessAddress = address;
    }
}
