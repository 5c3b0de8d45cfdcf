package com.lanvivio.code.augmentor.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads model files line by line in UTF-8, the way ModelWriter writes them.
 */
public class ModelReader implements AutoCloseable {

    private final BufferedReader reader;

    public ModelReader(File modelFile) throws IOException {
        this.reader = new BufferedReader(new InputStreamReader(
            new FileInputStream(modelFile), StandardCharsets.UTF_8));
    }

    /**
     * Returns the next line without its terminator, or null at the end.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
