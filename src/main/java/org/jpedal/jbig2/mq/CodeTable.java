/*
 * Turns table rows into per-length lookup arrays. Rows end at the first row whose column 2 is -1,
 * which must exist; rows with column 1 equal to 0 are skipped, and the rest must have
 * non-decreasing column 1 values. Each distinct column 1 value becomes a group: the value goes
 * into runLengths, and codes and values hold the group's column 3 numbers in ascending order with
 * the row index that supplied each.
 */
package org.jpedal.jbig2.mq;

import java.util.Arrays;

import org.jpedal.jbig2.io.ByteSource;

final class CodeTable {

    private CodeTable(final int[] runLengths, final int[][] codes, final int[][] values) {
        this.runLengths = runLengths;
        this.codes = codes;
        this.values = values;
    }

    /**
     * Returns null when a column 1 value drops, for example 3 followed by 2; lengths 2, 2, 3 give
     * two groups.
     */
    static CodeTable build(final int[][] table) {

        int entryCount = 0;
        int maxPrefixLength = 0;
        int codeTableLength = 0;

        // Find the size of the table
        for (int i = 0; table[i][2] != -1; i++) {

            final int prefixLength = table[i][1];

            if (prefixLength != 0) {
                if (prefixLength < maxPrefixLength)
                    return null;

                if (prefixLength != maxPrefixLength) {
                    ++codeTableLength;
                    maxPrefixLength = prefixLength;
                }
                ++entryCount;
            }
        }

        final int[] runLengths = new int[codeTableLength];
        final int[][] codeTable = new int[codeTableLength][];
        final int[][] valueTable = new int[codeTableLength][];

        // Each entry packs the column 3 number in the high 32 bits and the row index in the low
        // 32, so sorting orders by number, then by row: number 5 from row 7 becomes
        // 0x0000000500000007.
        final long[] entries = new long[entryCount];

        int index = -1;
        int lastIndex = 0;
        int currentLength = 0;

        // Build the table
        for (int i = 0; ; ++i) {

            final boolean isDone = table[i][2] == -1;
            final int prefixLength = isDone ? -1 : table[i][1];

            if (isDone || prefixLength != 0) {

                // Process any code at the current index length
                if (isDone || prefixLength != currentLength) {
                    // The finished group is flushed when the length changes or the terminating row
                    // is reached.
                    if (index >= 0) {

                        Arrays.sort(entries, 0, lastIndex);

                        // Keep the first value of each code
                        int length = 0;
                        final int[] codes = new int[lastIndex];
                        final int[] values = new int[lastIndex];
                        for (int j = 0; j < lastIndex; ++j) {
                            final int code = (int)(entries[j] >> 32);
                            // Equal numbers sit together after sorting, so only the first, from
                            // the lowest row, is kept.
                            if (length == 0 || codes[length - 1] != code) {
                                codes[length] = code;
                                values[length] = (int)entries[j];
                                ++length;
                            }
                        }

                        codeTable[index] = Arrays.copyOf(codes, length);
                        valueTable[index] = Arrays.copyOf(values, length);
                    }

                    if (isDone)
                        return new CodeTable(runLengths, codeTable, valueTable);

                    // Starts the next group at this length.
                    runLengths[++index] = prefixLength;
                    currentLength = prefixLength;
                    lastIndex = 0;
                }

                entries[lastIndex++] = (((long)table[i][3]) << 32) | i;
            }
        }
    }

    /**
     * Reads one code from in, a bit at a time, and returns the index of the row that has it, or -1
     * when no code of any length matches.
     */
    int read(final ByteSource in) {
        int code = 0;
        int length = 0;
        for (int g = 0; g < runLengths.length; g++) {
            while (length < runLengths[g]) {
                code = (code << 1) | in.readBit();
                length++;
            }
            final int k = Arrays.binarySearch(codes[g], code);
            if (k >= 0) {
                return values[g][k];
            }
        }
        return -1;
    }

    final int[] runLengths;
    final int[][] codes;
    final int[][] values;
}
