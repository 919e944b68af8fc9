/*
 * Page view of the inspector and owner of the open PDF file. openPdfFile reads the file through a
 * PdfResolver and keeps the runtime ResourceCache over it; the structure viewers read through that
 * cache. decodePage draws the page (its crop box, turned by /Rotate) through the content-stream
 * interpreter and the page renderer into an offscreen image at the scale setPageParameters
 * receives; paintComponent shows it centred (redrawing it when the scale has changed).
 */
package org.jpedal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import app.image.io.codec.options.ImageSettings;
import org.jpedal.bytes.LogWriter;
import org.jpedal.callbacks.SearchCallback;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint2.DeferredClipGraphics;
import org.jpedal.paint2.PageRenderer;
import org.jpedal.reader.PdfResolver;
import org.jpedal.reader.ResourceCache;
import org.jpedal.render.OptionalContent;
import org.jpedal.rendering.RenderContext;

public class PdfDecoder extends JComponent implements ViewerHost {

    /// Page data used while no file is open (no pages)
    private static final PdfPageData NO_PAGES = new PdfPageData();

    private PdfResolver resolver;
    private ResourceCache resourceCache;
    private String fileName;
    private int pageNumber = 1;
    private float scale = 1f;

    /// Handlers by type (31: the SearchCallback told of each drawing command)
    private final Map<Integer, Object> handlers = new HashMap<>();
    private ImageSettings imageSettings;

    /// The drawn page, and the page and scale it was drawn for
    private BufferedImage pageImage;
    private int drawnPage;
    private float drawnScale;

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
        pageImage = null;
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
        pageImage = drawPage(page, scale);
        drawnPage = page;
        drawnScale = scale;
        repaint();
    }

    /// The page drawn at scale on a white sheet; a decoding error is logged and the page keeps
    /// what was drawn before it
    private BufferedImage drawPage(final int page, final float scale) {
        final PdfPageData pageData = getPdfPageData();
        final int width = Math.max(1, Math.round(pageData.getPageWidth(page) * scale));
        final int height = Math.max(1, Math.round(pageData.getPageHeight(page) * scale));
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D sheet = image.createGraphics();
        sheet.setColor(Color.WHITE);
        sheet.fillRect(0, 0, width, height);
        final Graphics2D g2 = DeferredClipGraphics.wrap(sheet);
        g2.setClip(0, 0, width, height);
        g2.scale(scale, scale);
        g2.transform(pageTransform(pageData.getCropBox(page), pageData.getRotation(page)));

        final PageRenderer renderer = new PageRenderer(0, false, 20, resourceCache.getColorResolver());
        if (imageSettings != null) {
            renderer.setContext(imageSettings);
        }
        renderer.initGraphics(g2);
        final RenderContext interpreter = new RenderContext(resourceCache);
        interpreter.setParameters(page, 0, 0, 0, false);
        interpreter.setRenderer(renderer);
        final PageInfo pageObject = resolver.getPage(page);
        interpreter.setSoftMask(pageObject.getDict(2004251818), false); // Resources
        interpreter.setOptionalContent(readOptionalContent());
        if (handlers.get(31) instanceof SearchCallback) {
            interpreter.setSearchCallback((SearchCallback) handlers.get(31));
        }
        try {
            interpreter.decodeStream(readContents(pageObject), true, true);
            interpreter.drawAnnotations(pageObject, pageData);
        } catch (final RuntimeException e) {
            LogWriter.logErrorWithCause(e, "Page " + page + " drawn in part");
        } finally {
            interpreter.dispose();
            g2.dispose();
            sheet.dispose();
        }
        return image;
    }

    /// Maps the crop box of a page turned clockwise by rotation onto (0, 0, w, h) at scale 1,
    /// y downwards
    private static AffineTransform pageTransform(final float[] crop, final int rotation) {
        return switch (rotation) {
            case 90 -> new AffineTransform(0, 1, 1, 0, -crop[1], -crop[0]);
            case 180 -> new AffineTransform(-1, 0, 0, 1, crop[2], -crop[1]);
            case 270 -> new AffineTransform(0, -1, -1, 0, crop[3], crop[2]);
            default -> new AffineTransform(1, 0, 0, -1, -crop[0], crop[3]);
        };
    }

    /// The page's content streams joined (each decoded), or null
    private byte[] readContents(final PageInfo pageObject) {
        final byte[][] refs = pageObject.getStreamArray(1216184967); // Contents
        if (refs == null) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] ref : refs) {
            final PageInfo stream = resourceCache.resolveObject(ref);
            final byte[] data = stream == null ? null : stream.getBytes();
            if (data != null) {
                out.write(data, 0, data.length);
                out.write('\n');
            }
        }
        return out.toByteArray();
    }

    /// The layers listed as off in the document's default optional-content configuration
    private OptionalContent readOptionalContent() {
        final PageInfo properties = resolver.getRootObject() == null ? null : resolver.getRootObject().getDict(-1567847737); // OCProperties
        final PageInfo config = properties == null ? null : properties.getDict(20); // D
        if (config == null) {
            return null;
        }
        final OptionalContent optionalContent = new OptionalContent(resourceCache);
        final byte[][] off = config.getRefArray(2037270); // OFF
        for (int i = 0; off != null && i < off.length; i++) {
            optionalContent.setVisible(new String(off[i], StandardCharsets.ISO_8859_1).trim(), false);
        }
        return optionalContent;
    }

    /// Registers handler as the handler of the given type (31: a SearchCallback)
    public void addExternalHandler(final Object handler, final int type) {
        handlers.put(type, handler);
    }

    /// The settings the renderer stores each drawing command in
    public void setImageSettings(final ImageSettings imageSettings) {
        this.imageSettings = imageSettings;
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

    /// Handler of the given type, or null
    public Object getExternalHandler(final int type) {
        return handlers.get(type);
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
        if (pageImage == null || drawnPage != pageNumber || drawnScale != scale) {
            decodePage(pageNumber);
        }
        g.drawImage(pageImage, (getWidth() - pageImage.getWidth()) / 2, (getHeight() - pageImage.getHeight()) / 2, null);
    }
}
