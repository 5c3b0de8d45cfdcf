/*
 * Holds the settings a preparation run records for a set of source files: the text encoding, three
 * generated-code marker strings and a list of file descriptors. beginSerialize writes only the
 * encoding and the markers, as one JSON line, and beginDeserialize reads that line back. Readers
 * such as the completion task call beginDeserialize first and then read descriptors from the same
 * ModelReader, so the header line must be consumed before any descriptor.
 */
package com.lanvivio.code.augmentor.core.models;

import com.lanvivio.code.augmentor.core.util.ModelReader;
import com.lanvivio.code.augmentor.core.util.ModelWriter;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.IOException;
import java.util.List;

public class PrepFileModel {

    private String encoding;
    private String genCodeStartMarker;
    private String genCodeEndMarker;
    private String inlineGenCodeMarker;
    /**
     * Filled only through setFileDescriptors; neither beginSerialize nor beginDeserialize touches
     * it.
     */
    private List<SourceFileDescriptor> fileDescriptors;

    /**
     * The JSON shape of the header, which has no descriptor list, so descriptors never enter the
     * serialized header.
     */
    private static class Header {
        String encoding;
        String genCodeStartMarker;
        String genCodeEndMarker;
        String inlineGenCodeMarker;
    }

    public List<SourceFileDescriptor> getFileDescriptors() {
        return fileDescriptors;
    }

    public void setFileDescriptors(List<SourceFileDescriptor> fileDescriptors) {
        this.fileDescriptors = fileDescriptors;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getGenCodeStartMarker() {
        return genCodeStartMarker;
    }

    public void setGenCodeStartMarker(String genCodeStartMarker) {
        this.genCodeStartMarker = genCodeStartMarker;
    }

    public String getGenCodeEndMarker() {
        return genCodeEndMarker;
    }

    public void setGenCodeEndMarker(String genCodeEndMarker) {
        this.genCodeEndMarker = genCodeEndMarker;
    }

    public String getInlineGenCodeMarker() {
        return inlineGenCodeMarker;
    }

    public void setInlineGenCodeMarker(String inlineGenCodeMarker) {
        this.inlineGenCodeMarker = inlineGenCodeMarker;
    }

    public void beginSerialize(ModelWriter writer) throws IOException {
        Header header = new Header();
        header.encoding = encoding;
        header.genCodeStartMarker = genCodeStartMarker;
        header.genCodeEndMarker = genCodeEndMarker;
        header.inlineGenCodeMarker = inlineGenCodeMarker;
        // The header goes out through println, and beginDeserialize reads back exactly one line,
        // so the JSON text must not span lines.
        String serializedHeader = TaskUtils.serializeCompactlyToJson(header);
        writer.println(serializedHeader);
    }

    public void beginDeserialize(ModelReader reader) throws IOException {
        String serializedHeader = reader.readLine();
        Header header = TaskUtils.deserializeFromJson(serializedHeader, Header.class);
        encoding = header.encoding;
        genCodeStartMarker = header.genCodeStartMarker;
        genCodeEndMarker = header.genCodeEndMarker;
        inlineGenCodeMarker = header.inlineGenCodeMarker;
    }
}
