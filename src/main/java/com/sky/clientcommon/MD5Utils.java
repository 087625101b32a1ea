/*
 * Computes MD5 digests of files and strings and SHA-256 digests of strings, returning each as
 * lowercase hex. Every digest passes through byteArrayToHexString, which emits two characters per
 * byte, so MD5 yields 32 characters and SHA-256 yields 64. On failure the methods log or print the
 * error and return an empty string rather than throwing.
 */
package com.sky.clientcommon;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**获取MD5码*/
public class MD5Utils{

	/**
	 * Indexed by a nibble value from 0 to 15.
	 */
	private final static String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7",
		"8", "9", "a", "b", "c", "d", "e", "f"};

    private static final String DIGEST_ALGORITHM_MD5 = "MD5";

    public static String getFileMD5(final File target) {
        String digest = "";
        // A null or missing file returns "", the same value as a read failure, so callers cannot
        // tell the two apart.
        if (target != null && target.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(target);
                MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM_MD5);
                byte[] buffer = new byte[1024];
                int len;
                // Reads in 1 KB chunks so a large file is never held in memory whole; read returns
                // -1 at end of stream.
                while ((len = fis.read(buffer, 0, 1024)) != -1) {
                    md.update(buffer, 0, len);
                }
                byte[] bytes = md.digest();
                digest = MD5Utils.byteArrayToHexString(bytes);
            } catch (FileNotFoundException e) {
                Log.w("ContentValues", "get file md5 failed. error: " + e.getMessage());
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                Log.w("ContentValues", "get file md5 failed. error: " + e.getMessage());
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
            } catch (IOException e) {
                Log.w("ContentValues", "get file md5 failed. error: " + e.getMessage());
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
            } finally {
                CommonUtils.silentClose(fis);
            }
        }
        return digest;
    }

    public static String getStringMD5(final String target) {
        String digest = "";
        if (CommonUtils.isStringInvalid(target))
            return digest;
        try {
            MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM_MD5);
            // getBytes uses the platform default charset, while getStringSha256 encodes as UTF-8,
            // so non-ASCII text may be hashed from different bytes by the two methods.
            byte[] bytes = md.digest(target.getBytes());
            digest = MD5Utils.byteArrayToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            Log.w("ContentValues", "get file md5 failed. error: " + e.getMessage());
            if (BuildConfig.DEBUG)
                e.printStackTrace();
        }
        return digest;
    }

	/**
	 * 转换字节数组为16进制字串
	 * @param bytes 字节数组
	 * @return 16进制字串
	 */
	private static String byteArrayToHexString(byte[] bytes){
		StringBuffer resultSb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++){
			resultSb.append(byteToHexString(bytes[i]));
		}
		return resultSb.toString();
	}

	/** 转换byte到16进制 */
	private static String byteToHexString(byte b){
		// Java bytes are signed, so adding 256 maps -1 to 255, giving d1 = 15 and d2 = 15, which
		// is "ff". A byte of 10 gives "0a", keeping the leading zero.
		int n = b;
		if (n < 0)
			n = 256 + n;
		int d1 = n / 16;
		int d2 = n % 16;
		return hexDigits[d1]+hexDigits[d2];
	}

    public static String getStringSha256(final String message){
        String digest = "";
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256 .update(message.getBytes(Charset.forName("UTF-8")));
            byte[] bytes = sha256.digest();
            digest = MD5Utils.byteArrayToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
}
