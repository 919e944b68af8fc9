/*
 * Soft-mask utilities: where a soft mask's group lies on the page (its Matrix times the CTM the
 * mask was set under), its backdrop colour /BC as RGB through the group's colour space, the table
 * that turns a mask pixel into an alpha value (/S Luminosity or Alpha, /TR transfer function),
 * and an image with the soft mask applied to its alpha.
 */
package org.jpedal.o.c.b;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.jpedal.bytes.GroupData;
import org.jpedal.image2.ImagePlacement;
import org.jpedal.image2.SubbandInfo;
import org.jpedal.n.d.ag;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint.ImageParams;
import org.jpedal.paint.ImageParamsFactory;
import org.jpedal.reader.ResourceCache;
import org.jpedal.render.PageContext;

public class a_2 {

    private static final int G = 23, S = 35, BC = 4627, TR = 9250, MATRIX = 1145198201, GROUP = 1111442775,
        COLOR_SPACE = 2087749783, ALPHA = 1010841666;

    /** Largest side of a mask image in pixels. */
    private static final int MAX_SIDE = 4096;

    /** The matrix from the mask group's space to the page: its /Matrix times the CTM at the gs operator. */
    public static float[][] a(final ag group, final org.jpedal.n.a_2 gs) {
        final float[][] ctm = gs.softMaskCTM != null ? gs.softMaskCTM : gs.CTM;
        final float[] m = group.getFloatArray(MATRIX);
        if (m == null || m.length != 6) {
            return GroupData.multiply(GroupData.identityMatrix(), ctm);
        }
        return GroupData.multiply(new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}}, ctm);
    }

    /** The backdrop colour bc (in the group's colour space, or by its component count) as RGB. */
    public static int a(final org.jpedal.n.a_2 gs, final org.jpedal.k.p cache, final float[] bc) {
        final PageInfo group = gs.softMask == null ? null : gs.softMask.getDict(G);
        final PageInfo groupAttributes = group == null ? null : group.getDict(GROUP);
        final byte[] csValue = groupAttributes == null ? null : groupAttributes.getRawValue(COLOR_SPACE);
        ImageParams cs = csValue == null ? null : ImageParamsFactory.create(cache, ImageParamsFactory.toArray(cache, csValue));
        if (cs == null || cs.getComponentCount() != bc.length) {
            cs = bc.length == 4 ? new org.jpedal.a.Cmyk() : bc.length == 3 ? new org.jpedal.a.Rgb() : new org.jpedal.a.Gray();
        }
        cs.setColor(bc);
        return cs.getColor().getRGB();
    }

    /**
     * The alpha table of a soft mask: entries 0..255 give the alpha for a mask value through /TR,
     * entry 256 is 1 for /S /Alpha (the value is the group's alpha) and 0 for Luminosity.
     */
    public static int[] b(final PageInfo softMask, final ResourceCache cache) {
        final int[] table = new int[257];
        final PageInfo function = softMask.getDict(TR);
        final org.jpedal.g.PdfFunction transfer = function == null ? null
            : app.image.ImageUtils.createFunction((ag) function, (org.jpedal.k.p) cache);
        for (int v = 0; v < 256; v++) {
            int value = v;
            if (transfer != null) {
                final float[] out = transfer.evaluate(new float[]{v / 255f});
                value = out.length == 0 ? v : Math.max(0, Math.min(255, Math.round(out[0] * 255)));
            }
            table[v] = value;
        }
        table[256] = softMask.getConstant(S) == ALPHA ? 1 : 0;
        return table;
    }

    /** The alpha (0..255) a mask pixel (alpha a, colour already composited over the backdrop) gives. */
    public static int a(final int[] table, final int a, final int red, final int green, final int blue) {
        return table[table[256] == 1 ? a : (red * 77 + green * 152 + blue * 28) >> 8];
    }

    /**
     * image (placed on the page by the unit-square matrix placement) with the soft mask of gs
     * applied to its alpha, at the larger of its own size and its device size (deviceScale device
     * pixels per page unit). The image itself when gs has no soft mask.
     */
    public static BufferedImage maskImage(final BufferedImage image, final float[][] placement,
                                          final org.jpedal.n.a_2 gs, final org.jpedal.k.p cache,
                                          final PageContext context, final float deviceScale) {
        final PageInfo group = org.jpedal.image2.ImageUtils.getClipDictionary(gs, cache);
        final float[][] toUnit = GroupData.invert(placement);
        if (group == null) {
            return image;
        }
        final int w = side(image.getWidth(), Math.hypot(placement[0][0], placement[0][1]) * deviceScale);
        final int h = side(image.getHeight(), Math.hypot(placement[1][0], placement[1][1]) * deviceScale);

        // the image at w x h, as ARGB
        final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();

        // the mask group drawn onto the same pixels: group space -> page -> unit square -> pixels
        final float[][] toPixels = {{w, 0, 0}, {0, -h, 0}, {0, h, 1}};
        final float[][] groupToPixels = GroupData.multiply(GroupData.multiply(a((ag) group, gs), toUnit), toPixels);
        final BufferedImage mask = SubbandInfo.renderWithTransform(group, new ImagePlacement(0, 0, 1, 1, w, h),
                groupToPixels, cache, context, null, 1, 1f, false, null);
        if (mask == null) {
            return image;
        }
        final int[] table = b(gs.softMask, cache);
        final float[] bcValues = gs.softMask.getFloatArray(BC);
        final int bc = bcValues == null ? 0 : a(gs, cache, bcValues);
        final int[] pixels = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
        final int[] maskPixels = mask.getRGB(0, 0, w, h, null, 0, w);
        for (int p = 0; p < pixels.length; p++) {
            final int m = maskPixels[p], a = m >>> 24;
            final int red = blend(m >> 16 & 255, bc >> 16 & 255, a);
            final int green = blend(m >> 8 & 255, bc >> 8 & 255, a);
            final int blue = blend(m & 255, bc & 255, a);
            final int alpha = (pixels[p] >>> 24) * a(table, a, red, green, blue) / 255;
            pixels[p] = alpha << 24 | pixels[p] & 0xffffff;
        }
        return out;
    }

    /** Colour c with alpha a composited over the backdrop component back. */
    private static int blend(final int c, final int back, final int a) {
        return (c * a + back * (255 - a) + 127) / 255;
    }

    private static int side(final int imageSide, final double deviceSide) {
        return (int) Math.max(1, Math.min(MAX_SIDE, Math.max(imageSide, Math.ceil(deviceSide))));
    }
}
