package de.dortedex.lpsmanager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash of a user password. The stored user key is this hash, and the password check hashes the
 * typed text and compares it with the stored one.
 */
public class shaHash
{
    /**
     * SHA-256 of the text's UTF-8 bytes as lowercase hex, 64 characters.
     */
    public static String getSHAHash( String text)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
