/*
 * The TrueType instruction interpreter: runs the font program, the control value program and
 * glyph programs over the twilight zone and a glyph's points. The graphics state is a FontState
 * and the control value table a PixelValues; coordinates and distances are 26.6 fixed point.
 * Errors (bad point, stack underflow, unknown instruction) end the program with an exception.
 */
package org.jpedal.fonts.truetype.hinting;

/**
 * Runs TrueType bytecode against shared state that the caller sets up before each run: the
 * graphics state gs, the control values cvt, the storage array and the twilight zone. run binds
 * zone 0 to the twilight points and zone 1 to the glyph's points, then clears the stack and the
 * step and depth counters. execute decodes one opcode at a time: push and MDRP/MIRP opcodes (0xB0
 * and up) are picked out by range, and all others go through the switch. FDEF and IDEF store where
 * a body sits in its byte array; CALL, LOOPCALL and undefined opcodes later run those bodies
 * through a nested execute. Stored definitions survive across runs, so functions from the font
 * program stay callable in later programs. Every run is capped at one million instructions and 64
 * nested calls.
 */
final class Interpreter {

    /** Points of one zone: current and original positions, on-curve and touched flags. */
    static final class Zone {
        /**
         * Current (x, y) and original (ox, oy) coordinates in 26.6, indexed by point number.
         */
        final int[] x, y, ox, oy;
        /**
         * on holds the on-curve flags; tx and ty are per-axis touched flags, set by shift when the
         * freedom vector has a component on that axis, and read by IUP.
         */
        final boolean[] on, tx, ty;
        /** Last point of each contour (glyph zone only). */
        int[] ends;

        Zone(final int n) {
            x = new int[n];
            y = new int[n];
            ox = new int[n];
            oy = new int[n];
            on = new boolean[n];
            tx = new boolean[n];
            ty = new boolean[n];
        }

        /**
         * The new zone gets positions and on-curve flags, but its touched flags all start false
         * because a fresh Zone is built and tx/ty are not copied.
         */
        Zone copy() {
            final Zone z = new Zone(x.length);
            System.arraycopy(x, 0, z.x, 0, x.length);
            System.arraycopy(y, 0, z.y, 0, x.length);
            System.arraycopy(ox, 0, z.ox, 0, x.length);
            System.arraycopy(oy, 0, z.oy, 0, x.length);
            System.arraycopy(on, 0, z.on, 0, x.length);
            // The copy and the source share one ends array.
            z.ends = ends;
            return z;
        }
    }

    /**
     * MAX_STEPS counts every instruction in one run, including those inside functions, so a jump
     * loop ends with an exception. MAX_DEPTH limits nested CALL, LOOPCALL and IDEF bodies.
     */
    private static final int MAX_STEPS = 1000000, MAX_DEPTH = 64;

    /**
     * Zone 1 when no glyph is given. It has zero points, so any glyph-point reference during the
     * font or control value program throws ArrayIndexOutOfBoundsException, and its null ends makes
     * IUP do nothing. Nothing can be written into it, which is why one shared instance is enough.
     */
    private static final Zone EMPTY = new Zone(0);

    /**
     * GlyphHinter replaces gs, storage and twilight before each run. In contrast, cvt keeps one
     * object and only its values are swapped.
     */
    FontState gs = new FontState();
    final PixelValues cvt;
    /**
     * WS ignores an out-of-range index and RS reads 0 for it, so a storage size of 0 from a
     * missing maxp is tolerated.
     */
    int[] storage;
    Zone twilight;
    /** Pixels per em as MPPEM and the DELTA instructions see it. */
    int ppem;
    /** 26.6 units per font unit. */
    double scale;

    /**
     * zp0, zp1 and zp2 index this array. zoneNumber keeps them at 0 (twilight) or 1 (glyph).
     */
    private final Zone[] zones = new Zone[2];
    /**
     * sp is the number of items; the top sits at sp - 1. push doubles the array when it is full.
     */
    private int[] stack = new int[256];
    private int sp;
    /**
     * funcCode[f] points at the byte array that held the FDEF; funcStart and funcEnd bound the
     * body, with the end being the ENDF's index and exclusive. These arrays grow on demand in
     * FDEF.
     */
    private byte[][] funcCode = new byte[64][];
    private int[] funcStart = new int[64], funcEnd = new int[64];
    /**
     * IDEF bodies, indexed by opcode. They are consulted only by the switch's default branch.
     */
    private final byte[][] instCode = new byte[256][];
    private final int[] instStart = new int[256], instEnd = new int[256];
    /**
     * Both are reset by run, so the step limit applies to each program separately.
     */
    private int steps, depth;

    Interpreter(final PixelValues cvt, final int twilightPoints, final int storageSize) {
        this.cvt = cvt;
        twilight = new Zone(twilightPoints);
        storage = new int[storageSize];
    }

    /** Runs a whole program; glyph is the glyph zone (null for the font and control value programs). */
    void run(final byte[] code, final Zone glyph) throws ValueException {
        zones[0] = twilight;
        zones[1] = glyph == null ? EMPTY : glyph;
        // Clearing the stack means values the font or control value program left behind are not
        // seen by the next program.
        sp = 0;
        steps = 0;
        depth = 0;
        execute(code, 0, code.length);
    }

