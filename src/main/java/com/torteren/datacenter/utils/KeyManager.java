/*
 * Implements a block cipher on pairs of unsigned 32-bit words held in longs, run for 16 rounds by
 * both callers, and a chained mode over byte arrays built on it. xEncryptWithKey frames the
 * message with a header, filler and seven zero bytes, packs it into words, and encrypts 8-byte
 * blocks with tinyEncrypt, feeding each block's input and output into the next. xDecryptWithKey
 * reverses that chain with tinyDecrypt and strips the framing. The packing helpers put four bytes
 * in each word, lowest byte first.
 */
package com.torteren.datacenter.utils;

public class KeyManager {
	/**
	 * Added to the round sum each round when encrypting and subtracted each round when decrypting;
	 * as a negative int it sign-extends, so each use is masked back to 32 bits.
	 */
	public static int TEA_DELTA = 0x9e3779b9;
	/**
	 * Equals TEA_DELTA << 4 cut to 32 bits, the same starting sum tinyDecrypt computes when power
	 * is 4.
	 */
	public static int TEA_SUM = 0xe3779b90;
	public static Long UIFILTER = Long.decode("0xffffffff");
	public static Short UBFILTER = Short.decode("0xff");

	/**
	 * Runs 1 << power rounds; plain needs two words and key four, or indexing throws.
	 */
	protected static long[] tinyEncrypt(long[] plain, long[] key, int power) {

		long sum = 0;
		int rounds = 1 << power;
		long[] crypt = new long[2];
		// read plain
		long y = plain[0];
		long z = plain[1];
		// set key
		long a = key[0];
		long b = key[1];
		long c = key[2];
		long d = key[3];
		// encode
		for (int i = 0; i < rounds; i++) {
			sum += TEA_DELTA;
			sum = sum & UIFILTER;
			// The shifted terms may carry bits above 32, but the mask on the next line keeps only
			// the low 32 bits of the sum, as unsigned 32-bit arithmetic would.
			y += ((z << 4) + a) ^ (z + sum) ^ ((z >> 5) + b);
			y = y & UIFILTER;
			z += ((y << 4) + c) ^ (y + sum) ^ ((y >> 5) + d);
			z = z & UIFILTER;
		}
		// write crypt
		crypt[0] = y;
		crypt[1] = z;
		return crypt;
	}

	public static long[] tinyDecrypt(long[] crypt, long[] key, int power) {
		long y;
		long z;
		int rounds = 1 << power;
		// Adding TEA_DELTA 2^power times equals shifting it left by power, so sum starts where
		// tinyEncrypt's loop ends and the rounds are undone in reverse order.
		long sum = TEA_DELTA << power;
		sum = sum & UIFILTER; // keep the sum as an unsigned 32-bit value
		long[] plain = new long[2];
		// read crypt
		y = crypt[0];
		y = y & UIFILTER;
		z = crypt[1];
		z = z & UIFILTER;
		// set key
		long a = key[0];
		long b = key[1];
		long c = key[2];
		long d = key[3];
		// decode
		for (int i = 0; i < rounds; i++) {
			z -= ((y << 4) + c) ^ (y + sum) ^ ((y >> 5) + d);
			z = z & UIFILTER;
			y -= ((z << 4) + a) ^ (z + sum) ^ ((z >> 5) + b);
			y = y & UIFILTER;
			sum -= TEA_DELTA;
			sum = sum & UIFILTER;
		}
		// write plain
		plain[0] = y;
		plain[1] = z;
		return plain;
	}

