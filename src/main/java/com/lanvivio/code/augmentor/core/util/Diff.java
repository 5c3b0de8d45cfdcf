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
            // A range is empty only in a pure insert or delete, where diff names the line before it.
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

    private static String range(Chunk<String> chunk) {
        int first = chunk.getPosition() + 1, last = chunk.getPosition() + chunk.size();
        if (chunk.size() == 0) {
            return String.valueOf(chunk.getPosition());
        }
        return first == last ? String.valueOf(first) : first + "," + last;
    }
}
