/*
 * Turns a plaintext payload into a wire packet by encrypting it and prefixing an XT_HEAD. The
 * result is kept in instance state: encodeBuffer must succeed before getData and getDataSize
 * return the packet and its length. Each call replaces the previously stored packet. initHead
 * supplies the defaults, and encodeBuffer overwrites every header field except the version.
 */
package com.torteren.datacenter.databuffer;

import android.util.Log;

import com.torteren.datacenter.dataOperator.SendPacketOper;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.utils.DataCenterLog;
import com.torteren.datacenter.utils.EncryptUntils;

/**
 * 
 * CLASS NAME : NetDataEncode <br>
 * <br>
 * <b>功能：</b>发送数据加密处理类<br>
 * <b>用法：</b>所有发送的数据均通过该类进行添加头，设置版本号，加密处理生成二进制数据<br>
 * <br>
 */
public class NetDataEncode
{
  private final static String TAG = "NetDataEncode";
  // 定义时的加密域缓冲区大小
  private final static int MAX_BUFFER_SIZE = 1024 * 64;

  /**
   * 编码后的数据大小
   */
  private int m_nRealSendLen = 0;
  /**
   * 编码后的数据类
   */
  private SendPacketOper mSendPacket = null;

  /**
   * 初始化登录头
   * 
   * @param xt_Head
   *          构建的XT_HEAD填充登录包信息
   * @return 构造过程是否出错
   */
  public static boolean initHead(TypeDefine.XT_HEAD xt_Head)
  {

    xt_Head.flag1 = TypeDefine.XT_HEAD.FLAG_1;
    xt_Head.flag2 = TypeDefine.XT_HEAD.FLAG_2;
    xt_Head.type = TypeDefine.XT_HEAD.PLATFORM_TYPE;
    // The version is the only field encodeBuffer does not overwrite, so every packet is sent with
    // version 1.
    xt_Head.ver = 1;
    xt_Head.cmd = BaseDefine.CMD_CLIENT_LOGIN;
    xt_Head.seq = 0;
    xt_Head.sid = 0;
    xt_Head.did = 0;
    xt_Head.len = 0;

    return true;
  }

  /**
   * 获取当前帧的数据
   * 
   * @return 当前帧的数据
   */
  public byte[] getData()
  {
    return mSendPacket != null ? mSendPacket.getData() : null;
  }

  /**
   * 获取当前帧的大小
   * 
   * @return 当前帧数据大小
   */
  public int getDataSize()
  {
    return m_nRealSendLen;
  }

  /**
   * size only guards against empty input, because encodePacket encrypts the whole buffer array.
   * The ciphertext must fit in 64 KB minus the header size, since that is the size of its scratch
   * array.
   */
  public boolean encodeBuffer(byte bflag, short uCMDID, byte[] buffer, int size, int nSourceID, int nDestinationID, short iSeq)
  {
    if (buffer == null || size <= 0)
    {
      return false;
    }
    
    int nHeadSize = TypeDefine.XT_HEAD.getSize();
    int nNewSize = MAX_BUFFER_SIZE - nHeadSize;

    byte[] newbuffer = new byte[nNewSize];

    int len = encodePacket(buffer, newbuffer);
    if (len == 0)
    {
      
      DataCenterLog.e(TAG,  "encodePacket fail!");
      return false;
    }
    else
    {
      TypeDefine.XT_HEAD xt_Head = new TypeDefine.XT_HEAD();
      initHead(xt_Head);

      // 封装网络收发对象处理
      xt_Head.flag1 = TypeDefine.XT_HEAD.FLAG_1;
      xt_Head.flag2 = TypeDefine.XT_HEAD.FLAG_2;
      xt_Head.type = bflag;
      xt_Head.seq = iSeq;
      xt_Head.cmd = uCMDID;
      xt_Head.sid = nSourceID;
      xt_Head.did = nDestinationID;
      // len is the ciphertext length, not the plaintext size. Receivers use it to find where the
      // packet ends.
      xt_Head.len = len;

      mSendPacket = new SendPacketOper(TypeDefine.XT_HEAD.getSize() + len);
      mSendPacket.writeHead(xt_Head);

      mSendPacket.writePacket(newbuffer, len); //write data

      m_nRealSendLen = xt_Head.len + nHeadSize;

      // This cross-checks the computed packet length against the bytes the SendPacketOper actually
      // holds. A mismatch is reported as failure, so no packet with a wrong length is returned as
      // a success.
      if (m_nRealSendLen != (mSendPacket.getSize()))
      {
        
        DataCenterLog.e(TAG, "m_nRealSendLen = " + m_nRealSendLen + ", sendPacket.getSize() = " + mSendPacket.getSize());
        return false;
      }

      return true;
    }

  }

  /**
   * 加密
   * @param buffer => 明文缓冲区
   * @param newbuffer => 存放密文缓冲区
   * @return 生成的密文大小，若出错则返回0
   */
  private int encodePacket(byte[] buffer, byte[] newbuffer)
  {
    int len = 0;
    
    if (buffer == null || newbuffer == null)
    {
      return 0;
    }

    try
    {

      // Any exception from encryption is caught and leaves len at 0, which encodeBuffer treats as
      // failure.
      len = EncryptUntils.encrypt(buffer, newbuffer);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.d(TAG,"加密出错了，查看是不是teaKey不正确？");
    }
    
    return len;
  }
}
