/*
 * Test-only JBIG2 encoder: MQ coder with integer and IAID procedures, generic and refinement regions,
 * arithmetic symbol dictionaries and text regions, and the segment writers, to build streams for the decoder tests.
 * Bitmaps are boolean[y][x], true = black; streams are the embedded (PDF) form.
 */
package org.jpedal.jbig2;

import java.io.ByteArrayOutputStream;
import java.util.*;

public class Jbig2Encoder {
    /**
     * State tables of the MQ coder, indexed by the state number held in a context's upper bits.
     * NMPS and NLPS give the next state after coding the more and the less probable symbol, so all
     * three arrays must stay the same length.
     */
    static final int[] QE = {0x5601,0x3401,0x1801,0x0AC1,0x0521,0x0221,0x5601,0x5401,0x4801,0x3801,0x3001,0x2401,0x1C01,0x1601,
        0x5601,0x5401,0x5101,0x4801,0x3801,0x3401,0x3001,0x2801,0x2401,0x2201,0x1C01,0x1801,0x1601,0x1401,0x1201,0x1101,0x0AC1,
        0x09C1,0x08A1,0x0521,0x0441,0x02A1,0x0221,0x0141,0x0111,0x0085,0x0049,0x0025,0x0015,0x0009,0x0005,0x0001,0x5601};
    static final int[] NMPS = {1,2,3,4,5,38,7,8,9,10,11,12,13,29,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,45,46};
    static final int[] NLPS = {1,6,9,12,29,33,6,14,14,14,17,18,20,21,14,14,15,16,17,18,19,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,46};

    /** MQ encoder; a context store is an int[] of (index << 1 | mps). */
    static class Mq {
        /**
         * a is the interval and c the code register. ct counts the bits left before the next byte
         * goes out. b holds the last byte back until the following one is known, so a carry can
         * still be added to it, and first stops the empty initial b from being written.
         */
        int a = 0x8000, c = 0, ct = 12, b = 0; boolean first = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * The interval shrinks by qe, and the two parts swap when the coded symbol's part would be
         * the smaller one. A more probable symbol changes state only when renormalisation follows.
         * A less probable symbol moves to NLPS and flips the mps bit at states 0, 6 and 14.
         */
        void encode(int[] cx, int label, int d) {
            int i = cx[label] >> 1, mps = cx[label] & 1, qe = QE[i];
            a -= qe;
            if (d == mps) {
                if ((a & 0x8000) != 0) { c += qe; return; }
                if (a < qe) a = qe; else c += qe;
                cx[label] = NMPS[i] << 1 | mps;
            } else {
                if (a < qe) c += qe; else a = qe;
                cx[label] = NLPS[i] << 1 | ((i == 0 || i == 6 || i == 14) ? 1 - mps : mps);
            }
            // Shifts a and c left until a's top bit 0x8000 is set again, sending out a byte each
            // time ct reaches zero.
            do { a <<= 1; c <<= 1; if (--ct == 0) byteOut(); } while ((a & 0x8000) == 0);
        }
        /**
         * After a held 0xFF, the next byte takes only 7 bits. Otherwise a carry above bit 26 is
         * added into the held byte, and if that turns it into 0xFF, the next byte is cut to 7 bits
         * as well.
         */
        void byteOut() {
            if (b != 0xff) {
                if (c < 0x8000000) { emit(c >>> 19); c &= 0x7ffff; ct = 8; return; }
                if (++b != 0xff) { emit(c >>> 19); c &= 0x7ffff; ct = 8; return; }
                c &= 0x7ffffff;
            }
            emit(c >>> 20); c &= 0xfffff; ct = 7;
        }
        void emit(int next) { if (!first) out.write(b); first = false; b = next; }
        /**
         * Sets the low 16 bits of c, backing off by 0x8000 if that leaves the interval, then
         * pushes out two bytes. A final held 0xFF is dropped, and the bytes 0xFF 0xAC always close
         * the data.
         */
        byte[] finish() {
            int t = c + a; c |= 0xffff; if (c >= t) c -= 0x8000;
            c <<= ct; byteOut(); c <<= ct; byteOut();
            if (b != 0xff) out.write(b);
            out.write(0xff); out.write(0xac);
            return out.toByteArray();
        }
        /** A.2; value null = OOB. */
        void integer(int[] cx, Integer value) {
            int s = value == null || value < 0 ? 1 : 0, v = value == null ? 0 : Math.abs(value);
            int[][] r = {{0, 2, 0}, {2, 4, 4}, {6, 6, 20}, {14, 8, 84}, {30, 12, 340}, {31, 32, 4436}};
            int k = v < 4 ? 0 : v < 20 ? 1 : v < 84 ? 2 : v < 340 ? 3 : v < 4436 ? 4 : 5;
            int prefixLen = k == 5 ? 5 : k + 1;
            long bits = ((long) s << (prefixLen + r[k][1])) | ((long) r[k][0] << r[k][1]) | (v - r[k][2]);
            int prev = 1;
            for (int i = prefixLen + r[k][1]; i >= 0; i--) {
                int d = (int) (bits >> i) & 1;
                encode(cx, prev, d);
                prev = prev < 256 ? (prev << 1) | d : (((prev << 1) | d) & 511) | 256;
            }
        }
        /**
         * Codes id as len bits, most significant first, each in the context formed by the bits
         * already coded under a leading 1. For example, len 3 and id 5 code 1, 0, 1 in contexts 1,
         * 3, 6, so cx needs at least 1 << len entries.
         */
        void iaid(int[] cx, int len, int id) {
            int prev = 1;
            for (int i = len - 1; i >= 0; i--) { int d = (id >> i) & 1; encode(cx, prev, d); prev = prev << 1 | d; }
        }
    }