    private void execute(final byte[] c, final int start, final int end) throws ValueException {
        // ip is the opcode being run and next is the position after it with its inline data.
        // Branches and jumps change next, and ip = next moves on at the end of each iteration.
        int ip = start;
        while (ip < end) {
            // Counted before every instruction, so function bodies share the budget of the run
            // that called them.
            if (++steps > MAX_STEPS) {
                throw new IllegalStateException("hinting program does not end");
            }
            final int op = c[ip] & 0xFF;
            int next = ip + 1;
            // Opcodes 0xB0 to 0xFF are handled before the switch: PUSHB[n] 0xB0-0xB7, PUSHW[n]
            // 0xB8-0xBF, MDRP 0xC0-0xDF and MIRP 0xE0-0xFF. For example, 0xB2 pushes the next 3
            // bytes.
            if (op >= 0xB0) {
                if (op <= 0xB7) {          // PUSHB[n]
                    for (int i = 0; i <= op - 0xB0; i++) {
                        // Bytes are pushed unsigned, 0 to 255.
                        push(c[next++] & 0xFF);
                    }
                } else if (op <= 0xBF) {   // PUSHW[n]
                    for (int i = 0; i <= op - 0xB8; i++, next += 2) {
                        // Words are big-endian and sign-extended through the short cast: the bytes
                        // 0xFF 0xFE push -2.
                        push((short) ((c[next] << 8) | (c[next + 1] & 0xFF)));
                    }
                } else if (op <= 0xDF) {
                    mdrp(op);
                } else {
                    mirp(op);
                }
                ip = next;
                continue;
            }
            switch (op) {
                case 0x00: case 0x01:      // SVTCA
                    // axis(op) gives the y axis for even opcodes and the x axis for odd ones, so
                    // 0x01 sets all three vectors to x.
                    gs.freedomVector = gs.projectionVector = gs.dualProjectionVector = axis(op);
                    break;
                case 0x02: case 0x03:      // SPVTCA
                    gs.projectionVector = gs.dualProjectionVector = axis(op);
                    break;
                case 0x04: case 0x05:      // SFVTCA
                    gs.freedomVector = axis(op);
                    break;
                case 0x06: case 0x07: {    // SPVTL
                    // p1 is the top of the stack; lineVector turns the line from p1 to p2 into a
                    // unit vector, rotated a quarter turn for the odd opcode.
                    final int p1 = pop(), p2 = pop();
                    gs.projectionVector = gs.dualProjectionVector = lineVector(p1, p2, op, false);
                    break;
                }
                case 0x08: case 0x09: {    // SFVTL
                    final int p1 = pop(), p2 = pop();
                    gs.freedomVector = lineVector(p1, p2, op, false);
                    break;
                }
                case 0x0A: {               // SPVFS
                    // The y component is on top because it was pushed last. normalise turns any
                    // nonzero pair into a unit vector and turns (0, 0) into the x axis.
                    final int vy = pop(), vx = pop();
                    gs.projectionVector = gs.dualProjectionVector = normalise(vx, vy);
                    break;
                }
                case 0x0B: {               // SFVFS
                    final int vy = pop(), vx = pop();
                    gs.freedomVector = normalise(vx, vy);
                    break;
                }
                case 0x0C: case 0x0D: {    // GPV, GFV
                    // unpackPair gives {x, y}; x is pushed first so y ends on top, matching what
                    // SPVFS/SFVFS pop.
                    final int[] v = FontState.unpackPair(op == 0x0C ? gs.projectionVector : gs.freedomVector);
                    push(v[0]);
                    push(v[1]);
                    break;
                }
                case 0x0E:                 // SFVTPV
                    gs.freedomVector = gs.projectionVector;
                    break;
                case 0x0F:
                    isect();
                    break;
                case 0x10: gs.rp0 = pop(); break;              // SRP0
                case 0x11: gs.rp1 = pop(); break;              // SRP1
                case 0x12: gs.rp2 = pop(); break;              // SRP2
                // zoneNumber throws for anything other than 0 or 1, so zone(gs.zpN) never indexes
                // outside the zones array.
                case 0x13: gs.zp0 = zoneNumber(pop()); break;   // SZP0
                case 0x14: gs.zp1 = zoneNumber(pop()); break;   // SZP1
                case 0x15: gs.zp2 = zoneNumber(pop()); break;   // SZP2
                case 0x16:                                        // SZPS
                    gs.zp0 = gs.zp1 = gs.zp2 = zoneNumber(pop());
                    break;
                // loop() hands this count to the next looping instruction and then resets it to 1,
                // so SLOOP affects only one instruction.
                case 0x17: gs.loop = pop(); break;           // SLOOP
                // Each fixed rounding mode is stored as the state byte SROUND would take. For
                // example, 0x48 means a period of one pixel, phase 0 and a threshold of half a
                // period. The period multiplier is 1 except for S45ROUND.
                case 0x18: setRound(0x48, 1); break;              // RTG
                case 0x19: setRound(0x68, 1); break;              // RTHG
                case 0x1A: gs.minimumDistance = pop(); break;           // SMD
                case 0x1B:                                        // ELSE: skip to EIF
                    // An ELSE is only reached while running the IF's true branch, so execution
                    // jumps past the matching EIF. With atElse false, skipBranch ignores any
                    // further ELSE at that level.
                    next = skipBranch(c, next, end, false);
                    break;
                case 0x1C:                                        // JMPR
                    // The offset is relative to the JMPR opcode itself, not to the next
                    // instruction, and may be negative. A backward jump that never exits is
                    // stopped by MAX_STEPS.
                    next = ip + pop();
                    break;
                case 0x1D: gs.controlValueCutIn = pop(); break;              // SCVTCI
                case 0x1E: gs.singleWidthCutIn = pop(); break;         // SSWCI
                // SSW gives a value in font units, converted here to 26.6 with scale. For example,
                // at 12 ppem and 2048 units per em, scale is 0.375, so 100 units becomes 38 (37.5
                // rounded).
                case 0x1F: gs.singleWidthValue = (int) Math.round(pop() * scale); break; // SSW (font units)
                case 0x20: {               // DUP
                    final int v = pop();
                    push(v);
                    push(v);
                    break;
                }
                case 0x21: pop(); break;   // POP
                case 0x22: sp = 0; break;  // CLEAR
                case 0x23: {               // SWAP
                    final int a = pop(), b = pop();
                    push(a);
                    push(b);
                    break;
                }
                // Pushes the depth as it was before this push.
                case 0x24: push(sp); break; // DEPTH
                case 0x25: {               // CINDEX
                    final int k = pop();
                    // index(k) turns a 1-based position from the top into an array index, so k = 1
                    // copies the top element.
                    push(stack[index(k)]);
                    break;
                }
                case 0x26: {               // MINDEX
                    // MINDEX moves the k-th element to the top. Stack a b c (c on top) with k = 3:
                    // i = 0, v = a, the arraycopy gives b c c, and the last slot becomes a, giving
                    // b c a.
                    final int i = index(pop());
                    final int v = stack[i];
                    System.arraycopy(stack, i + 1, stack, i, sp - i - 1);
                    stack[sp - 1] = v;
                    break;
                }
                case 0x27:
                    alignPoints();
                    break;
                case 0x29: {               // UTP
                    final int p = pop();
                    final Zone z = zone(gs.zp0);
                    final int[] f = FontState.unpackPair(gs.freedomVector);
                    if (f[0] != 0) {
                        // UTP clears the touched flag only on the axes where the freedom vector
                        // has a component, mirroring how shift sets them.
                        z.tx[p] = false;
                    }
                    if (f[1] != 0) {
                        z.ty[p] = false;
                    }
                    break;
                }
                case 0x2A: {               // LOOPCALL
                    final int f = pop();
                    // The function number is on top and the count under it; a count of 0 or less
                    // calls nothing.
                    for (int n = pop(); n > 0; n--) {
                        call(f);
                    }
                    break;
                }
                case 0x2B:                 // CALL
                    call(pop());
                    break;
                case 0x2C: {               // FDEF
                    final int f = pop();
                    // The body is not run now. skipDefinition finds its ENDF, or throws if there
                    // is none before end.
                    final int e = skipDefinition(c, next, end);
                    // Numbers up to 0xFFFF are accepted. The arrays grow to f + 64, so defining
                    // function 100 when the length is 64 makes them 164 long.
                    if (f < 0 || f > 0xFFFF) {
                        throw new IllegalStateException("bad function number " + f);
                    }
                    if (f >= funcCode.length) {
                        final int n = f + 64;
                        funcCode = java.util.Arrays.copyOf(funcCode, n);
                        funcStart = java.util.Arrays.copyOf(funcStart, n);
                        funcEnd = java.util.Arrays.copyOf(funcEnd, n);
                    }
                    // Only a reference to the current code array and the body bounds are kept.
                    // CALL later executes the range funcStart[f] to funcEnd[f].
                    funcCode[f] = c;
                    funcStart[f] = next;
                    funcEnd[f] = e;
                    // Execution resumes after the ENDF.
                    next = e + 1;
                    break;
                }
                case 0x2D:                 // ENDF outside a definition
                    // An ENDF is never reached inside a stored body, because its end bound
                    // excludes it. Here it ends the current execute.
                    return;
                case 0x2E: case 0x2F:
                    mdap(op == 0x2F);
                    break;
                case 0x30: case 0x31:
                    interpolateUntouched(op == 0x31);
                    break;
                case 0x32: case 0x33: {   // SHP
                    // The reference point's movement is computed once, before any point is
                    // shifted, so moving points in the same zone cannot change the amount.
                    final int[] d = displacement(op);
                    final Zone z = zone(gs.zp2);
                    for (int n = loop(); n > 0; n--) {
                        shift(z, pop(), d, true);
                    }
                    break;
                }
                case 0x34: case 0x35: {   // SHC
                    final int[] d = displacement(op);
                    final int contour = pop();
                    final Zone z = zone(gs.zp2);
                    // Contour c runs from the point after ends[c - 1] (or from 0) to ends[c].
                    final int first = contour == 0 ? 0 : z.ends[contour - 1] + 1;
                    for (int i = first; i <= z.ends[contour]; i++) {
                        // The reference point itself is skipped when it lies in the zone being
                        // shifted, so it does not move twice.
                        if (d[0] != gs.zp2 || i != d[1]) {
                            shift(z, i, d, true);
                        }
                    }
                    break;
                }
                case 0x36: case 0x37: {   // SHZ
                    final int[] d = displacement(op);
                    final int e = zoneNumber(pop());
                    final Zone z = zone(e);
                    // In a glyph zone only outline points are shifted, leaving the four phantom
                    // points where they are: with ends {3, 9}, points 0-9 move and 10-13 do not.
                    // The twilight zone has no ends, so all of its points move. SHZ does not touch
                    // the points.
                    final int count = z.ends != null && z.ends.length > 0 ? z.ends[z.ends.length - 1] + 1 : z.x.length;
                    for (int i = 0; i < count; i++) {
                        if (d[0] != e || i != d[1]) {
                            shift(z, i, d, false);
                        }
                    }
                    break;
                }
                case 0x38: {               // SHPIX
                    final int amount = pop();
                    final int[] f = FontState.unpackPair(gs.freedomVector);
                    // SHPIX moves a 26.6 amount along the freedom vector: 64 with the freedom
                    // vector on x gives dx 64, dy 0. The first two slots are unused because shift
                    // reads only d[2] and d[3].
                    final int[] d = {0, 0, mul14(amount, f[0]), mul14(amount, f[1])};
                    final Zone z = zone(gs.zp2);
                    for (int n = loop(); n > 0; n--) {
                        shift(z, pop(), d, true);
                    }
                    break;
                }
                case 0x39:
                    interpolate();
                    break;
                case 0x3A: case 0x3B:
                    msirp(op);
                    break;
                case 0x3C: {               // ALIGNRP
                    final Zone z0 = zone(gs.zp0), z1 = zone(gs.zp1);
                    final int r = gs.rp0;
                    for (int n = loop(); n > 0; n--) {
                        final int p = pop();
                        // Each point moves by minus its projected distance from rp0, so afterwards
                        // it projects onto the same place as rp0.
                        move(z1, p, -project(z1.x[p] - z0.x[r], z1.y[p] - z0.y[r]));
                    }
                    break;
                }
                case 0x3D: setRound(0x08, 1); break;              // RTDG
                case 0x3E: case 0x3F:
                    miap(op == 0x3F);
                    break;
                case 0x40: {               // NPUSHB
                    final int n = c[next++] & 0xFF;
                    for (int i = 0; i < n; i++) {
                        push(c[next++] & 0xFF);
                    }
                    break;
                }
                case 0x41: {               // NPUSHW
                    final int n = c[next++] & 0xFF;
                    for (int i = 0; i < n; i++, next += 2) {
                        push((short) ((c[next] << 8) | (c[next + 1] & 0xFF)));
                    }
                    break;
                }
                case 0x42: {               // WS
                    final int v = pop(), i = pop();
                    // A write outside the storage array is silently dropped.
                    if (i >= 0 && i < storage.length) {
                        storage[i] = v;
                    }
                    break;
                }
                case 0x43: {               // RS
                    final int i = pop();
                    push(i >= 0 && i < storage.length ? storage[i] : 0);
                    break;
                }
                case 0x44: {               // WCVTP
                    final int v = pop(), i = pop();
                    // WCVTP takes a pixel value; WCVTF (0x70) calls setUnits with a font-unit
                    // value instead.
                    cvt.setPixel(i, v);
                    break;
                }
                case 0x45:                 // RCVT
                    push(cvt.getPixel(pop()));
                    break;
                case 0x46: case 0x47: {   // GC
                    final int p = pop();
                    final Zone z = zone(gs.zp2);
                    // 0x46 reads the current position on the projection vector; 0x47 reads the
                    // original position on the dual projection vector.
                    push(op == 0x46 ? project(z.x[p], z.y[p]) : dual(z.ox[p], z.oy[p]));
                    break;
                }
                case 0x48: {               // SCFS
                    final int v = pop(), p = pop();
                    final Zone z = zone(gs.zp2);
                    // The point moves so that its projection equals v. In the twilight zone the
                    // original is set too, so later measurements of original distance start from
                    // the new place.
                    move(z, p, v - project(z.x[p], z.y[p]));
                    if (gs.zp2 == 0) {
                        z.ox[p] = z.x[p];
                        z.oy[p] = z.y[p];
                    }
                    break;
                }
                case 0x49: case 0x4A: {   // MD: original outline, current outline
                    final int k = pop(), l = pop();
                    final Zone z0 = zone(gs.zp0), z1 = zone(gs.zp1);
                    // The distance is from point k (zp1) to point l (zp0); k was on top.
                    push(op == 0x4A ? project(z0.x[l] - z1.x[k], z0.y[l] - z1.y[k])
                            : dual(z0.ox[l] - z1.ox[k], z0.oy[l] - z1.oy[k]));
                    break;
                }
                case 0x4B: case 0x4C:      // MPPEM, MPS
                    // MPS also answers with the ppem, the pixel size rounded to an integer, so
                    // fonts get the same number from both instructions.
                    push(ppem);
                    break;
                case 0x4D: gs.autoFlip = true; break;              // FLIPON
                case 0x4E: gs.autoFlip = false; break;             // FLIPOFF
                case 0x4F: case 0x7E: case 0x7F: case 0x85: case 0x8D: // DEBUG, SANGW, AA, SCANCTRL, SCANTYPE
                    // Each of these takes one argument, which is discarded.
                    pop();
                    break;
                case 0x50: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55: {
                    final int b = pop(), a = pop();
                    // b was on top, so the test is deeper-value OP top-value: LT pushes 1 when a <
                    // b.
                    final boolean r = op == 0x50 ? a < b : op == 0x51 ? a <= b : op == 0x52 ? a > b
                            : op == 0x53 ? a >= b : op == 0x54 ? a == b : a != b;
                    push(r ? 1 : 0);
                    break;
                }
                // After rounding to the grid, the fraction bits are 0, and bit 6 tells odd from
                // even whole pixels: 1.0 (64) gives 64 & 127 = 64, so ODD pushes 1, while 2.0
                // (128) gives 0, so EVEN pushes 1.
                case 0x56: push((round(pop()) & 127) == 64 ? 1 : 0); break;  // ODD
                case 0x57: push((round(pop()) & 127) == 0 ? 1 : 0); break;   // EVEN
                case 0x58:                 // IF
                    if (pop() == 0) {
                        // A false condition jumps to just after the matching ELSE, or after EIF if
                        // there is no ELSE; nested IF/EIF pairs are counted so their ELSEs are
                        // passed over.
                        next = skipBranch(c, next, end, true);
                    }
                    break;
                // EIF only marks a place, so reaching it does nothing.
                case 0x59: break;          // EIF
                case 0x5A: { final int b = pop(), a = pop(); push(a != 0 && b != 0 ? 1 : 0); break; }
                case 0x5B: { final int b = pop(), a = pop(); push(a != 0 || b != 0 ? 1 : 0); break; }
                case 0x5C: push(pop() == 0 ? 1 : 0); break;       // NOT
                case 0x5D: deltaPoints(0); break;                 // DELTAP1
                case 0x71: deltaPoints(16); break;                // DELTAP2
                case 0x72: deltaPoints(32); break;                // DELTAP3
                case 0x73: deltaValues(0); break;                 // DELTAC1
                case 0x74: deltaValues(16); break;                // DELTAC2
                case 0x75: deltaValues(32); break;                // DELTAC3
                case 0x5E: gs.deltaBase = pop(); break;               // SDB
                case 0x5F: gs.deltaShift = pop(); break;             // SDS
                case 0x60: push(pop() + pop()); break;            // ADD
                // SUB computes deeper minus top.
                case 0x61: { final int b = pop(); push(pop() - b); break; }  // SUB
                case 0x62: {               // DIV
                    final int b = pop(), a = pop();
                    if (b == 0) {
                        throw new ArithmeticException("DIV by zero");
                    }
                    // a / b in 26.6 needs a * 64 / b. The long keeps a * 64 from overflowing, and
                    // the division truncates toward zero: 64 (1.0) / 128 (2.0) gives 32 (0.5).
                    push((int) ((long) a * 64 / b));
                    break;
                }
                case 0x63: {               // MUL
                    final long v = (long) pop() * pop();
                    // The product of two 26.6 values has 12 fraction bits, so adding 32 and
                    // shifting right by 6 rounds back to 26.6. Rounding is applied to the
                    // magnitude, so -x rounds like x. For example, 96 * 96 = 9216, and (9216 + 32)
                    // >> 6 = 144, which is 1.5 * 1.5 = 2.25.
                    push((int) (v < 0 ? -((-v + 32) >> 6) : (v + 32) >> 6));
                    break;
                }
                case 0x64: push(Math.abs(pop())); break;          // ABS
                case 0x65: push(-pop()); break;                   // NEG
                // Masking with ~63 floors in two's complement, so negatives go down: -1 becomes
                // -64.
                case 0x66: push(pop() & ~63); break;              // FLOOR
                case 0x67: push((pop() + 63) & ~63); break;       // CEILING
                case 0x68: case 0x69: case 0x6A: case 0x6B:        // ROUND
                    // The low two opcode bits select an engine compensation, which is ignored; all
                    // four variants round the same way.
                    push(round(pop()));
                    break;
                case 0x6C: case 0x6D: case 0x6E: case 0x6F:        // NROUND: no engine compensation
                    // The value stays on the stack as it was.
                    break;
                case 0x70: {               // WCVTF
                    final int v = pop(), i = pop();
                    cvt.setUnits(i, v);
                    break;
                }
                // Only the low byte of the argument is used. S45ROUND uses the same byte with the
                // grid period scaled by √2/2.
                case 0x76: setRound(pop() & 0xFF, 1); break;                  // SROUND
                case 0x77: setRound(pop() & 0xFF, Math.sqrt(2) / 2); break;   // S45ROUND
                case 0x78: case 0x79: {   // JROT, JROF
                    final int e = pop(), offset = pop();
                    // The condition is on top and the offset under it. JROT jumps when the
                    // condition is nonzero and JROF when it is zero; the offset counts from the
                    // jump opcode, as in JMPR.
                    if ((e != 0) == (op == 0x78)) {
                        next = ip + offset;
                    }
                    break;
                }
                case 0x7A: gs.roundState = -1; break;               // ROFF
                case 0x7C: setRound(0x40, 1); break;              // RUTG
                case 0x7D: setRound(0x44, 1); break;              // RDTG
                case 0x80: {               // FLIPPT
                    // FLIPPT and the FLIPRG instructions always act on the glyph zone, whatever
                    // zp0 to zp2 say, so running them in the font or control value program throws.
                    final Zone z = zones[1];
                    for (int n = loop(); n > 0; n--) {
                        final int p = pop();
                        z.on[p] = !z.on[p];
                    }
                    break;
                }
                case 0x81: case 0x82: {   // FLIPRGON, FLIPRGOFF
                    final int hi = pop(), lo = pop();
                    // hi was on top; the range lo..hi is inclusive, and lo > hi changes nothing.
                    for (int i = lo; i <= hi; i++) {
                        zones[1].on[i] = op == 0x81;
                    }
                    break;
                }
                case 0x86: case 0x87: {   // SDPVTL
                    final int p1 = pop(), p2 = pop();
                    // The dual vector comes from the original positions and the projection vector
                    // from the current ones, so later dual measurements of original distance
                    // follow the same line.
                    gs.dualProjectionVector = lineVector(p1, p2, op, true);
                    gs.projectionVector = lineVector(p1, p2, op, false);
                    break;
                }
                case 0x88: {               // GETINFO: version 35, not rotated or stretched, grayscale
                    final int selector = pop();
                    int r = 0;
                    // Only selector bits 0 and 5 are answered; other bits give 0. Selector 33
                    // gives 35 | 4096 = 4131.
                    if ((selector & 1) != 0) {
                        r = 35;
                    }
                    if ((selector & 32) != 0) {
                        r |= 1 << 12;
                    }
                    push(r);
                    break;
                }
                case 0x89: {               // IDEF
                    // The opcode is masked to a byte. Because the switch and the range check for
                    // 0xB0 and up come first, only opcodes with no case ever run an IDEF body.
                    final int i = pop() & 0xFF;
                    final int e = skipDefinition(c, next, end);
                    instCode[i] = c;
                    instStart[i] = next;
                    instEnd[i] = e;
                    next = e + 1;
                    break;
                }
                case 0x8A: {               // ROLL
                    // The top is a, then b, then d. Pushing b, a, d moves the third element to the
                    // top: bottom-to-top d b a becomes b a d.
                    final int a = pop(), b = pop(), d = pop();
                    push(b);
                    push(a);
                    push(d);
                    break;
                }
                case 0x8B: push(Math.max(pop(), pop())); break;   // MAX
                case 0x8C: push(Math.min(pop(), pop())); break;   // MIN
                case 0x8E: {               // INSTCTRL
                    final int selector = pop(), value = pop();
                    if (selector >= 1 && selector <= 3) {
                        // The selector is on top and is used as a bit mask, so 3 sets or clears
                        // both bits at once. GlyphHinter reads bit 0 to skip glyph programs and
                        // bit 1 to start them from a fresh FontState. Selectors outside 1 to 3 are
                        // ignored.
                        gs.instructControl = (gs.instructControl & ~selector) | (value != 0 ? selector : 0);
                    }
                    break;
                }
                default:
                    // Any opcode with no case, including unassigned ones, runs its IDEF body if
                    // one exists; otherwise the program ends with an exception.
                    if (instCode[op] == null) {
                        throw new IllegalStateException("unknown instruction 0x" + Integer.toHexString(op));
                    }
                    enter();
                    execute(instCode[op], instStart[op], instEnd[op]);
                    depth--;
            }
            ip = next;
        }
    }

