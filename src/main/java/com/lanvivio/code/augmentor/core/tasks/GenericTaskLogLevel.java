/*
 * Severity levels that tasks pass to their log appender.
 */
package com.lanvivio.code.augmentor.core.tasks;

public enum GenericTaskLogLevel {
    VERBOSE,
    INFO,
    WARN;
}
