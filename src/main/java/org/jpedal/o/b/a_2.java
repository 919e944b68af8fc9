/*
 * Graphics-state stack of the content-stream interpreter (q and Q).
 */
package org.jpedal.o.b;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jpedal.bytes.LogWriter;

public class a_2 {

    private final Deque<org.jpedal.n.a_2> stack = new ArrayDeque<>();

    /** q: saves a copy of gs, which the caller goes on changing. */
    public void a(final org.jpedal.n.a_2 gs, final org.jpedal.p.f renderer) {
        stack.push(gs.g());
    }

    /** True when no state is saved (a Q now would be unbalanced). */
    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * Q: the last saved state, which becomes current; its clip is handed back to the renderer.
     * An unbalanced Q gives a new default state.
     */
    public org.jpedal.n.a_2 a(final org.jpedal.p.f renderer) {
        final org.jpedal.n.a_2 restored;
        if (stack.isEmpty()) {
            LogWriter.logMessage("Q without matching q");
            restored = new org.jpedal.n.a_2();
        } else {
            restored = stack.pop();
        }
        if (renderer != null) {
            renderer.clipShape(restored, null, false);
            renderer.setLineWidth(restored.getLineWidth());
        }
        return restored;
    }
}
