/*
 * Checks Diff.printNormalDiff against the normal diff format, where each hunk header gives the
 * original line range, then d, a or c, then the revised line range.
 */
package com.lanvivio.code.augmentor.core.util;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DiffTest {

    /**
     * Output uses the platform line separator, which is mapped to LF so the expected strings hold
     * on any platform.
     */
    private static String normalDiff(List<String> original, List<String> revised) throws Exception {
        StringWriter writer = new StringWriter();
        Diff.printNormalDiff(original, revised, writer);
        return writer.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    void printsWhatDiffPrints() throws Exception {
        assertEquals("2d1\n< b\n4a4\n> e\n",
            normalDiff(List.of("a", "b", "c", "d"), List.of("a", "c", "d", "e")));
        assertEquals("1,3c1\n< a\n< b\n< c\n---\n> x\n4a3,4\n> y\n> z\n",
            normalDiff(List.of("a", "b", "c", "d"), List.of("x", "d", "y", "z")));
        // Identical lists print nothing.
        assertEquals("", normalDiff(List.of("a"), List.of("a")));
    }
}
