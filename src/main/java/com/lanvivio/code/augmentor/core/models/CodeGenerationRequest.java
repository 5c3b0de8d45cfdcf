/*
 * Describes the aug code file's first line: a Header holding one marker string per directive kind,
 * filled through its setters and attached with setHeader. beginSerialize writes that header as one
 * compact JSON line. It must run before any SourceFileAugmentingCode.serialize call on the same
 * writer, because readers such as the example generator skip exactly one line before reading the
 * files' aug codes.
 */
package com.lanvivio.code.augmentor.core.models;

import com.lanvivio.code.augmentor.core.util.ModelWriter;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.IOException;

/**
 * The aug code file: a header line with the first marker of each kind, then one
 * SourceFileAugmentingCode a line.
 */
public class CodeGenerationRequest {

    private Header header;

    /**
     * These fields are never read in Java; Gson reads them by reflection, so the field names
     * become the JSON keys and any marker left unset is left out of the line.
     */
    public static class Header {
        private String genCodeStartMarker;
        private String genCodeEndMarker;
        private String inlineGenCodeMarker;
        private String skipCodeStartMarker;
        private String skipCodeEndMarker;
        private String augCodeMarker;
        private String nestedLevelStartMarker;
        private String nestedLevelEndMarker;
        private String embeddedStringMarker;
        private String embeddedJsonMarker;

        public void setGenCodeStartMarker(String genCodeStartMarker) {
            this.genCodeStartMarker = genCodeStartMarker;
        }

        public void setGenCodeEndMarker(String genCodeEndMarker) {
            this.genCodeEndMarker = genCodeEndMarker;
        }

        public void setInlineGenCodeMarker(String inlineGenCodeMarker) {
            this.inlineGenCodeMarker = inlineGenCodeMarker;
        }

        public void setSkipCodeStartMarker(String skipCodeStartMarker) {
            this.skipCodeStartMarker = skipCodeStartMarker;
        }

        public void setSkipCodeEndMarker(String skipCodeEndMarker) {
            this.skipCodeEndMarker = skipCodeEndMarker;
        }

        public void setAugCodeMarker(String augCodeMarker) {
            this.augCodeMarker = augCodeMarker;
        }

        public void setNestedLevelStartMarker(String nestedLevelStartMarker) {
            this.nestedLevelStartMarker = nestedLevelStartMarker;
        }

        public void setNestedLevelEndMarker(String nestedLevelEndMarker) {
            this.nestedLevelEndMarker = nestedLevelEndMarker;
        }

        public void setEmbeddedStringMarker(String embeddedStringMarker) {
            this.embeddedStringMarker = embeddedStringMarker;
        }

        public void setEmbeddedJsonMarker(String embeddedJsonMarker) {
            this.embeddedJsonMarker = embeddedJsonMarker;
        }
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    /**
     * Writes the header as a single compact JSON line, before any file's aug codes.
     */
    public void beginSerialize(ModelWriter writer) throws IOException {
        // With no header set, Gson writes the JSON literal null instead of an object.
        writer.println(TaskUtils.serializeCompactlyToJson(header));
    }
}
