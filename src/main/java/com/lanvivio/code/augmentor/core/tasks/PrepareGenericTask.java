/*
 * Scans a list of source files for marker-delimited regions and writes two outputs: a prep file
 * describing each file's tokens, and a code generation request listing each file's augmenting
 * code. Callers set the inputs through the setters, call execute, then read getAllErrors. execute
 * reads and tokenizes each file with one SourceCodeTokenizer reused across all files. It writes
 * both outputs only while no error has been recorded. Each request entry points at the byte range
 * of the matching prep entry, and both writers are closed and errors published even when execute
 * throws.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.models.AugmentingCode;
import com.lanvivio.code.augmentor.core.models.CodeGenerationRequest;
import com.lanvivio.code.augmentor.core.models.PrepFileModel;
import com.lanvivio.code.augmentor.core.models.SourceFileAugmentingCode;
import com.lanvivio.code.augmentor.core.models.SourceFileDescriptor;
import com.lanvivio.code.augmentor.core.util.ModelWriter;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class PrepareGenericTask {

    // Inputs.
    private List<File> baseDirs;
    /**
     * Paired by index with baseDirs: entry i is resolved against baseDirs.get(i), so baseDirs
     * needs at least as many entries as this list or execute throws IndexOutOfBoundsException.
     */
    private List<String> relativePaths;
    /**
     * For this and the other marker lists, the tokenizer receives the whole list, while only the
     * first entry is recorded as the default marker in the output headers; null or empty lists
     * leave the header value unset.
     */
    private List<String> genCodeStartMarkers;
    private List<String> genCodeEndMarkers;
    private List<String> inlineGenCodeMarkers;
    private List<String> skipCodeStartMarkers;
    private List<String> skipCodeEndMarkers;
    private List<String> augCodeMarkers;
    private List<String> nestedLevelStartMarkers;
    private List<String> nestedLevelEndMarkers;
    private List<String> embeddedStringMarkers;
    private List<String> embeddedJsonMarkers;
    /**
     * Required output receiving the prep model: encoding, default markers and one descriptor with
     * tokens per written source file.
     */
    private File prepFile;
    /**
     * Required output receiving the code generation request, whose entries refer back to byte
     * ranges in prepFile.
     */
    private File augCodeFile;
    private Charset charset;
    private BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender;

    // Outputs.
    private List<Throwable> allErrors = new ArrayList<>();

    /**
     * The fields are copied into locals first, so setters called while this runs do not change its
     * behaviour; the five required inputs are null-checked before any file is touched.
     */
    public void execute() throws Exception {
        // copy input params into local variables.
        final List<File> baseDirs = this.baseDirs;
        final List<String> relativePaths = this.relativePaths;
        final List<String> genCodeStartMarkers = this.genCodeStartMarkers;
        final List<String> genCodeEndMarkers = this.genCodeEndMarkers;
        final List<String> inlineGenCodeMarkers = this.inlineGenCodeMarkers;
        final List<String> skipCodeStartMarkers = this.skipCodeStartMarkers;
        final List<String> skipCodeEndMarkers = this.skipCodeEndMarkers;
        final List<String> augCodeMarkers = this.augCodeMarkers;
        final List<String> nestedLevelStartMarkers = this.nestedLevelStartMarkers;
        final List<String> nestedLevelEndMarkers = this.nestedLevelEndMarkers;
        final List<String> embeddedStringMarkers = this.embeddedStringMarkers;
        final List<String> embeddedJsonMarkers = this.embeddedJsonMarkers;
        final File prepFile = this.prepFile;
        final File augCodeFile = this.augCodeFile;
        final Charset charset = this.charset;
        final BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender = this.logAppender;

        // check for mandatory inputs.
        Objects.requireNonNull(baseDirs, "baseDirs property is not set");
        Objects.requireNonNull(relativePaths, "relativePaths property is not set");
        Objects.requireNonNull(prepFile, "prepFile property is not set");
        Objects.requireNonNull(augCodeFile, "augCodeFile property is not set");
        Objects.requireNonNull(charset, "charset property is not set");

        // Collected locally and only assigned to the field in the finally block, so callers see
        // the errors gathered up to the point of failure.
        final List<Throwable> allErrors = new ArrayList<>();

        // 1. Prepare...

        // Create parent directories of output files if they don't exist.
        if (augCodeFile.getParentFile() != null) {
            // getParentFile is null when the path has no directory part, so there is nothing to
            // create in that case.
            augCodeFile.getParentFile().mkdirs();
        }
        if (prepFile.getParentFile() != null) {
            prepFile.getParentFile().mkdirs();
        }

        // init default prep characteristics.
        var prepResult = new PrepFileModel();
        prepResult.setEncoding(charset.name());
        // The prep defaults are set first because the request header copies its three gen-code
        // markers from prepResult, keeping both outputs consistent.
        if (genCodeStartMarkers != null && !genCodeStartMarkers.isEmpty()) {
            prepResult.setGenCodeStartMarker(genCodeStartMarkers.get(0));
        }
        if (genCodeEndMarkers != null && !genCodeEndMarkers.isEmpty()) {
            prepResult.setGenCodeEndMarker(genCodeEndMarkers.get(0));
        }
        if (inlineGenCodeMarkers != null && !inlineGenCodeMarkers.isEmpty()) {
            prepResult.setInlineGenCodeMarker(inlineGenCodeMarkers.get(0));
        }

        // init default template processing request characteristics,
        // including default prep characteristics.
        final var codeGenRequest = new CodeGenerationRequest();
        var header = new CodeGenerationRequest.Header();
        codeGenRequest.setHeader(header);
        header.setGenCodeStartMarker(prepResult.getGenCodeStartMarker());
        header.setGenCodeEndMarker(prepResult.getGenCodeEndMarker());
        header.setInlineGenCodeMarker(prepResult.getInlineGenCodeMarker());
        if (skipCodeStartMarkers != null && !skipCodeStartMarkers.isEmpty()) {
            header.setSkipCodeStartMarker(skipCodeStartMarkers.get(0));
        }
        if (skipCodeEndMarkers != null && !skipCodeEndMarkers.isEmpty()) {
            header.setSkipCodeEndMarker(skipCodeEndMarkers.get(0));
        }
        if (augCodeMarkers != null && !augCodeMarkers.isEmpty()) {
            header.setAugCodeMarker(augCodeMarkers.get(0));
        }
        if (nestedLevelStartMarkers != null && !nestedLevelStartMarkers.isEmpty()) {
            header.setNestedLevelStartMarker(nestedLevelStartMarkers.get(0));
        }
        if (nestedLevelEndMarkers != null && !nestedLevelEndMarkers.isEmpty()) {
            header.setNestedLevelEndMarker(nestedLevelEndMarkers.get(0));
        }
        if (embeddedStringMarkers != null && !embeddedStringMarkers.isEmpty()) {
            header.setEmbeddedStringMarker(embeddedStringMarkers.get(0));
        }
        if (embeddedJsonMarkers != null && !embeddedJsonMarkers.isEmpty()) {
            header.setEmbeddedJsonMarker(embeddedJsonMarkers.get(0));
        }

        // Now initialize tokenizer using prep characteristics.
        var tokenizer = new SourceCodeTokenizer(genCodeStartMarkers,
            genCodeEndMarkers, inlineGenCodeMarkers, skipCodeStartMarkers,
            skipCodeEndMarkers, augCodeMarkers, nestedLevelStartMarkers,
            nestedLevelEndMarkers, embeddedStringMarkers, embeddedJsonMarkers);

        // Start outputing to prep and template processing request files.
        ModelWriter prepResultWriter = null, codeGenRequestWriter = null;
        // Writers start as null so the finally block closes only those actually opened; if opening
        // the request file fails, the prep writer is still closed.
        try {
            prepResultWriter = new ModelWriter(prepFile);
            prepResult.beginSerialize(prepResultWriter);
            codeGenRequestWriter = new ModelWriter(augCodeFile);
            codeGenRequest.beginSerialize(codeGenRequestWriter);

            // Canonical paths of files already handled in this run.
            var processedSrcPaths = new HashSet<String>();

            // do main job.
            for (int i = 0; i < relativePaths.size(); i++) {
                var relativePath = relativePaths.get(i);
                var baseDir = baseDirs.get(i);
                var srcFile = new File(baseDir, relativePath);
                // getCanonicalPath resolves "..", "." and symbolic links, so two spellings of one
                // file dedupe to one entry; its IOException is outside the per-file try and ends
                // execute.
                String normalizedSrcPath = srcFile.getCanonicalPath();

                // since dynamic patterns or links could result in multiple processing
                // of same file, enforce uniqueness of processed files.
                if (processedSrcPaths.contains(normalizedSrcPath)) {
                    TaskUtils.logVerbose(logAppender, "Processed %s already", srcFile);
                    continue;
                } 
                // Recorded before processing, so a file that fails is still never processed twice.
                processedSrcPaths.add(normalizedSrcPath);

                TaskUtils.logVerbose(logAppender, "Preparing %s", srcFile);
                var startInstant = Instant.now();
                
                // Errors are counted per file by difference, e.g. 2 errors before and 5 after
                // gives a warning of 3 for this file.
                var beginErrorCount = allErrors.size();

                // 1. Process file.
                List<AugmentingCode> augCodes = new ArrayList<>();
                // Any Throwable from reading or tokenizing is wrapped as a GenericTaskException
                // tied to the file path; if readFile throws, no tokenizer errors are added for
                // this file.
                try {
                    String source = TaskUtils.readFile(srcFile, charset);
                    tokenizer.processSourceFile(source, srcFile, augCodes);
                    allErrors.addAll(tokenizer.getErrors());
                }
                catch (Throwable e) {
                    allErrors.add(GenericTaskException.create(e, "processing error",
                        srcFile.getPath(), 0, null));
                }
                if (allErrors.size() > beginErrorCount) {
                    TaskUtils.logWarn(logAppender, "%d error(s) encountered in %s",
                        allErrors.size() - beginErrorCount, srcFile);
                }

                // 2. Output result
                // Only if no errors encountered with executing file should we
                // write to both prep and generation request outputs.
                if (allErrors.isEmpty())
                {
                    // there is no output file here.
                    var sourceFileDescriptor = new SourceFileDescriptor();               
                    // The id is the 1-based position in relativePaths, not the count of written
                    // files, so a skipped duplicate leaves a gap: if the second entry repeats the
                    // first, ids are 1 and 3.
                    sourceFileDescriptor.setFileId(i + 1);
                    sourceFileDescriptor.setDir(baseDir.getPath());
                    sourceFileDescriptor.setRelativePath(relativePath);
                    // Tokens are read from the shared tokenizer's state right after processing
                    // this file, before the next file is tokenized.
                    sourceFileDescriptor.setTokens(tokenizer.getTokens());

                    // output prep result.
                    int beginOffset = prepResultWriter.getWrittenByteCount();
                    sourceFileDescriptor.serialize(prepResultWriter);
                    int endOffset = prepResultWriter.getWrittenByteCount();

                    // output generation request
                    var sourceFileAugCode = new SourceFileAugmentingCode(augCodes);
                    sourceFileAugCode.setFileId(sourceFileDescriptor.getFileId());
                    sourceFileAugCode.setDir(sourceFileDescriptor.getDir());
                    sourceFileAugCode.setRelativePath(sourceFileDescriptor.getRelativePath());
                    // The pointer is stored as offset and length strings, e.g. begin 120 and end
                    // 480 give ["120", "360"], letting a consumer read this file's tokens straight
                    // from the prep file.
                    sourceFileAugCode.setTokensPointer(Arrays.asList(
                        String.valueOf(beginOffset),
                        String.valueOf(endOffset - beginOffset)));
                    // The request entry is written after its prep entry, so its pointer always
                    // refers to bytes already written.
                    sourceFileAugCode.serialize(codeGenRequestWriter);
                }

                // 3. Log stats.
                var endInstant = Instant.now();
                // Timing covers reading, tokenizing and output, and is logged even when nothing
                // was written for the file.
                var timeElapsed = Duration.between(startInstant, endInstant).toMillis();
                TaskUtils.logInfo(logAppender, "Done processing %s in %d ms",
                    srcFile, timeElapsed);
            }
        } finally {
            // Runs on both normal completion and exceptions, publishing errors before closing the
            // writers.
            this.allErrors = allErrors;
            if (prepResultWriter !=  null) {
                prepResultWriter.close();
            }
            if (codeGenRequestWriter != null) {
                codeGenRequestWriter.close();
            }
        }
    }

    public List<File> getBaseDirs() {
        return baseDirs;
    }

    /**
     * Stored as given; execute reads it by index alongside relativePaths and records each entry's
     * path in the descriptors.
     */
    public void setBaseDirs(List<File> baseDirs) {
        this.baseDirs = baseDirs;
    }

    public List<String> getRelativePaths() {
        return relativePaths;
    }

    public void setRelativePaths(List<String> relativePaths) {
        this.relativePaths = relativePaths;
    }

    public List<String> getGenCodeStartMarkers() {
        return genCodeStartMarkers;
    }

    public void setGenCodeStartMarkers(List<String> genCodeStartMarkers) {
        this.genCodeStartMarkers = genCodeStartMarkers;
    }

    public List<String> getGenCodeEndMarkers() {
        return genCodeEndMarkers;
    }

    public void setGenCodeEndMarkers(List<String> genCodeEndMarkers) {
        this.genCodeEndMarkers = genCodeEndMarkers;
    }

    public List<String> getInlineGenCodeMarkers() {
        return inlineGenCodeMarkers;
    }

    public void setInlineGenCodeMarkers(List<String> inlineGenCodeMarkers) {
        this.inlineGenCodeMarkers = inlineGenCodeMarkers;
    }

    public List<String> getSkipCodeStartMarkers() {
        return skipCodeStartMarkers;
    }

    public void setSkipCodeStartMarkers(List<String> skipCodeStartMarkers) {
        this.skipCodeStartMarkers = skipCodeStartMarkers;
    }

    public List<String> getSkipCodeEndMarkers() {
        return skipCodeEndMarkers;
    }

    public void setSkipCodeEndMarkers(List<String> skipCodeEndMarkers) {
        this.skipCodeEndMarkers = skipCodeEndMarkers;
    }

    public List<String> getAugCodeMarkers() {
        return augCodeMarkers;
    }

    public void setAugCodeMarkers(List<String> augCodeMarkers) {
        this.augCodeMarkers = augCodeMarkers;
    }

    public List<String> getNestedLevelStartMarkers() {
        return nestedLevelStartMarkers;
    }

    public void setNestedLevelStartMarkers(List<String> nestedLevelStartMarkers) {
        this.nestedLevelStartMarkers = nestedLevelStartMarkers;
    }

    public List<String> getNestedLevelEndMarkers() {
        return nestedLevelEndMarkers;
    }

    public void setNestedLevelEndMarkers(List<String> nestedLevelEndMarkers) {
        this.nestedLevelEndMarkers = nestedLevelEndMarkers;
    }

    public List<String> getEmbeddedStringMarkers() {
        return embeddedStringMarkers;
    }

    public void setEmbeddedStringMarkers(List<String> embeddedStringMarkers) {
        this.embeddedStringMarkers = embeddedStringMarkers;
    }

    public List<String> getEmbeddedJsonMarkers() {
        return embeddedJsonMarkers;
    }

    public void setEmbeddedJsonMarkers(List<String> embeddedJsonMarkers) {
        this.embeddedJsonMarkers = embeddedJsonMarkers;
    }

    public File getPrepFile() {
        return prepFile;
    }

    /**
     * Its parent directories are created by execute if absent.
     */
    public void setPrepFile(File prepFile) {
        this.prepFile = prepFile;
    }

    public File getAugCodeFile() {
        return augCodeFile;
    }

    public void setAugCodeFile(File augCodeFile) {
        this.augCodeFile = augCodeFile;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * Used both to decode every source file and, by its name, as the encoding recorded in the prep
     * file.
     */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public BiConsumer<GenericTaskLogLevel, Supplier<String>> getLogAppender() {
        return logAppender;
    }

    /**
     * Receives verbose, info and warning messages through TaskUtils as level plus lazily built
     * text.
     */
    public void setLogAppender(BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender) {
        this.logAppender = logAppender;
    }

    /**
     * Returns the list from the last execute run itself, or an empty list if execute has not run.
     */
    public List<Throwable> getAllErrors() {
        return allErrors;
    }
}