	public static byte[] xDecryptWithKey(byte[] crypt, byte[] key) {
		
		// 消息的解密算法
		if (crypt.length == 0 || key.length != 16) {
			return null; // 密钥格式错误
		}
		// Reached only with non-empty input and a 16-byte key; xEncryptWithKey output is always a
		// multiple of eight bytes, so it fills whole blocks.
		long[] tkey = byteToULong(key);
		long[] tcrypt = byteToULong(crypt);
		long[] tplain = new long[crypt.length / 4 + 1];
		int length = crypt.length;
		long[] pre_plain = new long[2];
		long[] c_buf = new long[2];
		// The first block has no predecessor, so it is decrypted directly and also becomes the
		// chaining value for the next block.
		long[] p_buf = tinyDecrypt(tcrypt, tkey, 4);
		pre_plain[0] = p_buf[0];
		pre_plain[1] = p_buf[1];
		tplain[0] = p_buf[0];
		tplain[1] = p_buf[1];

		// Each later block is XORed with the previous decrypted block, decrypted, then XORed with
		// the previous cipher block; a 16-byte input runs this loop once, at i = 2.
		for (int i = 2; i < length / 4; i = i + 2) {
			c_buf[0] = tcrypt[i] ^ pre_plain[0];
			c_buf[1] = tcrypt[i + 1] ^ pre_plain[1];
			p_buf = tinyDecrypt(c_buf, tkey, 4);
			pre_plain[0] = p_buf[0];
			pre_plain[1] = p_buf[1];
			tplain[i] = p_buf[0] ^ tcrypt[i - 2];
			tplain[i + 1] = p_buf[1] ^ tcrypt[i - 1];
		}
		long plain_len;

		int padLength = (ulongToByte(tplain)[0] & 0x7); // padding length which
														// the first byte of plain
														// text stores.
		length = (length / 4 + 1) * 4 - (padLength + 3);

		// Shifts the message to the front, dropping the one header byte and the padLength + 2
		// filler bytes.
		byte[] tplain1 = ulongToByte(tplain);
		for (int j = 0; j < length; j++) {
			tplain1[j] = tplain1[padLength + 3 + j];
		}

		// Also drops the seven trailing zero bytes: 16 input bytes with padLength 1 leave 16 - 4 -
		// 7 = 5.
		plain_len = crypt.length - (padLength + 3) - 7;

		byte[] plain1 = new byte[(int) plain_len];
		for (int j = 0; j < plain_len; j++) {
			plain1[j] = tplain1[j];
		}

		return plain1;

	}

	public static byte[] xEncryptWithKey(byte[] plain, byte[] key) {

        short[] pad = {173, 173, 173, 173, 173, 173, 173, 173, 173 };
		long[] tkey = byteToULong(key);
		long[] tplain = byteToULong(plain);
		int plain_len = plain.length;
		if (plain_len < 1)
			return null;
		long[] pre_plain = new long[2];
		long[] pre_crypt = new long[2];
		long[] p_buf = new long[2];
		
		// Picks padLength in 0..7 so the framed length is a multiple of eight: plain_len 5 gives
		// (5 + 10) % 8 = 7, so padLength is 1 and the length is 1 + 3 + 5 + 7 = 16 bytes.
		int padLength = ((plain_len + 10) % 8);
		
		
		
		if (padLength != 0) {
			padLength = (8 - padLength);
		} else {
			padLength = 0;
		}

		long length = padLength + 3 + plain_len + 7;
		long[] tcrypt = new long[(int) (length / 4)];
		short[] tcrypt2 = ulongToShort(tcrypt);
		// The low three bits of the header hold padLength, which decryption reads back with & 0x7.
		tcrypt2[0] = (short) (0xa8 | padLength);
		for (int j = 0; j < padLength + 2; j++)
			tcrypt2[j + 1] = pad[j];
		short[] tplain1 = ulongToShort(tplain);
		for (int j = 0; j < plain_len; j++) {

			tcrypt2[padLength + 3 + j] = tplain1[j];
		}
		for (int j = tcrypt2.length - 1; j > (tcrypt2.length - 8); --j)
			tcrypt2[j] = 0;

		tcrypt = byteToULong(tcrypt2);

		// Each block is XORed with the previous cipher block, encrypted, then XORed with the
		// previous pre-encryption block; both chain values start at zero.
		for (int i = 0; i < length / 4; i = i + 2) {
			p_buf[0] = tcrypt[i] ^ pre_crypt[0];
			p_buf[1] = tcrypt[i + 1] ^ pre_crypt[1];
			p_buf[1] = p_buf[1] & UIFILTER;
			long[] c_buf = tinyEncrypt(p_buf, tkey, 4);
			c_buf[0] = c_buf[0] & UIFILTER;
			c_buf[1] = c_buf[1] & UIFILTER;
			pre_crypt[0] = c_buf[0];
			tcrypt[i] = c_buf[0] ^ pre_plain[0];
			tcrypt[i + 1] = c_buf[1] ^ pre_plain[1];
			tcrypt[i] = tcrypt[i] & UIFILTER;
			tcrypt[i + 1] = tcrypt[i + 1] & UIFILTER;
			pre_crypt[0] = tcrypt[i];
			pre_crypt[1] = tcrypt[i + 1];
			pre_plain[0] = p_buf[0];
			pre_plain[1] = p_buf[1];

		}
		return ulongToByte(tcrypt);
	}

