package com.renlavan.mylib.push;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts data sent by the server: Base64 text of AES/ECB/PKCS5Padding cipher text. The AES-128
 * key is the UTF-8 bytes of the key string, padded with zero bytes or cut to 16 bytes.
 */
public class AESUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final SecretKeySpec key;

	private AESUtil(String keyString) {
		key = new SecretKeySpec(Arrays.copyOf(keyString.getBytes(UTF8), 16), "AES");
	}

	public static AESUtil getInstance(String key) {
		return new AESUtil(key);
	}

	/**
	 * 读取Base64文本，解密后返回UTF-8字符串
	 */
	public String decryptBase64(InputStream in) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			bos.write(buf, 0, n);
		}
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key);
		return new String(c.doFinal(Base64.decode(bos.toByteArray(), Base64.DEFAULT)), UTF8);
	}
}
