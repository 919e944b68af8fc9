/*
 * Base painter whose drawAffine always throws UnsupportedOperationException, quoting the given
 * transform values.
 */
package org.jpedal.paint2;

import java.util.Arrays;

public abstract class AffinePainter extends ShapePainter {
    void drawAffine(final double[] transform) {
        throw new UnsupportedOperationException("drawAffine only supported in Swing Viewer "+ Arrays.toString(transform));
    }
}
