/*
 * Holds the mutable state for running TrueType hinting instructions: rounding mode, vectors,
 * reference points, zone pointers and limits. Each vector is packed as two signed 16-bit halves, x
 * high, where 0x4000 stands for 1.0, as the division by 16384 shows. unpackPair, packPair and
 * multiplyPair work on this packed form. snapToGrid applies the packed roundState to a pixel
 * value, and toFixed feeds it 26.6 values. clone gives an independent copy because every field is
 * primitive.
 */
package org.jpedal.fonts.truetype.hinting;

import java.io.Serializable;

final class FontState implements Serializable, Cloneable{

    public boolean autoFlip=true;
    public int controlValueCutIn =68;
    public int deltaBase =9;
    public int deltaShift =3;
    public int freedomVector=0x4000 << 16, projectionVector=0x4000 << 16,dualProjectionVector=0x4000 << 16;
    public int instructControl =0;
    //loop count, and minimum distance in 26.6 (one pixel)
    public int loop =1,minimumDistance =64;
    //packed grid period, phase and threshold
    public int roundState =0x48;
    public double gridPeriod=1;
    public int singleWidthCutIn=0;
    public int rp0=0,rp1=0,rp2=0;
    public int singleWidthValue=0,zp0=1,zp1=1,zp2=1;

    @Override
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }

    public double snapToGrid(double v) {

        if (roundState == -1) {
            return v;
        }

        final boolean isPositive = (v > 0);

        //work out value from roundState as this is coded in two  bits plus calculations
        double snap, roundOff;
        // roundState packs the period in bits 6-7 (half, one or two grid periods), the phase in
        // bits 4-5 (quarters of that period) and the threshold in bits 0-3. The default 0x48 gives
        // period 1, phase 0 and threshold 8.
        switch (roundState >> 6 & 3) {
            case 0:
                snap = gridPeriod / 2;
                break;
            case 1:
                snap = gridPeriod;
                break;
            default:
                snap = 2 * gridPeriod;
                break;
        }

        switch (roundState >> 4 & 3) {
            case 0:
                roundOff = 0;
                break;
            case 1:
                roundOff = snap / 4;
                break;
            case 2:
                roundOff = snap/2;
                break;
            default:
                roundOff = 3 * snap/4;
                break;
        }

        int round = roundState & 0xf;
        final boolean isOnGrid = gridPeriod == 1;

        // Threshold 0 rounds the magnitude up to the next phase point, so snap 1, phase 0 and v
        // -1.2 give -2.
        if (round == 0) {
            //round the magnitude up and keep the sign, so negative values round away from zero too
            final double size = Math.abs(v);
            double value;
            if (isOnGrid) {
                if(size>roundOff)
                value = roundOff+Math.ceil((size - roundOff) / snap) * snap;
                else
                value = roundOff;
            } else {
                value = roundOff;
                while (value < size) {
                    value += snap;
                }
            }
            return v < 0 ? -value : value;
        } else {
            // Threshold t adds (t-4)/8 of a period, so t 8 adds half a period and rounds to
            // nearest. With the default state, v 1.3 becomes off 1.8 and then 1.
            double threshold = ((round-4)*snap)/8;
            double off = (v - roundOff);

            double value = 0;

            if (off > 0) {
                off += threshold;
                if (isOnGrid) {
                    if (off >= snap)
                        value = (Math.floor(off / snap) * snap);
                } else {
                    while (value + snap <= off) {
                        value += snap;
                    }
                }
            } else {
                off -= threshold;

                if (isOnGrid) {
                    if (off <= -snap) {
                        value = -(Math.floor(-off/snap) * snap);
                    }
                } else {
                    while (value - snap >= off) {
                        value -= snap;
                    }
                }
            }

            v = (value + roundOff);
            // Rounding must not flip the sign. A flipped result is replaced by the phase modulo
            // the period, which is negative for negative input because Java's remainder keeps the
            // dividend's sign.
            if (isPositive && v<0) {
                v = (roundOff % snap);
            }
            if (!isPositive && v >0) {
                v = ((roundOff - (10 * snap)) % snap);
            }
        }

        return v;
    }

    public int toFixed(final int value) {
        return FixedPoint.fromDouble(snapToGrid(value/64d));
    }

    public int[] scaleVector( final int length) {

        if (length == 0) {
            return new int[]{0, 0};
        }

        final int[] vector = unpackPair(freedomVector);
        vector[0]=FixedPoint.fromDouble(vector[0]/16384d);
        vector[1]=FixedPoint.fromDouble(vector[1]/16384d);

        // The freedom vector is dotted with the projection vector, and the length is divided by
        // that product, so a move along the freedom vector covers length along the projection. A
        // product of 0 means the two are perpendicular, and a zero vector is returned.
        final int dPart = multiplyPair(projectionVector, vector[0], vector[1]);
        final double d = dPart/64.0;
        if (d != 0) {
            vector[0] = (int) (vector[0] * (length/64d) / d);
            vector[1] = (int) (vector[1] * (length/64d) / d);
        } else {
            vector[0] = 0;
            vector[1] = 0;
        }

        return vector;
    }

    static int[] unpackPair(final int pair) {
        // The high half uses an arithmetic shift and the low half a cast to short, so both halves
        // keep their sign.
        return new int[]{pair >> 16, (short) pair};
    }

    static int packPair(final int hi, final int lo) {
        return ((hi&0xFFFF) << 16) + (lo&0xFFFF);
    }

    static int multiplyPair(final int pair, final int a, final int b) {
        final int[] input = unpackPair(pair);
        // The long products avoid overflow, and the shift by 14 removes the 2.14 scale. For
        // example, pair x 0x4000, y 0 times a 100 gives 1638400, which shifts to 100.
        final long v = (long) input[0] * a + (long) input[1] * b;
        //round to nearest: the dropped 14 bits are at least half of 2^14
        final boolean lastDigit=(v&0x3FFF)>=0x2000;
        //scale back to int
        long r = v>>14;
        if(lastDigit)
            r++;
        return (int) r;
    }
}
