/*
 * Page view of the inspector and owner of the open PDF file. openPdfFile reads the file through a
 * PdfResolver and keeps the runtime ResourceCache over it; the structure viewers read through that
 * cache. Until pages are rendered, decodePage shows the page as a white sheet of its size, scaled
 * by the factor setPageParameters receives and centred in the component.
 */
package org.jpedal;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;

import org.jpedal.bytes.LogWriter;
import org.jpedal.objects.PdfPageData;
import org.jpedal.reader.PdfResolver;
import org.jpedal.reader.ResourceCache;

public class PdfDecoder extends JComponent implements ViewerHost {

    /// Page data used while no file is open (no pages)
    private static final PdfPageData NO_PAGES = new PdfPageData();

    private PdfResolver resolver;
    private ResourceCache resourceCache;
    private String fileName;
    private int pageNumber = 1;
    private float scale = 1f;

    /// @param forDisplay true for a decoder shown on screen, the only kind this program uses
    public PdfDecoder(final boolean forDisplay) {
        setOpaque(true);
    }

    /// Closes the open file, if any, and opens {@code path}
    public void openPdfFile(final String path) throws IOException {
        closePdfFile();
        final PdfResolver newResolver = new PdfResolver(new File(path));
        resolver = newResolver;
        resourceCache = new org.jpedal.k.p(newResolver);
        fileName = path;
        pageNumber = 1;
        repaint();
    }

    @Override
    public void closePdfFile() {
        if (resolver != null) {
            try {
                resolver.close();
            } catch (final Exception e) {
                LogWriter.logErrorWithCause(e, "Failed to close " + fileName);
            }
        }
        resolver = null;
        resourceCache = null;
        fileName = null;
        pageNumber = 1;
        repaint();
    }

    public int getPageCount() {
        return resolver == null ? 0 : resolver.getPageCount();
    }

    /// Shows {@code page} (1-based); pages outside the document are ignored
    @Override
    public void decodePage(final int page) {
        if (page < 1 || page > getPageCount()) {
            return;
        }
        pageNumber = page;
        repaint();
    }

    /// Sets the display scale (points to pixels) and the current page
    public void setPageParameters(final float scale, final int page) {
        // With no page the caller's fit computes 0/0 or x/0; such a scale is not kept.
        if (scale > 0 && !Float.isInfinite(scale)) {
            this.scale = scale;
        }
        pageNumber = page;
    }

    /// The object reader of the open file, or null when none is open
    public ResourceCache getPdfReader() {
        return resourceCache;
    }

    /// Name of the open file (the root label of the objects tree), or null
    public String getObjectSource() {
        return fileName == null ? null : new File(fileName).getName();
    }

    /// Page sizes of the open file; with no file, a page data without pages
    public PdfPageData getPdfPageData() {
        return resolver == null ? NO_PAGES : resolver.getPdfPageData();
    }

    /// Handler of the given type; none is registered yet, so always null
    public Object getExternalHandler(final int type) {
        return null;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (pageNumber < 1 || pageNumber > getPageCount()) {
            return;
        }
        final PdfPageData pageData = getPdfPageData();
        final int width = Math.round(pageData.getPageWidth(pageNumber) * scale);
        final int height = Math.round(pageData.getPageHeight(pageNumber) * scale);
        g.setColor(Color.WHITE);
        g.fillRect((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
    }
}
