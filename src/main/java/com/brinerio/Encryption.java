// Deterministic AES-256-GCM: the nonce is an HMAC of the text (stored in front), so equal texts give equal bytes.
package com.brinerio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    /**
     * Key material is the key and the second string joined by a NUL, so ("ab","c") and ("a","bc")
     * differ; a null second counts as empty.
     */
    private final String s;

    public Encryption(String key, String second) {
        s = key + "\0" + (second == null ? "" : second);
    }

    private static byte[] sha(String t) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(t.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] run(int mode, byte[] b, int off, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The AES key is SHA-256 of s, 32 bytes and so AES-256; only the first 12 bytes of iv
        // become the nonce, and a 128-bit tag is appended to the output.
        c.init(mode, new SecretKeySpec(sha(s), "AES"), new GCMParameterSpec(128, iv, 0, 12));
        return c.doFinal(b, off, b.length - off);
    }

    public byte[] encrypt(String text) throws Exception {
        byte[] p = text.getBytes(StandardCharsets.UTF_8);
        Mac m = Mac.getInstance("HmacSHA256");
        // The nonce HMAC is keyed with SHA-256 of "iv" + s, a different key from the cipher's.
        m.init(new SecretKeySpec(sha("iv" + s), "HmacSHA256"));
        // The output is the 12-byte nonce followed by ciphertext and tag, so a 10-byte text gives
        // 12 + 10 + 16 = 38 bytes, or 76 hex characters.
        byte[] iv = m.doFinal(p), c = run(Cipher.ENCRYPT_MODE, p, 0, iv), out = Arrays.copyOf(iv, 12 + c.length);
        System.arraycopy(c, 0, out, 12, c.length);
        return out;
    }

    public byte[] decrypt(String hex) throws Exception {
        byte[] b = hexToBytes(hex);
        // The first 12 bytes are the nonce and the rest is decrypted; a wrong key or a changed
        // byte makes doFinal throw.
        return run(Cipher.DECRYPT_MODE, b, 12, b);
    }

    public static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] hexToBytes(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