    // ---- stack

    private void push(final int v) {
        // The stack doubles when full, from 256 to 512 and so on, so there is no fixed stack
        // limit.
        if (sp == stack.length) {
            stack = java.util.Arrays.copyOf(stack, sp * 2);
        }
        stack[sp++] = v;
    }

    private int pop() {
        if (sp == 0) {
            throw new IllegalStateException("stack underflow");
        }
        return stack[--sp];
    }

    /** Stack index of the k-th element from the top (1 = top). */
    private int index(final int k) {
        // k must be between 1 and sp; this catches both empty stacks and negative or zero indexes
        // from the font.
        if (k < 1 || k > sp) {
            throw new IllegalStateException("bad stack index " + k);
        }
        return sp - k;
    }

    private int loop() {
        final int n = gs.loop;
        // The loop count resets as soon as it is read, even if the instruction then fails partway
        // through.
        gs.loop = 1;
        return n;
    }

    // ---- control flow

    private void call(final int f) throws ValueException {
        // A function number outside the arrays or never defined ends the program instead of being
        // skipped.
        if (f < 0 || f >= funcCode.length || funcCode[f] == null) {
            throw new IllegalStateException("undefined function " + f);
        }
        enter();
        execute(funcCode[f], funcStart[f], funcEnd[f]);
        depth--;
    }

