/*
 * Wraps KeyManager's chained cipher with the static teaKey, or a passed key string, turned into
 * bytes in the default charset. The int-returning variants copy the result into the caller's
 * array, which must be large enough to hold it, and return its length.
 */
package com.torteren.datacenter.utils;

public class EncryptUntils {
	public static String teaKey = "YOUR_TEA_KEY";

	// 加密
	public static int encrypt(byte[] plainByte,byte[] encryptByte){
		byte[] result = KeyManager.xEncryptWithKey(plainByte, teaKey.getBytes());
		System.arraycopy(result, 0, encryptByte, 0, result.length);
		return result.length;
	}
	
	public static byte[] encrypt(byte[] plainByte,String teaKey){
		return KeyManager.xEncryptWithKey(plainByte, teaKey.getBytes());
	}
	
	// 解密
	public static int decrypt(byte[] encryptByte,byte[] plainByte){
	
		byte[] result = KeyManager.xDecryptWithKey(encryptByte, teaKey.getBytes());
		System.arraycopy(result, 0, plainByte, 0, result.length);
		return result.length;
	}
}
