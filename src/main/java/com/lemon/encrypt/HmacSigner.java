package com.lemon.encrypt;

import com.lemon.web.WebConfig;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the texts that the server hands to the browser and gets back (form settings, the login
 * cookie, a data source query), so that a changed text is refused. The key is the
 * webapp.sign_key setting, the same on every host that shares them; without it, a random key
 * of this process.
 */
public class HmacSigner {
	private static byte[] aKey = null;

	public static synchronized String sign(String sText) {
		try {
			if (aKey == null) {
				String sKey = WebConfig.getInstance().getValue("webapp.sign_key");
				aKey = sKey.length() > 0 ? sKey.getBytes("UTF-8") : new byte[32];
				if (sKey.length() == 0)
					new SecureRandom().nextBytes(aKey);
			}
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(aKey, "HmacSHA256"));
			byte[] aSign = mac.doFinal(sText.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < aSign.length; i++)
				sb.append(Integer.toHexString((aSign[i] & 0xff) | 0x100).substring(1));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean verify(String sText, String sSign) {
		return sSign != null && MessageDigest.isEqual(sign(sText).getBytes(), sSign.getBytes());
	}
}
