/*
 * The page area touched by the object being drawn: its integer bounds {x, y, w, h} grown by a
 * margin on every side, or null when the object has no simple box.
 */
package org.jpedal.bytes.geom.clip;

public final class ClipRegion {

    private final int margin;

    private int[] bounds;

    public ClipRegion(final int margin) {
        this.margin = margin;
    }

    /** Records the bounds {x, y, w, h} of the object, or null when unknown. */
    public void setBounds(final int[] box) {
        bounds = box == null ? null : new int[]{box[0] - margin, box[1] - margin, box[2] + 2 * margin, box[3] + 2 * margin};
    }
}
