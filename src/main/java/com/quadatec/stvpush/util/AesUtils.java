/*
 * Provides one lazily created AES cipher in CFB mode with a fixed key and IV. It encrypts byte
 * arrays and decrypts them either to a UTF-8 string or to raw bytes. Callers reach it through
 * getInstance, and every operation re-initialises the one shared Cipher before use, which is why
 * each method is synchronized on the instance.
 */
package com.quadatec.stvpush.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description AES加密、解密工具类
 */

public class AesUtils {
	private SecretKeySpec keyspec;
	private IvParameterSpec ivSpec;
	private Cipher cipher;
	private String transformation = "AES/CFB/NoPadding";

	public static AesUtils sInstance = null;

	/**
	 * If key decoding or cipher lookup throws here, the error is only logged and cipher stays
	 * null; later calls then throw inside their own try blocks and take their error paths.
	 */
	private AesUtils() {
		try {
			String pwd = "kMzSUWvaPRZ4vr/Z8YDpHQ==";
			byte[] key = Base64.decode(pwd, Base64.DEFAULT);
			cipher = Cipher.getInstance(transformation);
			keyspec = new SecretKeySpec(key, "AES");
			byte[] iv = { 0x07, 0x00, 0x0E, 0x01, 0x02, 0x04, 0x05, 0x09, 0x06, 0x03, 0x0D, 0x08, 0x0A, 0x0B, 0x0C,
					0x0F };
			ivSpec = new IvParameterSpec(iv);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Creates the instance on the first call; the synchronized keyword keeps two threads from each
	 * building one at the same time.
	 */
	public static synchronized AesUtils getInstance() {
		if (null == sInstance) {
			sInstance = new AesUtils();
		}
		return sInstance;
	}

	/**
	 * AES加密
	 * 
	 * @param content
	 *            要加密的原文
	 * @return 加密后的密文，出错返回原文；
	 */
	public synchronized byte[] encrypt(byte[] content) {
		try {
			// With NoPadding in CFB mode the output is the same length as the input, so 5 bytes in
			// gives 5 bytes out.
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivSpec);
			return cipher.doFinal(content);
		} catch (Exception e) {
			LogUtils.e(e);
			return content;
		}
	}

	/**
	 * AES解密，并返回字符串
	 * 
	 * @param cipherText
	 *            密文
	 * @return 解密后的原文，出错返回null
	 */
	public synchronized String decrypt(byte[] cipherText) {
		String content = null;
		try {
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivSpec);
			byte[] result = cipher.doFinal(cipherText);
			// This String constructor replaces malformed UTF-8 rather than throwing, so wrongly
			// decrypted bytes still yield a string instead of null.
			content = new String(result, "UTF-8");
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return content;
	}

	/**
	 * AES解密，返回byte数组
	 * 
	 * @param cipherText
	 *            密文
	 * @return 解密后的原文，出错返回null
	 */
	public synchronized byte[] decrypt2Array(byte[] cipherText) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, keyspec, ivSpec);
			return cipher.doFinal(cipherText);
		} catch (Exception e) {
			LogUtils.e(e);
		}
		return null;
	}
	
}
