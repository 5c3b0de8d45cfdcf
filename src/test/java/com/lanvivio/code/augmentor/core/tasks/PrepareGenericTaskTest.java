/*
 * Tests PrepareGenericTask and supplies the writeSource and prepare helpers that
 * CompleteGenericTaskTest imports. prepare pairs baseDirs[i] with relativePaths[i], gives one
 * marker per kind, and writes prep.json and aug-codes.json into the work dir, each starting with a
 * header line. The tests read both files back. The prep file's per-file descriptors must rebuild
 * each source exactly, and each aug code line points by byte offset into the prep file. A file
 * with marker errors must leave only the headers behind.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.models.SourceFileDescriptor;
import com.lanvivio.code.augmentor.core.models.Token;
import com.lanvivio.code.augmentor.core.util.ModelReader;
import com.lanvivio.code.augmentor.core.util.TaskUtils;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrepareGenericTaskTest {

    @TempDir
    File tempDir;

    static void writeSource(File file, String content) throws Exception {
        // Creates missing parent dirs such as a/src so the write has somewhere to go.
        file.getParentFile().mkdirs();
        TaskUtils.writeFile(file, StandardCharsets.UTF_8, content);
    }

    /**
     * Runs prepare over baseDirs[i]/relativePaths[i] with the markers of SourceCodeTokenizerTest.
     */
    static PrepareGenericTask prepare(File workDir, List<File> baseDirs, String... relativePaths)
            throws Exception {
        PrepareGenericTask task = new PrepareGenericTask();
        task.setBaseDirs(baseDirs);
        task.setRelativePaths(Arrays.asList(relativePaths));
        // Uses the same marker set newTokenizer builds, so token indices and aug code ids line up
        // across the tests.
        task.setGenCodeStartMarkers(List.of("//:GS:"));
        task.setGenCodeEndMarkers(List.of("//:GE:"));
        task.setInlineGenCodeMarkers(List.of("//:GG:"));
        task.setSkipCodeStartMarkers(List.of("//:SS:"));
        task.setSkipCodeEndMarkers(List.of("//:SE:"));
        task.setAugCodeMarkers(List.of("//:AUG_CODE:"));
        task.setNestedLevelStartMarkers(List.of("//:NS:"));
        task.setNestedLevelEndMarkers(List.of("//:NE:"));
        task.setEmbeddedStringMarkers(List.of("//:STR:"));
        task.setEmbeddedJsonMarkers(List.of("//:JSON:"));
        task.setPrepFile(new File(workDir, "prep.json"));
        task.setAugCodeFile(new File(workDir, "aug-codes.json"));
        task.setCharset(StandardCharsets.UTF_8);
        task.execute();
        return task;
    }

    @Test
    void writesPrepAndAugCodeFiles() throws Exception {
        // CRLF separators and no final separator check that tokens keep line endings exactly.
        String crlfSource = "x\r\n//:AUG_CODE: b\r\nlast";
        writeSource(new File(tempDir, "src/A.java"), SourceCodeTokenizerTest.RICH_SOURCE);
        writeSource(new File(tempDir, "src/B.java"), crlfSource);
        File srcDir = new File(tempDir, "src");
        PrepareGenericTask task = prepare(new File(tempDir, "work"), List.of(srcDir, srcDir),
            "A.java", "B.java");

        assertEquals(List.of(), task.getAllErrors());
        byte[] prepBytes = Files.readAllBytes(task.getPrepFile().toPath());
        List<String> augCodeLines = Files.readAllLines(task.getAugCodeFile().toPath());
        // Header plus one line per file.
        assertEquals(3, augCodeLines.size());
        JsonObject header = TaskUtils.deserializeFromJson(augCodeLines.get(0), JsonObject.class);
        assertEquals("//:NE:", header.get("nestedLevelEndMarker").getAsString());
        try (ModelReader reader = new ModelReader(task.getPrepFile())) {
            // Skips the prep file's header line.
            reader.readLine();
            String[] sources = { SourceCodeTokenizerTest.RICH_SOURCE, crlfSource };
            for (int i = 0; i < 2; i++) {
                SourceFileDescriptor descriptor = SourceFileDescriptor.deserialize(reader);
                // File ids start at 1 and follow the order of relativePaths.
                assertEquals(i + 1, descriptor.getFileId());
                StringBuilder rebuilt = new StringBuilder();
                for (Token t : descriptor.getTokens()) {
                    // Joining each token's value with its own separator must give back the
                    // original text exactly, including B's missing last separator.
                    rebuilt.append(t.value).append(t.lineSeparator);
                }
                assertEquals(sources[i], rebuilt.toString());

                // The pointer names the bytes of this file's descriptor line in the prep file.
                JsonObject augCode = TaskUtils.deserializeFromJson(augCodeLines.get(i + 1),
                    JsonObject.class);
                // tokensPointer is [offset, length] in bytes, which is why the slice is cut from
                // the raw bytes and then decoded as UTF-8.
                int offset = augCode.getAsJsonArray("tokensPointer").get(0).getAsInt();
                int length = augCode.getAsJsonArray("tokensPointer").get(1).getAsInt();
                String pointed = new String(prepBytes, offset, length, StandardCharsets.UTF_8);
                assertEquals(descriptor.getRelativePath(), TaskUtils.deserializeFromJson(pointed,
                    SourceFileDescriptor.class).getRelativePath());
                // RICH_SOURCE yields four aug codes, counting the nested level start and end; B
                // yields one.
                assertEquals(i == 0 ? 4 : 1, augCode.getAsJsonArray("augCodes").size());
            }
        }
    }

    @Test
    void fileWithErrorsIsNotWritten() throws Exception {
        writeSource(new File(tempDir, "src/A.java"), "a\n  //:AUG_CODE: x\n  //:GS:\nb\n");
        PrepareGenericTask task = prepare(tempDir, List.of(new File(tempDir, "src")), "A.java");

        assertEquals(1, task.getAllErrors().size());
        String message = task.getAllErrors().get(0).getMessage();
        // The message gives the file and 1-based line, then ends with the offending line's text.
        assertTrue(message.contains("A.java:3: gen code start marker without end"), message);
        assertTrue(message.endsWith("  //:GS:"), message);
        // Only the header line remains in each file, so the file with errors contributes nothing.
        assertEquals(1, Files.readAllLines(task.getPrepFile().toPath()).size());
        assertEquals(1, Files.readAllLines(task.getAugCodeFile().toPath()).size());
    }
}
