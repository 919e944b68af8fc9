/*
 * A glyph without an outline (a space): draws nothing, keeps its width and number.
 */
package org.jpedal.fonts.common;

import java.awt.geom.GeneralPath;

import org.jpedal.fonts.truetype.cid.CidTable;

public class EmptyGlyph extends ImageData {

    /**
     * FontMapper passes zeros (its space glyph). An empty glyph has no outline to size, offset or
     * hint, so only the width is kept.
     */
    public EmptyGlyph(final int width, final int height, final int xOffset, final int yOffset, final CidTable hinter) {
        super(new GeneralPath(), width);
    }
}
