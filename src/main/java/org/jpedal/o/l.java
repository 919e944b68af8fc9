/*
 * Page context under the short member names the image and shading code call; each member calls
 * the PageContext member named beside it.
 */
package org.jpedal.o;

import java.util.List;

import org.jpedal.render.PageContext;

public class l extends PageContext {

    public l(final int renderPage, final int renderMode, final int extractionMode, final int printMode,
             final boolean rendering, final boolean renderingToImage) {
        super(renderPage, renderMode, extractionMode, printMode, rendering, renderingToImage);
    }

    /** isRendering */
    public boolean c() {
        return isRendering();
    }

    /** setMarkedContentDepth */
    public void c(final int depth) {
        setMarkedContentDepth(depth);
    }

    /** setContentVisible */
    public void c(final boolean visible) {
        setContentVisible(visible);
    }

    /** isContentVisible */
    public boolean s() {
        return isContentVisible();
    }

    /** getMarkedContentDepth */
    public int u() {
        return getMarkedContentDepth();
    }

    /** getVisibleContentIds */
    public List<Integer> v() {
        return getVisibleContentIds();
    }
}
