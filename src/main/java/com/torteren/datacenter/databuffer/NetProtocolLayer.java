/*
 * Serves as the single entry point for framing outgoing requests and reading fields from raw
 * headers. The createPacket overloads chain down to one method, which fills in the platform type,
 * destination 0, the next sequence number and the static userId as source. That method then uses a
 * NetDataEncode to encrypt the payload and add the header. The sequence counter is shared static
 * state guarded by seqMutex, and userId must be set before packets are built, because it is read
 * on every call.
 */
package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.dataOperator.DataOperator;
import com.torteren.datacenter.entity.TypeDefine;

/**
 * CLASS NAME : NetProtocolLayer<br>
 * <br>
 * <b>功能：</b>客户端协议入口类<br>
 * <b>用法：</b><br>
 */
public class NetProtocolLayer
{
    /**
     * 自己的用户ID
     */
    public static int userId = 0;
    /**
     * 车机SN号
     */
    public static String SN = "";
    /**
     * Java short arithmetic wraps, so after 32767 the next sequence value is -32768.
     */
    private static short packetSeq = 0;

    /**
     * 锁对象
     */
    private static Object seqMutex = new Object();
    private static NetProtocolLayer sDataPacketManager = null;

    /**
     * 单例入口
     */
    public static NetProtocolLayer getInstance()
    {
        if (sDataPacketManager == null)
        {
            sDataPacketManager = new NetProtocolLayer();
        }
        return sDataPacketManager;
    }

    /**
     * 私有化对象，防止外部调用
     */
    private NetProtocolLayer()
    {
        
    }

    /**
     * The increment and the read happen together under the lock, so two callers never receive the
     * same value unless the counter wraps or is reset. After a reset to 0, the first value handed
     * out is 1.
     */
    public static short getSendSeq()
    {
        short seq = 0;
        synchronized (seqMutex)
        {
            ++packetSeq;
            seq = packetSeq;
        }
        return seq;
    }

    public byte[] createPacket(short uCMDID, byte[] buffer, int size)
    {
        return this.createPacket(uCMDID, buffer, size, 0);
    }

    public byte[] createPacket(byte bFlag, short uCMDID, byte[] buffer, int size, int nDestinationID, short iSeq)
    {
        NetDataEncode dataPacket = new NetDataEncode();
        if (!dataPacket.encodeBuffer(bFlag, uCMDID, buffer, size, userId, nDestinationID, iSeq))
        {
            return null;
        }
        byte[] bPacket = dataPacket.getData();
        int nLen = dataPacket.getDataSize();
        byte[] bNewPacket = new byte[nLen];
        // This copies only the real packet length into an array of exactly that size for the
        // caller.
        System.arraycopy(bPacket, 0, bNewPacket, 0, nLen);
        return bNewPacket;
    }
    
    public byte[] createPacket(short uCMDID, byte[] buffer, int size, int nDestinationID)
    {
        return this.createPacket(TypeDefine.XT_HEAD.PLATFORM_TYPE, uCMDID, buffer, size, nDestinationID, getSendSeq());
    }
    
    public static int getCmdId(short cmd)
    {
        // Masking turns the signed short into its unsigned value, for example (short)0x8001, which
        // is -32767, becomes 32769.
        return (0xffff & cmd);
    }
    
    public static void ReSetSeq()
    {
        synchronized (seqMutex)
        {
            packetSeq = 0;
            return;
        }
    }
    
    /**
     * 
     * @Title: getDid
     * @Description: 获取包头中的目标ID
     * @param bStream
     * @return
     */
    public static int getDid(byte[] bStream)
    {
        // The header accessors read fixed byte offsets of a raw header: the command at 4, the
        // sequence at 6, the source ID at 8 and the destination ID at 12.
        return DataOperator.getInt(bStream, 12);
    }
    
    public static int getSid(byte[] bStream)
    {
        return DataOperator.getInt(bStream, 8);
    }

    public static short getSeq(byte[] bStream)
    {
        return DataOperator.getShort(bStream, 6);
    }

    public static short getCmd(byte[] bStream)
    {
        return DataOperator.getShort(bStream, 4);
    }
}
