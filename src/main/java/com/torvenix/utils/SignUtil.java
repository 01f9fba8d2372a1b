/*
 * Streams a file through MD5 in 8 KB chunks and renders the 16-byte digest as 32 uppercase hex
 * characters. A lowercase checksum therefore needs a case-insensitive comparison.
 */
package com.torvenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件校验
 */
public class SignUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** 文件的 MD5（大写十六进制） */
    public static String getFileMD5ToString(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Writes the high nibble, then the low one: byte 0xA7 gives "A7". The & 0xF drops the
            // sign bits that >> copies in for negative bytes.
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
