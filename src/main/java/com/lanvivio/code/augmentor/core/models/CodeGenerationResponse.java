package com.lanvivio.code.augmentor.core.models;

import com.google.gson.JsonObject;
import com.lanvivio.code.augmentor.core.util.ModelReader;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.IOException;

/**
 * The gen code file: a header line, then one SourceFileGeneratedCode a line.
 */
public class CodeGenerationResponse {

    /**
     * Consumes the header line, which must be a JSON object, leaving the reader at the first
     * file's generated codes.
     */
    public void beginDeserialize(ModelReader reader) throws IOException {
        TaskUtils.deserializeFromJson(reader.readLine(), JsonObject.class);
    }
}
