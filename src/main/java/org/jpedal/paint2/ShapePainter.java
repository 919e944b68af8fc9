/*
 * Paints one shape on the inherited g2, filling when bit 2 of mode is set and stroking when bit 1
 * is set, so mode 3 does both with the fill first. Each pass may swap its colour for the
 * replacement colour, sets the paint unless an override is active, applies an alpha and restores
 * the composite afterwards. The paint in place before the call is restored at the end.
 */
package org.jpedal.paint2;

import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import org.jpedal.paint.ColorSpec;
import org.jpedal.paint.RgbColor;

abstract class ShapePainter extends RenderState {
    final void paintShape(final int mode, Shape shape,
                          ColorSpec strokePaintColor, ColorSpec fillPaintColor,
                          float strokeAlpha, float fillAlpha) {

        final Paint old = this.g2.getPaint();
        final Composite oldComp = this.g2.getComposite();

        /**
         * fill
         */
        if ((mode & 2) == 2) {

            //swap in replacement colour
            if (fillPaintColor != null && this.replacementColor != null && (colorReplaceMin == -1 || colorReplaceMax == -1 || colorReplaceMin <= colorReplaceMax) && isReplaceableColor(fillPaintColor.getRGB())) {
                // A colour accepted by isReplaceableColor is swapped for the replacement colour's
                // red, green and blue. The range test passes when either bound is -1 or min does
                // not exceed max, so min 200 with max 100 disables swapping.
                fillPaintColor = new RgbColor(this.replacementColor.getRed(), this.replacementColor.getGreen(), this.replacementColor.getBlue());
            }

            // With paintOverride set, the paint already on g2 is kept for this pass.
            if (paintOverride == null) {
                this.g2.setPaint(fillPaintColor);
            }

            // drawOperation supplies gs.getAlpha(2) here.
            setAlpha(fillAlpha);

            this.g2.fill(shape);
            this.g2.setComposite(oldComp);
        }

        /**
         * draw
         */
        if ((mode & 1) == 1) {

            if (strokePaintColor != null && this.replacementColor != null && (colorReplaceMin == -1 || colorReplaceMax == -1 || colorReplaceMin <= colorReplaceMax) && isReplaceableColor(strokePaintColor.getRGB())) {
                strokePaintColor =
                        new RgbColor(this.replacementColor.getRed(), this.replacementColor.getGreen(), this.replacementColor.getBlue());
            }

            if (paintOverride == null) {
                this.g2.setPaint(strokePaintColor);
            }

            setAlpha(strokeAlpha);

            //one device pixel, also under rotation (allow for 0)
            float lineWidth = (float) (1 / Math.sqrt(Math.abs(this.g2.getTransform().getDeterminant())));
            if (Float.isInfinite(lineWidth)) {
                lineWidth = 0;
            }

            // The stroke in place before the call is restored with the paint and composite.
            final Stroke oldStroke = this.g2.getStroke();
            this.g2.setStroke(new BasicStroke(lineWidth));
            /**
             * and draw path
             */
            this.g2.draw(shape);

            this.g2.setStroke(oldStroke);
            this.g2.setComposite(oldComp);
        }

        this.g2.setPaint(old);
    }

}
