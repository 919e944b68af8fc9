/*
 * Per-page state of a render run: which page and modes, whether output is drawn, and the
 * marked-content (optional content) state while the content stream is read.
 */
package org.jpedal.render;

import java.util.ArrayList;
import java.util.List;

public class PageContext {

    private final int renderPage;
    private final int renderMode;
    private final int extractionMode;
    private final int printMode;
    private final boolean rendering;
    private final boolean renderingToImage;

    /** Optional-content state of the document, or null when it has none. */
    public OptionalContent optionalContent;

    private boolean contentVisible = true;

    private int markedContentDepth;

    private final List<Integer> visibleContentIds = new ArrayList<>();

    public PageContext(final int renderPage, final int renderMode, final int extractionMode, final int printMode,
                       final boolean rendering, final boolean renderingToImage) {
        this.renderPage = renderPage;
        this.renderMode = renderMode;
        this.extractionMode = extractionMode;
        this.printMode = printMode;
        this.rendering = rendering;
        this.renderingToImage = renderingToImage;
    }

    public int getRenderPage() {
        return renderPage;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public int getExtractionMode() {
        return extractionMode;
    }

    public int getPrintMode() {
        return printMode;
    }

    /** True when shapes are sent to the renderer (false when only text or images are extracted). */
    public boolean isRendering() {
        return rendering;
    }

    /** True when the page is drawn into a BufferedImage rather than onto a screen. */
    public boolean isRenderingToImage() {
        return renderingToImage;
    }

    /** False inside marked content whose layer is hidden. */
    public boolean isContentVisible() {
        return contentVisible;
    }

    public void setContentVisible(final boolean contentVisible) {
        this.contentVisible = contentVisible;
    }

    public int getMarkedContentDepth() {
        return markedContentDepth;
    }

    public void setMarkedContentDepth(final int markedContentDepth) {
        this.markedContentDepth = markedContentDepth;
    }

    /** Depths of the marked-content sections that are drawn. */
    public List<Integer> getVisibleContentIds() {
        return visibleContentIds;
    }
}
