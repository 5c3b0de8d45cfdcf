package com.lanvivio.code.augmentor.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvivio.code.augmentor.core.tasks.GenericTaskLogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class TaskUtils {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Serializes to JSON on a single line, leaving out null fields.
     */
    public static String serializeCompactlyToJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T deserializeFromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static String readFile(File file, Charset charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public static void writeFile(File file, Charset charset, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(charset));
    }

    /**
     * Deletes a folder and everything under it; a missing folder is left as it is. A link is
     * deleted, not what it points to.
     */
    public static void deleteDir(File dir) throws IOException {
        File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        Files.deleteIfExists(dir.toPath());
    }

    /**
     * Splits at "\r\n", "\n" or "\r". With includeTerminators, each line keeps its terminator. A
     * text ending with a terminator gives no empty last line.
     */
    public static List<String> splitIntoLines(String text, boolean includeTerminators) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            int next = end;
            if (next < text.length()) {
                next += text.startsWith("\r\n", next) ? 2 : 1;
            }
            lines.add(text.substring(start, includeTerminators ? next : end));
            start = next;
        }
        return lines;
    }

    /**
     * Returns name if it is not among names, else the first of name-1, name-2, ... that is not.
     */
    public static String modifyNameToBeAbsent(Collection<String> names, String name) {
        String candidate = name;
        for (int i = 1; names.contains(candidate); i++) {
            candidate = name + "-" + i;
        }
        return candidate;
    }

    public static void logVerbose(BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender,
            String format, Object... args) {
        log(logAppender, GenericTaskLogLevel.VERBOSE, format, args);
    }

    public static void logInfo(BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender,
            String format, Object... args) {
        log(logAppender, GenericTaskLogLevel.INFO, format, args);
    }

    public static void logWarn(BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender,
            String format, Object... args) {
        log(logAppender, GenericTaskLogLevel.WARN, format, args);
    }

    private static void log(BiConsumer<GenericTaskLogLevel, Supplier<String>> logAppender,
            GenericTaskLogLevel level, String format, Object... args) {
        if (logAppender != null) {
            logAppender.accept(level, () -> String.format(format, args));
        }
    }
}
