/*
 * A TrueType glyph read from glyf: simple glyphs (quadratic contours through GlyphContour) and
 * composite glyphs (components placed by offset or matching points, with scale or 2x2 transform).
 * The outline is in glyph space of 1000 units per em (FontMapper's 1/1000 font matrix maps it to
 * text space). With a hinting program each simple glyph (and component) is hinted first.
 */
package org.jpedal.fonts.truetype;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.HashSet;
import java.util.Map;

import org.jpedal.fonts.common.ImageData;
import org.jpedal.fonts.truetype.cid.CidTable;

/**
 * The constructor does all the work: read returns the glyph's points in font units (components
 * merged, hinted when a program is given), contour turns each contour into lines and quadratic
 * curves at doubled coordinates, and a final scale maps the path to 1000 units per em.
 */
public class EmbeddedGlyph extends ImageData {

    /** hint glyphs through the font's program: system property inspector.hinting=true (off when absent) */
    public static boolean enabled = Boolean.getBoolean("inspector.hinting");

    /**
     * Set by read when the hinting program returns false or throws for any simple glyph read by
     * this instance, components included; those points stay unhinted.
     */
    private boolean hintingFailed;

    /** the points of one glyph in font units */
    private static final class Outline {
        int[] x, y;
        boolean[] onCurve;
        /**
         * Index of each contour's last point; in a composite, each component's ends are shifted by
         * the points before it.
         */
        int[] ends;
        byte[] instructions;

        Outline(final int points, final int contours) {
            x = new int[points];
            y = new int[points];
            onCurve = new boolean[points];
            ends = new int[contours];
        }
    }

    /**
     * Shared zero-point outline for glyphs without data and for composite loops; hint only runs on
     * freshly read simple outlines and append copies into new arrays, so it stays empty.
     */
    private static final Outline EMPTY = new Outline(0, 0);

    /**
     * @param scale units per em / 1000
     * @param hinter the font's hinting program, null for none
     * @param seen glyphs being read (guards composite loops)
     * @param cache unhinted outlines by glyph id, null for no cache
     */
    EmbeddedGlyph(final GlyphTableReader table, final StreamReader glyf, final WidthTable widths, final int glyph,
                  final float scale, final CidTable hinter, final HashSet seen, final Map cache) {
        super(new GeneralPath(GeneralPath.WIND_NON_ZERO), widths.getWidth(glyph));
        setGlyphNumber(glyph + 1);
        final Outline outline = read(table, glyf, widths, glyph, hinter, seen, cache);
        final GeneralPath path = getPath();
        // Paths come out in doubled font units; the final scale 0.5/scale (scale = units per em /
        // 1000) maps them to 1000 units, e.g. with 2048 units per em x 1024 is built as 2048, then
        // 2048 * 500/2048 = 500.
        int first = 0;
        for (final int end : outline.ends) {
            // Contours whose end goes backward or past the point count are skipped, but first
            // still moves on; e.g. ends {3, 7} over 8 points give contours 0..3 and 4..7.
            if (end >= first && end < outline.x.length)
                path.append(contour(outline, first, end).getPath(), false);
            first = end + 1;
        }
        // contours are built at twice the size so that implied midpoints are exact
        path.transform(AffineTransform.getScaleInstance(0.5 / scale, 0.5 / scale));
    }

    @Override
    public boolean needsFallback() {
        return hintingFailed;
    }

    /** one closed contour, started at an on-curve point (a made-up midpoint when it has none) */
    private static GlyphContour contour(final Outline o, final int first, final int end) {
        final int n = end - first + 1;
        int start = -1;
        for (int i = 0; i < n && start < 0; i++)
            if (o.onCurve[first + i])
                start = i;
        // With no on-curve point an extra leading point is made; m counts the points, that extra
        // and one closing copy of the start, e.g. three on-curve points give n 3, m 4.
        final int extra = start < 0 ? 1 : 0;
        final int m = n + extra + 1;
        // One slot beyond m holds a copy of the point after the start.
        final int[] x = new int[m + 1], y = new int[m + 1];
        final boolean[] on = new boolean[m + 1];
        if (extra == 1) {
            // all points off the curve: start at the midpoint of the last and first
            x[0] = o.x[end] + o.x[first];
            y[0] = o.y[end] + o.y[first];
            on[0] = true;
            start = 0;
        }
        for (int i = 0; i < n; i++) {
            // Points are rotated to begin at the first on-curve point, e.g. n 4 with start 2 takes
            // points 2, 3, 0, 1.
            final int p = first + (start + i) % n;
            x[i + extra] = 2 * o.x[p];
            y[i + extra] = 2 * o.y[p];
            on[i + extra] = o.onCurve[p];
        }
        for (int k = m - 1; k <= m; k++) {
            x[k] = x[k - (m - 1)];
            y[k] = y[k - (m - 1)];
            on[k] = on[k - (m - 1)];
        }
        final GlyphContour c = new GlyphContour(x, y, on, new boolean[m + 1]);
        int i = 0;
        boolean atOffPoint = false;
        // Walks up to the closing copy at m-1, which like the start is always on the curve: an
        // on-curve neighbour gives a line, otherwise a curve through i+1 and i+2; when that curve
        // ends off the curve, the next step passes i-1 as well and advances one point.
        while (i < m - 1) {
            if (!atOffPoint && on[i + 1]) {
                c.lineTo(++i);
            } else if (!atOffPoint) {
                c.addSegment(i, i + 1, i + 2, i, m - 1, i);
                c.quadTo();
                atOffPoint = !on[i + 2];
                i += 2;
            } else {
                c.addSegment(i, i + 1, i + 2, i - 1, m - 1, i);
                c.quadTo();
                atOffPoint = !on[i + 1];
                i++;
            }
        }
        c.closeContour();
        return c;
    }

