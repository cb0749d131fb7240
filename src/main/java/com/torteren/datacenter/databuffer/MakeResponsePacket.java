/*
 * Turns decrypted response payloads into ACK entity objects by reading fields one after another
 * with a RecPacketOper cursor. Because the reads are purely sequential, the order of calls must
 * match the byte layout the server sends. Any change to one read shifts every later field. Both
 * parsers return null for a null stream and map the protocol's success byte onto
 * BaseDefine.RET_SUCCESS.
 */
package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.dataOperator.RecPacketOper;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.entity.UserLoginOutACK;

import java.util.Calendar;

/**
 * 
 * CLASS NAME : MakeResponsePacket <br>
 * <br>
 * <b>功能：</b>此类为处理分析返回报文的处理类<br>
 * <b>用法：</b>客户端收到发送出去的数据通过此类来转换成封装类<br>
 * <br>
 */
public class MakeResponsePacket
{
    /**
     * 
     * @Title: LoginOffACKMake
     * @Description: 退出登录应答包处理
     * @param bStream
     * @return
     */
    public UserLoginOutACK makeLoginOffACKObj_0x0014(byte[] bStream)
    {
        if (null == bStream)
        {
            return null;
        }

        UserLoginOutACK logoffack = new UserLoginOutACK();
        RecPacketOper packet = new RecPacketOper(bStream, bStream.length);
        int result = packet.readByte();
        // A byte equal to TypeDefine.RET_SUCCESS becomes BaseDefine.RET_SUCCESS, and any other
        // code is kept unchanged as the error value.
        logoffack.mnRet = (result == TypeDefine.RET_SUCCESS ? BaseDefine.RET_SUCCESS : result);
        return logoffack;
    }

    /**
     * 
     * @Title: LoginACKMake
     * @Description: 登录应答包处理
     * @param bStream
     * @return
     */
    public UserLoginACK makeLoginACKObj_0x0012(byte[] bStream)
    {
        if (null == bStream)
        {
            return null;
        }

        UserLoginACK loginack = new UserLoginACK();
        RecPacketOper packet = new RecPacketOper(bStream, bStream.length);

        // The result byte is followed by the login time, the structure size, the user ID and then
        // the profile strings, in exactly this order.
        int result = packet.readByte();
        loginack.mnRet = (result == TypeDefine.RET_SUCCESS ? BaseDefine.RET_SUCCESS : result);
        Calendar timer = Calendar.getInstance();
        packet.readTime(timer);
        loginack.time = timer;
        loginack.cbSize = packet.readInt();
        loginack.userId = packet.readInt();
        // A single StringBuffer is reused for every string field. Each read is preceded by a
        // delete, so one value does not carry over into the next.
        StringBuffer sb = new StringBuffer();
        packet.readSpecialStrW(sb);
        loginack.nickName = sb.toString();
        loginack.sex = packet.readByte();
        loginack.isActive = packet.readByte();
        // A fresh Calendar is needed because the first one is already stored in loginack.time.
        // Reusing it would make time and activeDate the same object.
        timer = Calendar.getInstance();
        packet.readTime(timer);
        loginack.activeDate = timer;
        sb.delete(0, sb.length());
        packet.readSpecialStrW(sb);
        loginack.signature = sb.toString();
        sb.delete(0, sb.length());
        packet.readSpecialStrW(sb);
        loginack.photoId = sb.toString();
        loginack.cityId = packet.readInt();
        loginack.carId = packet.readInt();
        sb.delete(0, sb.length());
        packet.readSpecialStrW(sb);
        loginack.iconPhoto = sb.toString();
        sb.delete(0, sb.length());
        packet.readSpecialStrW(sb);
        loginack.carPhoto = sb.toString();
        sb.delete(0, sb.length());
        packet.readSpecialStrA(sb);
        loginack.mobileNo = sb.toString();
        sb.delete(0, sb.length());
        packet.readSpecialStrA(sb);
        loginack.email = sb.toString();
        sb.delete(0, sb.length());
        packet.readSpecialStrW(sb);
        loginack.carMame = sb.toString();
        sb.delete(0, sb.length());
        packet.readSpecialStrW(sb);
        loginack.nickNamepy = sb.toString();
        sb.delete(0, sb.length());
        packet.readSpecialStrA(sb);
        loginack.sn = sb.toString();
        loginack.role = packet.readInt();
        return loginack;
    }

}