    /**
     * Reads anything outside the bitmap as 0.
     */
    static int px(boolean[][] b, int x, int y) { return y >= 0 && y < b.length && x >= 0 && x < b[0].length && b[y][x] ? 1 : 0; }
    /** Context pixels per generic template, bit 0 first; {99, n} is AT pixel n. */
    static final int[][][] GT = {
        {{-1,0},{-2,0},{-3,0},{-4,0},{99,0},{2,-1},{1,-1},{0,-1},{-1,-1},{-2,-1},{99,1},{99,2},{1,-2},{0,-2},{-1,-2},{99,3}},
        {{-1,0},{-2,0},{-3,0},{99,0},{2,-1},{1,-1},{0,-1},{-1,-1},{-2,-1},{2,-2},{1,-2},{0,-2},{-1,-2}},
        {{-1,0},{-2,0},{99,0},{1,-1},{0,-1},{-1,-1},{-2,-1},{1,-2},{0,-2},{-1,-2}},
        {{-1,0},{-2,0},{-3,0},{-4,0},{99,0},{1,-1},{0,-1},{-1,-1},{-2,-1},{-3,-1}}};
    /**
     * The context number used for the typical-prediction bit of each template.
     */
    static final int[] GSLTP = {0x9B25, 0x0795, 0x00E5, 0x0195};

    /** Generic region pixels into mq with stats gb (1 << 16 entries). */
    static void generic(Mq mq, int[] gb, boolean[][] bm, int template, boolean tpgdon, int[] at) {
        int ltp = 0, w = bm.length > 0 ? bm[0].length : 0;
        for (int y = 0; y < bm.length; y++) {
            if (tpgdon) {
                int same = Arrays.equals(bm[y], y > 0 ? bm[y - 1] : new boolean[w]) ? 1 : 0;
                mq.encode(gb, GSLTP[template], same ^ ltp); ltp = same;
                if (ltp == 1) continue;
            }
            for (int x = 0; x < w; x++) {
                int c = 0, k = 0;
                for (int[] p : GT[template]) c |= (p[0] == 99 ? px(bm, x + at[2 * p[1]], y + at[2 * p[1] + 1]) : px(bm, x + p[0], y + p[1])) << k++;
                mq.encode(gb, c, bm[y][x] ? 1 : 0);
            }
        }
    }

    /** Refinement template pixels, bit 0 first: {dx, dy, 0 = new bitmap / 1 = reference}; {99, n} AT pixel n. */
    static final int[][][] RT = {
        {{-1,0,0},{1,-1,0},{0,-1,0},{99,0},{1,1,1},{0,1,1},{-1,1,1},{1,0,1},{0,0,1},{-1,0,1},{1,-1,1},{0,-1,1},{99,1}},
        {{-1,0,0},{1,-1,0},{0,-1,0},{-1,-1,0},{1,1,1},{0,1,1},{1,0,1},{0,0,1},{-1,0,1},{0,-1,1}}};
    /**
     * The context number for the typical-prediction bit of each refinement template.
     */
    static int[] RSLTP = {0x100, 0x040};

