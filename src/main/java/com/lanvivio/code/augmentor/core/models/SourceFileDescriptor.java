/*
 * Holds one source file's id, folder, relative path and token list, stored as one compact JSON
 * line of the prep file. serialize appends that line and deserialize reads the next one back, so a
 * reader loops over deserialize until it returns null.
 */
package com.lanvivio.code.augmentor.core.models;

import com.lanvivio.code.augmentor.core.util.ModelReader;
import com.lanvivio.code.augmentor.core.util.ModelWriter;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.IOException;
import java.util.List;

/**
 * A source file's tokens, written as one line of the prep file.
 */
public class SourceFileDescriptor {

    private int fileId;
    private String dir;
    private String relativePath;
    /**
     * SourceCodeMerger looks up aug codes here by generated code id, which is a token index, and
     * takes its replacement ranges from the tokens' startPos and endPos.
     */
    private List<Token> tokens;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }

    public void serialize(ModelWriter writer) throws IOException {
        writer.println(TaskUtils.serializeCompactlyToJson(this));
    }

    /**
     * Reads the next descriptor, or returns null at the end of the file.
     */
    public static SourceFileDescriptor deserialize(ModelReader reader) throws IOException {
        String line = reader.readLine();
        return line == null ? null : TaskUtils.deserializeFromJson(line, SourceFileDescriptor.class);
    }
}
