/*
 * Second alias of PaintTarget, the renderer type of the obfuscated content-stream helpers.
 */
package org.jpedal.p;

public interface f extends org.jpedal.paint2.f {
}
