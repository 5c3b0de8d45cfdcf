package com.lanvivio.code.augmentor.core.util;

/**
 * Replaces ranges of a text. Transforms are added in ascending position order, with positions on
 * the original text.
 */
public class SourceCodeTransformer {

    private final String originalText;
    private final StringBuilder transformedText = new StringBuilder();
    private int copiedUpTo;

    public SourceCodeTransformer(String originalText) {
        this.originalText = originalText;
    }

    public void addTransform(String replacement, int startPos, int endPos) {
        transformedText.append(originalText, copiedUpTo, startPos).append(replacement);
        copiedUpTo = endPos;
    }

    public String getTransformedText() {
        return transformedText + originalText.substring(copiedUpTo);
    }
}
