/*
 * File access for resources that live outside the PDF (substitute fonts).
 */
package org.jpedal.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jpedal.bytes.LogWriter;

public final class FileAccess {

    private FileAccess() {
    }

    /** The bytes of the file at path, or fallback when it cannot be read. */
    public static byte[] readFile(final String path, final byte[] fallback) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (final IOException | RuntimeException e) {
            LogWriter.logMessage("Cannot read " + path + ": " + e);
            return fallback;
        }
    }
}