    private Outline read(final GlyphTableReader table, final StreamReader glyf, final WidthTable widths,
                         final int glyph, final CidTable hinter, final HashSet seen, final Map cache) {
        // Cached outlines are used and stored only without a hinting program, since hint
        // overwrites an outline's points in place.
        if (hinter == null && cache != null && cache.get(glyph) instanceof Outline)
            return (Outline) cache.get(glyph);
        final int offset = table.getOffset(glyph);
        // seen holds the glyphs on the current chain of composite reads; a glyph already on it
        // yields an empty outline instead of endless recursion.
        if (offset < 0 || !seen.add(glyph))
            return EMPTY;
        try {
            glyf.setPosition(offset);
            // Header: contour count (negative for a composite), then xMin, yMin, the skipped xMax
            // and yMax, the last three feeding the phantom points.
            final int contours = glyf.readShort();
            final int xMin = glyf.readShort(), yMin = glyf.readShort();
            glyf.skip(2);
            final int yMax = glyf.readShort();
            final Outline o = contours >= 0 ? readSimple(glyf, contours)
                    : readComposite(table, glyf, widths, hinter, seen, cache);
            // Only simple outlines are hinted here; a composite's components were hinted when read
            // recursively.
            if (hinter != null && contours >= 0 && !hint(o, hinter, widths, glyph, xMin, yMin, yMax))
                hintingFailed = true;
            if (hinter == null && cache != null)
                cache.put(glyph, o);
            return o;
        } finally {
            // Removed on return, so a component may appear more than once within one composite.
            seen.remove(glyph);
        }
    }

    private static Outline readSimple(final StreamReader in, final int contours) {
        final int[] ends = new int[contours];
        for (int i = 0; i < contours; i++)
            ends[i] = in.readUShort();
        final int points = contours == 0 ? 0 : ends[contours - 1] + 1;
        final Outline o = new Outline(points, contours);
        o.ends = ends;
        o.instructions = in.readBytes(in.readUShort());
        final int[] flags = new int[points];
        for (int i = 0; i < points; i++) {
            flags[i] = in.readUByte();
            // Flag bit 8: the next byte repeats the flag that many times, capped at the point
            // count, e.g. flag 0x09 with count 2 fills three entries.
            if ((flags[i] & 8) != 0) {
                for (int r = in.readUByte(); r > 0 && i + 1 < points; r--)
                    flags[++i] = flags[i - 1];
            }
        }
        readCoordinates(in, flags, o.x, 2, 16);
        readCoordinates(in, flags, o.y, 4, 32);
        for (int i = 0; i < points; i++)
            o.onCurve[i] = (flags[i] & 1) != 0;
        return o;
    }

