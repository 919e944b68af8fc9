/*
 * Sizes and rotation of every page of a document: media box, crop box (x1 y1 x2 y2 in points)
 * and /Rotate, as inherited through the page tree. Pages are numbered from 1.
 */
package org.jpedal.objects;

public class PdfPageData {

    private final float[][] mediaBoxes;
    private final float[][] cropBoxes;
    private final int[] rotations;

    /** Page data of a document without pages: every size reads as 0. */
    public PdfPageData() {
        this(new float[0][], new float[0][], new int[0]);
    }

    public PdfPageData(final float[][] mediaBoxes, final float[][] cropBoxes, final int[] rotations) {
        this.mediaBoxes = mediaBoxes;
        this.cropBoxes = cropBoxes;
        this.rotations = rotations;
    }

    /** Width in points of the crop box, as shown: height for pages rotated by 90 or 270. */
    public float getPageWidth(final int page) {
        final float[] box = getCropBox(page);
        return isSideways(page) ? box[3] - box[1] : box[2] - box[0];
    }

    /** Height in points of the crop box, as shown: width for pages rotated by 90 or 270. */
    public float getPageHeight(final int page) {
        final float[] box = getCropBox(page);
        return isSideways(page) ? box[2] - box[0] : box[3] - box[1];
    }

    /** /Rotate of the page: 0, 90, 180 or 270. */
    public int getRotation(final int page) {
        return rotations.length == 0 ? 0 : rotations[index(page)];
    }

    public float[] getCropBox(final int page) {
        return rotations.length == 0 ? new float[4] : cropBoxes[index(page)].clone();
    }

    public float[] getMediaBox(final int page) {
        return rotations.length == 0 ? new float[4] : mediaBoxes[index(page)].clone();
    }

    private boolean isSideways(final int page) {
        final int rotation = getRotation(page);
        return rotation == 90 || rotation == 270;
    }

    /** Array index of page; out-of-range pages read as the nearest page. */
    private int index(final int page) {
        return Math.max(0, Math.min(rotations.length - 1, page - 1));
    }
}
