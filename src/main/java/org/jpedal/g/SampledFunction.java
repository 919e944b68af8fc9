/*
 * Sampled function (FunctionType 0): a table of samples over the input domain, read with
 * multilinear interpolation between the nearest samples.
 */
package org.jpedal.g;

public class SampledFunction extends PdfFunction {

    private final byte[] samples;
    private final int bitsPerSample;
    private final float[] encode;
    private final float[] decode;
    private final int[] size;

    public SampledFunction(final byte[] samples, final int bitsPerSample, final float[] domain, final float[] range,
             final float[] encode, final float[] decode, final int[] size) {
        super(domain, range);
        this.samples = samples;
        this.bitsPerSample = bitsPerSample;
        this.size = size;
        // With no Decode, the Range pairs are used to map the samples.
        this.decode = decode == null ? range : decode;

        // The default Encode maps each input onto [0, Size-1], so a Size of 5 gives [0, 4].
        if (encode == null) {
            this.encode = new float[size.length * 2];
            for (int i = 0; i < size.length; i++) {
                this.encode[2 * i + 1] = size[i] - 1;
            }
        } else {
            this.encode = encode;
        }
    }

    @Override
    protected float[] compute(final float[] input) {
        final int m = size.length;
        final int n = range.length / 2;

        // position of the input in the table and the two neighbouring indexes on each axis
        final int[] low = new int[m];
        final float[] fraction = new float[m];
        final int[] stride = new int[m];
        int step = 1;
        for (int i = 0; i < m; i++) {
            // The input is mapped from its Domain pair onto its Encode pair, then clipped to the
            // table's index range. For example, Domain [0,1], Encode [0,4] and x=0.6 give e=2.4.
            final float e = clip(interpolate(input[i], domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]),
                    0, size[i] - 1);
            // The low index is capped at Size-2 so that low+1 stays inside the table. Then e=2.4
            // gives low 2 with fraction 0.4, and e=4 with Size 5 gives low 3 with fraction 1.
            low[i] = Math.min((int) Math.floor(e), Math.max(0, size[i] - 2));
            fraction[i] = e - low[i];
            // The first input varies fastest, and each stride is the product of the earlier sizes,
            // so sizes {5, 3} give strides {1, 5}.
            stride[i] = step;
            step *= size[i];
        }

        // This is the largest sample value, for example 255 for 8 bits.
        final double max = Math.pow(2, bitsPerSample) - 1;
        final float[] output = new float[n];
        // every corner of the cell around the input, weighted by its share
        for (int corner = 0; corner < 1 << m; corner++) {
            double weight = 1;
            int index = 0;
            for (int i = 0; i < m; i++) {
                final boolean high = (corner >> i & 1) != 0;
                // An axis with one sample has no high neighbour, so that corner is skipped. Its
                // fraction is 0, which gives the low corner full weight.
                if (high && size[i] == 1) {
                    weight = 0;
                    break;
                }
                weight *= high ? fraction[i] : 1 - fraction[i];
                index += (low[i] + (high ? 1 : 0)) * stride[i];
            }
            if (weight == 0) {
                continue;
            }
            for (int j = 0; j < n; j++) {
                // Samples are interleaved with n outputs per table entry, so output j of an entry
                // is sample number index*n+j.
                output[j] += (float) (weight * readSample(index * n + j));
            }
        }

        for (int j = 0; j < n; j++) {
            // The weighted sum in [0, max] is mapped onto the Decode pair. With 8 bits, a sum of
            // 127.5 and Decode [0, 1], the output is 0.5.
            output[j] = interpolate(output[j], 0, (float) max, decode[2 * j], decode[2 * j + 1]);
        }
        return output;
    }

    /** Sample number pos of the table, as an unsigned value of bitsPerSample bits. */
    private long readSample(final int pos) {
        // Samples are packed most significant bit first with no padding between them, so sample
        // pos begins at bit pos*bitsPerSample.
        final long bit = (long) pos * bitsPerSample;
        long value = 0;
        for (int b = 0; b < bitsPerSample; b++) {
            final long at = bit + b;
            final int byteIndex = (int) (at >> 3);
            // Bits past the end of the data read as 0. Masking with 1 after the shift keeps only
            // the wanted bit even though byte values are signed.
            final int bitValue = byteIndex < samples.length ? samples[byteIndex] >> (7 - (int) (at & 7)) & 1 : 0;
            value = value << 1 | bitValue;
        }
        return value;
    }
}
