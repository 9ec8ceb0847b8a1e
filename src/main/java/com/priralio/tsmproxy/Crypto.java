/*
 * Provides helpers over hex, UTF-8 and Base64 encodings: an HMAC-SHA1 digest, AES/ECB encryption
 * returned as hex, and an AES/CBC decrypt. The encrypt chain wraps checked exceptions in
 * RuntimeException. The digest returns null on failure and the decrypt returns an empty string, so
 * callers must check those results.
 */
package com.priralio.tsmproxy;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";


	/**
	 * Both arguments are hex decoded by Util.hexToBytes, and the HMAC bytes come back through
	 * Util.bytesToHex.
	 */
	static String keyedDigestHexToHex(String keyHex, String msgHex) {
		SecretKeySpec key = new SecretKeySpec(Util.hexToBytes(keyHex), HMAC_SHA1_ALGORITHM);
		
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(key);
	
		    byte[] bytes = mac.doFinal(Util.hexToBytes(msgHex));
			return Util.bytesToHex(bytes);
		} catch (Exception e) {
			Util.loge("Crypto", "keyedDigest", e);
			return null;
		}
	}


    /**
     * The key must be 16, 24 or 32 bytes or init fails, and that failure surfaces as
     * RuntimeException. A fresh Cipher is built per call.
     */
    static Cipher newCipher(int encryptOrDecryptMode, byte[] bKey) {
        try {
            SecretKeySpec aesKey = new SecretKeySpec(bKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(encryptOrDecryptMode, aesKey);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    static Cipher newEncrypter(byte[] bkey) {
        return newCipher(Cipher.ENCRYPT_MODE, bkey);
    }

    /**
     * PKCS5 always pads 1 to 16 bytes, so 20 input bytes yield 32 bytes of ciphertext.
     */
    static byte[] encrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = newEncrypter(key);
            return cipher.doFinal(data);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    static String encryptToHex(byte[] key, byte[] data) {
        return Util.bytesToHex(encrypt(key, data));
    }

    static String encryptStrToHex(byte[] keySpec, String strData) {
        try {
            return encryptToHex(keySpec, strData.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The UTF-8 bytes of keyStr are the key itself, so a 16-character ASCII string gives a valid
     * 16-byte key.
     */
    static String encryptStrToHex(String keyStr, String strData) {
        try {
            byte[] keySpec = keyStr.getBytes("UTF8");
            return encryptStrToHex(keySpec, strData);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static String getCommonApiAuthKeyDecrypt(String key, String src)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // the first 16 key bytes serve as both the AES key and the IV
            byte[] iv = new byte[16];
            byte[] bKey = key.getBytes("UTF-8");
            // Copies at most 16 bytes, so a 10-byte key is followed by 6 zero bytes.
            System.arraycopy(bKey, 0, iv, 0, bKey.length > iv.length ? iv.length : bKey.length);

            SecretKeySpec keySpec = new SecretKeySpec(iv, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // Every failure, from bad Base64 to a padding error, becomes an empty string that
            // looks the same as an empty plaintext.
            byte[] bResult = cipher.doFinal(Base64.decode(src, Base64.DEFAULT));
            String strResult = new String(bResult, "UTF-8");

            return strResult;
        }
        catch (Exception e)
        {
            return "";
        }
    }

}
