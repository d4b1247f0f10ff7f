/*
 * Hex digests of strings using MD5 or SHA-1 from the platform MessageDigest, selected by two int
 * constants. Both string methods delegate to MakeHashFromString.
 */
package com.dallario.tpan.util;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

	public static final int ALGORITHM_MD5 = 0x01;
	public static final int ALGORITHM_SHA1 = 0x02;

	public static String GenMD5FromString(String source) {
		return MakeHashFromString(source, ALGORITHM_MD5);
	}

	public static String GenSHA1FromString(String source) {
		return MakeHashFromString(source, ALGORITHM_SHA1);
	}

	/**
	 * Not implemented; always returns an empty string.
	 */
	public static String GenMD5FromFile(File file) {

		return "";
	}

	/**
	 * Not implemented; always returns an empty string.
	 */
	public static String GenSHA1FromFile(File file) {

		return "";
	}

	/**
	 * An unknown algorithm_type or an unavailable algorithm yields an empty string instead of an
	 * exception.
	 */
	private static String MakeHashFromString(String source, int algorithm_type) {
		String algorithm_string = null;
		if (algorithm_type == ALGORITHM_MD5) {
			algorithm_string = "MD5";
		} else if (algorithm_type == ALGORITHM_SHA1) {
			algorithm_string = "SHA1";
		}

        if (algorithm_string != null) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm_string);
                // getBytes() uses the platform default charset, so the digest of non-ASCII text
                // depends on that charset; on Android the default is UTF-8.
                md.update(source.getBytes());
                byte[] digest = md.digest();
                StringBuffer result = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // Masking with 0xFF stops negative bytes from sign-extending, so each byte
                    // prints as exactly two lower-case digits: -1 gives "ff". MD5 yields 32
                    // characters and SHA-1 yields 40.
                    result.append(String.format("%02x", 0xFF & digest[i]));
                }
                return result.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

		return "";
	}
}
