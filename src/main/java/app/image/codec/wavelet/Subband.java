/*
 * One wavelet band or resolution level: its size, its samples (row by row) and the band code
 * (0 low/low, 1 low/high, 2 high/low, 3 high/high).
 */
package app.image.codec.wavelet;

public class Subband {

    public int width;

    public int height;

    public float[] samples;

    public int band;
}
