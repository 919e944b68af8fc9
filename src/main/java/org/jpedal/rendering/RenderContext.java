/*
 * The content-stream interpreter: reads the operators of a page, form or pattern stream, keeps
 * the graphics state (q/Q stack, CTM, path, clip, colours, line and text settings) and hands
 * every drawing to the renderer (a PaintTarget). Images go to the image decoder, forms are run
 * nested. Operators with no drawing path here (d0, d1, BX/EX, unknown) are skipped.
 */
package org.jpedal.rendering;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import app.image.ImageUtils;
import org.jpedal.bytes.GroupData;
import org.jpedal.bytes.LogWriter;
import org.jpedal.callbacks.SearchCallback;
import org.jpedal.io.filter.StreamFilters;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.KeyPairIterator;
import org.jpedal.objects.dictionary.ObjectUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint.ImageParams;
import org.jpedal.paint.ImageParamsFactory;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.parser.image.ImageDecoder;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.reader.ResourceCache;
import org.jpedal.render.OptionalContent;

public class RenderContext {

    /** Key hashes of the resource categories and dictionary keys read here. */
    private static final int XOBJECT = 979194486, EXT_G_STATE = -1938465939, COLOR_SPACE = 2087749783,
        PROPERTIES = -2089186617, SUBTYPE = 1147962727, IMAGE = 1026635598, FORM = 373244477,
        MATRIX = 1145198201, RESOURCES = 2004251818, BBOX = 303185736, WIDTH = 959726687, HEIGHT = 959926393,
        BPC = -1344207655, IMAGE_MASK = 1516403337, DECODE = 859785322, INTERPOLATE = 1905050296, FILTER = 1011108731;

    /** Nesting limit for forms (guards against forms that draw themselves). */
    private static final int MAX_FORM_DEPTH = 24;

    final ResourceCache cache;

    final RenderSettings settings = new RenderSettings();

    org.jpedal.p.f renderer;

    org.jpedal.n.a_2 gs = new org.jpedal.n.a_2();

    private org.jpedal.o.b.a_2 gsStack = new org.jpedal.o.b.a_2();

    private final org.jpedal.o.b_2 operands = new org.jpedal.o.b_2();

    /** Operands that are not numbers (names, strings, arrays, dictionaries), in order. */
    private final List<byte[]> args = new ArrayList<>();

    private final org.jpedal.n.i path = new org.jpedal.n.i();
    private int segmentCount;
    private float currentX, currentY;

    /** W or W* seen: the path becomes a clip when it is painted or ended. */
    private boolean clipPending, clipEvenOdd;

    private PageInfo resources;

    /** Resources used when a name is missing from the current ones (a form inheriting). */
    private PageInfo parentResources;

    /** Property lists and colour spaces of the resources, for the marked-content helper. */
    private final org.jpedal.o.o resourceTable = new org.jpedal.o.o();

    private org.jpedal.rendering.l pageContext = new org.jpedal.rendering.l(0, 0, 0, 0, true, false);

    private boolean isPrinting;

    private int colorMode;
    private Object colorResolver;

    /** Visibility before each open marked-content section (BMC/BDC), restored by EMC. */
    private final Deque<Boolean> markedVisibility = new ArrayDeque<>();

    private float[][] textMatrix = GroupData.identityMatrix(), textLineMatrix = GroupData.identityMatrix();

    private SearchCallback callback;

    private int formDepth;

    public RenderContext(final ResourceCache cache) {
        this.cache = cache;
    }

    /** Page number and modes of the run; isPrinting is passed on with every image. */
    public void setParameters(final int page, final int renderMode, final int extractionMode, final int printMode,
                              final boolean isPrinting) {
        final OptionalContent optionalContent = pageContext.optionalContent;
        pageContext = new org.jpedal.rendering.l(page, renderMode, extractionMode, printMode, true, false);
        pageContext.optionalContent = optionalContent;
        this.isPrinting = isPrinting;
    }

    /** Hands a colour setting (mode key and resolver) to the renderer. */
    public void setColorMode(final int mode, final Object resolver) {
        colorMode = mode;
        colorResolver = resolver;
        if (renderer != null) {
            renderer.setParameter(mode, resolver);
        }
    }

    /** The renderer every drawing goes to; it must be a RenderState (org.jpedal.p.f). */
    public void setRenderer(final PaintTarget target) {
        renderer = (org.jpedal.p.f) target;
        if (colorResolver != null) {
            renderer.setParameter(colorMode, colorResolver);
        }
    }

    /** Output scaling asked for by the caller; the renderer's transform sets the scale, so it is not kept. */
    public void setScaling(final float scaling) {
    }

    /** Pixel limit asked for by the caller; nothing here depends on it, so it is not kept. */
    public void setMaxPixel(final int maxPixel) {
    }

    public RenderSettings getRenderSettings() {
        return settings;
    }

    /** Starts from the colour spaces and matrix of state (as the enclosing content left them). */
    public void setGraphicsState(final GraphicsState state) {
        gs = new org.jpedal.n.a_2();
        gs.CTM = state.CTM;
        // copies, so colours set here (sc, scn) do not change the enclosing content's spaces
        gs.fillColorSpace = state.fillColorSpace.copy();
        gs.strokeColorSpace = state.strokeColorSpace.copy();
        patternBase = gs.CTM;
    }

