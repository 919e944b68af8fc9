/*
 * Alias of PathObject under the name the obfuscated drawing code uses.
 */
package org.jpedal.n;

import java.awt.Shape;

import org.jpedal.objects.PathObject;

public class j extends PathObject {

    public j(final Shape shape) {
        super(shape);
    }
}
