/*
 * Drives CompleteGenericTask end to end, using PrepareGenericTaskTest's helpers to set up its
 * input. Each test writes three sources into two base dirs. It then runs prepare and complete
 * through run and checks what lands under work/out. The gen code file holds a header line and then
 * one JSON line per prepared file, in prep order, matched by fileId. With change detection on,
 * only files whose merged text differs are written, along with a change summary, a normal diff and
 * copy scripts. With it off, files are written even when unchanged, except those marked skipped,
 * and only a summary comes out.
 */
package com.lanvivio.code.augmentor.core.tasks;

import com.lanvivio.code.augmentor.core.util.TaskUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.lanvivio.code.augmentor.core.tasks.PrepareGenericTaskTest.prepare;
import static com.lanvivio.code.augmentor.core.tasks.PrepareGenericTaskTest.writeSource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompleteGenericTaskTest {

    /**
     * Aug code one owns a gen code section holding old. Aug code two, the token at index 5, has
     * none, so generated code for it has to be inserted after its line.
     */
    private static final String ONE = "class One {\n    //:AUG_CODE: one\n    //:GS:\nold\n" +
        "    //:GE:\n    //:AUG_CODE: two\n}\n";
    /**
     * Its inline gen code line is where inline content replaces the text after the marker.
     */
    private static final String TWO = "class Two {\n    //:AUG_CODE: three\n    //:GG: old\n}\n";
    /**
     * Carries exactly the inline text GEN_CODES gives it, so merging leaves it unchanged.
     */
    private static final String SAME = "class Same {\n    //:AUG_CODE: same\n    //:GG: same\n}\n";

    @TempDir
    File tempDir;

    /**
     * Set by each run call so tests can find the sources and output afterwards.
     */
    private File aSrc, bSrc, workDir, destDir;

    /**
     * Prepares a/src/One.java, b/src/Two.java and b/src/Same.java, writes the given gen code lines
     * after a header and completes into work/out.
     */
    private CompleteGenericTask run(boolean detectionDisabled, String... genCodeLines)
            throws Exception {
        aSrc = new File(tempDir, "a/src");
        bSrc = new File(tempDir, "b/src");
        workDir = new File(tempDir, "work");
        destDir = new File(workDir, "out");
        // b/src is listed twice because Two.java and Same.java share it; file ids follow this
        // order, 1 to 3.
        assertEquals(List.of(), prepare(workDir, List.of(aSrc, bSrc, bSrc),
            "One.java", "Two.java", "Same.java").getAllErrors());
        File genCodeFile = new File(workDir, "gen-codes.json");
        // The first line is a header, and each following line must be the next file's entry.
        TaskUtils.writeFile(genCodeFile, StandardCharsets.UTF_8,
            "{}\n" + String.join("\n", genCodeLines) + "\n");
        CompleteGenericTask task = new CompleteGenericTask();
        task.setPrepFile(new File(workDir, "prep.json"));
        task.setGenCodeFile(genCodeFile);
        task.setDestDir(destDir);
        task.setCodeChangeDetectionDisabled(detectionDisabled);
        task.execute();
        return task;
    }

    private void writeSources() throws Exception {
        writeSource(new File(tempDir, "a/src/One.java"), ONE);
        writeSource(new File(tempDir, "b/src/Two.java"), TWO);
        writeSource(new File(tempDir, "b/src/Same.java"), SAME);
    }

    private static String read(File file) throws Exception {
        return TaskUtils.readFile(file, StandardCharsets.UTF_8);
    }

    /**
     * Generated code ids are the token indices of aug code lines: 1 and 5 in One.java, 1 in the
     * other two. Inline contents start with the blank that follows the inline marker.
     */
    private static final String[] GEN_CODES = {
        "{\"fileId\":1,\"generatedCodes\":[{\"id\":1,\"content\":\"new\"}," +
            "{\"id\":5,\"content\":\"added\\n\"}]}",
        "{\"fileId\":2,\"generatedCodes\":[{\"id\":1,\"content\":\" new\",\"inline\":true}]}",
        "{\"fileId\":3,\"generatedCodes\":[{\"id\":1,\"content\":\" same\",\"inline\":true}]}" };

    @Test
    void writesChangesSummaryDiffsAndScripts() throws Exception {
        writeSources();
        CompleteGenericTask task = run(false, GEN_CODES);

        assertEquals(List.of(), task.getAllErrors());
        assertTrue(task.isCodeChangeDetected());
        String newOne = "class One {\n    //:AUG_CODE: one\n    //:GS:\nnew\n    //:GE:\n" +
            "    //:AUG_CODE: two\n    //:GS:\nadded\n    //:GE:\n}\n";
        assertEquals(newOne, read(new File(destDir, "src/One.java")));
        // Both base dirs are named src, so the second one's output goes to src-1.
        assertEquals(TWO.replace("old", "new"), read(new File(destDir, "src-1/Two.java")));
        // Same.java merges to its own text, so with detection on it is not written.
        assertFalse(new File(destDir, "src-1/Same.java").exists());
        // Three summary lines per written file: relative path, canonical base dir, canonical
        // output dir.
        assertEquals(List.of("One.java", aSrc.getCanonicalPath(),
            new File(destDir, "src").getCanonicalPath(), "Two.java", bSrc.getCanonicalPath(),
            new File(destDir, "src-1").getCanonicalPath()),
            Files.readAllLines(task.getChangeSummaryFile().toPath()));
        String s = File.separator;
        assertEquals(("\n--- src" + s + "One.java\n+++ out" + s + "src" + s + "One.java\n" +
            "4c4\n< old\n---\n> new\n6a7,9\n>     //:GS:\n> added\n>     //:GE:\n" +
            "\n--- src" + s + "Two.java\n+++ out" + s + "src-1" + s + "Two.java\n" +
            "3c3\n<     //:GG: old\n---\n>     //:GG: new\n").replace("\n", System.lineSeparator()),
            read(task.getChangeDetailsFile()));
        assertTrue(new File(destDir, "EFFECT-CHANGES.bat").exists());

        // The copy script puts the changes over the sources; then nothing is left to change.
        Process script = new ProcessBuilder("bash", new File(destDir, "EFFECT-CHANGES").getPath())
            .inheritIO().start();
        // Exit code 0, and One.java in a/src must now equal the merged text.
        assertEquals(0, script.waitFor());
        assertEquals(newOne, read(new File(aSrc, "One.java")));
        // Preparing the copied-over sources again gives text that the same gen codes reproduce
        // exactly, so no change is found and the diff file is empty.
        task = run(false, GEN_CODES);
        assertEquals(List.of(), task.getAllErrors());
        assertFalse(task.isCodeChangeDetected());
        assertEquals("", read(task.getChangeDetailsFile()));
    }

    @Test
    void withoutDetectionWritesEveryFileButSkipped() throws Exception {
        writeSources();
        // File 1 takes whole content instead of per-aug-code codes, file 2 is skipped and file 3
        // is unchanged.
        CompleteGenericTask task = run(true, "{\"fileId\":1,\"content\":\"whole\\n\"}",
            "{\"fileId\":2,\"skipped\":true}", GEN_CODES[2]);

        assertEquals(List.of(), task.getAllErrors());
        assertEquals("whole\n", read(new File(destDir, "src/One.java")));
        assertFalse(new File(destDir, "src-1/Two.java").exists());
        // Without detection the unchanged file is written anyway.
        assertEquals(SAME, read(new File(destDir, "src-1/Same.java")));
        assertEquals("OUTPUT-SUMMARY.txt", task.getChangeSummaryFile().getName());
        // Two written files at three lines each.
        assertEquals(6, Files.readAllLines(task.getChangeSummaryFile().toPath()).size());
        assertNull(task.getChangeDetailsFile());
        assertFalse(new File(destDir, "EFFECT-CHANGES").exists());
    }

    @Test
    void mismatchedFileIdIsAnErrorForThatFileOn() throws Exception {
        writeSources();
        // File 3's entry sits where file 2's is expected.
        CompleteGenericTask task = run(false, GEN_CODES[0], GEN_CODES[2]);

        // Two errors, the first naming the id the line should have had.
        assertEquals(2, task.getAllErrors().size());
        assertTrue(task.getAllErrors().get(0).getMessage().contains(
            "Could not locate generated codes for file with id 2"));
        // Files before the error are written, none from it on.
        assertTrue(new File(destDir, "src/One.java").exists());
        assertFalse(new File(destDir, "src-1").exists());
    }
}
