/*
 * Keeps a launch count for each version in a two-line text file, with the version on the first
 * line and the count on the second. The file is rewritten on every call.
 */
package org.jpedal.inspector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/// Tracks the number of times that the JPedal Inspector has run
final class RunCounter {

    /// Records a launch of the given version, returning the current run count for
    /// that version. Launch counts for each program version are tracked separately,
    /// so returns 1 if no version is recorded or the newest version doesn't match the stored version.
    ///
    /// @param  version        the program version counting launches for
    /// @param  counterFile    the file tracking launches
    static int nextRunCount(final Path counterFile, final String version) throws IOException {

        // Failures to read or write the file propagate as IOException.
        int runCount = 0;
        final List<String> fileContents;
        if (Files.isRegularFile(counterFile) && (fileContents = Files.readAllLines(counterFile, StandardCharsets.UTF_8)).size() >= 2 && fileContents.get(0).trim().equals(version)) {
            try {
                runCount = Integer.parseInt(fileContents.get(1).trim());
            } catch (final NumberFormatException ignored) {
                // Treat an unreadable count as zero
                runCount = 0;
            }
        }

        // Increments the run count, starting fresh if it was reset or overflowed
        if (runCount < 0 || runCount == Integer.MAX_VALUE) {
            // At Integer.MAX_VALUE the increment below would overflow, so the count restarts and
            // the call returns 1.
            runCount = 0;
        }
        runCount++;

        // Writes the newest run count to the counter file
        Files.writeString(counterFile, version + "\n" + runCount + "\n", StandardCharsets.UTF_8);

        // The file is replaced in full with the value returned here, so any extra lines it held
        // are dropped.
        return runCount;
    }
}
