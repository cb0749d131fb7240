/*
 * Wire-format types for the socket protocol: a version pair, a seven-byte time value, send-retry
 * bookkeeping, buffer limits and the packet header XT_HEAD. XT_HEAD replaces default serialization
 * with writeObject and readObject, which emit and read nine fields in a fixed order. That field
 * order and the widths are the header layout, and getSize reports its byte count.
 */
package com.torteren.datacenter.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ClassName:TypeDefine
 * Description:所有类型定义的类
 */
public class TypeDefine {
	
	public static class _VERSION {
		public byte hi = 4;
		public byte lo = 4;
		
		/**
		 * The constructor is package-private, so only classes in this package can build a version,
		 * and it always overwrites the field initialisers of 4.
		 */
		_VERSION(byte byVersion_hi , byte byVersion_lo) {
			hi = byVersion_hi;
			lo = byVersion_lo;
		}
	}
	
	public static class __Time {
		public short wYear;
		public byte wMonth;
		public byte wDay;
		public byte wHour;
		public byte wMinute;
		public byte wSecond;
		
		public __Time() {
			wYear = 2010;
			wMonth = 0;
			wDay = 0;
			wHour = 0;
			wMinute = 0;
			wSecond = 0;
		}
		
		public void setTime(short year , byte month, byte day, 
				byte hour, byte minute, byte second){
			wYear = year;
			wMonth = month;
			wDay = day;
			wHour = hour;
			wMinute = minute;
			wSecond = second;
		}
		
		/**
		 * 7 bytes is a two-byte year plus five one-byte fields.
		 */
		public int getSize() {
			return 7;
		}
	}
	
	// 发包的超时机制
	public static class SendPacket {
		public int data_len;
		public int retry_times;
		public int tick_count;
	}
	public static final int BIG_ENDIAN = 1;
	public static final int LITTLE_ENDIAN = 2;

	public static final int RET_SUCCESS =0x00 ;	//操作成功
	public static final int MIN_VER = 1 ;

	// 缓冲区做多发送包和最多接收包的数据量
	public static final int MAX_SEND_DATA=64*1024;
	/**
	 * 64*1024 gives 65536 bytes for sending and 257*1024 gives 263168 bytes for receiving.
	 */
	public static final int MAX_RECV_DATA=257*1024;
	
	public static final int RET_NET_TIME_OUT = 0x20;	//网络超时
	
	public static class XT_HEAD implements Serializable{

		private static final long serialVersionUID = 1L;
		
		public static final byte VER_MMEDIA = 1;
		public byte flag1 = 0x0;
		public byte flag2 = 0x0;			//标志
		public byte type = 0x0;
		public byte ver = 0x0;				//版本
		public short cmd = 0x0;				//命令
		public short seq= 0x0;				//序号
		public int sid = 0x0;				//源址
		public int did = 0x0;				//目地
		public int len = 0x0;		
		
		public static final byte FLAG_1 = (byte) 0xFA;//协议标识
		public static final byte FLAG_2 = (byte) 0xFB;
		public static final int DID_SERVER = 0x00;
		public static final byte SID_SERVER = 0x00;
		
		public static final byte PLATFORM_TYPE = 2;
		/**
		 * Returns 20: four one-byte fields, two shorts (4 bytes) and three ints (12 bytes), in the
		 * same order writeObject writes them.
		 */
		public static int getSize(){
			int lnSize = 0 ;
			lnSize += 1 + 1 + 1; // flag1 flag2 type
			lnSize += 1; //ver
			lnSize += 2 + 2; //cmd + seq
			lnSize += 4 + 4 + 4; //sid + did + len
			return lnSize ;
		}
		
		/**
		 * Writes the FLAG_1 and FLAG_2 constants, not the flag1 and flag2 fields.
		 * ObjectOutputStream's primitive writes put multi-byte values in big-endian order.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException{
			out.writeByte(FLAG_1);
			out.writeByte(FLAG_2);
			out.writeByte(type);
			out.writeByte(ver);
			out.writeShort( cmd);
			out.writeShort( seq);
			out.writeInt( sid);
			out.writeInt( did);
			out.writeInt( len);	
		}
		
		/**
		 * Must read the same nine fields, in the same order and widths, as writeObject; a mismatch
		 * would shift every later field. The flag bytes are stored as read.
		 */
		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException{
			 flag1 = in.readByte();
			 flag2 = in.readByte();
			 type = in.readByte();
			 ver = in.readByte();
			 cmd = in.readShort();
			 seq= in.readShort();
			 sid = in.readInt();
			 did = in.readInt();
			 len = in.readInt();            
		}
	}
}
