package com.renlavan.mylib.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {

	/**
	 * SHA1withRSA签名。privateKey is a Base64 PKCS#8 key; the signature is returned as Base64
	 * without line breaks, or "" when signing fails (the payment is then refused as unsigned).
	 */
	public static String sign(String content, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key);
			s.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