	/**
	 * Bytes 01 02 03 04 05 pack to 0x04030201 and 0x00000005, with the short tail zero-filled.
	 */
	public static long[] byteToULong(byte[] source) {
		// byte[4k] -> ulong[k]
		int sourlen = source.length;
		int turn = sourlen / 4;
		int remainder = sourlen % 4;
		int tarlen = turn + (remainder == 0 ? 0 : 1);
		if (remainder > 0) { // 补零操作
			byte[] temp = new byte[source.length + (4 - remainder)];
			for (int i = 0; i < temp.length; i++)
				if (i < source.length)
					temp[i] = source[i];
				else
					temp[i] = 0;
			source = temp;
		}
		long[] target = new long[tarlen];
		for (int i = 0; i < target.length; i++) {
			target[i] = Long.parseLong("0");
		}
		for (int turnIter = 0; turnIter < tarlen; turnIter++) {
			for (int iter = 0; iter < 4; iter++) {
				target[turnIter] <<= 8;
				short b = (short) source[turnIter * 4 + (3 - iter)];
				b = (short) (b & UBFILTER.shortValue());
				target[turnIter] += b;

			}
		}
		return target;
	}

	
      public static long[] byteToULong(short[] byteArray) {
    	     
          int padLength = byteArray.length % 4;
          if (padLength != 0) {
           padLength = 1 ;
          } else {
           padLength = 0;
          }

          long[] longArray = new long[byteArray.length / 4 + padLength];

          for (int i = 0; i < longArray.length; i++) {
           for (int j = 0; j < 4 && i*4+j < byteArray.length; j++) {
            short tmp = byteArray[i * 4 + j];
            tmp = (short) (tmp & UBFILTER.shortValue());
            longArray[i] = longArray[i] | (tmp << j * 8);
           }
          }

          return longArray;
         }

	
	
	public static byte[] ulongToByte(long[] longArray) {
		// ulong[] -> byte[]
		byte[] byteArray = new byte[longArray.length * 4];
		for (int i = 0; i < longArray.length; i++) {
			byteArray[i * 4] = (byte) (longArray[i] >> 0);
			byteArray[i * 4 + 1] = (byte) (longArray[i] >> 8);
			byteArray[i * 4 + 2] = (byte) (longArray[i] >> 16);
			byteArray[i * 4 + 3] = (byte) (longArray[i] >> 24);
		}

		return byteArray;
	}
	
	  /**
	   * Uses the same byte order as ulongToByte, but the byte cast makes values from 0x80 up
	   * negative; byteToULong(short[]) masks them back to eight bits.
	   */
	  public static short[] ulongToShort(long[] longArray) {
		    // ulong[] -> short[]
		    short[] byteArray = new short[longArray.length * 4];
		    for (int i = 0; i < longArray.length; i++) {
		     byteArray[i * 4] = (byte) (longArray[i] >> 0);
		     byteArray[i * 4 + 1] = (byte) (longArray[i] >> 8);
		     byteArray[i * 4 + 2] = (byte) (longArray[i] >> 16);
		     byteArray[i * 4 + 3] = (byte) (longArray[i] >> 24);
		    }

		    return byteArray;
		   }


}
