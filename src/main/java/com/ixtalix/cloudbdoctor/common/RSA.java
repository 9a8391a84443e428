/*
 * Encrypts a string with a built-in RSA public key using OAEP padding with SHA-1 and MGF1, and
 * returns the ciphertext as one unwrapped Base64 line.
 */
package com.ixtalix.cloudbdoctor.common;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 用服务器的RSA公钥加密验证码
 */
public class RSA {

	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCbVvOSQ4ksRGTgMCtIRIhuXaw+XDL5ZybUeouYw3Cak5/XBE2xKoKLraWD9RMxoNf+j1rWQ9rYZDj6Zr+CwWk5F9D3jo85tL16QP4UyiiJhZltPdaPijx1k/E95NbpZxhFCpn3cnRSgFfdoQ51ZE4yPXCTYk/uc6Px04raRYuCOwIDAQAB";

	/**
	 * @return 以公钥（OAEP填充）加密后的Base64文字
	 */
	public static String getEncryptToken(String text) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
		// RSA encrypts a single block, so text too long for one padded block makes doFinal throw,
		// and every exception here reaches the caller.
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
