/*
 * PostScript calculator function (FunctionType 4): a program in a subset of PostScript (numbers,
 * booleans, arithmetic, relational, boolean and stack operators, if and ifelse) run on an operand
 * stack holding the inputs.
 */
package org.jpedal.g;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PostScriptFunction extends PdfFunction {

    /** The program: numbers (Double), booleans (Boolean), operators (String), procedures (List). */
    private final List<Object> program;

    /**
     * This is the operand stack. Every value is held as a double, and the parallel isBool array
     * flags which entries are booleans, stored as 1 or 0. When the stack is full, push doubles
     * both arrays, so the depth is not capped at 100.
     */
    private double[] stack = new double[100];
    private boolean[] isBool = new boolean[100];
    /**
     * This is the number of live entries, and the next push writes to stack[top].
     */
    private int top;

    public PostScriptFunction(final byte[] stream, final float[] domain, final float[] range) {
        super(domain, range);
        // ISO-8859-1 maps every byte to one char, so the tokenizer sees the stream byte for byte.
        final List<String> tokens = tokenize(new String(stream, StandardCharsets.ISO_8859_1));
        final int[] pos = {0};
        // the program is the outermost { } procedure
        while (pos[0] < tokens.size() && !"{".equals(tokens.get(pos[0]))) {
            pos[0]++;
        }
        // This steps past the { so that parse starts inside the procedure.
        pos[0]++;
        program = parse(tokens, pos);
    }

    @Override
    protected synchronized float[] compute(final float[] input) {
        // Resetting top discards values left over from an earlier run.
        top = 0;
        for (final float value : input) {
            push(value, false);
        }
        run(program);
        // The output count comes from the number of Range pairs, so this function needs a Range.
        final int n = range.length / 2;
        final float[] output = new float[n];
        // Outputs are popped top first, so the topmost value fills the last output, and outputs
        // with no value left become 0. For example, 3 Range pairs and a stack of 5 6 give {0, 5,
        // 6}.
        for (int j = n - 1; j >= 0; j--) {
            output[j] = top > 0 ? (float) stack[--top] : 0;
        }
        return output;
    }

    private static List<String> tokenize(final String text) {
        final List<String> tokens = new ArrayList<>();
        int i = 0;
        final int len = text.length();
        while (i < len) {
            final char ch = text.charAt(i);
            // A brace is a token of its own even when no whitespace separates it from its
            // neighbours.
            if (ch == '{' || ch == '}') {
                tokens.add(String.valueOf(ch));
                i++;
            } else if (ch == '%') {
                while (i < len && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
                    i++;
                }
            } else if (Character.isWhitespace(ch) || ch == 0) {
                i++;
            } else {
                // Any other run of characters, up to whitespace or a brace, is one token, such as
                // "2.5" or "add".
                final int start = i;
                while (i < len && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '{' && text.charAt(i) != '}') {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }

    /** The procedure starting at pos (just after its '{'), up to the matching '}'. */
    private static List<Object> parse(final List<String> tokens, final int[] pos) {
        final List<Object> procedure = new ArrayList<>();
        // The pos array is shared with the recursive calls, so after a nested procedure returns,
        // reading resumes just after its }. Running out of tokens ends a procedure as if it had
        // been closed.
        while (pos[0] < tokens.size()) {
            final String token = tokens.get(pos[0]++);
            if ("}".equals(token)) {
                break;
            } else if ("{".equals(token)) {
                procedure.add(parse(tokens, pos));
            } else if ("true".equals(token) || "false".equals(token)) {
                procedure.add(Boolean.valueOf(token));
            } else {
                // Tokens that parse as a Double become numbers. Everything else is kept as an
                // operator name and is only checked when it is run.
                try {
                    procedure.add(Double.valueOf(token));
                } catch (final NumberFormatException e) {
                    procedure.add(token);
                }
            }
        }
        return procedure;
    }

    @SuppressWarnings("unchecked")
    private void run(final List<Object> procedure) {
        // Procedures are not run when they are met. They are held here until if or ifelse takes
        // them off the end, so "{a} {b} ifelse" uses the last two.
        final List<List<Object>> pending = new ArrayList<>();
        for (final Object item : procedure) {
            if (item instanceof List) {
                pending.add((List<Object>) item);
            } else if (item instanceof Double) {
                push((Double) item, false);
            } else if (item instanceof Boolean) {
                push((Boolean) item ? 1 : 0, true);
            } else if ("if".equals(item)) {
                final List<Object> body = pending.remove(pending.size() - 1);
                // The condition is popped after the body has been taken, and any nonzero value
                // counts as true.
                if (pop() != 0) {
                    run(body);
                }
            } else if ("ifelse".equals(item)) {
                final List<Object> otherwise = pending.remove(pending.size() - 1);
                // The earlier of the two pending procedures is the then branch, and the later one
                // is the otherwise branch.
                final List<Object> then = pending.remove(pending.size() - 1);
                run(pop() != 0 ? then : otherwise);
            } else {
                operator((String) item);
            }
        }
    }

    private void operator(final String op) {
        final double a;
        final double b;
        switch (op) {
            // Binary operators pop b, the top entry, first and a second, so "7 2 sub" gives 5.
            case "add": b = pop(); a = pop(); push(a + b, false); break;
            case "sub": b = pop(); a = pop(); push(a - b, false); break;
            case "mul": b = pop(); a = pop(); push(a * b, false); break;
            // Dividing by zero pushes 0 rather than an infinity.
            case "div": b = pop(); a = pop(); push(b == 0 ? 0 : a / b, false); break;
            // Both operands are truncated to long first. Java's % keeps the sign of a, so "-7 2
            // mod" gives -1.
            case "idiv": b = pop(); a = pop(); push(b == 0 ? 0 : (long) a / (long) b, false); break;
            case "mod": b = pop(); a = pop(); push(b == 0 ? 0 : (long) a % (long) b, false); break;
            case "neg": push(-pop(), false); break;
            case "abs": push(Math.abs(pop()), false); break;
            case "ceiling": push(Math.ceil(pop()), false); break;
            case "floor": push(Math.floor(pop()), false); break;
            // Halves round upward, so -2.5 becomes -2.
            case "round": push(Math.floor(pop() + 0.5), false); break;
            // The cast truncates toward zero, so -2.7 becomes -2.
            case "truncate": case "cvi": push((long) pop(), false); break;
            case "cvr": push(pop(), false); break;
            // A negative operand is clamped to 0, so sqrt never yields NaN.
            case "sqrt": push(Math.sqrt(Math.max(0, pop())), false); break;
            // Angles are in degrees for sin, cos and atan.
            case "sin": push(Math.sin(Math.toRadians(pop())), false); break;
            case "cos": push(Math.cos(Math.toRadians(pop())), false); break;
            case "atan": {
                b = pop();
                a = pop();
                // The operands are numerator then denominator, and the result is moved into [0,
                // 360). For example, "-1 0 atan" gives atan2 = -90, which becomes 270.
                double angle = Math.toDegrees(Math.atan2(a, b));
                if (angle < 0) {
                    angle += 360;
                }
                push(angle, false);
                break;
            }
            case "exp": b = pop(); a = pop(); push(Math.pow(a, b), false); break;
            case "ln": push(Math.log(pop()), false); break;
            case "log": push(Math.log10(pop()), false); break;
            // Comparisons push 1 or 0 flagged as a boolean.
            case "eq": b = pop(); a = pop(); push(a == b ? 1 : 0, true); break;
            case "ne": b = pop(); a = pop(); push(a != b ? 1 : 0, true); break;
            case "gt": b = pop(); a = pop(); push(a > b ? 1 : 0, true); break;
            case "ge": b = pop(); a = pop(); push(a >= b ? 1 : 0, true); break;
            case "lt": b = pop(); a = pop(); push(a < b ? 1 : 0, true); break;
            case "le": b = pop(); a = pop(); push(a <= b ? 1 : 0, true); break;
            case "and": logical(op); break;
            case "or": logical(op); break;
            case "xor": logical(op); break;
            case "not": {
                // The flag on the top entry is read before popping and decides the meaning. A
                // boolean flips between 1 and 0, while an integer gets its bitwise complement, so
                // "5 not" gives -6.
                final boolean bool = top > 0 && isBool[top - 1];
                a = pop();
                push(bool ? (a == 0 ? 1 : 0) : ~(long) a, bool);
                break;
            }
            case "bitshift": {
                // A positive shift moves bits left and a negative one shifts right arithmetically,
                // so "8 -2 bitshift" gives 2.
                final int shift = (int) pop();
                final long value = (long) pop();
                push(shift >= 0 ? value << shift : value >> -shift, false);
                break;
            }
            case "pop": pop(); break;
            case "exch": {
                // The top two entries are exchanged together with their boolean flags.
                swap(top - 1, top - 2);
                break;
            }
            case "dup": push(stack[top - 1], isBool[top - 1]); break;
            case "copy": {
                // The start index is fixed before pushing, so the growing top does not move the
                // source. "a b 2 copy" leaves a b a b.
                final int count = (int) pop();
                final int start = top - count;
                for (int i = 0; i < count; i++) {
                    push(stack[start + i], isBool[start + i]);
                }
                break;
            }
            case "index": {
                final int depth = (int) pop();
                // Depth 0 copies the top entry itself, and depth 1 copies the entry below it.
                push(stack[top - 1 - depth], isBool[top - 1 - depth]);
                break;
            }
            case "roll": {
                // The shift j is popped before the count n. Each of the top n entries moves j
                // places toward the top, wrapping around, and floorMod handles a negative j. For
                // example, "1 2 3 3 1 roll" leaves 3 1 2.
                final int shift = (int) pop();
                final int count = (int) pop();
                // A count of 0 or less leaves the stack unchanged.
                if (count > 0) {
                    final int start = top - count;
                    final double[] values = new double[count];
                    final boolean[] bools = new boolean[count];
                    for (int i = 0; i < count; i++) {
                        final int from = start + i;
                        final int to = Math.floorMod(i + shift, count);
                        values[to] = stack[from];
                        bools[to] = isBool[from];
                    }
                    System.arraycopy(values, 0, stack, start, count);
                    System.arraycopy(bools, 0, isBool, start, count);
                }
                break;
            }
            default:
                // An unknown name ends the evaluation with this exception.
                throw new IllegalArgumentException("Unknown PostScript operator " + op);
        }
    }

    /** and, or, xor: logical on booleans, bitwise on integers. */
    private void logical(final String op) {
        // The top operand's flag decides the result type. Booleans are 1 or 0, so &, | and ^ give
        // 1 or 0, while integers combine bitwise, so "12 10 and" gives 8.
        final boolean bool = isBool[top - 1];
        final long b = (long) pop();
        final long a = (long) pop();
        final long result = "and".equals(op) ? a & b : "or".equals(op) ? a | b : a ^ b;
        push(result, bool);
    }

    private void swap(final int i, final int j) {
        final double value = stack[i];
        stack[i] = stack[j];
        stack[j] = value;
        final boolean bool = isBool[i];
        isBool[i] = isBool[j];
        isBool[j] = bool;
    }

    private void push(final double value, final boolean bool) {
        // When the arrays are full, both are doubled so that stack and isBool stay the same
        // length.
        if (top == stack.length) {
            stack = java.util.Arrays.copyOf(stack, top * 2);
            isBool = java.util.Arrays.copyOf(isBool, top * 2);
        }
        stack[top] = value;
        isBool[top++] = bool;
    }

    private double pop() {
        return stack[--top];
    }
}
