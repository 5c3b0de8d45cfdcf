/*
 * Turns one source file's text into tokens, one per line, each with its offsets, indent, line
 * separator and, for directive lines, the marker and the text after it. In the same pass it pairs
 * start and end markers and attaches gen code lines to the most recent aug code. It also nests aug
 * codes under open nested levels and grows aug code sections over the embedded lines that follow
 * them, adding an AugmentingCode for each section start. processSourceFile must run before
 * getTokens and getErrors, which return that call's results.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.models.AugmentingCode;
import com.lanvivio.code.augmentor.core.models.Token;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Splits a source file into one token a line, recognizes directive lines by their markers and
 * links the tokens into gen code, skip code, nested level and aug code sections. Errors are
 * collected, never thrown.
 */
public class SourceCodeTokenizer {

    // Each marker with its token type, longest first, so that the longest matching marker wins.
    private final List<Map.Entry<String, Integer>> markers = new ArrayList<>();

    /**
     * Token i is line i + 1, so a token's index is both its position here and the id of its
     * AugmentingCode.
     */
    private List<Token> tokens = new ArrayList<>();
    private List<Throwable> errors = new ArrayList<>();

    /**
     * A null or empty list means no marker of that kind.
     */
    public SourceCodeTokenizer(List<String> genCodeStartMarkers, List<String> genCodeEndMarkers,
            List<String> inlineGenCodeMarkers, List<String> skipCodeStartMarkers,
            List<String> skipCodeEndMarkers, List<String> augCodeMarkers,
            List<String> nestedLevelStartMarkers, List<String> nestedLevelEndMarkers,
            List<String> embeddedStringMarkers, List<String> embeddedJsonMarkers) {
        List<List<String>> markerLists = Arrays.asList(genCodeStartMarkers, genCodeEndMarkers,
            inlineGenCodeMarkers, skipCodeStartMarkers, skipCodeEndMarkers, augCodeMarkers,
            nestedLevelStartMarkers, nestedLevelEndMarkers, embeddedStringMarkers,
            embeddedJsonMarkers);
        int[] types = { Token.TYPE_GEN_CODE_START, Token.TYPE_GEN_CODE_END,
            Token.TYPE_INLINE_GEN_CODE, Token.TYPE_SKIP_CODE_START, Token.TYPE_SKIP_CODE_END,
            Token.TYPE_AUG_CODE, Token.TYPE_NESTED_LEVEL_START, Token.TYPE_NESTED_LEVEL_END,
            Token.TYPE_EMBEDDED_STRING, Token.TYPE_EMBEDDED_JSON };
        // The ten lists and type codes are matched by position, so the constructor's parameter
        // order decides each marker's kind.
        for (int i = 0; i < types.length; i++) {
            if (markerLists.get(i) != null) {
                for (String marker : markerLists.get(i)) {
                    markers.add(new SimpleEntry<>(marker, types[i]));
                }
            }
        }
        // List.sort is stable, so markers of equal length keep the order of their kinds in types,
        // and the earlier kind wins.
        markers.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
    }

