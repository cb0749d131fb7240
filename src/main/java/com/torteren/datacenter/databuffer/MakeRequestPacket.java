/*
 * Builds the outgoing request byte streams for heartbeat, logoff, login and position and sensor
 * uploads. Each builder returns null for rejected input, then writes its fields in order into a
 * SendPacketOper. The heartbeat, logoff and upload builders pass the payload to
 * NetProtocolLayer.createPacket, which adds the header and sequence number and encrypts it. The
 * upload builders zlib-compress the payload first. Both login builders return the bare payload,
 * without the header and encryption that createPacket adds.
 */
package com.torteren.datacenter.databuffer;

import android.text.TextUtils;

import com.torteren.datacenter.dataOperator.SendPacketOper;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.utils.ZLibUtils;

public class MakeRequestPacket
{
    /**
     * 
     * @Title: MakeHeartbeat
     * @Description: 构造心跳消息
     * @param userID
     * @return
     */
    public byte[] makeHeartbeatStreadm_0x0010(int userID)
    {
        // A zero user ID is rejected here, while the logoff builder below accepts zero and rejects
        // only negative IDs.
        if (0 == userID)
        {
            return null;
        }
        short uCMDID = BaseDefine.CMD_CLIENT_HEARTBEAT;
        // The payload is just the 4-byte user ID.
        SendPacketOper packet = new SendPacketOper(4);
        packet.write(userID);
        return NetProtocolLayer.getInstance().createPacket(uCMDID, packet.getData(), packet.getSize());
    }

    /**
     * 
     * @Title: LoginOutMake
     * @Description: 退出登陆包
     * @param userId
     * @param bSystemType
     * @return
     */
    public byte[] makeLoginOutStream_0x0013(int userId, byte bSystemType)
    {
        if (userId <= -1)
        {
            return null;
        }
        short uCMDID = BaseDefine.CMD_CLIENT_LOGOFF;
        // Capacity 5 is the 4-byte int user ID plus the 1-byte system type, written in that order.
        SendPacketOper packet = new SendPacketOper(5);
        packet.write(userId);
        packet.write(bSystemType);
        return NetProtocolLayer.getInstance().createPacket(uCMDID, packet.getData(), packet.getSize());
    }

    /**
     * 
     * @Title: makeLoginStram
     * @Description: 登录消息
     * @param userId
     * @param token
     * @param bSystemType
     * @return
     */
    @Deprecated
    public static byte[] makeLogin_0x0011(int userId, String token, byte bSystemType)
    {
        if (TextUtils.isEmpty(token))
        {
            return null;
        }
        // The size covers the int, the token and two single bytes, and is passed to SendPacketOper
        // as its size.
        int size = 4 + token.length() + 1 + 1;
        SendPacketOper packet = new SendPacketOper(size);
        if (packet.writeChar(token, 33) && packet.write(userId) && packet.write(bSystemType))
        {
            return packet.getData();
        }
        else
        {
            return packet.getData();
        }
        
    }

    /**
     * Writes the same leading fields as the deprecated overload (token, user ID, system type),
     * then the client description fields. Each empty or null description string is replaced by the
     * literal "unknow", so the server always receives every field. Writing stops at the first
     * write that reports failure.
     */
    public static byte[] makeLogin_0x0011(int userId, String token, byte bSystemType, String OS, String deviceName, String identity, String softVersion, String packageLastName)
    {
        if (TextUtils.isEmpty(token))
        {
            return null;
        }
        int size = 4 + token.length() + 1 + 1;
        SendPacketOper packet = new SendPacketOper(size);
        if (packet.writeChar(token, 33) && packet.write(userId) && packet.write(bSystemType) && packet.writeChar(TextUtils.isEmpty(OS) ? "unknow" : OS, 100)
                && packet.writeWchar(TextUtils.isEmpty(deviceName) ? "unknow" : deviceName) && packet.writeChar(TextUtils.isEmpty(identity) ? "unknow" : identity, 100)
                && packet.writeChar(TextUtils.isEmpty(softVersion) ? "unknow" : softVersion, 100) && packet.write(new byte[2])
                && packet.writeChar(TextUtils.isEmpty(packageLastName) ? "unknow" : packageLastName, 100))
        {
            return packet.getData();
        }
        else
        {
            return packet.getData();
        }

    }

    /**
     * 
     * @Title: makeUploadPosition_0x0015
     * @Description: 定位数据
     * @param SN
     * @param position
     * @return
     */
    public static byte[] makeUploadPosition_0x0015(String SN, byte[] position)
    {

        // A null or empty SN, or a null position array, yields null so that no request is built.
        if (TextUtils.isEmpty(SN) || position == null)
        {
            return null;
        }
        short uCMDID = BaseDefine.CMD_CLIENT_UPLOADPOSITION;
        SendPacketOper packet = new SendPacketOper(4 + SN.length() + position.length);
        // The layout is the SN field, then the position length as an int, then the raw position
        // bytes, so the receiver can tell how many bytes follow.
        packet.writeChar(SN, 19);
        packet.write(position.length);
        packet.write(position);
        
        byte[] ysData = packet.getData();
        // The whole payload, SN included, is compressed before createPacket encrypts and frames
        // it. The header length therefore counts the compressed, encrypted bytes, not the original
        // ones.
        byte[] newData = ZLibUtils.compress(ysData);
        
        System.out.println("+++++++++++++++++++++++++++++++++++++++");
        System.out.println("data.length = " + ysData.length + "++++++++++" + "newData.lenght = " + newData.length);
        System.out.println("+++++++++++++++++++++++++++++++++++++++");
        return NetProtocolLayer.getInstance().createPacket(uCMDID, newData, newData.length);
    }
    
    /**
     * 
     * @Title: makeUploadSensor_0x0017
     * @Description: 传感器GPS上报
     * @param SN
     * @param sensor
     * @return
     */
    public static byte[] makeUploadSensor_0x0017(String SN, byte[] sensor)
    {

        if (TextUtils.isEmpty(SN) || sensor == null)
        {
            return null;
        }
        short uCMDID = BaseDefine.CMD_CLIENT_UPLOADSERSON;
        SendPacketOper packet = new SendPacketOper(4 + SN.length() + sensor.length);
        packet.writeChar(SN, 19);
        packet.write(sensor.length);
        packet.write(sensor);
        
        byte[] ysData = packet.getData();
        byte[] newData = ZLibUtils.compress(ysData);
        
        System.out.println("+++++++++++++++++++++++++++++++++++++++");
        System.out.println("data.length = " + ysData.length + "++++++++++" + "newData.lenght = " + newData.length);
        System.out.println("+++++++++++++++++++++++++++++++++++++++");
        return NetProtocolLayer.getInstance().createPacket(uCMDID, newData, newData.length);
    }
}
