/*
 * Box-blurs an image along rows and then along columns. Each pass slides a window that keeps four
 * per-channel sums, adding the entering pixel and subtracting the leaving one, and maps each sum
 * to its mean through a lookup table. smooth copies the source into a premultiplied int ARGB image
 * so both passes can work directly on its int array, and it runs the horizontal pass before the
 * vertical one. Window sizes count pixels, and pixels within half a window of an edge are left as
 * copied.
 */
package org.jpedal.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jpedal.bytes.LogWriter;

public class ImageSmoother {

    public final List entries = new ArrayList();

    public final HashMap entriesByKey = new HashMap();

    public int count, minX, minY, maxX, maxY, depth, rotation;

    public boolean hasTransform;

    /**
     * Smooths the image and returns it
     */
    public static BufferedImage smooth(final BufferedImage image, final int blurWidth, final int blurHeight) {

        // Sizes of 1 or less mean no blur; the same image object is returned, not a copy.
        if (blurWidth <= 1 && blurHeight <= 1) {
            return image;
        }
        try {
            // Drawing into this type gives the DataBufferInt raster that both passes cast to;
            // channel sums are therefore taken over premultiplied values.
            final BufferedImage smoothed = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);

            final Graphics2D g2 = smoothed.createGraphics();
            g2.drawImage(image, 0, 0, null);
            g2.dispose();

            // Each pass is skipped when the image is narrower or shorter than the window, since
            // the first window sum would otherwise read past the row or column.
            if (blurWidth > 1 && image.getWidth() >= blurWidth) {
                blurHorizontal(smoothed, blurWidth);
            }
            if (blurHeight > 1 && image.getHeight() >= blurHeight) {
                blurVertical(smoothed, blurHeight);
            }
            return smoothed;
        } catch (final Exception e) {
            // On failure the untouched source image is returned, not the partly blurred copy.
            LogWriter.logMessage("Failed to Smooth Image - " + e.getMessage());
            return image;
        }
    }

    /*
     * Sliding-window horizontal box blur for int-packed ARGB images, using a precomputed average table.
     */
    private static void blurHorizontal(final BufferedImage image, final int radius) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        // The row is copied first because output is written back into pixels while the leaving
        // pixel must still be read with its original value.
        final int[] row = new int[width];
        final int half = radius / 2;
        final int last = width - 1 - half;
        final int[] avg = buildAverageTable(radius);

        for (int y = 0; y < height; y++) {
            final int rowStart = y * width;
            System.arraycopy(pixels, rowStart, row, 0, width);

            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = 0; i < radius; i++) {
                final int pixel = row[i];
                // >>> keeps alpha in 0..255 instead of sign-extending it.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }

            // With radius 3 and width 5, half is 1 and last is 3: the sum of columns 0..2 is
            // written at x = 1, columns 1..3 at x = 2 and columns 2..4 at x = 3, leaving columns 0
            // and 4 as they were.
            for (int x = half; x <= last; x++) {
                pixels[rowStart + x] = (avg[a] << 24) | (avg[r] << 16) | (avg[g] << 8) | avg[b];
                // Stopping here avoids reading row[last - half + radius], which for an odd radius
                // is one past the end of the row.
                if (x == last) {
                    break;
                }
                final int in = row[x - half + radius];
                final int out = row[x - half];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    /*
     * Sliding-window vertical box blur for int-packed ARGB images. Keeps a ring of the rows above the window
     * plus running per-column sums so the blurred output can be written in place.
     */
    private static void blurVertical(final BufferedImage image, final int radius) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        final int half = radius / 2;
        final int last = height - 1 - half;
        // Rows y - half through y must keep their original values while row y is overwritten; that
        // is half + 1 rows, so the ring holds exactly that many.
        final int ringRows = half + 1;
        final int[] ring = new int[ringRows * width];
        final int[] avg = buildAverageTable(radius);

        final int[] sumA = new int[width];
        final int[] sumR = new int[width];
        final int[] sumG = new int[width];
        final int[] sumB = new int[width];

        for (int y = 0; y < radius; y++) {
            final int rowStart = y * width;
            for (int x = 0; x < width; x++) {
                final int pixel = pixels[rowStart + x];
                sumA[x] += pixel >>> 24;
                sumR[x] += (pixel >> 16) & 0xFF;
                sumG[x] += (pixel >> 8) & 0xFF;
                sumB[x] += pixel & 0xFF;
            }
        }

        for (int y = half; y <= last; y++) {
            final int rowStart = y * width;
            // Row y's original is saved before it is overwritten. Its slot never equals the one
            // read for outRow, because y and y - half differ by half, which is never a multiple of
            // half + 1.
            System.arraycopy(pixels, rowStart, ring, (y % ringRows) * width, width);

            for (int x = 0; x < width; x++) {
                pixels[rowStart + x] = (avg[sumA[x]] << 24) | (avg[sumR[x]] << 16) |
                        (avg[sumG[x]] << 8) | avg[sumB[x]];
            }
            if (y == last) {
                break;
            }

            final int inRow = y - half + radius;
            final int outRow = y - half;
            final int inStart = inRow * width;
            // Rows with index below half are never written by this pass, so they are read straight
            // from pixels. Later rows were overwritten when the window passed them, so their
            // originals come from the ring. The entering row lies below y and is still unwritten.
            final int outStart = (outRow < half) ? (outRow * width) : (((outRow % ringRows) * width));
            final int[] outBuffer = (outRow < half) ? pixels : ring;
            for (int x = 0; x < width; x++) {
                final int in = pixels[inStart + x];
                final int out = outBuffer[outStart + x];
                sumA[x] += (in >>> 24) - (out >>> 24);
                sumR[x] += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                sumG[x] += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                sumB[x] += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    /*
     * Maps a running channel sum (0..radius*255) to its average value by integer division.
     */
    private static int[] buildAverageTable(final int radius) {
        // Sums run from 0 to radius*255, so every possible index is covered; with radius 3, a sum
        // of 100 gives 33 and a sum of 765 gives 255.
        final int[] average = new int[radius * 255 + 1];
        for (int i = 0; i < average.length; i++) {
            average[i] = i / radius;
        }
        return average;
    }

}
