/*
 * Renderer type, under a second short name, taken by the content-stream helpers of ImageUtils;
 * the page renderer implements it.
 */
package org.jpedal.p;

public interface f extends org.jpedal.paint2.f {
}