    private void enter() {
        if (++depth > MAX_DEPTH) {
            throw new IllegalStateException("calls nested too deep");
        }
    }

    /** Length of the instruction at i, push data included. */
    private static int length(final byte[] c, final int i) {
        // Needed for scanning without running code, so inline push data is stepped over rather
        // than read as opcodes. NPUSHB with n = 3 is 5 bytes; PUSHB[0] (0xB0) is 2 bytes; PUSHW[0]
        // (0xB8) is 3 bytes.
        final int op = c[i] & 0xFF;
        if (op == 0x40) {
            return 2 + (c[i + 1] & 0xFF);
        } else if (op == 0x41) {
            return 2 + 2 * (c[i + 1] & 0xFF);
        } else if (op >= 0xB0 && op <= 0xB7) {
            return op - 0xAE;
        } else if (op >= 0xB8 && op <= 0xBF) {
            return 1 + 2 * (op - 0xB7);
        }
        return 1;
    }

    /** Index of the ENDF closing a definition whose body starts at i. */
    private static int skipDefinition(final byte[] c, int i, final int end) {
        // The scan moves one whole instruction at a time, so a pushed byte equal to 0x2D is not
        // taken as ENDF. It stops at the first ENDF found, with no nesting count.
        while (i < end && (c[i] & 0xFF) != 0x2D) {
            i += length(c, i);
        }
        if (i >= end) {
            throw new IllegalStateException("definition without ENDF");
        }
        return i;
    }

