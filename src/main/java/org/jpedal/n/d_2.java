/*
 * Where a page's origin lies: PDF user space has it at the bottom left, the Java display space at
 * the top left.
 */
package org.jpedal.n;

public enum d_2 {
    BOTTOM_LEFT,
    TOP_LEFT
}