    /**
     * Takes the resources of the page or form to draw. With isInherited, names missing from them
     * are looked up in the resources set before.
     */
    public void setSoftMask(final PageInfo resourceDict, final boolean isInherited) {
        parentResources = isInherited ? resources : null;
        resources = resourceDict;
        final PageInfo properties = resourceDict == null ? null : resourceDict.getDict(PROPERTIES);
        if (properties != null) {
            final KeyPairIterator it = properties.getKeyPairsIterator();
            for (it.moveNext(); it.isValid(); it.moveNext()) {
                resourceTable.putResource(org.jpedal.rendering.o.PROPERTIES, it.getKey(), it.getValueBytes());
            }
        }
    }

    /** The optional content of the document (hidden layers), or null. */
    public void setOptionalContent(final OptionalContent optionalContent) {
        pageContext.optionalContent = optionalContent;
    }

    /** Receives the page's commands (startPage, shouldStop before each, endPage); null for none. */
    public void setSearchCallback(final SearchCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs a content stream. With listCommands each command is reported to the renderer
     * (setOption) and to the search callback, which can stop the drawing; the remaining commands
     * are still listed. With keepState false the graphics state is restored afterwards.
     */
    public void decodeStream(final byte[] content, final boolean listCommands, final boolean keepState) {
        final org.jpedal.n.a_2 saved = keepState ? null : gs.g();
        final int page = pageContext.getRenderPage();
        if (listCommands && callback != null) {
            callback.startPage(page);
        }
        try {
            run(content, listCommands);
        } finally {
            if (listCommands && callback != null) {
                callback.endPage(page);
            }
            if (saved != null) {
                gs = saved;
            }
        }
    }

    /** Lets go of the renderer and state. */
    public void dispose() {
        renderer = null;
        resources = null;
        parentResources = null;
        gsStack = new org.jpedal.o.b.a_2();
        markedVisibility.clear();
    }

    // ---------------------------------------------------------------- the operator loop

    private void run(final byte[] content, final boolean listCommands) {
        if (content == null) {
            return;
        }
        // a nested stream (form, glyph) does not see the operands of the command that runs it
        operands.clear();
        args.clear();
        final ContentTokenizer tokens = new ContentTokenizer(content, 0);
        int commandStart = -1;
        int command = 0;
        boolean stopped = false;
        for (int kind = tokens.next(); kind != ContentTokenizer.END; kind = tokens.next()) {
            if (commandStart < 0) {
                commandStart = tokens.start;
            }
            if (kind == ContentTokenizer.NUMBER) {
                operands.push(tokens.number());
                continue;
            }
            if (kind != ContentTokenizer.OPERATOR) {
                args.add(slice(content, tokens.start, tokens.end));
                continue;
            }
            final String op = new String(content, tokens.start, tokens.end - tokens.start, StandardCharsets.ISO_8859_1);
            final boolean isInlineImage = "BI".equals(op);
            final int dataEnd = isInlineImage ? inlineImageEnd(tokens.data, tokens.end) : -1;
            if (listCommands) {
                final int textEnd = isInlineImage ? findKeyword(content, tokens.end, 'I', 'D') + 2 : tokens.end;
                String text = new String(content, commandStart, textEnd - commandStart, StandardCharsets.ISO_8859_1);
                text = text.replaceAll("\\s+", " ").trim() + (isInlineImage ? " ... EI" : "");
                if (renderer != null) {
                    renderer.setOption(command, text);
                }
                command++;
                if (!stopped && callback != null && callback.shouldStop()) {
                    stopped = true;
                }
            }
            if (!stopped) {
                try {
                    execute(op, content, commandStart, tokens);
                } catch (final RuntimeException e) {
                    LogWriter.logMessage("Command " + op + " not drawn: " + e);
                }
            }
            if (isInlineImage) {
                tokens.end = dataEnd;
            }
            operands.clear();
            args.clear();
            commandStart = -1;
        }
    }

    private void execute(final String op, final byte[] content, final int commandStart, final ContentTokenizer tokens) {
        if (type3Mask && COLOR_OPERATORS.contains(op)) {
            return;
        }
        switch (op) {
            case "q" -> gs = ImageUtils.selectGraphicsState(gs, true, gsStack, renderer);
            case "Q" -> {
                // an unbalanced Q (more Q than q in this stream) is ignored
                if (!gsStack.isEmpty()) {
                    gs = ImageUtils.selectGraphicsState(gs, false, gsStack, renderer);
                }
            }
            case "cm" -> ImageUtils.setMatrix(gs, operands);
            case "w" -> {
                gs.setLineWidth(operands.a(0));
                renderer.setLineWidth(operands.a(0));
            }
            case "J" -> gs.setLineCap((int) operands.a(0));
            case "j" -> gs.setLineJoin((int) operands.a(0));
            case "M" -> gs.setMiterLimit(operands.a(0));
            case "d" -> gs.setDash(floats(args.get(0)), operands.a(0));
            case "gs" -> applyExtGState(resource(EXT_G_STATE, name(0)));
            case "m" -> {
                path.moveTo(operands.a(1), operands.a(0));
                moved(operands.a(1), operands.a(0));
            }
            case "l" -> {
                path.lineTo(operands.a(1), operands.a(0));
                moved(operands.a(1), operands.a(0));
            }
            case "c" -> curve(operands.a(5), operands.a(4), operands.a(3), operands.a(2), operands.a(1), operands.a(0));
            case "v" -> curve(currentX, currentY, operands.a(3), operands.a(2), operands.a(1), operands.a(0));
            case "y" -> curve(operands.a(3), operands.a(2), operands.a(1), operands.a(0), operands.a(1), operands.a(0));
            case "h" -> {
                path.closeShape();
                segmentCount++;
            }
            case "re" -> {
                final float x = operands.a(3), y = operands.a(2), w = operands.a(1), h = operands.a(0);
                path.moveTo(x, y);
                path.lineTo(x + w, y);
                path.lineTo(x + w, y + h);
                path.lineTo(x, y + h);
                path.closeShape();
                segmentCount += 5;
                moved(x, y);
            }
            case "S", "s" -> {
                final Shape clip = takeClip();
                // a Pattern space without a pattern paint draws nothing
                if (isPaintable(gs.strokeColorSpace)) {
                    ImageUtils.strokePath("s".equals(op), gs, path, renderer, pageContext);
                }
                endPath(clip);
            }
            case "f", "F", "f*" -> fill("f*".equals(op), false, false);
            case "B", "B*" -> fill("B*".equals(op), false, true);
            case "b", "b*" -> fill("b*".equals(op), true, true);
            case "n" -> endPath(takeClip());
            case "W", "W*" -> {
                clipPending = true;
                clipEvenOdd = "W*".equals(op);
            }
            case "CS", "cs" -> setColorSpace("cs".equals(op), name(0));
            case "SC", "SCN", "sc", "scn" -> setColor(op.startsWith("s") ? gs.fillColorSpace : gs.strokeColorSpace);
            case "G", "g" -> ImageUtils.applyGraphicsFlag("g".equals(op), gs, operands, resourceTable);
            case "RG", "rg" -> ImageUtils.applyGraphicsArray("rg".equals(op), gs, operands.b(), resourceTable);
            case "K", "k" -> {
                final ImageParams cmyk = new org.jpedal.a.Cmyk();
                cmyk.setColor(numbers());
                if ("k".equals(op)) {
                    gs.fillColorSpace = cmyk;
                } else {
                    gs.strokeColorSpace = cmyk;
                }
            }
            case "sh" -> drawShading(name(0));
            case "Do" -> drawXObject(name(0));
            case "BI" -> drawInlineImage(content, tokens);
            case "BMC", "BDC" -> {
                markedVisibility.push(pageContext.isContentVisible());
                if ("BDC".equals(op)) {
                    ImageUtils.readMarkedContent(commandStart, tokens.end, content, null, (org.jpedal.k.p) cache,
                            pageContext, resourceTable);
                } else {
                    pageContext.c(pageContext.u() + 1);
                }
            }
            case "EMC" -> {
                if (!markedVisibility.isEmpty()) {
                    pageContext.setContentVisible(markedVisibility.pop());
                    pageContext.c(pageContext.u() - 1);
                }
            }
            default -> text(op);
        }
    }

    // ---------------------------------------------------------------- paths and clips

    private void moved(final float x, final float y) {
        currentX = x;
        currentY = y;
        segmentCount++;
    }

    private void curve(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        path.curveTo(x1, y1, x2, y2, x3, y3);
        moved(x3, y3);
    }

    private void fill(final boolean evenOdd, final boolean close, final boolean stroke) {
        final Shape clip = takeClip();
        if (isPaintable(gs.fillColorSpace) && hasSoftMask()) {
            fillSoftMasked(evenOdd, close, stroke);
        } else if (isPaintable(gs.fillColorSpace)) {
            // the stroke paint mode tells fillPath to stroke the path too (B, b)
            ImageUtils.setPaintMode(false, stroke ? 1 : 0, gs);
            ImageUtils.fillPath(evenOdd, close, gs, segmentCount, path, renderer, pageContext);
            ImageUtils.setPaintMode(false, 0, gs);
        }
        endPath(clip);
    }

    /** The device shape of the current path when W or W* marked it as a clip, else null. */
    private Shape takeClip() {
        if (!clipPending) {
            return null;
        }
        if (clipEvenOdd) {
            path.setEvenOdd();
        } else {
            path.setNonZero();
        }
        final Shape shape = path.buildShape(gs.CTM, gs.getLineWidth(), 0);
        clipPending = false;
        return shape == null ? new Area() : shape;
    }

    /** Applies the pending clip (after painting, as PDF says) and starts a new path. */
    private void endPath(final Shape clip) {
        if (clip != null) {
            intersectClip(clip);
        }
        path.reset();
        segmentCount = 0;
    }

    /** Narrows the clip of gs to shape and hands it to the renderer. */
    private void intersectClip(final Shape shape) {
        final Area area = new Area(shape);
        if (gs.getClip() != null) {
            area.intersect(gs.getClip());
        }
        gs.setClip(area);
        renderer.clipShape(gs, null, false);
    }

    // ---------------------------------------------------------------- state and colour

    private void applyExtGState(final PageInfo state) {
        if (state == null) {
            return;
        }
        if (state.getRawValue(7207) != null) { // LW
            gs.setLineWidth(state.getFloat(7207));
            renderer.setLineWidth(gs.getLineWidth());
        }
        if (state.getRawValue(7187) != null) { // LC
            gs.setLineCap(state.getInt(7187));
        }
        if (state.getRawValue(7194) != null) { // LJ
            gs.setLineJoin(state.getInt(7194));
        }
        if (state.getRawValue(7452) != null) { // ML
            gs.setMiterLimit(state.getFloat(7452));
        }
        final byte[][] dash = state.getRefArray(20); // D: [[array] phase]
        if (dash != null && dash.length == 2) {
            gs.setDash(floats(dash[0]), org.jpedal.bytes.StreamUtils.parseFloat(0, dash[1].length, dash[1]));
        }
        if (state.getRawValue(4881) != null) { // CA
            gs.setAlpha(1, state.getFloat(4881));
        }
        if (state.getRawValue(13105) != null) { // ca
            gs.setAlpha(2, state.getFloat(13105));
        }
        if (state.getRawValue(4637) != null) { // BM
            final int mode = state.getParameterConstant(4637, 0);
            gs.setBlendMode(mode == 1111314299 ? -1 : mode); // Normal
        }
        if (state.getRawValue(489767774) != null) { // SMask: a dictionary, or /None
            gs.softMask = state.getDict(489767774);
            gs.softMaskCTM = gs.CTM;
        }
    }

    private void setColorSpace(final boolean isFill, final String name) {
        final byte[] value = resourceValue(COLOR_SPACE, name);
        final ImageParams space = ImageParamsFactory.create(cache, ImageParamsFactory.toArray(cache,
                value != null ? value : ("/" + name).getBytes(StandardCharsets.ISO_8859_1)));
        if (space == null) {
            return;
        }
        // the initial colour: black in the device and CIE spaces, full tint in Separation/DeviceN
        final float[] initial = new float[space.getComponentCount()];
        if (space instanceof org.jpedal.a.Separation) {
            java.util.Arrays.fill(initial, 1);
        } else if (space.getColorSpaceId() == 1498837125) {
            initial[3] = 1;
        }
        if (!(space instanceof org.jpedal.a.Pattern)) {
            space.setColor(initial);
        }
        if (isFill) {
            gs.fillColorSpace = space;
        } else {
            gs.strokeColorSpace = space;
        }
    }

    /**
     * sc/scn/SC/SCN: the components (for a Pattern space those of its underlying space). A
     * pattern name is left to the pattern drawing, which paints nothing yet.
     */
    private void setColor(final ImageParams space) {
        final float[] components = numbers();
        if (components.length > 0) {
            space.setColor(components);
        }
        if (space instanceof org.jpedal.a.Pattern && !name(0).isEmpty()) {
            space.setColor(patternPaint(resource(PATTERN, name(0)), (org.jpedal.a.Pattern) space));
        }
    }

    /** The number operands, first to last. */
    private float[] numbers() {
        final float[] reversed = operands.b();
        final float[] values = new float[reversed.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = reversed[values.length - 1 - i];
        }
        return values;
    }

    // ---------------------------------------------------------------- resources

    /** Name operand index (without its slash), or "" when there is none. */
    private String name(final int index) {
        if (index >= args.size() || args.get(index).length == 0 || args.get(index)[0] != '/') {
            return "";
        }
        final byte[] arg = args.get(index);
        return new String(PageInfo.decodeName(arg, 1, arg.length - 1), StandardCharsets.ISO_8859_1);
    }

    /** The raw value of the named resource of a category, or null. */
    private byte[] resourceValue(final int category, final String name) {
        final int key = ObjectUtils.getIntKey(name);
        for (final PageInfo res : new PageInfo[]{resources, parentResources}) {
            final PageInfo dict = res == null ? null : res.getDict(category);
            final byte[] value = dict == null ? null : dict.getRawValue(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The named resource dictionary of a category, or null. */
    private PageInfo resource(final int category, final String name) {
        final byte[] value = resourceValue(category, name);
        return value == null ? null : cache.resolveObject(value);
    }

    // ---------------------------------------------------------------- XObjects and images

    private void drawXObject(final String name) {
        final PageInfo xobject = resource(XOBJECT, name);
        final byte[] layer = xobject == null ? null : xobject.getRawValue(7955); // OC
        if (xobject == null || !pageContext.isContentVisible() || layer != null && pageContext.optionalContent != null
                && !pageContext.optionalContent.isVisible(new String(layer, StandardCharsets.ISO_8859_1).trim(), true)) {
            return;
        }
        final int subtype = xobject.getConstant(SUBTYPE);
        if (subtype == IMAGE) {
            drawImage(xobject, xobject.getBytes(), name);
        } else if (subtype == FORM && formDepth < MAX_FORM_DEPTH) {
            drawForm(xobject);
        }
    }

    private void drawForm(final PageInfo form) {
        if (drawGroup(form)) {
            return;
        }
        final org.jpedal.n.a_2 savedState = gs;
        final float[][] savedBase = patternBase;
        final org.jpedal.o.b.a_2 savedStack = gsStack;
        final PageInfo savedResources = resources, savedParent = parentResources;
        gs = gs.g();
        gsStack = new org.jpedal.o.b.a_2();
        final float[] matrix = form.getFloatArray(MATRIX);
        if (matrix != null && matrix.length == 6 && !org.jpedal.image2.ImageUtils.isIdentityMatrix(matrix)) {
            gs.CTM = GroupData.multiply(new float[][]{{matrix[0], matrix[1], 0}, {matrix[2], matrix[3], 0},
                {matrix[4], matrix[5], 1}}, gs.CTM);
        }
        patternBase = gs.CTM;
        final float[] bbox = form.getFloatArray(BBOX);
        if (bbox != null && bbox.length == 4) {
            org.jpedal.image2.ImageUtils.replaceClipArea(null, bbox, gs, renderer);
        }
        final PageInfo formResources = form.getDict(RESOURCES);
        if (formResources != null) {
            setSoftMask(formResources, true);
        }
        formDepth++;
        try {
            run(form.getBytes(), false);
        } finally {
            formDepth--;
            patternBase = savedBase;
            gs = savedState;
            gsStack = savedStack;
            resources = savedResources;
            parentResources = savedParent;
            renderer.clipShape(gs, null, false);
            renderer.setLineWidth(gs.getLineWidth());
        }
    }

    /** Draws an image XObject or inline image: its unit square is placed by the CTM. */
    private void drawImage(final PageInfo image, final byte[] data, final String name) {
        if (!pageContext.isContentVisible() || data == null) {
            return;
        }
        final int w = image.getInt(WIDTH), h = image.getInt(HEIGHT);
        final float[] decode = image.getFloatArray(DECODE);
        // drawBitMask spreads each byte's 8 bits over the row, so rows with padding bits take the image path
        if (image.getBoolean(IMAGE_MASK) && h == 1 && (decode == null || decode[0] == 0) && (w == 1 || w == 8 * data.length)
                && StreamFilters.getFilters(image).stream().noneMatch(StreamFilters::isImageFilter)) {
            // one-row stencil masks are drawn as filled runs of the fill colour
            if (w == 1) {
                if ((data[0] & 0x80) == 0) {
                    ImageUtils.drawImageRectangle(gs, renderer, pageContext);
                }
            } else {
                ImageUtils.drawBitMask(data, 0, gs, renderer, pageContext);
            }
            return;
        }
        BufferedImage decoded = new ImageDecoder(cache, renderer, null, null, null, null).decodeImage(image, gs, data, name);
        if (decoded != null && hasSoftMask()) {
            decoded = org.jpedal.o.c.b.a_2.maskImage(decoded, gs.CTM, gs, (org.jpedal.k.p) cache, pageContext, deviceScale());
        }
        if (decoded != null) {
            renderer.drawImage(pageContext.getRenderPage(), decoded, gs, isPrinting, image.getBoolean(INTERPOLATE), -2);
        }
    }

    /** The index of the keyword c1 c2 (ID or EI) standing alone at or after from, or data.length. */
    private static int findKeyword(final byte[] data, int from, final char c1, final char c2) {
        for (from = Math.max(1, from); from + 1 < data.length; from++) {
            if (data[from] == c1 && data[from + 1] == c2 && ByteScanner.isWhitespace(data[from - 1])
                    && (from + 2 >= data.length || ByteScanner.isWhitespace(data[from + 2]))) {
                return from;
            }
        }
        return data.length;
    }

    /** The index just past the EI of the inline image whose dictionary starts at dictStart. */
    private static int inlineImageEnd(final byte[] data, final int dictStart) {
        final int id = findKeyword(data, dictStart, 'I', 'D');
        final int length = inlineDataLength(data, dictStart, id);
        return Math.min(data.length, findKeyword(data, id + 3 + Math.max(0, length), 'E', 'I') + 2);
    }

    /** The data length of an unfiltered inline image from its size, or -1 when it has a filter. */
    private static int inlineDataLength(final byte[] data, final int dictStart, final int id) {
        final String dict = new String(data, dictStart, Math.max(0, id - dictStart), StandardCharsets.ISO_8859_1);
        final String[] parts = dict.replace("/", " /").trim().split("\\s+");
        int w = 0, h = 0, bpc = 1, comps = 1;
        for (int i = 0; i + 1 < parts.length; i++) {
            final String value = parts[i + 1];
            switch (parts[i]) {
                case "/F", "/Filter" -> {
                    return -1;
                }
                case "/W", "/Width" -> w = parseInt(value);
                case "/H", "/Height" -> h = parseInt(value);
                case "/BPC", "/BitsPerComponent" -> bpc = parseInt(value);
                case "/CS", "/ColorSpace" -> comps = "/RGB".equals(value) || "/DeviceRGB".equals(value) ? 3
                        : "/CMYK".equals(value) || "/DeviceCMYK".equals(value) ? 4 : 1;
                default -> {
                }
            }
        }
        return w <= 0 || h <= 0 ? -1 : h * ((w * comps * bpc + 7) / 8);
    }

    private static int parseInt(final String value) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    /** BI ... ID data EI: the dictionary with full key names, the data with its non-image filters undone. */
    private void drawInlineImage(final byte[] content, final ContentTokenizer tokens) {
        final int id = findKeyword(content, tokens.end, 'I', 'D');
        final StringBuilder dict = new StringBuilder("<<");
        final ContentTokenizer entries = new ContentTokenizer(content, tokens.end);
        boolean isKey = true;
        String key = "";
        for (int kind = entries.next(); kind != ContentTokenizer.END && entries.start < id; kind = entries.next()) {
            String value = new String(content, entries.start, entries.end - entries.start, StandardCharsets.ISO_8859_1);
            if (isKey) {
                key = value = expand(value, true);
            } else if ("/ColorSpace".equals(key) && kind == ContentTokenizer.NAME && resourceValue(COLOR_SPACE, value.substring(1)) != null) {
                value = new String(resourceValue(COLOR_SPACE, value.substring(1)), StandardCharsets.ISO_8859_1);
            } else if (kind == ContentTokenizer.NAME || kind == ContentTokenizer.ARRAY) {
                value = expandNames(value);
            }
            dict.append(' ').append(value);
            isKey = !isKey;
        }
        dict.append(" >>");
        final int dataStart = id + 3;
        final int length = inlineDataLength(content, tokens.end, id);
        int dataEnd = inlineImageEnd(content, tokens.end) - 2;
        while (length < 0 && dataEnd > dataStart && ByteScanner.isWhitespace(content[dataEnd - 1])) {
            dataEnd--;
        }
        if (length >= 0) {
            dataEnd = Math.min(dataEnd, dataStart + length);
        }
        final PageInfo image = cache.resolveObject(dict.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (image != null && dataEnd > dataStart) {
            final byte[] data = StreamFilters.decode(slice(content, dataStart, dataEnd), image, cache.getResolver());
            drawImage(image, data, null);
        }
    }

    private static final String[][] ABBREVIATIONS = {
        {"/BPC", "/BitsPerComponent"}, {"/CS", "/ColorSpace"}, {"/D", "/Decode"}, {"/DP", "/DecodeParms"},
        {"/F", "/Filter"}, {"/H", "/Height"}, {"/IM", "/ImageMask"}, {"/I", "/Interpolate"}, {"/W", "/Width"},
        {"/L", "/Length"}, {"/G", "/DeviceGray"}, {"/RGB", "/DeviceRGB"}, {"/CMYK", "/DeviceCMYK"}, {"/I", "/Indexed"},
        {"/AHx", "/ASCIIHexDecode"}, {"/A85", "/ASCII85Decode"}, {"/LZW", "/LZWDecode"}, {"/Fl", "/FlateDecode"},
        {"/RL", "/RunLengthDecode"}, {"/CCF", "/CCITTFaxDecode"}, {"/DCT", "/DCTDecode"}};

    /** The full name of an inline-image key (isKey) or value abbreviation. */
    private static String expand(final String name, final boolean isKey) {
        for (int i = isKey ? 0 : 10; i < (isKey ? 10 : ABBREVIATIONS.length); i++) {
            if (ABBREVIATIONS[i][0].equals(name)) {
                return ABBREVIATIONS[i][1];
            }
        }
        return name;
    }

    /** Abbreviated value names expanded inside a name or array value. */
    private static String expandNames(final String value) {
        final StringBuilder out = new StringBuilder();
        for (final String part : value.replace("[", "[ ").replace("]", " ]").replace("/", " /").trim().split("\\s+")) {
            out.append(expand(part, false)).append(' ');
        }
        return out.toString().trim();
    }

    // ---------------------------------------------------------------- patterns, soft masks, groups

    private static final int PATTERN = 1146450818, PATTERN_TYPE = 1755231159, GROUP = 1111442775,
        TRANSPARENCY = -1665100343;

    /** The default space of the stream being run (identity on a page, the CTM of a form or annotation appearance in one). */
    float[][] patternBase = GroupData.identityMatrix();

    /** False for a Pattern space that has no pattern paint and for the Separation /None (nothing is drawn with them). */
    private static boolean isPaintable(final ImageParams space) {
        return !(space instanceof org.jpedal.a.Separation && ((org.jpedal.a.Separation) space).isNone)
            && (!(space instanceof org.jpedal.a.Pattern) || space.getColor() != null && !(space.getColor() instanceof org.jpedal.paint.RgbColor));
    }

    /** The paint of a pattern resource by its /PatternType, or null when it cannot be drawn. */
    private org.jpedal.paint.ColorSpec patternPaint(final PageInfo pattern, final org.jpedal.a.Pattern space) {
        if (pattern == null) {
            return null;
        }
        return switch (pattern.getInt(PATTERN_TYPE)) {
            case 1 -> org.jpedal.paint.ImageRenderer.createPaint(cache, pattern, patternMatrix(pattern),
                space.getUnderlying() == null ? null : space.getUnderlying().getColor());
            case 2 -> shadingPattern(pattern);
            default -> null;
        };
    }

    /** The pattern's /Matrix times the default space of the stream: pattern space onto the page. */
    private float[][] patternMatrix(final PageInfo pattern) {
        final float[] m = pattern.getFloatArray(MATRIX);
        final float[][] matrix = m != null && m.length == 6
            ? new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}} : GroupData.identityMatrix();
        return GroupData.multiply(matrix, patternBase);
    }

    /** True when the graphics state has a soft mask with a group to draw. */
    private boolean hasSoftMask() {
        return gs.softMask != null && org.jpedal.image2.ImageUtils.getClipDictionary(gs, cache) != null;
    }

    /** Device pixels per page unit of the renderer. */
    private float deviceScale() {
        return renderer instanceof org.jpedal.paint2.RenderState ? ((org.jpedal.paint2.RenderState) renderer).getScaleFactor() : 1;
    }

    /** f, B, b under a soft mask: the fill through SoftMaskRenderer, then the stroke (B, b) without the mask. */
    private void fillSoftMasked(final boolean evenOdd, final boolean close, final boolean stroke) {
        if (close) {
            path.closeShape();
        }
        final Shape outline = stroke ? path.buildShape(gs.CTM, gs.getLineWidth(), 83) : null;
        org.jpedal.o.d.SoftMaskRenderer.drawSoftMask(0, evenOdd, 1, path, gs, (org.jpedal.k.p) cache, renderer,
            pageContext, 1f, resourceTable);
        if (outline != null && isPaintable(gs.strokeColorSpace)) {
            gs.setFillType(1);
            renderer.drawPath(new org.jpedal.objects.PathObject(outline), gs, 83);
        }
    }

    /**
     * A transparency group (a form with /Group /S /Transparency) under a fill alpha below 1 or a
     * soft mask: drawn to an image (its BBox at device resolution) that is composited as a whole
     * with the alpha and the mask. False when the form is to be drawn directly.
     */
    private boolean drawGroup(final PageInfo form) {
        final PageInfo group = form.getDict(GROUP);
        final float[] bbox = form.getFloatArray(BBOX);
        if (group == null || group.getConstant(35) != TRANSPARENCY || bbox == null || bbox.length != 4
                || gs.getAlpha(2) >= 1 && !hasSoftMask()) {
            return false;
        }
        final float[] m = form.getFloatArray(MATRIX);
        final float[][] formToPage = m == null || m.length != 6 ? gs.CTM
            : GroupData.multiply(new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}}, gs.CTM);
        final float x = Math.min(bbox[0], bbox[2]), y = Math.min(bbox[1], bbox[3]);
        final float bw = Math.abs(bbox[2] - bbox[0]), bh = Math.abs(bbox[3] - bbox[1]);
        if (!(bw > 0 && bh > 0) || !pageContext.isContentVisible()) {
            return true;
        }
        final int w = (int) Math.max(1, Math.min(4096, Math.ceil(bw * Math.hypot(formToPage[0][0], formToPage[0][1]) * deviceScale())));
        final int h = (int) Math.max(1, Math.min(4096, Math.ceil(bh * Math.hypot(formToPage[1][0], formToPage[1][1]) * deviceScale())));
        // form space onto the image's pixels, the top of the BBox at row 0
        final float[][] toPixels = {{w / bw, 0, 0}, {0, -h / bh, 0}, {-x * w / bw, (y + bh) * h / bh, 1}};
        BufferedImage image = org.jpedal.image2.SubbandInfo.renderWithTransform(form,
            new org.jpedal.image2.ImagePlacement(0, 0, 1, 1, w, h), toPixels, cache, pageContext, settings.getOptions(),
            1, 1f, true, gs);
        if (image == null) {
            return true;
        }
        final org.jpedal.n.a_2 placed = gs.g();
        placed.CTM = GroupData.multiply(new float[][]{{bw, 0, 0}, {0, bh, 0}, {x, y, 1}}, formToPage);
        if (hasSoftMask()) {
            image = org.jpedal.o.c.b.a_2.maskImage(image, placed.CTM, gs, (org.jpedal.k.p) cache, pageContext, deviceScale());
        }
        renderer.drawImage(pageContext.getRenderPage(), image, placed, isPrinting, true, -2);
        return true;
    }

    // ---------------------------------------------------------------- shadings

    private static final int SHADING = 878474856;

    /** sh: fills the clip (the page when there is none) with the named shading (FormDrawer reads it as resource type 5). */
    private void drawShading(final String name) {
        final byte[] value = resourceValue(SHADING, name);
        if (value == null || !pageContext.isContentVisible()) {
            return;
        }
        resourceTable.putResource(5, name, value);
        org.jpedal.o.d.FormDrawer.drawForm(pageContext, name, resourceTable, gs.g(), (org.jpedal.k.p) cache, renderer);
    }

    /** A shading pattern (PatternType 2): its /Shading placed by the pattern matrix, with its /Background. */
    private org.jpedal.paint.ColorSpec shadingPattern(final PageInfo pattern) {
        final PageInfo shading = pattern.getDict(SHADING);
        if (!(shading instanceof org.jpedal.n.d.ag)) {
            return null;
        }
        final ImageParams space = ImageParamsFactory.create(cache, ImageParamsFactory.toArray(cache, shading.getRawValue(COLOR_SPACE)));
        if (space == null) {
            return null;
        }
        // no mask holder: fills under a soft mask go through SoftMaskRenderer
        final app.shading.mesh.ShadingPaint paint = new app.shading.mesh.ShadingPaint((org.jpedal.n.d.ag) shading,
            (org.jpedal.a.k) space, (org.jpedal.k.p) cache, patternMatrix(pattern), null, null, pageContext, null);
        paint.paintBackground();
        return paint;
    }

    // ---------------------------------------------------------------- text

    /**
     * Text operators: the state is kept here and in the graphics state. Showing text (Tj TJ ' ")
     * hands the string to the glyph drawing (text/decode/TextDrawer); ET makes the outlines of
     * clipping text (Tr 4-7) part of the clip. Anything else is skipped.
     */
    private void text(final String op) {
        switch (op) {
            case "BT" -> {
                textMatrix = GroupData.identityMatrix();
                textLineMatrix = GroupData.identityMatrix();
            }
            case "ET" -> {
                final Shape glyphs = gs.takeTextClip();
                if (glyphs != null) {
                    intersectClip(glyphs);
                }
            }
            case "d1" -> type3Mask = true;
            case "Tc" -> gs.charSpacing = operands.a(0);
            case "Tw" -> gs.wordSpacing = operands.a(0);
            case "Tz" -> gs.horizontalScaling = operands.a(0);
            case "TL" -> gs.leading = operands.a(0);
            case "Tf" -> {
                gs.fontName = name(0);
                gs.fontSize = operands.a(0);
            }
            case "Tr" -> gs.textRenderMode = (int) operands.a(0);
            case "Ts" -> gs.rise = operands.a(0);
            case "Td" -> moveText(operands.a(1), operands.a(0));
            case "TD" -> {
                gs.leading = -operands.a(0);
                moveText(operands.a(1), operands.a(0));
            }
            case "Tm" -> {
                final float[] m = numbers();
                textLineMatrix = new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}};
                textMatrix = textLineMatrix;
            }
            case "T*" -> moveText(0, -gs.leading);
            case "'" -> {
                moveText(0, -gs.leading);
                showText(args.get(0));
            }
            case "\"" -> {
                gs.wordSpacing = operands.a(1);
                gs.charSpacing = operands.a(0);
                moveText(0, -gs.leading);
                showText(args.get(0));
            }
            case "Tj", "TJ" -> showText(args.get(0));
            default -> {
                // ri, i, d0 (the /Widths give the advance), BX, EX and unknown operators: nothing to draw here
            }
        }
    }

    private void moveText(final float tx, final float ty) {
        textLineMatrix = GroupData.multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {tx, ty, 1}}, textLineMatrix);
        textMatrix = textLineMatrix;
    }

    /**
     * Draws the string or TJ array operand under gs (font, size, spacing, render mode) from the
     * text matrix, which then moves past it.
     */
    private void showText(final byte[] operand) {
        final org.jpedal.fonts.FontInfo font = font();
        if (font != null && pageContext.isContentVisible()) {
            textMatrix = new org.jpedal.text.decode.TextDrawer().show(operand, gs, textMatrix, font, renderer, deviceScale(), this::drawType3Glyph);
        }
    }

    private static final int FONT = 373243460;

    /** Font maps shared by the FontResolver calls of this interpreter; settings handed to the factory (none). */
    private final FontCache fontCache = new FontCache();
    private FontFactory fontFactory;
    Object fontSettings, pageGrid;

    /** The font last resolved and the raw resource value it came from. */
    private org.jpedal.fonts.FontInfo lastFont;
    private String lastFontKey;

    /** Set by d1: the Type 3 glyph being drawn is a shape in the current colour (colour operators are ignored). */
    private boolean type3Mask;

    /** The font directories searched for substitute fonts. */
    public Object getFontSource() {
        return org.jpedal.fonts.FontMappings.getFontDirectories();
    }

    /** The font of gs.fontName in the current resources (a substitute by name when it is missing). */
    private org.jpedal.fonts.FontInfo font() {
        if (gs.fontName == null) {
            return null;
        }
        final byte[] raw = resourceValue(FONT, gs.fontName);
        final String key = gs.fontName + ' ' + (raw == null ? "" : new String(raw, StandardCharsets.ISO_8859_1));
        if (key.equals(lastFontKey)) {
            return lastFont;
        }
        // the resolver reads the font from its dictionary text (keyed by that text)
        final byte[] dict = ImageParamsFactory.directValue(cache, raw);
        if (dict != null) {
            fontCache.sources.put(gs.fontName, dict);
        } else {
            fontCache.sources.remove(gs.fontName);
        }
        if (fontFactory == null) {
            fontFactory = new FontFactory(cache);
        }
        lastFont = FontResolver.resolveFont(gs, this, gs.fontName, fontFactory, fontCache);
        lastFontKey = key;
        return lastFont;
    }

    /** Runs the glyph procedure of a Type 3 font's code: glyph space is placed by the font matrix on trm. */
    private void drawType3Glyph(final org.jpedal.fonts.FontInfo font, final int code, final float[][] trm) {
        final byte[] proc = font.getCharProc(code);
        if (proc == null || formDepth >= MAX_FORM_DEPTH) {
            return;
        }
        final org.jpedal.n.a_2 savedState = gs;
        final org.jpedal.o.b.a_2 savedStack = gsStack;
        final PageInfo savedResources = resources, savedParent = parentResources;
        final float[][] savedText = textMatrix, savedLine = textLineMatrix;
        final org.jpedal.fonts.FontInfo savedFont = lastFont;
        final String savedKey = lastFontKey;
        final boolean savedMask = type3Mask;
        gs = gs.g();
        gsStack = new org.jpedal.o.b.a_2();
        gs.CTM = GroupData.multiply(font.getFontMatrix(), trm);
        if (font.getResources() != null) {
            setSoftMask(font.getResources(), true);
        }
        type3Mask = false;
        formDepth++;
        try {
            run(proc, false);
        } finally {
            formDepth--;
            type3Mask = savedMask;
            gs = savedState;
            gsStack = savedStack;
            resources = savedResources;
            parentResources = savedParent;
            textMatrix = savedText;
            textLineMatrix = savedLine;
            lastFont = savedFont;
            lastFontKey = savedKey;
            renderer.clipShape(gs, null, false);
            renderer.setLineWidth(gs.getLineWidth());
        }
    }

    /** Colour operators, ignored in a d1 glyph procedure. */
    private static final java.util.Set<String> COLOR_OPERATORS = java.util.Set.of("CS", "cs", "SC", "SCN", "sc", "scn",
        "G", "g", "RG", "rg", "K", "k");

    // ---------------------------------------------------------------- annotations

    /** Page sizes and rotations of the document, for annotations drawn without an appearance. */
    org.jpedal.objects.PdfPageData pageLayout;

    /**
     * Draws the annotations of page (its /Annots) over its content, in page space, each through
     * AnnotationPainter; an annotation that fails is logged and skipped.
     */
    public void drawAnnotations(final PageInfo page, final org.jpedal.objects.PdfPageData pageData) {
        final byte[][] annots = page.getRefArray(1044338049); // Annots
        if (annots == null || renderer == null) {
            return;
        }
        pageLayout = pageData;
        settings.setPageIndex(pageContext.getRenderPage());
        final AnnotationPainter painter = new AnnotationPainter();
        for (final byte[] value : annots) {
            final boolean isRef = ByteScanner.isRef(value, 0);
            final org.jpedal.graphics.objects.AnnotationDict annotation =
                new org.jpedal.graphics.objects.AnnotationDict(isRef ? new String(value, StandardCharsets.ISO_8859_1).trim() : null);
            if (!isRef) {
                annotation.markInline();
                annotation.setUnresolvedData(value, -1);
            }
            cache.readObject(annotation);
            if (annotation.getStatus() != PageInfo.STATUS_DICTIONARY) {
                continue;
            }
            try {
                painter.paintAnnotation(this, annotation, false, null);
            } catch (final org.jpedal.exception.PdfException | RuntimeException e) {
                LogWriter.logMessage("Annotation " + annotation.getObjectRef() + " not drawn: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] slice(final byte[] data, final int start, final int end) {
        return java.util.Arrays.copyOfRange(data, start, end);
    }

    /** The numbers of an array token such as "[3 2]". */
    private static float[] floats(final byte[] array) {
        final byte[][] elements = PageInfo.splitArray(array, ByteScanner.skipSpaces(array, 0));
        final float[] values = new float[elements.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = org.jpedal.bytes.StreamUtils.parseFloat(0, elements[i].length, elements[i]);
        }
        return values;
    }
}