    /** Position after the matching EIF, or after the matching ELSE when atElse is set. */
    private static int skipBranch(final byte[] c, int i, final int end, final boolean atElse) {
        // level counts IFs opened inside the skipped part. Their EIFs and ELSEs belong to them and
        // do not end the skip.
        int level = 0;
        while (i < end) {
            final int op = c[i] & 0xFF;
            if (op == 0x58) {
                level++;
            } else if (op == 0x59) {
                // An EIF at level 0 is the match; any other EIF closes a nested IF.
                if (level-- == 0) {
                    return i + 1;
                }
            } else if (op == 0x1B && level == 0 && atElse) {
                // The returned index is after the ELSE, so the ELSE opcode is not executed and
                // does not immediately skip the branch it opens.
                return i + 1;
            }
            i += length(c, i);
        }
        throw new IllegalStateException("IF without EIF");
    }

    // ---- rounding, vectors and moves

    private void setRound(final int state, final double period) {
        gs.roundState = state;
        gs.gridPeriod = period;
    }

    private int round(final int d) {
        return gs.toFixed(d);
    }

    private static int zoneNumber(final int n) {
        if (n != 0 && n != 1) {
            throw new IllegalStateException("bad zone " + n);
        }
        return n;
    }

    private Zone zone(final int n) {
        return zones[n];
    }

