/*
 * A PDF function (FunctionType 0, 2, 3 or 4): maps m input values to n output values. Inputs are
 * clipped to the Domain and outputs to the Range when one is given.
 */
package org.jpedal.g;

public abstract class PdfFunction {

    /** Pairs of min, max for each input. */
    protected final float[] domain;

    /** Pairs of min, max for each output, or null. */
    protected final float[] range;

    protected PdfFunction(final float[] domain, final float[] range) {
        this.domain = domain;
        this.range = range;
    }

    /** The outputs for the given inputs. */
    public final float[] evaluate(final float[] input) {
        final int m = domain == null ? input.length : Math.min(input.length, domain.length / 2);
        final float[] clipped = new float[m];
        for (int i = 0; i < m; i++) {
            clipped[i] = domain == null ? input[i] : clip(input[i], domain[2 * i], domain[2 * i + 1]);
        }
        final float[] output = compute(clipped);
        if (range != null) {
            for (int j = 0; j < output.length && 2 * j + 1 < range.length; j++) {
                output[j] = clip(output[j], range[2 * j], range[2 * j + 1]);
            }
        }
        return output;
    }

    /** The outputs for inputs already clipped to the Domain. */
    protected abstract float[] compute(float[] input);

    protected static float clip(final float value, final float min, final float max) {
        return value < min ? min : value > max ? max : value;
    }

    /** x mapped linearly from [xMin, xMax] onto [yMin, yMax]. */
    protected static float interpolate(final float x, final float xMin, final float xMax, final float yMin, final float yMax) {
        if (xMax == xMin) {
            return yMin;
        }
        return yMin + (x - xMin) * (yMax - yMin) / (xMax - xMin);
    }
}
