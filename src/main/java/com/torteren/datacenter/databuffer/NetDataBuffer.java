/*
 * Reassembles complete protocol packets from a stream of network chunks that may split or merge
 * packets. Each chunk is appended to a byte buffer guarded by mLock, and whole packets are cut off
 * its front by reading the header length. Each packet is handed to OnLineManager.onTransactData,
 * and any trailing partial packet is moved to the start of the buffer to wait for the next chunk.
 * Whenever the data cannot be trusted (overflow, bad header, oversized length), the buffer is
 * emptied by resetting the cursor.
 */
package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.dataOperator.RecPacketOper;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.network.OnLineManager;
import com.torteren.datacenter.utils.DataCenterLog;

/**
 * 
 * CLASS NAME : NetDataBuffer <br>
 * <br>
 * <b>功能：</b>接收网络线程，收到的平缓加密数据进行缓冲处理<br>
 * <b>用法：</b>接收网络的数据通过该类进行处理，此类为了防止网络迟钝和拆包而实现数据拼包的功能。<br>
 * <br>
 */

public class NetDataBuffer
{
  private static final String TAG = "NetDataBuffer";
  
  private static final int MAX_NETPACKBUFFER_SIZE = 1024 * 64;
    
  private byte[] mBuffer;
  /**
   * Number of valid bytes at the front of mBuffer, which are waiting to form a complete packet.
   */
  private int mCursorPosition = 0;
  private Object mLock = new Object();
  /**
   * 平台接口对象
   */
  private OnLineManager mClient;
  
  public NetDataBuffer(OnLineManager client)
  {
      mCursorPosition = 0;
      // The array is 1.25 times the 64 KB limit, but dealBuffer never lets the cursor pass
      // MAX_NETPACKBUFFER_SIZE.
      mBuffer = new byte[MAX_NETPACKBUFFER_SIZE + MAX_NETPACKBUFFER_SIZE / 4];
      mClient = client;
  }
  
  public void resetBufferPosition()
  {
      synchronized (mLock)
      {
          mCursorPosition = 0;
      }
      
  }
  
  /**
   * Returns false and drops all buffered data when the input is empty, when adding it would pass
   * 64 KB, or when a header is bad. Example: the buffer is empty and 100 bytes arrive, where the
   * first packet's header plus length totals 60 and the next declares 70. The first 60 bytes are
   * dispatched, leaving uStartPosition 60 and uSize 40. Since 40 < 70 the loop stops, the cursor
   * becomes 40, and bytes 60 to 99 are moved to the front.
   */
  public  boolean dealBuffer(byte[] buffer, int nDataSize)
  {
      
    synchronized (mLock)
    {
    
      if ((buffer == null) || (nDataSize <= 0))
      {
        
        return false;
      }
      
      if ((mCursorPosition + nDataSize) > MAX_NETPACKBUFFER_SIZE)
      {
        mCursorPosition = 0;
        return false;
      }
      
      System.arraycopy(buffer, 0, mBuffer, mCursorPosition, nDataSize);
      
      mCursorPosition += nDataSize;
      
      int uStartPosition = 0;
      int uSize = mCursorPosition;
      
      // At least a full header must be present before its length field can be read.
      while (uSize >= TypeDefine.XT_HEAD.getSize())
      {
        TypeDefine.XT_HEAD xt_Head = new TypeDefine.XT_HEAD();
        if (!getHead(mBuffer, uStartPosition, xt_Head)) 
        {
          mCursorPosition = 0;
          DataCenterLog.e(TAG,  "getHead fail!");
          return false;
        }
        
        
        // The header's len field counts only the body, so the header size is added to get the full
        // packet length.
        int uCurPackSize = xt_Head.len + TypeDefine.XT_HEAD.getSize();
        if (uCurPackSize > MAX_NETPACKBUFFER_SIZE)
        {
            mCursorPosition = 0;
          DataCenterLog.e(TAG,  "xt_Head is error! len:"+uCurPackSize);
          return false;
        }
        
        // If the packet is incomplete, the loop stops and its bytes stay buffered for the next
        // call.
        if (uCurPackSize > 0 && uSize >= uCurPackSize)
        {
            DataCenterLog.d(TAG,  "uCurPackSize len:"+uCurPackSize);
          // Each dispatched packet is an independent copy, because mBuffer is overwritten by the
          // compaction below and by later chunks.
          byte[] data = new byte[uCurPackSize];
          
          System.arraycopy(mBuffer, uStartPosition, data, 0, uCurPackSize);
          
          if (mClient != null)
          {
            mClient.onTransactData(data);
          }
          
          uStartPosition += uCurPackSize;
          uSize -= uCurPackSize;
        }
        else
        { 
          break;
        }
        
      }
      
      mCursorPosition -= uStartPosition;
      
      if (mCursorPosition > MAX_NETPACKBUFFER_SIZE)
      {
        mCursorPosition = 0;
        DataCenterLog.e(TAG, "datapacket is error!");
      }
      else
      {
        // This moves the unconsumed tail to the start of the buffer, so the next chunk is appended
        // directly after it.
        System.arraycopy(mBuffer, uStartPosition, mBuffer, 0, uSize);
      }
    }
    return true;
  }
  
  private boolean getHead(byte[] buffer, int startPosition, TypeDefine.XT_HEAD head)
  {
    
    if (buffer == null) return false;
    
    try
    {
      int len = TypeDefine.XT_HEAD.getSize();
        
        byte[] bHead = new byte[len];
        
        // The header bytes are copied out so that RecPacketOper parses from offset 0. An
        // out-of-range copy throws, which is caught and reported as false.
        System.arraycopy(buffer, startPosition, bHead, 0, len);
        
        RecPacketOper packet = new RecPacketOper(bHead, bHead.length);
        
        return packet.readHead(head);
        
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    
    return false;
  }
}
