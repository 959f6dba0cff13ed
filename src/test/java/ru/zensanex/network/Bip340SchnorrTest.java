/*
 * Checks Bip340Schnorr against BIP-340 test vectors 0 and 1 for public key derivation, signing
 * with given auxiliary randomness, and verification. It also checks that a signature made with
 * freshly generated keys stops verifying after one bit of its message changes.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Bip340SchnorrTest {
    private static final HexFormat HEX = HexFormat.of();

    // BIP-340 test vectors 0 and 1: secret key, public key, aux_rand, message, signature
    private static final String[][] VECTORS = {
            {"0000000000000000000000000000000000000000000000000000000000000003",
                    "F9308A019258C31049344F85F89D5229B531C845836F99B08601F113BCE036F9",
                    "0000000000000000000000000000000000000000000000000000000000000000",
                    "0000000000000000000000000000000000000000000000000000000000000000",
                    "E907831F80848D1069A5371B402410364BDF1C5F8307B0084C55F1CE2DCA821525F66A4A85EA8B71E482A74F382D2CE5EBEEE8FDB2172F477DF4900D310536C0"},
            {"B7E151628AED2A6ABF7158809CF4F3C762E7160F38B4DA56A784D9045190CFEF",
                    "DFF1D77F2A671C5F36183726DB2341BE58FEAE1DA2DECED843240F7B502BA659",
                    "0000000000000000000000000000000000000000000000000000000000000001",
                    "243F6A8885A308D313198A2E03707344A4093822299F31D0082EFA98EC4E6C89",
                    "6896BD60EEAE296DB48A229FF71DFE071BDE413E6D43F917DC8DCF8C78DE33418906D11AC976ABCCB20B091292BFF4EA897EFCB639EA871CFA95F6DE339E4B0A"},
    };

    @Test
    void signingMatchesThePublishedVectorsAndVerifies() {
        // Columns are secret key, public key, aux_rand, message and signature, as the comment
        // above VECTORS lists.
        for (String[] vector : VECTORS) {
            byte[] secretKey = HEX.parseHex(vector[0]);
            byte[] publicKey = HEX.parseHex(vector[1]);
            byte[] message = HEX.parseHex(vector[3]);
            byte[] signature = HEX.parseHex(vector[4]);
            // The public key derived from the secret key must equal the published one byte for
            // byte.
            assertArrayEquals(publicKey, Bip340Schnorr.getPublicKey(secretKey));
            // With aux_rand fixed, the signature depends only on key, message and aux, so it must
            // match the published bytes exactly.
            assertArrayEquals(signature, Bip340Schnorr.sign(secretKey, message, HEX.parseHex(vector[2])));
            assertTrue(Bip340Schnorr.verify(publicKey, message, signature));
        }
    }

    @Test
    void aTamperedMessageIsRefused() {
        // Random keys, so this case does not depend on the vectors' keys.
        Bip340Schnorr.KeyPair keys = Bip340Schnorr.generateKeyPair();
        byte[] message = HEX.parseHex(VECTORS[1][3]);
        // Uses the two-argument sign overload, which takes no aux_rand.
        byte[] signature = Bip340Schnorr.sign(keys.privateKey(), message);
        assertTrue(Bip340Schnorr.verify(keys.publicKey(), message, signature));
        // Flips the lowest bit of the first byte, so the old signature must fail.
        message[0] ^= 1;
        assertFalse(Bip340Schnorr.verify(keys.publicKey(), message, signature));
    }
}
