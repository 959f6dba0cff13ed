/*
 * Implements BIP-340 Schnorr key generation, signing and verification over secp256k1 with
 * BigInteger arithmetic in affine coordinates, where null stands for the point at infinity. Keys
 * and signatures are built from points that multiply and add produce, and from tagged SHA-256
 * hashes over 32-byte big-endian values that toBytes32 encodes. Key generation and signing negate
 * the private scalar when its point has odd y, and signing does the same for the nonce, so only x
 * coordinates are published. RANDOM is shared by generateKeyPair and the two-argument sign.
 */
package ru.zensanex.network;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Реализация схемы подписи Шнорра по стандарту BIP-340 (кривая secp256k1) на java.math.BigInteger.
 * Использует SHA-256 из java.security, без внешних зависимостей.
 */
public final class Bip340Schnorr {

    public record Point(BigInteger x, BigInteger y) {
        public boolean hasEvenY() {
            // A point whose y is null counts as not even.
            return y != null && !y.testBit(0);
        }
    }

    // Параметры элиптической кривой secp256k1
    public static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16);
    /**
     * Group order: every scalar is reduced mod N, and private keys must lie in [1, N-1].
     */
    public static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
    public static final BigInteger G_X = new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16);
    public static final BigInteger G_Y = new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16);
    public static final Point G = new Point(G_X, G_Y);

    /**
     * One generator shared by key generation and by the auxiliary data in sign.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * publicKey holds only the x coordinate, and privateKey may already be negated so that its
     * point has even y.
     */
    public record KeyPair(byte[] privateKey, byte[] publicKey) {}

    private Bip340Schnorr() {}

    /**
     * Генерирует пару из 32-байтового приватного ключа и 32-байтового открытого ключа.
     */
    public static KeyPair generateKeyPair() {
        byte[] priv = new byte[32];
        BigInteger d0;
        // Rejection sampling redraws until 1 ≤ d0 ≤ N-1, so the key is not biased by a mod N
        // reduction.
        do {
            RANDOM.nextBytes(priv);
            d0 = toBigInteger(priv);
        } while (d0.compareTo(BigInteger.ONE) < 0 || d0.compareTo(N.subtract(BigInteger.ONE)) > 0);

        Point p = multiply(d0, G);
        // Нормализация приватного ключа для четного y
        BigInteger d = p.hasEvenY() ? d0 : N.subtract(d0);
        // N-d0 gives the point with the same x and the other y, so the public key is the same
        // either way.
        return new KeyPair(toBytes32(d), toBytes32(p.x));
    }

    /**
     * Вычисляет 32-байтовый x-only открытый ключ из приватного ключа.
     */
    public static byte[] getPublicKey(byte[] privateKey) {
        // Unlike generateKeyPair this does not normalize, but d and N-d share an x coordinate, so
        // the result matches.
        BigInteger d0 = toBigInteger(privateKey);
        if (d0.compareTo(BigInteger.ONE) < 0 || d0.compareTo(N.subtract(BigInteger.ONE)) > 0) {
            throw new IllegalArgumentException("Private key out of range");
        }
        Point p = multiply(d0, G);
        if (p == null) throw new IllegalStateException("Generator point yielded null");
        return toBytes32(p.x);
    }

    /**
     * Подписывает сообщение 32-байтовым приватным ключом со случайными вспомогательными данными.
     */
    public static byte[] sign(byte[] privateKey, byte[] message) {
        byte[] aux = new byte[32];
        // Fresh aux data makes repeated signatures of one message differ, while each one still
        // verifies.
        RANDOM.nextBytes(aux);
        return sign(privateKey, message, aux);
    }

    /**
     * Deterministic for a given auxRand. The message may be any length and is hashed in full.
     */
    public static byte[] sign(byte[] privateKey, byte[] message, byte[] auxRand) {
        BigInteger d0 = toBigInteger(privateKey);
        if (d0.compareTo(BigInteger.ONE) < 0 || d0.compareTo(N.subtract(BigInteger.ONE)) > 0) {
            throw new IllegalArgumentException("Private key out of range");
        }
        if (auxRand == null || auxRand.length != 32) {
            throw new IllegalArgumentException("auxRand must be 32 bytes");
        }

        Point p = multiply(d0, G);
        if (p == null) throw new IllegalStateException("Point is at infinity");

        BigInteger d = p.hasEvenY() ? d0 : N.subtract(d0);
        // The normalized key is masked with the hash of auxRand before it enters the nonce hash.
        byte[] t = xor(toBytes32(d), taggedHash("BIP0340/aux", auxRand));

        // Генерация случайного числа k0 согласно спецификации BIP340
        byte[] nonceInput = new byte[64 + message.length];
        // Nonce input layout: t (32 bytes), then public x (32 bytes), then the message.
        System.arraycopy(t, 0, nonceInput, 0, 32);
        System.arraycopy(toBytes32(p.x), 0, nonceInput, 32, 32);
        System.arraycopy(message, 0, nonceInput, 64, message.length);

        // A zero nonce is rejected because 0·G is the point at infinity.
        BigInteger k0 = toBigInteger(taggedHash("BIP0340/nonce", nonceInput)).mod(N);
        if (k0.equals(BigInteger.ZERO)) {
            throw new IllegalStateException("Random nonce generation produced zero");
        }

        Point r = multiply(k0, G);
        if (r == null) throw new IllegalStateException("Nonce point is at infinity");

        // The nonce is negated so that R has even y, which verify requires.
        BigInteger k = r.hasEvenY() ? k0 : N.subtract(k0);

        // Вычисление challenge e
        byte[] challengeInput = new byte[64 + message.length];
        System.arraycopy(toBytes32(r.x), 0, challengeInput, 0, 32);
        System.arraycopy(toBytes32(p.x), 0, challengeInput, 32, 32);
        System.arraycopy(message, 0, challengeInput, 64, message.length);

        BigInteger e = toBigInteger(taggedHash("BIP0340/challenge", challengeInput)).mod(N);
        // s = k + e·d mod N, so sG = R + eP holds for the verifier.
        BigInteger s = k.add(e.multiply(d)).mod(N);

        // Signature layout: R.x in bytes 0–31, s in bytes 32–63.
        byte[] sig = new byte[64];
        System.arraycopy(toBytes32(r.x), 0, sig, 0, 32);
        System.arraycopy(toBytes32(s), 0, sig, 32, 32);
        return sig;
    }

    /**
     * Проверяет 64-байтовую подпись Шнорра BIP-340 для сообщения по x-only публичному ключу.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        // Malformed keys and signatures return false rather than throwing.
        if (publicKey == null || publicKey.length != 32 || signature == null || signature.length != 64) {
            return false;
        }

        BigInteger pX = toBigInteger(publicKey);
        if (pX.compareTo(P) >= 0) return false;

        // liftX picks the even-y point, matching the signer's normalization of d.
        Point p = liftX(pX);
        if (p == null) return false;

        byte[] rBytes = Arrays.copyOfRange(signature, 0, 32);
        byte[] sBytes = Arrays.copyOfRange(signature, 32, 64);

        BigInteger r = toBigInteger(rBytes);
        BigInteger s = toBigInteger(sBytes);

        if (r.compareTo(P) >= 0 || s.compareTo(N) >= 0) return false;

        byte[] challengeInput = new byte[64 + message.length];
        System.arraycopy(rBytes, 0, challengeInput, 0, 32);
        System.arraycopy(publicKey, 0, challengeInput, 32, 32);
        System.arraycopy(message, 0, challengeInput, 64, message.length);

        BigInteger e = toBigInteger(taggedHash("BIP0340/challenge", challengeInput)).mod(N);

        // R' = sG - eP
        Point sG = multiply(s, G);
        // -eP is computed as (N-e)·P because no point negation exists here.
        Point nMinusEP = multiply(N.subtract(e), p);
        Point rPoint = add(sG, nMinusEP);

        // A null rPoint is infinity, and a signature that yields it is rejected.
        return rPoint != null && rPoint.hasEvenY() && rPoint.x.equals(r);
    }

    /**
     * Вычисляет точку (x, y) на эллиптической кривой для заданного значения x, такую что y является четным (lift_x).
     */
    public static Point liftX(BigInteger x) {
        if (x.compareTo(P) >= 0) return null;

        BigInteger ySq = x.modPow(BigInteger.valueOf(3), P).add(BigInteger.valueOf(7)).mod(P);
        // For secp256k1, P ≡ 3 mod 4, so raising to (P+1)/4 gives a square root whenever one
        // exists.
        BigInteger y = ySq.modPow(P.add(BigInteger.ONE).divide(BigInteger.valueOf(4)), P);

        // When the squared result differs from ySq, no point has this x.
        if (!y.modPow(BigInteger.TWO, P).equals(ySq)) {
            return null;
        }

        return new Point(x, !y.testBit(0) ? y : P.subtract(y));
    }

    /**
     * Складывает две точки на эллиптической кривой secp256k1.
     */
    public static Point add(Point p1, Point p2) {
        // Null is the identity, so adding infinity returns the other point.
        if (p1 == null) return p2;
        if (p2 == null) return p1;
        // Equal x with different y means p2 = -p1, so the sum is infinity.
        if (p1.x.equals(p2.x) && !p1.y.equals(p2.y)) return null;

        BigInteger lambda;
        if (p1.equals(p2)) {
            // Doubling uses the tangent slope 3x²/(2y), which fits this curve because its a
            // coefficient is zero.
            lambda = BigInteger.valueOf(3).multiply(p1.x.modPow(BigInteger.TWO, P))
                    .multiply(BigInteger.TWO.multiply(p1.y).modInverse(P)).mod(P);
        } else {
            // Distinct points use the chord slope (y2-y1)/(x2-x1).
            lambda = p2.y.subtract(p1.y).multiply(p2.x.subtract(p1.x).modInverse(P)).mod(P);
        }

        BigInteger x3 = lambda.modPow(BigInteger.TWO, P).subtract(p1.x).subtract(p2.x).mod(P);
        BigInteger y3 = lambda.multiply(p1.x.subtract(x3)).subtract(p1.y).mod(P);
        return new Point(x3, y3);
    }

    /**
     * Умножает точку на кривой на скаляр (k * Point).
     */
    public static Point multiply(BigInteger k, Point p) {
        // Double-and-add from the lowest bit, and only bits 0–255 of k are read. For example, k=5
        // (binary 101) sets r=P at i=0, and at i=2 adds 4P, giving 5P.
        Point r = null;
        Point curr = p;
        for (int i = 0; i < 256; i++) {
            if (k.testBit(i)) {
                r = add(r, curr);
            }
            curr = add(curr, curr);
        }
        return r;
    }

    /**
     * Вычисляет хеш с тегами BIP0340 (taggedHash).
     */
    public static byte[] taggedHash(String tag, byte[] msg) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // Tagged hash is SHA-256(SHA-256(tag) ‖ SHA-256(tag) ‖ msg).
            byte[] tagHash = sha.digest(tag.getBytes(StandardCharsets.UTF_8));
            sha.reset();
            sha.update(tagHash);
            sha.update(tagHash);
            sha.update(msg);
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] xor(byte[] a, byte[] b) {
        // The output takes its length from a, and b must be at least that long.
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    public static BigInteger toBigInteger(byte[] bytes) {
        // Signum 1 reads the bytes as an unsigned big-endian number.
        return new BigInteger(1, bytes);
    }

    public static byte[] toBytes32(BigInteger n) {
        // toByteArray may add a leading zero sign byte or return fewer bytes. For example, 2^255
        // gives 33 bytes, and the last 32 are kept, while 1 gives one byte that is left-padded
        // with 31 zeros.
        byte[] raw = n.toByteArray();
        if (raw.length == 32) {
            return raw;
        }
        byte[] out = new byte[32];
        if (raw.length > 32) {
            System.arraycopy(raw, raw.length - 32, out, 0, 32);
        } else {
            System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
        }
        return out;
    }
}
