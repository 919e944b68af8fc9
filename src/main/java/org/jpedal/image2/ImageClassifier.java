/*
 * Quick tests on raw image samples.
 */
package org.jpedal.image2;

public final class ImageClassifier {

    private ImageClassifier() {
    }

    /**
     * True when data splits into rows whole rows (data.length / rows bytes each) and every row is
     * uniform: all its bits clear or all set.
     */
    public static boolean isBlankRows(final byte[] data, final int rows) {
        if (rows <= 0 || data.length == 0 || data.length % rows != 0) {
            return false;
        }
        final int rowLength = data.length / rows;
        for (int row = 0; row < rows; row++) {
            final byte first = data[row * rowLength];
            if (first != 0 && first != (byte) 0xff) {
                return false;
            }
            for (int i = 1; i < rowLength; i++) {
                if (data[row * rowLength + i] != first) {
                    return false;
                }
            }
        }
        return true;
    }
}
