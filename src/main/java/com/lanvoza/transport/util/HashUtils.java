/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters.
 */
package com.lanvoza.transport.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils
{

    public static String getMD5(String text)
    {
        byte[] digest_md5 = new byte[0];
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(text.getBytes());
            digest_md5 = messageDigest.digest();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Signum 1 keeps the number non-negative, and toString(16) drops leading zeros: a digest
        // starting with byte 0x0f yields 31 characters and gets one "0" prepended. If MD5 is
        // unavailable the digest stays empty and the result is 32 zeros.
        BigInteger bigInt = new BigInteger(1, digest_md5);
        String hashMD5 = bigInt.toString(16);
        // Zero pad to the full 32 chars.
        while (hashMD5.length() < 32)
        {
            hashMD5 = "0" + hashMD5;
        }
        return hashMD5;
    }

}
