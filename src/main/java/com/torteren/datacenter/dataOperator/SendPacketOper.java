/*
 * Appends little-endian values at mPosition into a byte array that grows as needed, so every write
 * returns true. getData returns a copy trimmed to the bytes written. Unwritten space is zero
 * because the array only ever comes from new or Arrays.copyOf.
 */
package com.torteren.datacenter.dataOperator;

import com.torteren.datacenter.entity.TypeDefine;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 发送报文的写入类(格式见DataOperator), 写满时自动扩容
 */
public class SendPacketOper
{
    private byte[] mData;
    private int mPosition = 0;

    public SendPacketOper(int size)
    {
        mData = new byte[size];
    }

    private void grow(int len)
    {
        if (mPosition + len > mData.length)
        {
            // Grows to double the length, or to the exact need if that is larger: a length of 16
            // at position 14 writing an int needs 18 and becomes 32.
            mData = Arrays.copyOf(mData, Math.max(mData.length * 2, mPosition + len));
        }
    }

    public boolean write(int value)
    {
        grow(4);
        DataOperator.putInt(mData, mPosition, value);
        mPosition += 4;
        return true;
    }

    public boolean write(short value)
    {
        grow(2);
        DataOperator.putShort(mData, mPosition, value);
        mPosition += 2;
        return true;
    }

    public boolean write(byte value)
    {
        grow(1);
        mData[mPosition++] = value;
        return true;
    }

    public boolean write(byte[] buffer)
    {
        return writePacket(buffer, buffer.length);
    }

    /**
     * 定长字符串, 不足补0
     */
    public boolean writeChar(String str, int fixedLen)
    {
        byte[] b = str.getBytes(StandardCharsets.UTF_8);
        grow(fixedLen);
        // A string longer than fixedLen is cut to fixedLen bytes; a shorter one leaves the
        // remaining bytes as zero.
        System.arraycopy(b, 0, mData, mPosition, Math.min(b.length, fixedLen));
        mPosition += fixedLen;
        return true;
    }

    /**
     * 宽字符串: 2字节字符数 + UTF-16LE
     */
    public boolean writeWchar(String str)
    {
        // The prefix counts UTF-16 chars, and each takes 2 bytes, as readSpecialStrW expects.
        write((short) str.length());
        return write(str.getBytes(StandardCharsets.UTF_16LE));
    }

    public boolean writeHead(TypeDefine.XT_HEAD head)
    {
        // The field order matches readHead in RecPacketOper.
        write(head.flag1);
        write(head.flag2);
        write(head.type);
        write(head.ver);
        write(head.cmd);
        write(head.seq);
        write(head.sid);
        write(head.did);
        return write(head.len);
    }

    public boolean writePacket(byte[] buffer, int len)
    {
        grow(len);
        System.arraycopy(buffer, 0, mData, mPosition, len);
        mPosition += len;
        return true;
    }

    /**
     * @return 已写入的数据
     */
    public byte[] getData()
    {
        return Arrays.copyOf(mData, mPosition);
    }

    public int getSize()
    {
        return mPosition;
    }
}
