/*
 * Short-named view of PdfPageData used by ImageUtils.glyphTransform: per-page box values and the
 * page origin.
 */
package org.jpedal.n;

import org.jpedal.objects.PdfPageData;

public class g extends PdfPageData {

    public g(final float[][] mediaBoxes, final float[][] cropBoxes, final int[] rotations) {
        super(mediaBoxes, cropBoxes, rotations);
    }

    /** Media box x. */
    public float d(final int page) {
        return getMediaBox(page)[0];
    }

    /** Media box y. */
    public float c(final int page) {
        return getMediaBox(page)[1];
    }

    /** Media box height. */
    public float b(final int page) {
        final float[] box = getMediaBox(page);
        return box[3] - box[1];
    }

    /** Crop box width. */
    public float k(final int page) {
        final float[] box = getCropBox(page);
        return box[2] - box[0];
    }

    /** Crop box height. */
    public float n(final int page) {
        final float[] box = getCropBox(page);
        return box[3] - box[1];
    }

    /** Crop box x. */
    public float j(final int page) {
        return getCropBox(page)[0];
    }

    /** Crop box y. */
    public float m(final int page) {
        return getCropBox(page)[1];
    }

    /** The page origin: PDF pages have theirs at the bottom left. */
    public d_2 f() {
        return d_2.BOTTOM_LEFT;
    }
}
