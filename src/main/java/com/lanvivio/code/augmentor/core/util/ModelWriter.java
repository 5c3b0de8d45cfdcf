/*
 * Writes text lines as UTF-8 bytes through a buffered stream and keeps a running total of bytes
 * written; close flushes the buffer and closes the wrapped stream.
 */
package com.lanvivio.code.augmentor.core.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ModelWriter implements AutoCloseable {

    private final OutputStream outputStream;
    /**
     * Counts bytes handed to the buffer, including bytes not yet flushed.
     */
    private int writtenByteCount;

    public ModelWriter(File modelFile) throws IOException {
        this(new FileOutputStream(modelFile));
    }

    public ModelWriter(OutputStream outputStream) throws IOException {
        this.outputStream = new BufferedOutputStream(outputStream);
    }

    public int getWrittenByteCount() {
        return writtenByteCount;
    }

    public void println(String input) throws IOException {
        // The separator is platform-dependent, so "ab" counts 3 bytes with "\n" and 4 with "\r\n".
        byte[] data = (input + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        outputStream.write(data);
        writtenByteCount+=data.length;
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