    private static int axis(final int op) {
        // 0x4000 is 1.0 in 2.14, so odd opcodes give the unit x vector and even ones the unit y
        // vector.
        return (op & 1) != 0 ? FontState.packPair(0x4000, 0) : FontState.packPair(0, 0x4000);
    }

    private static int normalise(final double vx, final double vy) {
        // The direction is scaled to length 0x4000: (3, 4) has length 5 and becomes (9830, 13107).
        // A zero-length direction, for example from two coincident points, becomes the x axis
        // instead of dividing by zero.
        final double len = Math.hypot(vx, vy);
        if (len == 0) {
            return FontState.packPair(0x4000, 0);
        }
        return FontState.packPair((int) Math.round(vx * 0x4000 / len), (int) Math.round(vy * 0x4000 / len));
    }

    /** Unit vector from p1 (in zp2) to p2 (in zp1), turned a quarter anticlockwise for odd op. */
    private int lineVector(final int p1, final int p2, final int op, final boolean original) {
        final Zone a = zone(gs.zp1), b = zone(gs.zp2);
        double dx = original ? a.ox[p2] - b.ox[p1] : a.x[p2] - b.x[p1];
        double dy = original ? a.oy[p2] - b.oy[p1] : a.y[p2] - b.y[p1];
        // (dx, dy) becomes (-dy, dx), a quarter turn anticlockwise: (64, 0) becomes (0, 64).
        if ((op & 1) != 0) {
            final double t = dx;
            dx = -dy;
            dy = t;
        }
        return normalise(dx, dy);
    }

    private int project(final int dx, final int dy) {
        return FontState.multiplyPair(gs.projectionVector, dx, dy);
    }

    private int dual(final int dx, final int dy) {
        return FontState.multiplyPair(gs.dualProjectionVector, dx, dy);
    }

    private static int mul14(final int a, final int b) {
        // This multiplies by a 2.14 factor with rounding: 64 times 0x2000 (0.5) gives 32.
        return (int) Math.round(a * (double) b / 0x4000);
    }

    private int minimumDistance(final int original, final int d) {
        final int min = gs.minimumDistance;
        // The distance keeps the sign of the original measurement and becomes at least min in
        // size. For example, with min 64, original -10 and d 0, the result is -64.
        if (original >= 0) {
            return d < min ? min : d;
        }
        return d > -min ? -min : d;
    }

    /** Moves p along the freedom vector so its projection grows by d, and touches it. */
    private void move(final Zone z, final int p, final int d) {
        // The projection change d is turned into an x and y step along the freedom vector by
        // gs.scaleVector, and shift then applies it and sets the touched flags.
        final int[] v = gs.scaleVector(d);
        shift(z, p, new int[]{0, 0, v[0], v[1]}, true);
    }

    /** Shifts p by d[2], d[3]; touching follows the freedom vector. */
    private void shift(final Zone z, final int p, final int[] d, final boolean touch) {
        // Only d[2] and d[3] are used; the zone and point slots that displacement fills are read
        // by the SHC and SHZ loops.
        z.x[p] += d[2];
        z.y[p] += d[3];
        if (touch) {
            final int[] f = FontState.unpackPair(gs.freedomVector);
            if (f[0] != 0) {
                z.tx[p] = true;
            }
            if (f[1] != 0) {
                z.ty[p] = true;
            }
        }
    }

    /** SHP/SHC/SHZ: {zone, reference point, dx, dy} of rp2 (even op) or rp1 (odd op). */
    private int[] displacement(final int op) {
        // An odd opcode uses rp1 in zp0 and an even one uses rp2 in zp1. The result is how far
        // that point has moved from its original position along the projection vector, turned into
        // a step along the freedom vector.
        final boolean rp1 = (op & 1) != 0;
        final int zn = rp1 ? gs.zp0 : gs.zp1, p = rp1 ? gs.rp1 : gs.rp2;
        final Zone z = zone(zn);
        final int[] v = gs.scaleVector(project(z.x[p] - z.ox[p], z.y[p] - z.oy[p]));
        return new int[]{zn, p, v[0], v[1]};
    }

    // ---- point instructions

    private void mdap(final boolean rounded) {
        final int p = pop();
        final Zone z = zone(gs.zp0);
        final int d = project(z.x[p], z.y[p]);
        // MDAP without rounding moves by 0 but still touches the point and sets rp0 and rp1.
        move(z, p, (rounded ? round(d) : d) - d);
        gs.rp0 = gs.rp1 = p;
    }

