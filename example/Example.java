/*
 * Runs the whole augmenting cycle on example/sample/Greeter.java in three steps that must come in
 * this order. The prepare task writes prep.json and aug-codes.json. The inline generator reads
 * aug-codes.json and writes gen-codes.json. The complete task reads prep.json and gen-codes.json
 * and writes its results under target/example/out. Each task collects its errors instead of
 * throwing them, so each is checked after execute, and the run stops with exit status 1 at the
 * first step that fails.
 */
import com.lanvivio.code.augmentor.core.models.AugmentingCode;
import com.lanvivio.code.augmentor.core.models.GeneratedCode;
import com.lanvivio.code.augmentor.core.models.SourceFileAugmentingCode;
import com.lanvivio.code.augmentor.core.models.SourceFileGeneratedCode;
import com.lanvivio.code.augmentor.core.tasks.CompleteGenericTask;
import com.lanvivio.code.augmentor.core.tasks.PrepareGenericTask;
import com.lanvivio.code.augmentor.core.util.ModelReader;
import com.lanvivio.code.augmentor.core.util.ModelWriter;
import com.lanvivio.code.augmentor.core.util.TaskUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Does a build tool's part, calling the two tasks on example/sample, and a code generator's part
 * between them: each aug code names someone, and its generated code greets them.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File workDir = new File("target/example");
        File prepFile = new File(workDir, "prep.json");
        File augCodeFile = new File(workDir, "aug-codes.json");
        File genCodeFile = new File(workDir, "gen-codes.json");
        File destDir = new File(workDir, "out");

        PrepareGenericTask prepare = new PrepareGenericTask();
        prepare.setBaseDirs(List.of(new File("example/sample")));
        prepare.setRelativePaths(List.of("Greeter.java"));
        // One marker of each kind, matching the prefixes used in Greeter.java such as //:AUG_CODE:
        // Alice; no other marker kinds are given.
        prepare.setAugCodeMarkers(List.of("//:AUG_CODE:"));
        prepare.setGenCodeStartMarkers(List.of("//:GEN_CODE_START:"));
        prepare.setGenCodeEndMarkers(List.of("//:GEN_CODE_END:"));
        prepare.setPrepFile(prepFile);
        prepare.setAugCodeFile(augCodeFile);
        prepare.setCharset(StandardCharsets.UTF_8);
        prepare.execute();
        if (!prepare.getAllErrors().isEmpty()) {
            prepare.getAllErrors().forEach(e -> System.out.println(e.getMessage()));
            System.exit(1);
        }

        // The code generator: one line of code for each aug code, from its first block.
        try (ModelReader reader = new ModelReader(augCodeFile);
                ModelWriter writer = new ModelWriter(genCodeFile)) {
            // The first line is the header with the markers, which this generator has no use for.
            reader.readLine();
            // CodeGenerationResponse.beginDeserialize only requires the gen code file's first line
            // to be a JSON object, so an empty one serves.
            writer.println("{}");
            String line;
            while ((line = reader.readLine()) != null) {
                SourceFileAugmentingCode fileAugCodes = TaskUtils.deserializeFromJson(line,
                    SourceFileAugmentingCode.class);
                List<GeneratedCode> genCodes = new ArrayList<>();
                for (AugmentingCode augCode : fileAugCodes.getAugCodes()) {
                    GeneratedCode genCode = new GeneratedCode();
                    // The id is the aug code's token index; the merger reports any id that does
                    // not name an aug code.
                    genCode.id = augCode.id;
                    // Block 0 is the aug code line's own text after its marker, so for
                    // //:AUG_CODE: Alice it is " Alice", trimmed to Alice. The indent goes first
                    // because the merger writes content lines as they are, giving eight spaces and
                    // then System.out.println("Hello, Alice");.
                    genCode.content = augCode.indent + "System.out.println(\"Hello, " +
                        augCode.blocks.get(0).content.trim() + "\");";
                    genCodes.add(genCode);
                }
                SourceFileGeneratedCode fileGenCodes = new SourceFileGeneratedCode();
                fileGenCodes.setFileId(fileAugCodes.getFileId());
                fileGenCodes.setGeneratedCodes(genCodes);
                writer.println(TaskUtils.serializeCompactlyToJson(fileGenCodes));
            }
        }

        CompleteGenericTask complete = new CompleteGenericTask();
        complete.setPrepFile(prepFile);
        complete.setGenCodeFile(genCodeFile);
        complete.setDestDir(destDir);
        complete.execute();
        if (!complete.getAllErrors().isEmpty()) {
            complete.getAllErrors().forEach(e -> System.out.println(e.getMessage()));
            System.exit(1);
        }
        // For the sample, Alice's existing section is replaced, and Bob, who has none, gets a new
        // section inserted after his line.
        if (complete.isCodeChangeDetected()) {
            System.out.print(TaskUtils.readFile(complete.getChangeDetailsFile(),
                StandardCharsets.UTF_8));
            System.out.println("\nChanged files and the copy scripts are in " + destDir);
        }
        else {
            System.out.println("No changes needed");
        }
    }
}
