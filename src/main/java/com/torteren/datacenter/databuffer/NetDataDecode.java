/*
 * Unwraps one received packet: it parses the header into the caller's XT_HEAD, reads exactly
 * head.len encrypted body bytes, and decrypts them with EncryptUntils. The decrypted bytes are
 * returned trimmed to their real length. Any failing step logs and returns null.
 */
package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.dataOperator.RecPacketOper;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.utils.DataCenterLog;
import com.torteren.datacenter.utils.EncryptUntils;

/**
 * 
 * CLASS NAME : NetDataDecode <br>
 * <br>
 * <b>功能：</b>收到数据进行解析<br>
 * <b>用法：</b>网络数据到达后继续进行解密处理，再将处理好的业务数据进行分发!<br>
 * <br>
 */
public class NetDataDecode
{
  /**
   * 定义时的加密域缓冲区大小
   */
  private final static int MAX_BUFFER_SIZE = 1024 * 64;
  private final static String TAG = "NetDataDecode";

  /**
   * 收到各包的解析
   * 
   * @param buffer
   *          待处理的二进制包
   * @param size
   *          包的大小
   * @param head
   *          封装的头结构
   * @return 解析后的数据,若出错则返回null
   */
  public byte[] getRealData(byte[] buffer, int size, TypeDefine.XT_HEAD head)
  {
    byte[] database = null;

    if (buffer == null || head == null || size <= 0)
    {
      return null;
    }
    DataCenterLog.d(TAG, "=============NetDataDecode start================");
    RecPacketOper recivePacket = new RecPacketOper(buffer, size);

    if (!recivePacket.readHead(head))
    {

      DataCenterLog.e(TAG, "recivePacket.readHead(xt_head) = false!");
      return null;
    }
    
    
    int encryDataLen = head.len;
    // The header's len field decides how many body bytes are read, so a header whose len exceeds
    // the bytes in buffer makes readPacket fail.
    byte[] encryData = new byte[encryDataLen];

    if (!recivePacket.readPacket(encryData, encryDataLen))
    {
      DataCenterLog.e(TAG, "read encryData fail!");
      return null;
    }


    // Plaintext is decrypted into a fixed 64 KB scratch array, and then only the len bytes
    // reported by decrypt are copied out.
    byte[] decodeData = new byte[MAX_BUFFER_SIZE];

    int len = EncryptUntils.decrypt(encryData, decodeData);

    // decrypt reports failure as a length of 0, so an empty plaintext is also treated as an error.
    if (len == 0)
    {
      DataCenterLog.e(TAG, "xTEADecryptWithKey fail!");
      return null;
    }
    database = new byte[len];

    System.arraycopy(decodeData, 0, database, 0, len);

    return database;
  }
}
