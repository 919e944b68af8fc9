/*
 * The glyph path's hinting hook for one TrueType font: runs the font program once, the control
 * value program whenever the pixel size changes, then a glyph's own program over its points, so
 * the outline fits the pixel grid at that size. Any error leaves the glyph unhinted. One instance
 * per font; not thread-safe.
 */
package org.jpedal.fonts.truetype.hinting;

import org.jpedal.bytes.LogWriter;
import org.jpedal.fonts.truetype.StreamReader;

public final class GlyphHinter {

    private final int unitsPerEm, twilightPoints;
    private final byte[] prep;
    /** Null when the font program failed. */
    private final Interpreter vm;
    /** Storage as the font program left it. */
    private int[] fontStorage;

    /** The size the control value program last ran at, and what it left for glyph programs. */
    private double size = -1;
    private boolean prepared;
    private FontState glyphState;
    private int[] glyphCvt, glyphStorage;
    private Interpreter.Zone glyphTwilight;

    /**
     * @param maxp the maxp 1.0 fields after numGlyphs (maxPoints first); [5] is maxTwilightPoints
     * and [6] maxStorage
     */
    public GlyphHinter(final StreamReader font, final int unitsPerEm, final int[] maxp) {
        this.unitsPerEm = unitsPerEm > 0 ? unitsPerEm : 2048;
        twilightPoints = (maxp != null && maxp.length > 5 ? maxp[5] : 0) + 4;
        byte[] program = new byte[0];
        Interpreter engine = null;
        try {
            final byte[] fpgm = font.readTable(StreamReader.FPGM);
            program = font.readTable(StreamReader.PREP);
            engine = new Interpreter(new PixelValues(font), twilightPoints, maxp != null && maxp.length > 6 ? maxp[6] : 0);
            engine.run(fpgm, null);
            fontStorage = engine.storage.clone();
        } catch (final ValueException | RuntimeException e) {
            report("font program", e);
            engine = null;
        }
        prep = program;
        vm = engine;
    }

    /**
     * Hints one glyph (or one composite component) in place.
     *
     * @param pixelsPerEm the size to hint at; the control value program runs again when it changes
     * @param x x of the points in font units, the 4 phantom points last; hinted values are written back
     * @param y y of the points, likewise
     * @param onCurve on-curve flags, written back (FLIPPT and FLIPRGON/OFF may change them)
     * @param contourEnds last point of each contour
     * @return false when nothing was hinted: no instructions, or the program failed
     */
    public boolean hint(final double pixelsPerEm, final int[] x, final int[] y, final boolean[] onCurve,
                        final int[] contourEnds, final byte[] instructions) {
        if (vm == null || instructions == null || instructions.length == 0 || !(pixelsPerEm >= 1)) {
            return false;
        }
        try {
            if (pixelsPerEm != size) {
                setSize(pixelsPerEm);
            }
            if (!prepared || (glyphState.instructControl & 1) != 0) {
                return false;
            }
            final int n = (contourEnds.length == 0 ? 0 : contourEnds[contourEnds.length - 1] + 1) + 4;
            final double scale = vm.scale;
            final Interpreter.Zone z = new Interpreter.Zone(n);
            for (int i = 0; i < n; i++) {
                z.x[i] = z.ox[i] = (int) Math.round(x[i] * scale);
                z.y[i] = z.oy[i] = (int) Math.round(y[i] * scale);
                z.on[i] = onCurve[i];
            }
            // the phantom points start on the grid: pp1, pp2 horizontally, pp3, pp4 vertically
            for (int i = n - 4; i < n; i++) {
                if (i < n - 2) {
                    z.x[i] = (z.x[i] + 32) & ~63;
                } else {
                    z.y[i] = (z.y[i] + 32) & ~63;
                }
            }
            z.ends = contourEnds;

            vm.gs = (glyphState.instructControl & 2) != 0 ? new FontState() : (FontState) glyphState.clone();
            vm.cvt.setPixels(glyphCvt);
            vm.storage = glyphStorage.clone();
            vm.twilight = glyphTwilight.copy();
            vm.run(instructions, z);

            for (int i = 0; i < n; i++) {
                x[i] = (int) Math.round(z.x[i] / scale);
                y[i] = (int) Math.round(z.y[i] / scale);
                onCurve[i] = z.on[i];
            }
            return true;
        } catch (final ValueException | RuntimeException | CloneNotSupportedException e) {
            report("glyph program", e);
            return false;
        }
    }

    /** Scales the control values and runs the control value program for a new size. */
    private void setSize(final double pixelsPerEm) throws CloneNotSupportedException {
        size = pixelsPerEm;
        prepared = false;
        vm.scale = pixelsPerEm * 64 / unitsPerEm;
        vm.ppem = (int) Math.round(pixelsPerEm);
        vm.cvt.applyScale(vm.scale);
        vm.gs = new FontState();
        vm.storage = fontStorage.clone();
        vm.twilight = new Interpreter.Zone(twilightPoints);
        try {
            vm.run(prep, null);
        } catch (final ValueException | RuntimeException e) {
            report("control value program", e);
            return;
        }
        // the control value program may not change the vectors, reference points, zones or loop
        final FontState initial = new FontState();
        glyphState = (FontState) vm.gs.clone();
        glyphState.freedomVector = initial.freedomVector;
        glyphState.projectionVector = initial.projectionVector;
        glyphState.dualProjectionVector = initial.dualProjectionVector;
        glyphState.rp0 = glyphState.rp1 = glyphState.rp2 = 0;
        glyphState.zp0 = glyphState.zp1 = glyphState.zp2 = 1;
        glyphState.loop = 1;
        glyphCvt = vm.cvt.getPixels();
        glyphStorage = vm.storage;
        glyphTwilight = vm.twilight;
        prepared = true;
    }

    private static void report(final String program, final Exception e) {
        if (LogWriter.debugInIDE) {
            LogWriter.logMessage("TrueType " + program + " not run: " + e.getMessage());
        }
    }
}
