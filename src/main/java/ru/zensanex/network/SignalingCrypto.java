/*
 * Turns a room code into the two values both peers can compute alone. Each is a SHA-256 of a
 * distinct label plus the normalised code: one becomes a 32-byte AES key (also the HMAC key for
 * relay tickets), the other a hex topic. encrypt seals text with AES-GCM under a fresh random IV,
 * and decrypt splits that IV back off. Codes that normalise alike share both values.
 */
package ru.zensanex.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Room-code based encryption for signaling messages. The key and the topic
 * hash are derived from the code under different labels, so the public topic
 * reveals neither the code nor the key.
 */
final class SignalingCrypto {
    /**
     * 12 bytes is the standard GCM nonce length. The IV travels in front of the ciphertext.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * One shared generator; SecureRandom can be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private SignalingCrypto() {
    }

    static SecretKey deriveKey(String code) {
        // The 32-byte digest makes this an AES-256 key.
        return new SecretKeySpec(sha256("peerless-key:" + RoomCode.normalize(code)), "AES");
    }

    static String topicHash(String code) {
        // 64 hex characters.
        return HexFormat.of().formatHex(sha256("peerless-topic:" + RoomCode.normalize(code)));
    }

    static String encrypt(SecretKey key, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A fresh IV for every message, because repeating an IV under the same key breaks GCM.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Output layout: 12-byte IV, then the ciphertext, then the 16-byte tag, all in standard
        // Base64.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    static String decrypt(SecretKey key, String base64) throws GeneralSecurityException {
        // Malformed Base64 throws IllegalArgumentException here, which is unchecked, not a
        // GeneralSecurityException.
        byte[] data = Base64.getDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
        // A wrong key or altered data fails the tag check with AEADBadTagException.
        return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException impossible) {
            // Every Java platform must provide SHA-256, so this exception is not expected in
            // practice.
            throw new IllegalStateException(impossible);
        }
    }
}
