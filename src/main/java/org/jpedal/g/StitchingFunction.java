/*
 * Stitching function (FunctionType 3): splits the one-input domain at Bounds and hands each
 * piece, re-mapped through Encode, to its own function.
 */
package org.jpedal.g;

public class StitchingFunction extends PdfFunction {

    private final PdfFunction[] functions;
    private final float[] encode;
    private final float[] bounds;

    public StitchingFunction(final PdfFunction[] functions, final float[] encode, final float[] bounds, final float[] domain, final float[] range) {
        super(domain, range);
        this.functions = functions;
        this.encode = encode;
        this.bounds = bounds == null ? new float[0] : bounds;
    }

    @Override
    protected float[] compute(final float[] input) {
        final float x = input[0];
        final int k = functions.length;

        // piece i covers [bounds[i-1], bounds[i]); the last piece also takes Domain max
        int i = 0;
        while (i < k - 1 && i < bounds.length && x >= bounds[i]) {
            i++;
        }
        final float low = i == 0 ? domain[0] : bounds[i - 1];
        final float high = i == k - 1 || i >= bounds.length ? domain[1] : bounds[i];

        final float e0 = encode == null ? 0 : encode[2 * i];
        final float e1 = encode == null ? 1 : encode[2 * i + 1];
        return functions[i].evaluate(new float[]{interpolate(x, low, high, e0, e1)});
    }
}
