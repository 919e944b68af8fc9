/*
 * A JBIG2 page (T.88 7.4.8): its bitmap, filled with the default pixel value, receives the
 * immediate regions. A page of unknown height (0xFFFFFFFF, striped) grows with its regions and
 * end-of-stripe rows and ends at the last row either reached.
 */
package org.jpedal.jbig2.mq;

import org.jpedal.jbig2.image.Bitmap;

public final class Page {

    private final int defaultPixel;
    private final boolean heightUnknown;
    private Bitmap bitmap;
    /** Rows in use: the page height, or the rows reached so far when it is unknown. */
    private int height;

    Page(final int width, final int height, final int defaultPixel) {
        this.defaultPixel = defaultPixel;
        this.heightUnknown = height == -1;
        this.height = heightUnknown ? 0 : height;
        bitmap = new Bitmap(width, heightUnknown ? 0 : height);
        bitmap.fill(defaultPixel);
    }

    public Bitmap getBitmap() {
        if (bitmap.getHeight() != height) {
            bitmap = bitmap.extract(0, 0, bitmap.getWidth(), height);
        }
        return bitmap;
    }

    int getWidth() {
        return bitmap.getWidth();
    }

    /** The current content, for a refinement region with no reference region. */
    Bitmap getArea(final int x, final int y, final int w, final int h) {
        reach(y + h);
        return bitmap.extract(x, y, w, h);
    }

    void combine(final Bitmap region, final int x, final int y, final int op) {
        reach(y + region.getHeight());
        bitmap.combine(region, x, y, op);
    }

    void endStripe(final int lastRow) {
        reach(lastRow + 1);
    }

    /** Grows a page of unknown height to rows rows (within MAX_PIXELS), doubling its bitmap as needed. */
    private void reach(final int rows) {
        if (!heightUnknown || rows <= height || (long) bitmap.getWidth() * rows > JbigStreamDecoder.MAX_PIXELS) {
            return;
        }
        height = rows;
        if (rows > bitmap.getHeight()) {
            final Bitmap grown = new Bitmap(bitmap.getWidth(), Math.max(rows, 2 * bitmap.getHeight()));
            grown.fill(defaultPixel);
            grown.combine(bitmap, 0, 0, Bitmap.REPLACE);
            bitmap = grown;
        }
    }
}
