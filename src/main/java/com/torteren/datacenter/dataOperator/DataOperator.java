package com.torteren.datacenter.dataOperator;

/**
 * 报文数据的读写
 * 字节序: 小端(低字节在前)
 * 宽字符串(W): 2字节长度(字符数) + UTF-16LE字符
 * 窄字符串(A): 2字节长度(字节数) + 字节(UTF-8)
 * 定长字符串(writeChar): 字节(UTF-8)不足补0
 * 时间: 2字节年 + 月(1-12) 日 时 分 秒 各1字节
 */
public class DataOperator
{
    public static int getInt(byte[] bStream, int offset)
    {
        return (bStream[offset] & 0xff) | ((bStream[offset + 1] & 0xff) << 8)
                | ((bStream[offset + 2] & 0xff) << 16) | ((bStream[offset + 3] & 0xff) << 24);
    }

    public static short getShort(byte[] bStream, int offset)
    {
        return (short) ((bStream[offset] & 0xff) | ((bStream[offset + 1] & 0xff) << 8));
    }

    public static void putInt(byte[] bStream, int offset, int value)
    {
        putShort(bStream, offset, (short) value);
        putShort(bStream, offset + 2, (short) (value >> 16));
    }

    public static void putShort(byte[] bStream, int offset, short value)
    {
        bStream[offset] = (byte) value;
        bStream[offset + 1] = (byte) (value >> 8);
    }
}