    /** deltas: a byte (sign from sameOrPositive) when shortBit is set, else a word or nothing (same) */
    private static void readCoordinates(final StreamReader in, final int[] flags, final int[] values,
                                        final int shortBit, final int sameOrPositive) {
        // Values are deltas summed in order: a short delta of 10 adds 10 with sameOrPositive set
        // and subtracts 10 without; with neither bit a signed word is added, with sameOrPositive
        // alone the value repeats.
        int value = 0;
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & shortBit) != 0) {
                final int d = in.readUByte();
                value += (flags[i] & sameOrPositive) != 0 ? d : -d;
            } else if ((flags[i] & sameOrPositive) == 0)
                value += in.readShort();
            values[i] = value;
        }
    }

    private Outline readComposite(final GlyphTableReader table, final StreamReader in, final WidthTable widths,
                                  final CidTable hinter, final HashSet seen, final Map cache) {
        Outline all = new Outline(0, 0);
        int flags;
        do {
            // Arguments are words when bit 1 is set, bytes otherwise; signed offsets when bit 2 is
            // set, unsigned point numbers otherwise.
            flags = in.readUShort();
            final int component = in.readUShort();
            final int arg1, arg2;
            if ((flags & 1) != 0) {
                arg1 = (flags & 2) != 0 ? in.readShort() : in.readUShort();
                arg2 = (flags & 2) != 0 ? in.readShort() : in.readUShort();
            } else {
                // The byte cast sign-extends, so 0xFF is -1 as an offset but 255 as a point
                // number.
                arg1 = (flags & 2) != 0 ? (byte) in.readUByte() : in.readUByte();
                arg2 = (flags & 2) != 0 ? (byte) in.readUByte() : in.readUByte();
            }
            double a = 1, b = 0, c = 0, d = 1;
            // Scales are 2.14 fixed point, e.g. 8192 / 16384 = 0.5: bit 8 one scale, 0x40 separate
            // x and y, 0x80 a 2x2 matrix.
            if ((flags & 8) != 0) {
                a = d = in.readShort() / 16384.0;
            } else if ((flags & 0x40) != 0) {
                a = in.readShort() / 16384.0;
                d = in.readShort() / 16384.0;
            } else if ((flags & 0x80) != 0) {
                a = in.readShort() / 16384.0;
                b = in.readShort() / 16384.0;
                c = in.readShort() / 16384.0;
                d = in.readShort() / 16384.0;
            }
            // read moves the shared stream to the component, so the position after this record is
            // restored before the next one.
            final int next = in.getPosition();
            final Outline part = read(table, in, widths, component, hinter, seen, cache);
            in.setPosition(next);

            final int n = part.x.length;
            final int[] x = new int[n], y = new int[n];
            for (int i = 0; i < n; i++) {
                x[i] = (int) Math.round(a * part.x[i] + c * part.y[i]);
                y[i] = (int) Math.round(b * part.x[i] + d * part.y[i]);
            }
            int dx = arg1, dy = arg2;
            if ((flags & 2) == 0) {
                // point matching: the component's point arg2 lands on the glyph's point arg1
                final boolean valid = arg1 < all.x.length && arg2 < n;
                dx = valid ? all.x[arg1] - x[arg2] : 0;
                dy = valid ? all.y[arg1] - y[arg2] : 0;
            } else if ((flags & 0x800) != 0) {
                // With bit 0x800 the offset goes through the matrix too.
                dx = (int) Math.round(a * arg1 + c * arg2);
                dy = (int) Math.round(b * arg1 + d * arg2);
            }
            all = append(all, part, x, y, dx, dy);
        } while ((flags & 0x20) != 0);
        return all;
    }

    private static Outline append(final Outline all, final Outline part, final int[] x, final int[] y,
                                  final int dx, final int dy) {
        // Shifts the part's contour ends by the points already present, e.g. ends {3} plus a part
        // with ends {2} give {3, 6}.
        final int n0 = all.x.length, n = x.length;
        final Outline o = new Outline(n0 + n, all.ends.length + part.ends.length);
        System.arraycopy(all.x, 0, o.x, 0, n0);
        System.arraycopy(all.y, 0, o.y, 0, n0);
        System.arraycopy(all.onCurve, 0, o.onCurve, 0, n0);
        System.arraycopy(all.ends, 0, o.ends, 0, all.ends.length);
        for (int i = 0; i < n; i++) {
            o.x[n0 + i] = x[i] + dx;
            o.y[n0 + i] = y[i] + dy;
            o.onCurve[n0 + i] = part.onCurve[i];
        }
        for (int i = 0; i < part.ends.length; i++)
            o.ends[all.ends.length + i] = part.ends[i] + n0;
        return o;
    }

    /** hints a simple glyph's points in place, with the four phantom points the program may move */
    private static boolean hint(final Outline o, final CidTable hinter, final WidthTable widths,
                                final int glyph, final int xMin, final int yMin, final int yMax) {
        final int n = o.x.length;
        // Works on copies with four phantom points, so a failing or throwing program leaves the
        // outline as read.
        final int[] x = java.util.Arrays.copyOf(o.x, n + 4), y = java.util.Arrays.copyOf(o.y, n + 4);
        final boolean[] on = java.util.Arrays.copyOf(o.onCurve, n + 4);
        // Phantom points: origin (xMin minus left side bearing), origin plus advance, then top
        // yMax and bottom yMin; their other coordinates stay 0.
        x[n] = xMin - widths.getSideBearing(glyph);
        x[n + 1] = x[n] + widths.getAdvance(glyph);
        y[n + 2] = yMax;
        y[n + 3] = yMin;
        try {
            if (!hinter.hint(x, y, on, o.ends, o.instructions))
                return false;
        } catch (final RuntimeException e) {
            return false;
        }
        // Only the real points are copied back; phantom positions are dropped.
        System.arraycopy(x, 0, o.x, 0, n);
        System.arraycopy(y, 0, o.y, 0, n);
        System.arraycopy(on, 0, o.onCurve, 0, n);
        return true;
    }
}
