package com.lanvivio.code.augmentor.core.models;

import com.lanvivio.code.augmentor.core.util.ModelReader;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.IOException;
import java.util.List;

/**
 * A source file's generated codes, read as one line of the gen code file.
 */
public class SourceFileGeneratedCode {

    private int fileId;
    private boolean skipped;
    // Replaces the whole file when not null.
    private String content;
    private List<GeneratedCode> generatedCodes;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public String getContent() {
        return content;
    }

    public List<GeneratedCode> getGeneratedCodes() {
        return generatedCodes;
    }

    public void setGeneratedCodes(List<GeneratedCode> generatedCodes) {
        this.generatedCodes = generatedCodes;
    }

    /**
     * Reads the next file's generated codes, or returns null at the end of the file.
     */
    public static SourceFileGeneratedCode deserialize(ModelReader reader) throws IOException {
        String line = reader.readLine();
        return line == null ? null : TaskUtils.deserializeFromJson(line, SourceFileGeneratedCode.class);
    }
}
