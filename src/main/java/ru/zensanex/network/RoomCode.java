/*
 * Creates, normalizes, validates and pulls out eight-symbol room codes drawn from a fixed alphabet
 * and shown as two four-symbol halves joined by a hyphen. Every public entry point runs its input
 * through normalize first, so spaces, separators and letter case never change the result. Of the
 * methods, only isValid checks membership; format just regroups.
 */
package ru.zensanex.network;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RoomCode {
    public static final int RAW_LENGTH = 8;
    /**
     * Counts the hyphen that format inserts, e.g. ABCD-EFGH is 9 characters.
     */
    public static final int FORMATTED_LENGTH = RAW_LENGTH + 1;

    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Case-insensitive; finds two four-symbol runs with an optional space, hyphen or underscore
     * between them. Each match must be fenced by a non-alphabet character or the edge of the text,
     * so longer runs do not match.
     */
    private static final Pattern EMBEDDED_CODE_PATTERN = Pattern.compile(
            "(?i)(?:^|[^A-HJ-NP-Z2-9])([A-HJ-NP-Z2-9]{4})[\\s\\-_]?([A-HJ-NP-Z2-9]{4})(?:[^A-HJ-NP-Z2-9]|$)"
    );

    private RoomCode() {
    }

    public static String generate() {
        StringBuilder result = new StringBuilder(RAW_LENGTH);

        for (int index = 0; index < RAW_LENGTH; index++) {
            result.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }

        return format(result.toString());
    }

    public static String normalize(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    public static String format(String value) {
        String normalized = normalize(value);

        if (normalized.length() <= 4) {
            return normalized;
        }

        // Keeps at most RAW_LENGTH symbols: "abcd efgh jk" normalizes to ABCDEFGHJK and formats as
        // ABCD-EFGH.
        return normalized.substring(0, 4) + "-" + normalized.substring(4, Math.min(normalized.length(), RAW_LENGTH));
    }

    public static boolean isValid(String value) {
        if (value == null) {
            return false;
        }

        String normalized = normalize(value);

        if (normalized.length() != RAW_LENGTH) {
            return false;
        }

        for (int index = 0; index < normalized.length(); index++) {
            if (ALPHABET.indexOf(normalized.charAt(index)) < 0) {
                return false;
            }
        }

        return true;
    }

    public static String extract(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }

        // Tries the whole text first, so "ab cd-ef gh" is accepted. The pattern searches the raw
        // text only when that fails, e.g. "join abcd-efgh now" yields ABCD-EFGH.
        String normalized = normalize(text);

        if (isValid(normalized)) {
            return format(normalized);
        }

        Matcher matcher = EMBEDDED_CODE_PATTERN.matcher(text);

        if (matcher.find()) {
            String candidate = matcher.group(1) + matcher.group(2);

            if (isValid(candidate)) {
                return format(candidate);
            }
        }

        return null;
    }
}
