/*
 * Operand stack of the content-stream interpreter: numbers are pushed as they are read and the
 * operator reads them counting back from the last one.
 */
package org.jpedal.o;

public class b_2 {

    private float[] values = new float[16];

    private int count;

    public void push(final float value) {
        if (count == values.length) {
            final float[] bigger = new float[count * 2];
            System.arraycopy(values, 0, bigger, 0, count);
            values = bigger;
        }
        values[count++] = value;
    }

    /** Empties the stack after an operator has run. */
    public void clear() {
        count = 0;
    }

    /** The operand fromEnd places before the last one (0 is the last operand). */
    public float a(final int fromEnd) {
        return values[count - 1 - fromEnd];
    }

    /** All operands, last one first. */
    public float[] b() {
        final float[] operands = new float[count];
        for (int i = 0; i < count; i++) {
            operands[i] = values[count - 1 - i];
        }
        return operands;
    }
}