    /**
     * Tokenizes source and adds one AugmentingCode per aug code token to augCodes. The results
     * replace those of the previous call.
     */
    public void processSourceFile(String source, File srcFile, List<AugmentingCode> augCodes) {
        tokens = new ArrayList<>();
        errors = new ArrayList<>();
        // At most one of openGenCode and openSkipCode is set at a time, since while one is open
        // only its own end marker can match.
        Token openGenCode = null, openSkipCode = null, lastAugCode = null;
        AugmentingCode lastAugCodeModel = null;
        Deque<Token> openNestedLevels = new ArrayDeque<>();
        int pos = 0;
        for (String line : TaskUtils.splitIntoLines(source, true)) {
            Token t = new Token();
            t.index = tokens.size();
            t.lineNumber = t.index + 1;
            // For "  a\r\n" the value is "  a" and the separator is "\r\n"; a last line without a
            // terminator gets an empty separator.
            t.value = line.substring(0, line.length() - (line.endsWith("\r\n") ? 2 :
                line.endsWith("\n") || line.endsWith("\r") ? 1 : 0));
            t.lineSeparator = line.substring(t.value.length());
            t.startPos = pos;
            // endPos includes the separator and the next token starts there, so the tokens cover
            // the whole text without gaps.
            pos += line.length();
            t.endPos = pos;
            t.matchingStartIndex = t.matchingEndIndex = t.parentAugCodeIndex = -1;
            t.augCodeSectionEndIndex = -1;
            int indentLength = 0;
            while (indentLength < t.value.length() &&
                    Character.isWhitespace(t.value.charAt(indentLength))) {
                indentLength++;
            }
            t.indent = t.value.substring(0, indentLength);
            // Inside a gen code or skip code section only its end marker counts.
            t.type = Token.TYPE_NON_DIRECTIVE;
            for (Map.Entry<String, Integer> marker : markers) {
                int type = marker.getValue();
                if ((openGenCode != null && type != Token.TYPE_GEN_CODE_END) ||
                        (openSkipCode != null && type != Token.TYPE_SKIP_CODE_END)) {
                    continue;
                }
                // The marker must start right after the leading whitespace; in "
                // //:AUG_CODE: Alice" the aftermath is " Alice", with its leading space kept.
                if (t.value.startsWith(marker.getKey(), indentLength)) {
                    t.type = type;
                    t.marker = marker.getKey();
                    t.markerAftermath = t.value.substring(indentLength + marker.getKey().length());
                    break;
                }
            }
            tokens.add(t);

            // Embedded lines and further aug code lines right after an aug code section extend it.
            boolean sectionOpen = lastAugCode != null &&
                lastAugCode.augCodeSectionEndIndex == t.index - 1;
            if (sectionOpen && (t.type == Token.TYPE_EMBEDDED_STRING ||
                    t.type == Token.TYPE_EMBEDDED_JSON || t.type == Token.TYPE_AUG_CODE)) {
                if (t.type == Token.TYPE_AUG_CODE) {
                    // Renamed so that a run of aug code lines forms one section with several
                    // blocks rather than several aug codes.
                    t.type = Token.TYPE_EMBEDDED_AUG_CODE;
                }
                lastAugCode.augCodeSectionEndIndex = t.index;
                lastAugCodeModel.blocks.add(createBlock(t));
                continue;
            }

            switch (t.type) {
                case Token.TYPE_GEN_CODE_START:
                    // A gen code start or inline line is credited to the last aug code seen, even
                    // across ordinary lines; in Greeter.java, Alice's section starts on the line
                    // right after hers.
                    openGenCode = t;
                    // fall through
                case Token.TYPE_INLINE_GEN_CODE:
                    if (lastAugCode != null) {
                        lastAugCode.genCodeIndices.add(t.index);
                    }
                    break;
                case Token.TYPE_GEN_CODE_END:
                    pairOrReport(openGenCode, t, srcFile, "gen code end marker without start");
                    openGenCode = null;
                    break;
                case Token.TYPE_SKIP_CODE_START:
                    openSkipCode = t;
                    break;
                case Token.TYPE_SKIP_CODE_END:
                    pairOrReport(openSkipCode, t, srcFile, "skip code end marker without start");
                    openSkipCode = null;
                    break;
                case Token.TYPE_EMBEDDED_STRING:
                case Token.TYPE_EMBEDDED_JSON:
                    addError(srcFile, t, "embedded string or JSON marker outside aug code section");
                    break;
                case Token.TYPE_NESTED_LEVEL_END:
                    // The end marker closes the innermost open level, then falls through so the
                    // end line becomes an aug code of its own, a child of the enclosing level if
                    // there is one.
                    pairOrReport(openNestedLevels.poll(), t, srcFile,
                        "nested level end marker without start");
                    // fall through
                case Token.TYPE_AUG_CODE:
                case Token.TYPE_NESTED_LEVEL_START:
                    Token parent = openNestedLevels.peek();
                    if (parent != null) {
                        t.parentAugCodeIndex = parent.index;
                        parent.childAugCodeIndices.add(t.index);
                    }
                    // A start is pushed only after it has been linked to its outer level, so it
                    // never becomes its own parent.
                    if (t.type == Token.TYPE_NESTED_LEVEL_START) {
                        t.childAugCodeIndices = new ArrayList<>();
                        openNestedLevels.push(t);
                    }
                    t.genCodeIndices = new ArrayList<>();
                    // The section so far is just this line; embedded lines that follow move
                    // augCodeSectionEndIndex forward.
                    t.augCodeSectionEndIndex = t.index;
                    lastAugCode = t;
                    lastAugCodeModel = new AugmentingCode();
                    lastAugCodeModel.id = t.index;
                    lastAugCodeModel.lineNumber = t.lineNumber;
                    lastAugCodeModel.indent = t.indent;
                    lastAugCodeModel.blocks = new ArrayList<>();
                    // Block 0 is always the directive line's own aftermath, which is what the
                    // example generator reads.
                    lastAugCodeModel.blocks.add(createBlock(t));
                    augCodes.add(lastAugCodeModel);
                    break;
                default:
                    break;
            }
        }
        // Unclosed sections are reported at their start line once the whole file has been read.
        if (openGenCode != null) {
            addError(srcFile, openGenCode, "gen code start marker without end");
        }
        if (openSkipCode != null) {
            addError(srcFile, openSkipCode, "skip code start marker without end");
        }
        for (Token t : openNestedLevels) {
            addError(srcFile, t, "nested level start marker without end");
        }
    }

    private void pairOrReport(Token start, Token end, File srcFile, String error) {
        if (start == null) {
            addError(srcFile, end, error);
        }
        else {
            start.matchingEndIndex = end.index;
            end.matchingStartIndex = start.index;
        }
    }

    private void addError(File srcFile, Token t, String message) {
        errors.add(GenericTaskException.create(null, message, srcFile.getPath(), t.lineNumber,
            t.value));
    }

    /**
     * The type is read after any renaming, so an absorbed aug code line yields a
     * TYPE_EMBEDDED_AUG_CODE block.
     */
    private static AugmentingCode.Block createBlock(Token t) {
        AugmentingCode.Block block = new AugmentingCode.Block();
        block.type = t.type;
        block.content = t.markerAftermath;
        return block;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public List<Throwable> getErrors() {
        return errors;
    }
}
