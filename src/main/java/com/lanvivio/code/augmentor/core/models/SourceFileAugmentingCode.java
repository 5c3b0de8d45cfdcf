package com.lanvivio.code.augmentor.core.models;

import com.lanvivio.code.augmentor.core.util.ModelWriter;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.IOException;
import java.util.List;

/**
 * A source file's aug codes, written as one line of the aug code file.
 */
public class SourceFileAugmentingCode {

    private int fileId;
    private String dir;
    private String relativePath;
    // Byte offset and byte length of the file's descriptor line in the prep file.
    private List<String> tokensPointer;
    private List<AugmentingCode> augCodes;

    public SourceFileAugmentingCode(List<AugmentingCode> augCodes) {
        this.augCodes = augCodes;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setTokensPointer(List<String> tokensPointer) {
        this.tokensPointer = tokensPointer;
    }

    public List<AugmentingCode> getAugCodes() {
        return augCodes;
    }

    public void serialize(ModelWriter writer) throws IOException {
        writer.println(TaskUtils.serializeCompactlyToJson(this));
    }
}