    private void miap(final boolean rounded) throws ValueException {
        final int n = pop(), p = pop();
        final Zone z = zone(gs.zp0);
        int d = cvt.getPixel(n);
        // In the twilight zone the point is first placed at the control value's distance from the
        // origin along the freedom vector, with the original set too, so that its current
        // projection starts at that value.
        if (gs.zp0 == 0) {
            final int[] f = FontState.unpackPair(gs.freedomVector);
            z.x[p] = z.ox[p] = mul14(d, f[0]);
            z.y[p] = z.oy[p] = mul14(d, f[1]);
        }
        final int current = project(z.x[p], z.y[p]);
        if (rounded) {
            // The cut-in stops a control value that is far from the point's actual place from
            // pulling it: the point's own position is rounded instead.
            if (Math.abs(d - current) > gs.controlValueCutIn) {
                d = current;
            }
            d = round(d);
        }
        move(z, p, d - current);
        gs.rp0 = gs.rp1 = p;
    }

    private int singleWidth(final int d) {
        // A distance within the cut-in of the single width snaps to it and keeps its sign. With
        // value 64 and cut-in 16, -70 becomes -64. A cut-in of 0 turns this off.
        if (gs.singleWidthCutIn > 0 && Math.abs(Math.abs(d) - gs.singleWidthValue) < gs.singleWidthCutIn) {
            return d >= 0 ? gs.singleWidthValue : -gs.singleWidthValue;
        }
        return d;
    }

    /** MDRP[abcde]: a = set rp0, b = keep minimum distance, c = round, de = distance type (unused). */
    private void mdrp(final int op) {
        final int p = pop(), r = gs.rp0;
        final Zone z0 = zone(gs.zp0), z1 = zone(gs.zp1);
        // The original distance from rp0 is measured on the dual vector with original coordinates,
        // so it reflects the unhinted outline.
        final int original = singleWidth(dual(z1.ox[p] - z0.ox[r], z1.oy[p] - z0.oy[r]));
        // Bit 4 rounds and bit 8 applies the minimum distance. For example, under RTG, original 90
        // rounds to 64 and stays 64 with a 64 minimum; if the current distance is 100, the point
        // moves by -36.
        int d = (op & 4) != 0 ? round(original) : original;
        if ((op & 8) != 0) {
            d = minimumDistance(original, d);
        }
        // The point moves so its current projected distance from rp0 equals d. Bit 16 also makes
        // it the new rp0.
        move(z1, p, d - project(z1.x[p] - z0.x[r], z1.y[p] - z0.y[r]));
        setReferences(p, (op & 16) != 0);
    }

    /** MIRP[abcde]: as MDRP, with the distance taken from the control value table. */
    private void mirp(final int op) throws ValueException {
        final int n = pop(), p = pop(), r = gs.rp0;
        final Zone z0 = zone(gs.zp0), z1 = zone(gs.zp1);
        // Control value number -1 means a distance of 0. In the twilight zone the point is then
        // placed that far from rp0's original position along the freedom vector before anything is
        // measured.
        int d = singleWidth(n == -1 ? 0 : cvt.getPixel(n));
        if (gs.zp1 == 0) {
            final int[] f = FontState.unpackPair(gs.freedomVector);
            z1.x[p] = z1.ox[p] = z0.ox[r] + mul14(d, f[0]);
            z1.y[p] = z1.oy[p] = z0.oy[r] + mul14(d, f[1]);
        }
        final int original = dual(z1.ox[p] - z0.ox[r], z1.oy[p] - z0.oy[r]);
        final int current = project(z1.x[p] - z0.x[r], z1.y[p] - z0.y[r]);
        // Two ints differ in sign exactly when their XOR is negative. With autoFlip on, the
        // control value takes the sign of the original distance.
        if (gs.autoFlip && (original ^ d) < 0) {
            d = -d;
        }
        if ((op & 4) != 0) {
            // The cut-in applies only when rp0 and the point are in the same zone; otherwise the
            // control value is rounded whatever the original distance is.
            if (gs.zp0 == gs.zp1 && Math.abs(d - original) > gs.controlValueCutIn) {
                d = original;
            }
            d = round(d);
        }
        if ((op & 8) != 0) {
            d = minimumDistance(original, d);
        }
        move(z1, p, d - current);
        setReferences(p, (op & 16) != 0);
    }

    private void msirp(final int op) {
        final int d = pop(), p = pop(), r = gs.rp0;
        final Zone z0 = zone(gs.zp0), z1 = zone(gs.zp1);
        if (gs.zp1 == 0) {
            // A twilight point first takes rp0's original position, so the move then places it
            // exactly d from rp0.
            z1.x[p] = z1.ox[p] = z0.ox[r];
            z1.y[p] = z1.oy[p] = z0.oy[r];
        }
        move(z1, p, d - project(z1.x[p] - z0.x[r], z1.y[p] - z0.y[r]));
        // In MSIRP it is bit 1 of the opcode, not bit 16, that sets rp0.
        setReferences(p, (op & 1) != 0);
    }

    private void setReferences(final int p, final boolean setRp0) {
        // Each relative move makes the old rp0 the new rp1 and the moved point the new rp2, in
        // that order.
        gs.rp1 = gs.rp0;
        gs.rp2 = p;
        if (setRp0) {
            gs.rp0 = p;
        }
    }

    /** IP: keeps each point's relative place between rp1 and rp2. */
    private void interpolate() {
        final Zone z0 = zone(gs.zp0), z1 = zone(gs.zp1), z2 = zone(gs.zp2);
        final int r1 = gs.rp1, r2 = gs.rp2;
        // Both ranges are measured from rp1 to rp2: the old one on the original outline via the
        // dual vector and the new one on the current outline. They are computed once for all
        // looped points.
        final int oldRange = dual(z1.ox[r2] - z0.ox[r1], z1.oy[r2] - z0.oy[r1]);
        final int newRange = project(z1.x[r2] - z0.x[r1], z1.y[r2] - z0.y[r1]);
        for (int n = loop(); n > 0; n--) {
            final int p = pop();
            final int original = dual(z2.ox[p] - z0.ox[r1], z2.oy[p] - z0.oy[r1]);
            final int current = project(z2.x[p] - z0.x[r1], z2.y[p] - z0.y[r1]);
            int d = original;
            // The point keeps its fraction of the range. For example, oldRange 100, newRange 128
            // and original 50 give 64. If the original range is 0, the point keeps its original
            // distance from rp1's current place.
            if (original != 0 && oldRange != 0) {
                d = (int) Math.round((double) original * newRange / oldRange);
            }
            move(z2, p, d - current);
        }
    }

