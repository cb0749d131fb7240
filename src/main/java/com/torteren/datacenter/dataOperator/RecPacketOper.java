/*
 * Reads a little-endian packet in order from the first mSize bytes of mData, and mPosition moves
 * past each value read. readHead, readString and readPacket check the remaining length; when it is
 * short they return false and leave the position unchanged. readByte, readInt and readTime check
 * nothing, so callers must know enough bytes remain.
 */
package com.torteren.datacenter.dataOperator;

import com.torteren.datacenter.entity.TypeDefine;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * 接收报文的读取类(格式见DataOperator)
 */
public class RecPacketOper
{
    private byte[] mData;
    private int mSize;
    private int mPosition = 0;

    public RecPacketOper(byte[] data, int size)
    {
        mData = data;
        mSize = size;
    }

    public byte readByte()
    {
        return mData[mPosition++];
    }

    public int readInt()
    {
        int value = DataOperator.getInt(mData, mPosition);
        mPosition += 4;
        return value;
    }

    public boolean readTime(Calendar time)
    {
        short year = DataOperator.getShort(mData, mPosition);
        mPosition += 2;
        // Arguments are evaluated left to right, so the bytes are read as month, day, hour, minute
        // and second; the stored 1-12 month becomes Calendar's 0-based value.
        time.set(year, readByte() - 1, readByte(), readByte(), readByte(), readByte());
        return true;
    }

    /**
     * 宽字符串: 2字节字符数 + UTF-16LE
     */
    public boolean readSpecialStrW(StringBuffer sb)
    {
        return readString(sb, 2, StandardCharsets.UTF_16LE);
    }

    /**
     * 窄字符串: 2字节字节数 + UTF-8
     */
    public boolean readSpecialStrA(StringBuffer sb)
    {
        return readString(sb, 1, StandardCharsets.UTF_8);
    }

    private boolean readString(StringBuffer sb, int unit, Charset charset)
    {
        if (mPosition + 2 > mSize)
        {
            return false;
        }
        // The unsigned length is multiplied by the unit: a wide string with length 3 takes 6
        // bytes, and the cursor moves 8.
        int len = (DataOperator.getShort(mData, mPosition) & 0xffff) * unit;
        if (mPosition + 2 + len > mSize)
        {
            return false;
        }
        sb.append(new String(mData, mPosition + 2, len, charset));
        mPosition += 2 + len;
        return true;
    }

    /**
     * 读取包头, 校验协议标识 FA FB
     */
    public boolean readHead(TypeDefine.XT_HEAD head)
    {
        if (mPosition + TypeDefine.XT_HEAD.getSize() > mSize || mData[mPosition] != TypeDefine.XT_HEAD.FLAG_1
                || mData[mPosition + 1] != TypeDefine.XT_HEAD.FLAG_2)
        {
            return false;
        }
        head.flag1 = readByte();
        head.flag2 = readByte();
        head.type = readByte();
        head.ver = readByte();
        // cmd and seq are read at fixed offsets, and the cursor then moves past both.
        head.cmd = DataOperator.getShort(mData, mPosition);
        head.seq = DataOperator.getShort(mData, mPosition + 2);
        mPosition += 4;
        head.sid = readInt();
        head.did = readInt();
        head.len = readInt();
        return true;
    }

    public boolean readPacket(byte[] buffer, int len)
    {
        if (len < 0 || mPosition + len > mSize)
        {
            return false;
        }
        // buffer must hold at least len bytes; the copy starts at its index 0.
        System.arraycopy(mData, mPosition, buffer, 0, len);
        mPosition += len;
        return true;
    }
}
