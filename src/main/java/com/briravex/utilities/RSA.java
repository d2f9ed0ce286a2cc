package com.briravex.utilities;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
	/**
	 * Reads a PKCS#8 key, either PEM ("-----BEGIN PRIVATE KEY-----") or bare base64, and closes
	 * the stream. Anything else throws.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream stream) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = stream.read(buffer)) != -1) bytes.write(buffer, 0, read);
		} finally {
			stream.close();
		}
		String text = bytes.toString("UTF-8").replaceAll("-----(BEGIN|END) [A-Z ]*KEY-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(text, Base64.DEFAULT)));
	}

	public static String rsaDecrypt(PrivateKey key, String base64Cipher) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(base64Cipher, Base64.DEFAULT)), "UTF-8");
	}
}
