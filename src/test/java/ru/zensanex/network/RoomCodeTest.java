/*
 * Covers room code generation, validation, normalization, formatting and extraction from free
 * text, including null and wrongly sized input.
 */
package ru.zensanex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RoomCodeTest {
    @Test
    void generatedCodesAreFormattedAndValidAndTypedOnesAreNormalized() {
        String code = RoomCode.generate();
        // The alphabet is A-H, J-N, P-Z and 2-9, so I, O, 0 and 1 never appear; codes are two
        // groups of four joined by a dash.
        assertTrue(code.matches("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}"), code);
        assertTrue(RoomCode.isValid(code));
        // Normalizing drops spaces and dashes and upper-cases, so " ab-cd efgh " gives the eight
        // bare characters.
        assertEquals("ABCDEFGH", RoomCode.normalize(" ab-cd efgh "));
        assertEquals("ABCD-EFGH", RoomCode.format("abcd_efgh"));
        // Input too short to split is only upper-cased and gets no dash.
        assertEquals("ABC", RoomCode.format("abc"));
        assertFalse(RoomCode.isValid("ABCD-EFG1"), "1 is not in the alphabet");
        // Nine characters fail even though every one is in the alphabet.
        assertFalse(RoomCode.isValid("ABCD-EFGHJ"));
        assertFalse(RoomCode.isValid(null));
    }

    @Test
    void aCodeIsExtractedFromSurroundingText() {
        // Extraction accepts a bare eight-character code and returns it formatted with the dash.
        assertEquals("K7QM-2XPR", RoomCode.extract("k7qm2xpr"));
        assertEquals("K7QM-2XPR", RoomCode.extract("Join my world! Code: k7qm-2xpr, see you"));
        assertNull(RoomCode.extract("hello"));
        assertNull(RoomCode.extract(null));
    }
}
