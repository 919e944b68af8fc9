/*
 * Exponential interpolation function (FunctionType 2): y = C0 + x^N (C1 - C0) for one input.
 */
package org.jpedal.g;

public class ExponentialFunction extends PdfFunction {

    private final float n;
    private final float[] c0;
    private final float[] c1;

    public ExponentialFunction(final float n, final float[] c0, final float[] c1, final float[] domain, final float[] range) {
        super(domain, range);
        this.n = n;
        // A missing C0 or C1 falls back to a one-value array of 0 or 1, so with both missing
        // compute returns the single value x^N.
        this.c0 = c0 == null ? new float[]{0} : c0;
        this.c1 = c1 == null ? new float[]{1} : c1;
    }

    @Override
    protected float[] compute(final float[] input) {
        final double xn = Math.pow(input[0], n);
        // The output count is the shorter of C0 and C1, so extra entries in the longer array are
        // ignored. For example, N=2, x=0.5, C0={0} and C1={1} give {0.25}.
        final float[] output = new float[Math.min(c0.length, c1.length)];
        for (int j = 0; j < output.length; j++) {
            output[j] = (float) (c0[j] + xn * (c1[j] - c0[j]));
        }
        return output;
    }
}
