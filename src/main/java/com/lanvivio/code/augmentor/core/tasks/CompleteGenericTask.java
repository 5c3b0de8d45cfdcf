/*
 * Merges generated code back into source files recorded by a preparation step, and writes changed
 * files, a summary and diffs to a destination directory. Callers set the prep file, the
 * generated-code file and the destination, call execute, then read the errors, the output files
 * and the change flag from the getters. execute reads both input files in step: one generated-code
 * entry per source-file descriptor, matched by file id. Each file's text is rebuilt from its
 * tokens and the replacements are applied through SourceCodeTransformer. The result is compared
 * with the original to decide whether to write it.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.models.CodeGenerationResponse;
import com.lanvivio.code.augmentor.core.models.PrepFileModel;
import com.lanvivio.code.augmentor.core.models.SourceFileDescriptor;
import com.lanvivio.code.augmentor.core.models.SourceFileGeneratedCode;
import com.lanvivio.code.augmentor.core.models.Token;
import com.lanvivio.code.augmentor.core.util.Diff;
import com.lanvivio.code.augmentor.core.util.ModelReader;
import com.lanvivio.code.augmentor.core.util.SourceCodeTransformer;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class CompleteGenericTask {

    /**
     * All three output names resolve inside destDir; the summary uses OUTPUT-SUMMARY.txt instead
     * of CHANGE-SUMMARY.txt when change detection is disabled.
     */
    public static final String CHANGE_SUMMARY_FILE_NAME = "CHANGE-SUMMARY.txt";
    public static final String CHANGE_DETAILS_FILE_NAME = "CHANGE-DETAILS.txt";
    public static final String WITHOUT_CHANGE_DETECTION_SUMMARY_FILE_NAME = "OUTPUT-SUMMARY.txt";
    /**
     * Base name for the copy scripts: the Windows copy gets a .bat suffix and the Unix copy has
     * none.
     */
    public static final String SHELL_SCRIPT_PREFIX = "EFFECT-CHANGES";

    private BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender;
    private File prepFile;
    private File genCodeFile;
    private File destDir ;
    private boolean codeChangeDetectionDisabled;

    /**
     * These result fields are overwritten from execute's locals in its finally block, so they
     * describe the latest run even when it threw.
     */
    private List<Throwable> allErrors = new ArrayList<>();
    private File changeSummaryFile;
    private File changeDetailsFile;
    private boolean codeChangeDetected;

    /**
     * Throws at once if prepFile, genCodeFile or destDir is unset. Failures while reading headers
     * or writing outputs propagate, but a failure inside one file's processing is collected into
     * allErrors instead.
     */
    public void execute() throws Exception {
        File prepFile = this.prepFile;
        File generatedCodeFile = genCodeFile;
        File destDir = this.destDir;
        boolean codeChangeDetectionDisabled = this.codeChangeDetectionDisabled;
        BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender = this.logAppender;

        Objects.requireNonNull(prepFile, "prepFile property is not set");
        Objects.requireNonNull(generatedCodeFile, "generatedCodeFile property is not set");
        Objects.requireNonNull(destDir, "destDir property is not set");

        List<Throwable> allErrors = new ArrayList<>();
        File changeDetailsFile = null;
        boolean codeChangeDetected = false;
        File changeSummaryFile = new File(destDir, codeChangeDetectionDisabled ?
            WITHOUT_CHANGE_DETECTION_SUMMARY_FILE_NAME : CHANGE_SUMMARY_FILE_NAME);

        // Anything already in destDir is deleted, so the summary, the diffs and the scripts
        // describe only this run.
        TaskUtils.deleteDir(destDir);
        destDir.mkdirs();

        // This map is used to store mapping between source directories
        // and corresponding sub directories of the destination folder
        Map<String, String> destSubDirNameMap = new HashMap<>();

        ModelReader prepResultReader = null, codeGenerationResponseReader = null;
        PrepFileModel prepResult = new PrepFileModel();
        CodeGenerationResponse codeGenerationResponse = new CodeGenerationResponse();
        FileWriter changeSummaryWriter = null;
        BufferedWriter changeDiffWriter = null;
        try {
            prepResultReader = new ModelReader(prepFile);
            prepResult.beginDeserialize(prepResultReader);
            // The encoding from the prep header is used both for the written files and for the
            // diff details file.
            Charset charset = Charset.forName(prepResult.getEncoding());
            SourceCodeMerger sourceCodeMerger = new SourceCodeMerger(prepResult.getInlineGenCodeMarker(),
                prepResult.getGenCodeStartMarker(), prepResult.getGenCodeEndMarker());

            codeGenerationResponseReader = new ModelReader(generatedCodeFile);
            // Consumes the generated-code header so that the loop below reads per-file entries
            // directly.
            codeGenerationResponse.beginDeserialize(codeGenerationResponseReader);

            changeSummaryWriter = new FileWriter(changeSummaryFile);

            // changeDiffWriter stays null when detection is disabled; the diff step below runs
            // only when srcFileHasChanged, which cannot become true in that mode.
            if (!codeChangeDetectionDisabled) {
                changeDetailsFile = new File(destDir, CHANGE_DETAILS_FILE_NAME);
                changeDiffWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(changeDetailsFile), charset));
            }

            SourceFileDescriptor sourceFileDescriptor;
            // A null descriptor ends the loop; each pass takes one entry from each reader, which
            // keeps the two files aligned.
            while ((sourceFileDescriptor = SourceFileDescriptor.deserialize(prepResultReader)) != null) {
                File srcFile = new File(sourceFileDescriptor.getDir(),
                    sourceFileDescriptor.getRelativePath());
                TaskUtils.logVerbose(logAppender, "Processing %s", srcFile);
                Instant startInstant = Instant.now();

                // Counting from here lets the warning below report only this file's errors.
                int beginErrorCount = allErrors.size();
                List<SourceCodeMerger.TransformArgs> replacementInfoList = new ArrayList<>();
                String sourceCode = null;
                try {
                    SourceFileGeneratedCode fileGenCodes = SourceFileGeneratedCode.deserialize(codeGenerationResponseReader);
                    // A missing entry or a mismatched file id means the two files are out of step;
                    // it is recorded as this file's processing error.
                    if (fileGenCodes == null || fileGenCodes.getFileId() != sourceFileDescriptor.getFileId()) {
                        throw new RuntimeException(String.format(
                            "Could not locate generated codes for file with id %d and path: %s",
                            sourceFileDescriptor.getFileId(), srcFile));
                    }
                    // Skipped files bypass the error report, the output and the timing log.
                    if (fileGenCodes.isSkipped()) {
                        continue;
                    }

                    // reconstruct source code from preparation step
                    sourceCode = reconstructSourceCode(sourceFileDescriptor);

                    // do replacements based on generated codes
                    if (fileGenCodes.getContent() != null) {
                        // Whole-file content replaces the span [0, length) of the rebuilt text,
                        // e.g. 0 to 120 for a 120-character file.
                        replacementInfoList.add(new SourceCodeMerger.TransformArgs(fileGenCodes.getContent(),
                            0, sourceCode.length()));
                    }
                    else {
                        // The merger appends per-section replacements to the list and reports its
                        // own errors, which are added to the shared list.
                        sourceCodeMerger.processGeneratedCodes(fileGenCodes, sourceFileDescriptor,
                            replacementInfoList);
                        allErrors.addAll(sourceCodeMerger.getErrors());
                    }
                }
                catch (Throwable e) {
                    // Wrapping the error with the file path and recording it lets later files
                    // still be read.
                    allErrors.add(GenericTaskException.create(e, "processing error", srcFile.getPath(), 0, null));
                }

                if (allErrors.size() > beginErrorCount) {
                    TaskUtils.logWarn(logAppender, "%s error(s) encountered in %s",
                        allErrors.size() - beginErrorCount, srcFile);
                }

                // This tests the total, not this file's count, so after the first error anywhere,
                // every later file is still read and checked but none is written.
                if (!allErrors.isEmpty()) {
                    continue;
                }

                SourceCodeTransformer transformer = new SourceCodeTransformer(sourceCode);
                boolean srcFileHasChanged = false;
                // Replacements are ordered by start position before they go to the transformer.
                // The change check reads each span from the untouched sourceCode, so every
                // position refers to the original text.
                Collections.sort(replacementInfoList, (a, b) -> Integer.compare(a.searchStartPos, b.searchStartPos));
                for (SourceCodeMerger.TransformArgs r : replacementInfoList) {
                    transformer.addTransform(r.replacement, r.searchStartPos, r.searchEndPos);

                    // The check stops after the first span that differs: replacing "a" with "a"
                    // leaves the flag false, replacing "a" with "b" sets it. With detection
                    // disabled, every file is written.
                    if (!codeChangeDetectionDisabled && !srcFileHasChanged) {
                        String textToBeReplaced = sourceCode.substring(r.searchStartPos, r.searchEndPos);
                        srcFileHasChanged = !textToBeReplaced.equals(r.replacement);
                    }
                }

                if (codeChangeDetectionDisabled || srcFileHasChanged) {
                    // place destination file in appropriately mapped sub directory
                    String destSubDirName = destSubDirNameMap.get(sourceFileDescriptor.getDir());
                    // Each source directory gets one destination subdirectory for the whole run.
                    // Its name is the directory's last path element, passed through
                    // modifyNameToBeAbsent against the names already assigned, and then cached.
                    if (destSubDirName == null) {
                        destSubDirName = new File(sourceFileDescriptor.getDir()).getName();
                        destSubDirName = TaskUtils.modifyNameToBeAbsent(destSubDirNameMap.values(),
                            destSubDirName);
                        destSubDirNameMap.put(sourceFileDescriptor.getDir(), destSubDirName);
                    }
                    File destSubDir = new File(destDir, destSubDirName);

                    // write processed source code to its destination
                    File destFile = new File(destSubDir, sourceFileDescriptor.getRelativePath());
                    // Relative paths may include directories, so parents are created first.
                    destFile.getParentFile().mkdirs();
                    String transformedCode = transformer.getTransformedText();
                    TaskUtils.writeFile(destFile, charset, transformedCode);

                    // print required summary info for shell generation
                    File normalizedSourceDir = new File(sourceFileDescriptor.getDir()).getCanonicalFile();
                    // Each written file adds three lines to the summary: relative path, canonical
                    // source directory, canonical destination subdirectory.
                    changeSummaryWriter.write(sourceFileDescriptor.getRelativePath() + System.lineSeparator());
                    changeSummaryWriter.write(normalizedSourceDir.getPath() + System.lineSeparator());
                    changeSummaryWriter.write(destSubDir.getCanonicalPath() + System.lineSeparator());

                    if (srcFileHasChanged) {
                        codeChangeDetected = true;
                        // print diffs against original source file.
                        List<String> original = TaskUtils.splitIntoLines(sourceCode, false);
                        List<String> revised = TaskUtils.splitIntoLines(transformedCode, false);
                        String sourceDirName = normalizedSourceDir.getName();

                        // With source dir "src", subdirectory "src", path "a/B.java", destDir
                        // "out" and separator "/", this yields "--- src/a/B.java" and "+++
                        // out/src/a/B.java", each on its own line.
                        String diffHeader = String.format(
                            "%n--- %1$s%5$s%3$s%n+++ %4$s%5$s%2$s%5$s%3$s%n",
                            sourceDirName, destSubDir.getName(), sourceFileDescriptor.getRelativePath(),
                            destDir.getName(), File.separator);
                        changeDiffWriter.write(diffHeader);
                        Diff.printNormalDiff(original, revised, changeDiffWriter);
                        TaskUtils.logInfo(logAppender, "Changes needed for %s successfully written to\n %s", srcFile, destFile);
                    }
                }
                else {
                    TaskUtils.logVerbose(logAppender, "No changes needed for %s", srcFile);
                }

                Instant endInstant = Instant.now();
                long timeElapsed = Duration.between(startInstant, endInstant).toMillis();
                TaskUtils.logInfo(logAppender, "Done processing %s in %d ms", srcFile, timeElapsed);
            }

            // generate shell scripts for copying changed files into source directories
            if (!codeChangeDetectionDisabled) {
                // Each script is loaded as a resource relative to this class's package and
                // replaces any existing file of the same name.
                try (InputStream shellScriptRes = this.getClass().getResourceAsStream("windows-copy-batch-file.bat")) {
                    Files.copy(shellScriptRes, new File(destDir, SHELL_SCRIPT_PREFIX + ".bat").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                }
                try (InputStream shellScriptRes = this.getClass().getResourceAsStream("unix-copy-bash-file.sh")) {
                    Files.copy(shellScriptRes, new File(destDir, SHELL_SCRIPT_PREFIX).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        finally {
            // Results are published even when an exception propagates, so callers can inspect a
            // partial run.
            this.allErrors = allErrors;
            this.changeDetailsFile = changeDetailsFile;
            this.codeChangeDetected = codeChangeDetected;
            this.changeSummaryFile = changeSummaryFile;

            // Each stream is closed only if it was opened before any failure.
            if (prepResultReader != null) {
                prepResultReader.close();
            }
            if (codeGenerationResponseReader != null) {
                codeGenerationResponseReader.close();
            }
            if (changeSummaryWriter != null) {
                changeSummaryWriter.close();
            }
            if (changeDiffWriter != null) {
                changeDiffWriter.close();
            }
        }
    }

    /**
     * Appends each token's value and its line separator in order; every replacement offset refers
     * to this rebuilt text.
     */
    private static String reconstructSourceCode(SourceFileDescriptor sourceFileDescriptor) {
        StringBuilder sourceCode = new StringBuilder();
        for (Token t : sourceFileDescriptor.getTokens()) {
            sourceCode.append(t.value).append(t.lineSeparator);
        }
        return sourceCode.toString();
    }

    public BiConsumer<GenericTaskLogLevel, Supplier<String>> getLogAppender() {
        return logAppender;
    }

    public void setLogAppender(BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender) {
        this.logAppender = logAppender;
    }

    public File getPrepFile() {
        return prepFile;
    }

    public void setPrepFile(File prepFile) {
        this.prepFile = prepFile;
    }

    public File getGenCodeFile() {
        return genCodeFile;
    }

    public void setGenCodeFile(File genCodeFile) {
        this.genCodeFile = genCodeFile;
    }

    public File getDestDir() {
        return destDir;
    }

    public void setDestDir(File destDir) {
        this.destDir = destDir;
    }

    public boolean isCodeChangeDetectionDisabled() {
        return codeChangeDetectionDisabled;
    }

    public void setCodeChangeDetectionDisabled(boolean codeChangeDetectionDisabled) {
        this.codeChangeDetectionDisabled = codeChangeDetectionDisabled;
    }

    /**
     * Returns the list from the latest execute, or an empty list before any run.
     */
    public List<Throwable> getAllErrors() {
        return allErrors;
    }

    public File getChangeSummaryFile() {
        return changeSummaryFile;
    }

    public File getChangeDetailsFile() {
        return changeDetailsFile;
    }

    /**
     * True only if at least one file's replaced text differed in the latest run; it stays false
     * when detection is disabled.
     */
    public boolean isCodeChangeDetected() {
        return codeChangeDetected;
    }
}
