package com.melsatix.mission.base.util;

public class StringUtil {
    /**
     * Glob match where * stands for any run of characters, including none. The chunks between
     * stars must occur in order, and each search starts after the previous match. For example,
     * "a*c" matches "abc".
     */
    public static boolean matches(String text, String pattern) {
        String[] chunks = pattern.split("\\*");
        // a pattern made only of wildcards splits into no chunks and, like an empty one, matches
        // everything
        if (chunks.length == 0 || pattern.isEmpty()) {
            return true;
        }
        int textIndex;
        int i = 0;
        if (!chunks[i].equals("") && !text.startsWith(chunks[i])) {
            return false;
        }
        i = 1;
        // Consumes the leading chunk, which is empty when the pattern starts with *.
        String remainingText = text.substring(chunks[0].length());
        while (i < chunks.length) {
            textIndex = remainingText.indexOf(chunks[i]);
            if (textIndex == -1) {
                return false;
            }
            remainingText = remainingText.substring(textIndex + chunks[i].length());
            ++i;
        }
        // A trailing * lets anything follow. Otherwise the text itself must end with the last
        // chunk, and a pattern without a star must equal the text.
        if (pattern.endsWith("*")) {
            return true;
        }
        return i == 1 ? text.equals(pattern) : text.endsWith(chunks[i - 1]);
    }

    /**
     * Same rules after upper-casing both text and pattern.
     */
    public static boolean matchesIgnoreCase(String text, String pattern) {
        text = text.toUpperCase();
        pattern = pattern.toUpperCase();
        String[] chunks = pattern.split("\\*");
        // a pattern made only of wildcards splits into no chunks and, like an empty one, matches
        // everything
        if (chunks.length == 0 || pattern.isEmpty()) {
            return true;
        }
        int textIndex;
        int i = 0;
        if (!chunks[i].equals("") && !text.startsWith(chunks[i])) {
            return false;
        }
        i = 1;
        String remainingText = text.substring(chunks[0].length());
        while (i < chunks.length) {
            textIndex = remainingText.indexOf(chunks[i]);
            if (textIndex == -1) {
                return false;
            }
            remainingText = remainingText.substring(textIndex + chunks[i].length());
            ++i;
        }
        if (pattern.endsWith("*")) {
            return true;
        }
        return i == 1 ? text.equals(pattern) : text.endsWith(chunks[i - 1]);
    }
}
