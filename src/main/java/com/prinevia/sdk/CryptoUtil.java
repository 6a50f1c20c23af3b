/*
 * Two stateless helpers, one for RSA encryption with a server public key and one for HMAC-SHA256
 * signing. Each throws on a bad key or algorithm instead of returning a fallback.
 */
package com.prinevia.sdk;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	/** RSA-encrypts plain with the server's public key (X.509, Base64); the result is Base64. */
	public static String encrypt(String plain, String key) throws Exception {
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		// With PKCS#1 v1.5 padding, the input may be at most the key size minus 11 bytes, e.g. 245
		// UTF-8 bytes for a 2048-bit key; longer input throws.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/** HMAC-SHA256 of data under secret, in lower-case hex. */
	public static String sign(String data, String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
			// Masking with 0xff keeps negative bytes from sign-extending, so byte -1 prints "ff".
			// The result is always 64 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
