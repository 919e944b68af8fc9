/*
 * Number parsing straight from PDF bytes, without building Strings: ints and floats from a byte
 * range, ints in a radix, all the integers in a buffer, and an int from text.
 */
package org.jpedal.bytes;

public class StreamUtils {

    /**
     * Parses the decimal integer in data[start, end). A leading sign is allowed; parsing stops at
     * the first byte that is not a digit (so "12.5" gives 12).
     */
    public static int parseInt(final int start, final int end, final byte[] data) {
        int ptr = start;
        boolean negative = false;
        if (ptr < end && (data[ptr] == '-' || data[ptr] == '+')) {
            negative = data[ptr] == '-';
            ptr++;
        }
        int value = 0;
        while (ptr < end && data[ptr] >= '0' && data[ptr] <= '9') {
            value = value * 10 + (data[ptr] - '0');
            ptr++;
        }
        return negative ? -value : value;
    }

    /**
     * Parses the PDF real number in data[start, end): an optional sign, digits and at most one
     * point ("-.5", "3.", "12"). Extra signs inside the number, which some writers emit ("--5"),
     * are ignored. Other bytes end the number.
     */
    public static float parseFloat(final int start, final int end, final byte[] data) {
        int ptr = start;
        boolean negative = false;
        while (ptr < end && (data[ptr] == '-' || data[ptr] == '+')) {
            if (data[ptr] == '-') {
                negative = !negative;
            }
            ptr++;
        }
        double value = 0;
        double scale = 0;
        while (ptr < end) {
            final byte b = data[ptr];
            if (b >= '0' && b <= '9') {
                if (scale == 0) {
                    value = value * 10 + (b - '0');
                } else {
                    value += (b - '0') * scale;
                    scale /= 10;
                }
            } else if (b == '.' && scale == 0) {
                scale = 0.1;
            } else {
                break;
            }
            ptr++;
        }
        return (float) (negative ? -value : value);
    }

    /**
     * Parses len bytes from start as digits in the given radix (up to 16, either letter case).
     * Bytes that are not digits of the radix are skipped.
     */
    public static int parseInt(final int start, final int len, final int radix, final byte[] data) {
        int value = 0;
        for (int ptr = start; ptr < start + len; ptr++) {
            final int digit = Character.digit(data[ptr], radix);
            if (digit >= 0) {
                value = value * radix + digit;
            }
        }
        return value;
    }

    /**
     * Returns every unsigned decimal integer in data, in order: for "12 0 obj 7" that is
     * {12, 0, 7}.
     */
    public static int[] parseNumbers(final byte[] data) {
        int[] numbers = new int[8];
        int count = 0;
        int ptr = 0;
        while (ptr < data.length) {
            if (data[ptr] >= '0' && data[ptr] <= '9') {
                final int start = ptr;
                while (ptr < data.length && data[ptr] >= '0' && data[ptr] <= '9') {
                    ptr++;
                }
                if (count == numbers.length) {
                    numbers = java.util.Arrays.copyOf(numbers, count * 2);
                }
                numbers[count++] = parseInt(start, ptr, data);
            } else {
                ptr++;
            }
        }
        return java.util.Arrays.copyOf(numbers, count);
    }

    /**
     * Reads text as an int: surrounding spaces are ignored and a real number is truncated
     * ("3.7" gives 3); null or text without a number gives -1.
     */
    public static int toInt(final String text) {
        if (text == null) {
            return -1;
        }
        final byte[] data = text.trim().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        if (data.length == 0 || !(data[0] == '-' || data[0] == '+' || data[0] == '.' || (data[0] >= '0' && data[0] <= '9'))) {
            return -1;
        }
        return (int) parseFloat(0, data.length, data);
    }
}
