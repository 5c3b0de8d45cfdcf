package com.lanvivio.code.augmentor.core.tasks;

/**
 * An error in one source file, located by path and, where known, line number and line text.
 */
public class GenericTaskException extends RuntimeException {

    public GenericTaskException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message reads "path:line: message: cause's message" and then the line's text on a line
     * of its own. The line number is left out when it is not above 0, and the cause's message and
     * the line's text when absent.
     */
    public static GenericTaskException create(Throwable cause, String message, String srcPath,
            int lineNumber, String lineText) {
        StringBuilder fullMessage = new StringBuilder(srcPath);
        if (lineNumber > 0) {
            fullMessage.append(":").append(lineNumber);
        }
        fullMessage.append(": ").append(message);
        if (cause != null) {
            fullMessage.append(": ").append(cause.getMessage());
        }
        if (lineText != null) {
            fullMessage.append(System.lineSeparator()).append("    ").append(lineText);
        }
        return new GenericTaskException(fullMessage.toString(), cause);
    }
}
