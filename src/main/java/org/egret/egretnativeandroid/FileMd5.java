/*
 * Hashes a file's bytes with MD5 in 1 KB reads and returns the digest as lowercase hex; any
 * exception is printed and yields an empty string.
 */
package org.egret.egretnativeandroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

class FileMd5 {

    /** The file's MD5 in hex, "" when it can't be read. */
    static String of(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int c;
            while ((c = is.read(buffer)) > 0) {
                md5.update(buffer, 0, c);
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : md5.digest()) {
                // Negative bytes also give two digits, e.g. -1 gives "ff", so a result is 32
                // characters.
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
