/*
 * Tests how SourceCodeMerger turns generated code into text edits. process tokenizes a source with
 * SourceCodeTokenizerTest's markers, pairs each content with an aug code id, and collects the
 * TransformArgs that processGeneratedCodes emits. merge then applies those edits to the source
 * through SourceCodeTransformer, each as a replacement of a position range.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.models.AugmentingCode;
import com.lanvivio.code.augmentor.core.models.GeneratedCode;
import com.lanvivio.code.augmentor.core.models.SourceFileDescriptor;
import com.lanvivio.code.augmentor.core.models.SourceFileGeneratedCode;
import com.lanvivio.code.augmentor.core.util.SourceCodeTransformer;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceCodeMergerTest {

    /**
     * The arguments are the inline, gen code start and gen code end markers, matching
     * newTokenizer.
     */
    private final SourceCodeMerger merger = new SourceCodeMerger("//:GG:", "//:GS:", "//:GE:");

    /**
     * Tokenizes src/A.java's source and merges a generated code for each of ids, or, where ids
     * is null, for each aug code in turn; a content starting with a blank is inline.
     */
    private List<SourceCodeMerger.TransformArgs> process(String source, int[] ids,
            String... contents) {
        SourceCodeTokenizer tokenizer = SourceCodeTokenizerTest.newTokenizer();
        List<AugmentingCode> augCodes = new ArrayList<>();
        tokenizer.processSourceFile(source, new File("A.java"), augCodes);
        List<GeneratedCode> genCodes = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            GeneratedCode genCode = new GeneratedCode();
            // With ids null, the i-th content goes to the i-th aug code; given ids need not name
            // any aug code.
            genCode.id = ids == null ? augCodes.get(i).id : ids[i];
            genCode.content = contents[i];
            genCode.inline = contents[i].startsWith(" ");
            genCodes.add(genCode);
        }
        SourceFileGeneratedCode fileGenCodes = new SourceFileGeneratedCode();
        fileGenCodes.setGeneratedCodes(genCodes);
        SourceFileDescriptor descriptor = new SourceFileDescriptor();
        // Dir and relative path together make up the path used in error messages.
        descriptor.setDir("src");
        descriptor.setRelativePath("A.java");
        descriptor.setTokens(tokenizer.getTokens());
        List<SourceCodeMerger.TransformArgs> transforms = new ArrayList<>();
        merger.processGeneratedCodes(fileGenCodes, descriptor, transforms);
        return transforms;
    }

    private String merge(String source, String... contents) {
        SourceCodeTransformer transformer = new SourceCodeTransformer(source);
        for (SourceCodeMerger.TransformArgs t : process(source, null, contents)) {
            transformer.addTransform(t.replacement, t.searchStartPos, t.searchEndPos);
        }
        return transformer.getTransformedText();
    }

    @Test
    void replacesGenCodeOrInsertsAfterSection() {
        // Aug code a has no gen code. b has both a block section and an inline line. c ends the
        // text with no line separator.
        String source = "  //:AUG_CODE: a\r\n  //:STR: s\r\nx\r\n" +
            "\t//:AUG_CODE: b\r\n\t//:GS:\r\nold\r\n\t//:GE:\r\n\t//:GG: i\r\ny\r\n" +
            "//:AUG_CODE: c";
        // For a, a block holding p and q is inserted after the STR line, with a's indent and CRLF.
        // b keeps only an inline line carrying new. c gets a block with LF and no indent, and z's
        // own final newline is not doubled.
        String expected = "  //:AUG_CODE: a\r\n  //:STR: s\r\n  //:GS:\r\np\r\nq\r\n  //:GE:\r\n" +
            "x\r\n\t//:AUG_CODE: b\r\n\t//:GG: new\r\ny\r\n" +
            "//:AUG_CODE: c\n//:GS:\nz\n//:GE:\n";
        assertEquals(expected, merge(source, "p\nq", " new", "z\n"));
        // The same code merged again changes nothing.
        assertEquals(expected, merge(expected, "p\nq", " new", "z\n"));
    }

    @Test
    void idThatNamesNoAugCodeIsAnError() {
        // Token 0 is plain text and 7 is past the end, so both ids fail and no edit results.
        assertEquals(List.of(), process("x\n//:AUG_CODE: a\n", new int[] { 0, 7 }, "c", "d"));
        assertEquals(2, merger.getErrors().size());
        String message = merger.getErrors().get(1).getMessage();
        // Paths in messages join the descriptor's dir and relative path.
        assertTrue(message.startsWith(new File("src", "A.java").getPath() +
            ": no aug code has generated code id 7"), message);
    }
}