    /**
     * Codes bm against ref shifted by (dx, dy). With tpgron, a row is typical when every pixel
     * whose 3x3 reference neighbourhood is one colour equals that colour. The flag is coded as a
     * change from the previous row, and in a typical row only those flat pixels are skipped. AT
     * pixel 0 reads bm and AT pixel 1 reads ref.
     */
    static void refine(Mq mq, int[] gr, boolean[][] bm, boolean[][] ref, int template, int dx, int dy, boolean tpgron, int[] at) {
        int ltp = 0;
        for (int y = 0; y < bm.length; y++) {
            if (tpgron) {
                boolean typical = true;   // every pixel with a one-colour 3x3 reference neighbourhood matches it
                for (int x = 0; x < bm[0].length && typical; x++) { int v = flat(ref, x - dx, y - dy); typical = v < 0 || v == (bm[y][x] ? 1 : 0); }
                mq.encode(gr, RSLTP[template], (typical ? 1 : 0) ^ ltp); ltp = typical ? 1 : 0;
            }
            for (int x = 0; x < bm[0].length; x++) {
                if (ltp == 1 && flat(ref, x - dx, y - dy) >= 0) continue;
                int c = 0, k = 0;
                for (int[] p : RT[template]) {
                    if (p[0] == 99) c |= (p[1] == 0 ? px(bm, x + at[0], y + at[1]) : px(ref, x - dx + at[2], y - dy + at[3])) << k++;
                    else c |= px(p[2] == 0 ? bm : ref, x + p[0] - (p[2] == 0 ? 0 : dx), y + p[1] - (p[2] == 0 ? 0 : dy)) << k++;
                }
                mq.encode(gr, c, bm[y][x] ? 1 : 0);
            }
        }
    }
    /**
     * Returns the colour at (x, y) when all nine pixels of the 3x3 block share it, and -1
     * otherwise. Outside pixels count as white, so at an edge only a white centre can be flat.
     */
    static int flat(boolean[][] r, int x, int y) {
        int v = px(r, x, y);
        for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) if (px(r, x + i, y + j) != v) return -1;
        return v;
    }

    // ---- segments (1-byte referred-to numbers and page association 1) ----
    static void u32(ByteArrayOutputStream o, long v) { for (int s = 24; s >= 0; s -= 8) o.write((int) (v >> s)); }
    /**
     * Header layout: 4-byte number, type byte, reference count in the top three bits of one byte,
     * one byte per referred-to number, page association 1, 4-byte data length, then the data. So
     * there can be at most seven references, each below 256.
     */
    static void segment(ByteArrayOutputStream o, int number, int type, int[] refs, byte[] data) {
        u32(o, number); o.write(type); o.write(refs.length << 5);
        for (int r : refs) o.write(r);
        o.write(1); u32(o, data.length); o.writeBytes(data);
    }
    /**
     * Writes width, height, two zero 4-byte fields, a flags byte carrying the default pixel in bit
     * 2, then two zero bytes.
     */
    static byte[] pageInfo(int w, int h, int defPixel) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u32(o, w); u32(o, h); u32(o, 0); u32(o, 0); o.write(defPixel << 2); o.write(0); o.write(0);
        return o.toByteArray();
    }
    /**
     * The 17-byte region header is returned as an open stream so callers can append their flags
     * and coded data.
     */
    static ByteArrayOutputStream regionInfo(int w, int h, int x, int y, int op) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u32(o, w); u32(o, h); u32(o, x); u32(o, y); o.write(op); return o;
    }
    /**
     * Writes each AT offset as one byte, so -1 becomes 0xFF.
     */
    static void at(ByteArrayOutputStream o, int[] at) { for (int a : at) o.write(a); }

    /** Generic region segment data (type 38); at has 8 numbers for template 0, 2 otherwise. */
    static byte[] genericRegion(boolean[][] bm, int x, int y, int op, int template, boolean tpgdon, int[] at) {
        ByteArrayOutputStream o = regionInfo(bm[0].length, bm.length, x, y, op); o.write(template << 1 | (tpgdon ? 8 : 0)); at(o, at);
        Mq mq = new Mq(); generic(mq, new int[65536], bm, template, tpgdon, at); o.writeBytes(mq.finish());
        return o.toByteArray();
    }
    /** Refinement region segment data (type 42) refining the page content at (x, y). */
    static byte[] refinementRegion(boolean[][] bm, boolean[][] ref, int x, int y, int template, boolean tpgron, int[] at) {
        ByteArrayOutputStream o = regionInfo(bm[0].length, bm.length, x, y, 4); o.write(template | (tpgron ? 2 : 0)); if (template == 0) at(o, at);
        Mq mq = new Mq(); refine(mq, new int[8192], bm, ref, template, 0, 0, tpgron, at); o.writeBytes(mq.finish());
        return o.toByteArray();
    }
    /** Symbol dictionary data (type 0), template 0 nominal AT, all symbols exported, in height order. */
    static byte[] symbolDictionary(List<boolean[][]> syms) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0); o.write(0); at(o, new int[] {3, -1, -3, -1, 2, -2, -2, -2});
        u32(o, syms.size()); u32(o, syms.size());
        Mq mq = new Mq(); int[] gb = new int[65536], dh = new int[512], dw = new int[512], ex = new int[512];
        int h = 0;
        for (int i = 0; i < syms.size(); ) {
            int hc = syms.get(i).length; mq.integer(dh, hc - h); h = hc; int w = 0;
            for (; i < syms.size() && syms.get(i).length == hc; i++) {
                boolean[][] s = syms.get(i); mq.integer(dw, s[0].length - w); w = s[0].length;
                generic(mq, gb, s, 0, false, new int[] {3, -1, -3, -1, 2, -2, -2, -2});
            }
            mq.integer(dw, null);
        }
        mq.integer(ex, 0); mq.integer(ex, syms.size());
        o.writeBytes(mq.finish()); return o.toByteArray();
    }
    /** Text region data (type 6), one strip; inst = {symbol, x, y}; corner 0 BL, 1 TL, 2 BR, 3 TR. */
    static byte[] textRegion(int w, int h, int x0, int y0, List<boolean[][]> syms, List<int[]> inst, int corner, boolean transposed, int dsOffset) {
        ByteArrayOutputStream o = regionInfo(w, h, x0, y0, 0);
        // dsOffset is stored as five-bit two's complement in bits 10-14, so -2 becomes 30.
        int flags = corner << 4 | (transposed ? 0x40 : 0) | (dsOffset & 31) << 10;
        o.write(flags >> 8); o.write(flags); u32(o, inst.size());
        // The bits needed for the highest symbol index; for example, 12 symbols give index 11 and
        // 4 bits.
        int codeLen = 32 - Integer.numberOfLeadingZeros(Math.max(syms.size() - 1, 0));
        List<int[]> st = new ArrayList<>();   // {T, S, symbol, size in S}
        for (int[] in : inst) {
            boolean[][] s = syms.get(in[0]); int sw = s[0].length, sh = s.length;
            boolean right = (corner & 2) != 0, bottom = (corner & 1) == 0;
            st.add(transposed ? new int[] {right ? in[1] + sw - 1 : in[1], in[2], in[0], sh} : new int[] {bottom ? in[2] + sh - 1 : in[2], in[1], in[0], sw});
        }
        st.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        Mq mq = new Mq(); int[] dt = new int[512], fs = new int[512], ds = new int[512], id = new int[1 << (codeLen + 1)];
        mq.integer(dt, 0); int stripT = 0, firstS = 0;
        for (int i = 0; i < st.size(); ) {
            int t = st.get(i)[0]; mq.integer(dt, t - stripT); stripT = t; int curS = 0;
            for (boolean first = true; i < st.size() && st.get(i)[0] == t; i++, first = false) {
                int[] e = st.get(i);
                // curS is the last S the symbol covers (its S plus its size minus one), which the
                // next S in the strip is coded against.
                if (first) { mq.integer(fs, e[1] - firstS); firstS = e[1]; } else mq.integer(ds, e[1] - curS - dsOffset);
                mq.iaid(id, codeLen, e[2]); curS = e[1] + e[3] - 1;
            }
            mq.integer(ds, null);
        }
        o.writeBytes(mq.finish()); return o.toByteArray();
    }
}