    private void alignPoints() {
        final int p2 = pop(), p1 = pop();
        final Zone z0 = zone(gs.zp0), z1 = zone(gs.zp1);
        // The distance from p1 (zp1) to p2 (zp0) is halved; integer division truncates, so a
        // distance of 65 leaves the points 1 unit apart after they each move 32 toward each other.
        final int d = project(z0.x[p2] - z1.x[p1], z0.y[p2] - z1.y[p1]) / 2;
        move(z1, p1, d);
        move(z0, p2, -d);
    }

    /** ISECT: moves a point to where line a0-a1 (zp1) crosses line b0-b1 (zp0). */
    private void isect() {
        // The points are popped in reverse: b1 is on top, and the target point p is deepest.
        final int b1 = pop(), b0 = pop(), a1 = pop(), a0 = pop(), p = pop();
        final Zone za = zone(gs.zp1), zb = zone(gs.zp0), z = zone(gs.zp2);
        final double ax = za.x[a0], ay = za.y[a0], dax = za.x[a1] - ax, day = za.y[a1] - ay;
        final double bx = zb.x[b0], by = zb.y[b0], dbx = zb.x[b1] - bx, dby = zb.y[b1] - by;
        final double det = dax * dby - day * dbx;
        // For nearly parallel lines there is no single crossing, so the point goes to the average
        // of the four end points.
        if (Math.abs(det) < 1e-9) {
            z.x[p] = (int) Math.round((ax + za.x[a1] + bx + zb.x[b1]) / 4);
            z.y[p] = (int) Math.round((ay + za.y[a1] + by + zb.y[b1]) / 4);
        } else {
            // t is where a0 + t·(a1 - a0) meets line b. It is found with 2D cross products, and it
            // can fall outside 0..1, putting the point on an extension of the segment.
            final double t = ((bx - ax) * dby - (by - ay) * dbx) / det;
            z.x[p] = (int) Math.round(ax + t * dax);
            z.y[p] = (int) Math.round(ay + t * day);
        }
        // ISECT sets the position directly rather than through move, so both axes are marked
        // touched whatever the freedom vector is.
        z.tx[p] = z.ty[p] = true;
    }

    /** IUP: moves the untouched points of each contour with, or between, its touched points. */
    private void interpolateUntouched(final boolean xAxis) {
        final Zone z = zones[1];
        // The twilight zone has no contours, so IUP does nothing there.
        if (z.ends == null) {
            return;
        }
        final int[] cur = xAxis ? z.x : z.y, org = xAxis ? z.ox : z.oy;
        final boolean[] touched = xAxis ? z.tx : z.ty;
        int first = 0;
        // A contour with no touched point on this axis is left alone. Otherwise each pair of
        // consecutive touched points moves the points between them, and the final call wraps from
        // the last touched point back round to the first.
        for (final int last : z.ends) {
            int firstTouched = -1;
            for (int i = first; i <= last; i++) {
                if (touched[i]) {
                    firstTouched = i;
                    break;
                }
            }
            if (firstTouched >= 0) {
                int prev = firstTouched;
                for (int i = firstTouched + 1; i <= last; i++) {
                    if (touched[i]) {
                        interpolateRun(cur, org, prev, i, first, last);
                        prev = i;
                    }
                }
                // If there is only one touched point, a equals b. The run then covers the rest of
                // the contour, and because o1 equals o2 every point shifts by that point's
                // movement.
                interpolateRun(cur, org, prev, firstTouched, first, last);
            }
            first = last + 1;
        }
    }

    /** Points strictly between touched points a and b (going round the contour first..last). */
    private static void interpolateRun(final int[] cur, final int[] org, final int a, final int b,
                                       final int first, final int last) {
        int lo = a, hi = b;
        // The ends are ordered by original coordinate so that o1 <= o2; the walk still goes from a
        // to b round the contour.
        if (org[lo] > org[hi]) {
            lo = b;
            hi = a;
        }
        final int o1 = org[lo], o2 = org[hi], d1 = cur[lo] - o1, d2 = cur[hi] - o2;
        // i moves forward from after a and wraps from last to first until it reaches b, so b and a
        // themselves are never changed.
        for (int i = a == last ? first : a + 1; i != b; i = i == last ? first : i + 1) {
            final int o = org[i];
            // Points beyond either end shift with that end. Points between them are placed
            // linearly: with o1 0, o2 100, cur 0 and 128, original 50 goes to 64.
            if (o <= o1) {
                cur[i] = o + d1;
            } else if (o >= o2) {
                cur[i] = o + d2;
            } else {
                cur[i] = cur[lo] + (int) Math.round((double) (o - o1) * (cur[hi] - cur[lo]) / (o2 - o1));
            }
        }
    }

    // ---- deltas

    /** The DELTA step for arg at the current size, 0 when it is for another size. */
    private int deltaStep(final int arg, final int base) {
        // The target size is deltaBase + base (0, 16 or 32 for the 1, 2 or 3 variant) + the
        // argument's high nibble. With deltaBase 9, DELTAP1 and argument 0x35, it applies only at
        // 12 ppem.
        if (gs.deltaBase + base + ((arg >> 4) & 15) != ppem) {
            return 0;
        }
        // The low nibble maps 0-7 to -8 to -1 and 8-15 to 1 to 8, so there is no zero step.
        int s = (arg & 15) - 8;
        if (s >= 0) {
            s++;
        }
        // Steps are in units of 1/2^deltaShift pixel: nibble 5 gives -3, and with deltaShift 3
        // that is -3 * 64 / 8 = -24.
        return s * 64 / (1 << gs.deltaShift);
    }

    private void deltaPoints(final int base) {
        final Zone z = zone(gs.zp0);
        // The count is popped first; then each pair gives the point on top and the argument under
        // it.
        for (int n = pop(); n > 0; n--) {
            final int p = pop(), s = deltaStep(pop(), base);
            if (s != 0) {
                // Steps for other sizes are 0 and are skipped, so their points are not marked
                // touched.
                move(z, p, s);
            }
        }
    }

    private void deltaValues(final int base) throws ValueException {
        for (int n = pop(); n > 0; n--) {
            final int i = pop(), s = deltaStep(pop(), base);
            if (s != 0) {
                // The adjustment is applied to the control value's pixel value at this size.
                cvt.setPixel(i, cvt.getPixel(i) + s);
            }
        }
    }
}
