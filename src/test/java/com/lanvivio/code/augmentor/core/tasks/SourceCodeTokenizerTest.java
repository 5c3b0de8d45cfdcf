/*
 * Tests SourceCodeTokenizer. It splits a source into one token per line and classifies each line
 * by the marker it starts with after its indent. It also links tokens into aug code sections, gen
 * code and skip sections, and nested levels. Results are read through getTokens and getErrors
 * after processSourceFile, which also appends one AugmentingCode per aug code section to the given
 * list. A tokenizer can be reused; a later call's tokens replace the earlier ones.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.models.AugmentingCode;
import com.lanvivio.code.augmentor.core.models.Token;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceCodeTokenizerTest {

    // Holds every kind of directive line.
    static final String RICH_SOURCE = "class A {\n" +
        "    //:AUG_CODE: first\n" +
        "    //:STR: text\n" +
        "    //:JSON: {\"k\": 1}\n" +
        "    //:AUG_CODE: more\n" +
        "    //:GS:\n" +
        "    //:AUG_CODE: inside gen code\n" +
        "    //:GE:\n" +
        "    //:GG: inline\n" +
        "    //:SS:\n" +
        "    //:GE: inside skip code\n" +
        "    //:SE:\n" +
        "    //:NS: level\n" +
        "        int x;\n" +
        "        //:AUG_CODE: inner\n" +
        "    //:NE:\n" +
        "}\n";

    /**
     * One marker per kind, in constructor order: gen code start and end, inline gen code, skip
     * code start and end, aug code, nested level start and end, embedded string, embedded JSON.
     */
    static SourceCodeTokenizer newTokenizer() {
        return new SourceCodeTokenizer(List.of("//:GS:"), List.of("//:GE:"), List.of("//:GG:"),
            List.of("//:SS:"), List.of("//:SE:"), List.of("//:AUG_CODE:"), List.of("//:NS:"),
            List.of("//:NE:"), List.of("//:STR:"), List.of("//:JSON:"));
    }

    @Test
    void linksSectionsAndNestedLevels() {
        SourceCodeTokenizer tokenizer = newTokenizer();
        List<AugmentingCode> augCodes = new ArrayList<>();
        tokenizer.processSourceFile(RICH_SOURCE, new File("A.java"), augCodes);
        List<Token> tokens = tokenizer.getTokens();

        assertEquals(List.of(), tokenizer.getErrors());
        // One type code per line of RICH_SOURCE. The aug code line inside the gen code section,
        // the gen code end inside the skip section and int x; all get the same code as the plain
        // class and brace lines.
        assertEquals(List.of(12, 6, 9, 10, 11, 1, 12, 2, 3, 4, 12, 5, 7, 12, 6, 8, 12),
            tokens.stream().map(t -> t.type).collect(Collectors.toList()));
        assertEquals("//:JSON:", tokens.get(3).marker);
        // The aftermath is everything after the marker, leading blank included.
        assertEquals(" {\"k\": 1}", tokens.get(3).markerAftermath);
        assertEquals("    ", tokens.get(3).indent);
        // The section of aug code 1 runs through the string, JSON and second aug code lines,
        // ending at token 4.
        assertEquals(4, tokens.get(1).augCodeSectionEndIndex);
        // The gen code section starting at 5 and the inline line at 8 both belong to that section.
        assertEquals(List.of(5, 8), tokens.get(1).genCodeIndices);
        assertEquals(7, tokens.get(5).matchingEndIndex);
        assertEquals(5, tokens.get(7).matchingStartIndex);
        // The skip section's start and end are linked the same way.
        assertEquals(11, tokens.get(9).matchingEndIndex);
        // The nested level end starts a section of its own and closes its start.
        assertEquals(List.of(14), tokens.get(12).childAugCodeIndices);
        assertEquals(12, tokens.get(14).parentAugCodeIndex);
        assertEquals(14, tokens.get(14).augCodeSectionEndIndex);
        assertEquals(15, tokens.get(12).matchingEndIndex);
        // The end token is back at top level, so it has no parent.
        assertEquals(-1, tokens.get(15).parentAugCodeIndex);

        // Aug code ids are token indices, and the nested level start and end each count as an aug
        // code.
        assertEquals(List.of(1, 12, 14, 15), augCodes.stream().map(a -> a.id)
            .collect(Collectors.toList()));
        AugmentingCode first = augCodes.get(0);
        // Line numbers are 1-based.
        assertEquals(2, first.lineNumber);
        // An aug code's blocks are its section's lines in order, each carrying its marker's
        // aftermath.
        assertEquals(List.of(6, 9, 10, 11), first.blocks.stream().map(b -> b.type)
            .collect(Collectors.toList()));
        assertEquals(List.of(" first", " text", " {\"k\": 1}", " more"), first.blocks.stream()
            .map(b -> b.content).collect(Collectors.toList()));
    }

    @Test
    void keepsLineSeparatorsAndPositions() {
        SourceCodeTokenizer tokenizer = newTokenizer();
        // Mixed separators: CRLF, a lone CR, LF, and none after the last line.
        String source = "x\r\n\t//:AUG_CODE: b\ry\nlast";
        tokenizer.processSourceFile(source, new File("B.java"), new ArrayList<>());
        List<Token> tokens = tokenizer.getTokens();

        assertEquals(List.of("\r\n", "\r", "\n", ""), tokens.stream().map(t -> t.lineSeparator)
            .collect(Collectors.toList()));
        // Worked positions: x plus CRLF is 3 chars. The tab, the 12-char marker, " b" and CR add
        // 16, giving 19. y and LF add 2, giving 21.
        assertEquals(List.of(0, 3, 19, 21), tokens.stream().map(t -> t.startPos)
            .collect(Collectors.toList()));
        // The last token ends at the end of the text, 25.
        assertEquals(source.length(), tokens.get(3).endPos);
        assertEquals("\t", tokens.get(1).indent);
        assertEquals(4, tokens.get(3).lineNumber);

        // An empty source gives no tokens at all, not one empty line, and the earlier tokens are
        // gone.
        tokenizer.processSourceFile("", new File("C.java"), new ArrayList<>());
        assertEquals(List.of(), tokenizer.getTokens());
    }

    @Test
    void longestMarkerWins() {
        // Null marker lists are accepted. The aug code markers are // and #, the nested start
        // marker //+ overlaps //, and there are no nested end markers.
        SourceCodeTokenizer tokenizer = new SourceCodeTokenizer(null, null, null, null, null,
            List.of("//", "#"), List.of("//+"), List.of(), null, null);
        tokenizer.processSourceFile("//+ a\n\n// b\n\n# c", new File("D.java"), new ArrayList<>());

        // //+ a is a nested start because the longer matching marker beats //.
        assertEquals(List.of(7, 12, 6, 12, 6), tokenizer.getTokens().stream().map(t -> t.type)
            .collect(Collectors.toList()));
        assertEquals(" a", tokenizer.getTokens().get(0).markerAftermath);
        // With no end marker, the level opened on the first line stays open and takes both later
        // aug codes as children.
        assertEquals(List.of(2, 4), tokenizer.getTokens().get(0).childAugCodeIndices);
    }

    @Test
    void reportsUnbalancedMarkersAndGoesOn() {
        SourceCodeTokenizer tokenizer = newTokenizer();
        String source = "//:GE:\n//:STR: stray\n//:NE:\n//:SE:\n//:NS:\n//:SS:\n//:GS:\n";
        tokenizer.processSourceFile(source, new File("E.java"), new ArrayList<>());

        List<String> messages = tokenizer.getErrors().stream().map(Throwable::getMessage)
            .collect(Collectors.toList());
        assertEquals(6, messages.size());
        // Stray ends and the string marker are reported where they are met. Sections still open
        // are reported at the end of the text, the most recently opened first.
        String[] expected = { "E.java:1: gen code end marker without start",
            "E.java:2: embedded string or JSON marker outside aug code section",
            "E.java:3: nested level end marker without start",
            "E.java:4: skip code end marker without start",
            "E.java:6: skip code start marker without end",
            "E.java:5: nested level start marker without end" };
        for (int i = 0; i < expected.length; i++) {
            assertTrue(messages.get(i).startsWith(expected[i]), messages.get(i));
        }
        // The message ends with the offending line's text.
        assertTrue(messages.get(1).endsWith("//:STR: stray"));
        // Inside the open skip code section the gen code start is no directive.
        assertEquals(12, tokenizer.getTokens().get(6).type);
    }
}
