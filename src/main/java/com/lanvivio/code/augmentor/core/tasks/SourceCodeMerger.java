/*
 * Builds the text edits that put generated code into one source file at a time. For each
 * GeneratedCode it finds, in the file's descriptor, the aug code token whose index equals the
 * code's id. It wraps the content in gen code markers, or the inline marker, using that aug code's
 * indent and line separator. It then appends a TransformArgs that either replaces the aug code's
 * gen code sections or inserts after its section. Errors for ids that name no aug code are kept
 * per call and read with getErrors afterwards.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.models.GeneratedCode;
import com.lanvivio.code.augmentor.core.models.SourceFileDescriptor;
import com.lanvivio.code.augmentor.core.models.SourceFileGeneratedCode;
import com.lanvivio.code.augmentor.core.models.Token;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns each generated code of a file into a replacement of its aug code's gen code sections, or
 * an insertion after its aug code section where it has none.
 */
public class SourceCodeMerger {

    /**
     * Replaces the text from searchStartPos up to searchEndPos of the rebuilt source.
     */
    public static class TransformArgs {
        public String replacement;
        public int searchStartPos;
        /**
         * Positions are character offsets with endPos exclusive; equal start and end make a pure
         * insertion.
         */
        public int searchEndPos;

        public TransformArgs(String replacement, int searchStartPos, int searchEndPos) {
            this.replacement = replacement;
            this.searchStartPos = searchStartPos;
            this.searchEndPos = searchEndPos;
        }
    }

    private final String inlineGenCodeMarker;
    private final String genCodeStartMarker;
    private final String genCodeEndMarker;
    private List<Throwable> errors = new ArrayList<>();

    public SourceCodeMerger(String inlineGenCodeMarker, String genCodeStartMarker,
            String genCodeEndMarker) {
        this.inlineGenCodeMarker = inlineGenCodeMarker;
        this.genCodeStartMarker = genCodeStartMarker;
        this.genCodeEndMarker = genCodeEndMarker;
    }

    /**
     * Adds one TransformArgs per generated code to transforms. The errors replace those of the
     * previous call.
     */
    public void processGeneratedCodes(SourceFileGeneratedCode fileGenCodes,
            SourceFileDescriptor sourceFileDescriptor, List<TransformArgs> transforms) {
        // Only errors are reset here; transforms belongs to the caller and keeps growing across
        // calls.
        errors = new ArrayList<>();
        List<Token> tokens = sourceFileDescriptor.getTokens();
        String srcPath = new File(sourceFileDescriptor.getDir(),
            sourceFileDescriptor.getRelativePath()).getPath();
        if (fileGenCodes.getGeneratedCodes() == null) {
            return;
        }
        for (GeneratedCode genCode : fileGenCodes.getGeneratedCodes()) {
            // A bad id gets a message with line number 0, so no line is shown, and the loop goes
            // on to the next code.
            if (genCode.id < 0 || genCode.id >= tokens.size() ||
                    !tokens.get(genCode.id).isAugCodeType()) {
                errors.add(GenericTaskException.create(null,
                    "no aug code has generated code id " + genCode.id, srcPath, 0, null));
                continue;
            }
            Token augCode = tokens.get(genCode.id);
            // A last line without a separator takes "\n" and gets it before an insertion.
            String separator = augCode.lineSeparator.isEmpty() ? "\n" : augCode.lineSeparator;
            StringBuilder replacement = new StringBuilder();
            if (genCode.inline) {
                replacement.append(augCode.indent).append(inlineGenCodeMarker)
                    .append(genCode.content).append(separator);
            }
            else {
                replacement.append(augCode.indent).append(genCodeStartMarker).append(separator);
                // Content lines get no indent from here, and each ends with the aug code line's
                // separator whatever the generator used; empty content gives just the two marker
                // lines.
                for (String line : TaskUtils.splitIntoLines(genCode.content, false)) {
                    replacement.append(line).append(separator);
                }
                replacement.append(augCode.indent).append(genCodeEndMarker).append(separator);
            }
            // The insertion point is the end of the aug code section's last line, after its
            // separator, so embedded lines stay above the new section.
            if (augCode.genCodeIndices.isEmpty()) {
                Token sectionEnd = tokens.get(augCode.augCodeSectionEndIndex);
                if (sectionEnd.lineSeparator.isEmpty()) {
                    replacement.insert(0, separator);
                }
                transforms.add(new TransformArgs(replacement.toString(), sectionEnd.endPos,
                    sectionEnd.endPos));
            }
            else {
                Token first = tokens.get(augCode.genCodeIndices.get(0));
                Token last = tokens.get(augCode.genCodeIndices.get(augCode.genCodeIndices.size() - 1));
                // A section is covered from its start line through its matching end line.
                // Everything from the first gen code token to the end of the last one is replaced,
                // including any lines between sections. In Greeter.java, Alice's range runs from
                // the start of the //:GEN_CODE_START: line through the //:GEN_CODE_END: line's
                // separator.
                if (last.type == Token.TYPE_GEN_CODE_START) {
                    last = tokens.get(last.matchingEndIndex);
                }
                transforms.add(new TransformArgs(replacement.toString(), first.startPos,
                    last.endPos));
            }
        }
    }

    public List<Throwable> getErrors() {
        return errors;
    }
}
