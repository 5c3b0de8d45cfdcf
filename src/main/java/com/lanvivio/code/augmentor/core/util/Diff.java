package com.lanvivio.code.augmentor.core.util;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Prints differences in the normal format of the diff command, e.g. "2c2", "5a6,7", "3d2".
 */
public class Diff {

    public static void printNormalDiff(List<String> original, List<String> revised, Writer writer)
            throws IOException {
        String nl = System.lineSeparator();
        for (AbstractDelta<String> delta : DiffUtils.diff(original, revised).getDeltas()) {
            Chunk<String> source = delta.getSource(), target = delta.getTarget();
            DeltaType type = delta.getType();
            String command = range(source) + (type == DeltaType.INSERT ? "a" :
                type == DeltaType.DELETE ? "d" : "c") + range(target);
            writer.write(command + nl);
            for (String line : source.getLines()) {
                writer.write("< " + line + nl);
            }
            if (type == DeltaType.CHANGE) {
                writer.write("---" + nl);
            }
            for (String line : target.getLines()) {
                writer.write("> " + line + nl);
            }
        }
    }

    /**
     * "3" or "3,5" in 1-based lines; an empty range, as in a pure insert or delete, names the line
     * before it.
     */
    private static String range(Chunk<String> chunk) {
        if (chunk.size() <= 1) {
            return String.valueOf(chunk.getPosition() + chunk.size());
        }
        return (chunk.getPosition() + 1) + "," + (chunk.getPosition() + chunk.size());
    }
}
