/*
 * Tests StringUtil's star patterns. matches and matchesIgnoreCase must give the same results on
 * lowercase input, and only matchesIgnoreCase ignores case.
 */
package com.melsatix.mission.base.util;

import org.junit.jupiter.api.Test;

import java.util.function.BiPredicate;

import static org.junit.jupiter.api.Assertions.*;

class StringUtilTest {

    @Test
    void matchesStarsAnywhere() {
        for (BiPredicate<String, String> matches : java.util.List.<BiPredicate<String, String>>of(StringUtil::matches, StringUtil::matchesIgnoreCase)) {
            // The whole string must match. "*.txt" fails on "….txt.bak", and "ab" does not match
            // "abab", so nothing is appended to the end.
            assertTrue(matches.test("logs/2020-01.txt", "*.txt"));
            assertFalse(matches.test("logs/2020-01.txt.bak", "*.txt"));
            assertTrue(matches.test("logs/2020-01.txt", "logs/2020*.txt"));
            assertFalse(matches.test("logs/2021-01.txt", "logs/2020*.txt"));
            assertTrue(matches.test("logs/2020-01.txt", "logs/*"));
            assertFalse(matches.test("data/2020-01.txt", "logs/*"));
            assertTrue(matches.test("abc", "a*b*c"));
            // The literal parts must appear in order, so "acb" fails "a*b*c".
            assertFalse(matches.test("acb", "a*b*c"));
            assertTrue(matches.test("anything", "**"));
            assertTrue(matches.test("ab", "ab"));
            assertFalse(matches.test("abab", "ab"));
        }
        assertFalse(StringUtil.matches("LOGS/a.TXT", "logs/*.txt"));
        assertTrue(StringUtil.matchesIgnoreCase("LOGS/a.TXT", "logs/*.txt"));
    }
}
