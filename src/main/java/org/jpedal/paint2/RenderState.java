/*
 * Base class of the page renderers. Placeholder: the renderer state (Graphics2D, clip handling,
 * colour replacement) and the PaintTarget methods are written with the page renderer.
 */
package org.jpedal.paint2;

public abstract class RenderState implements org.jpedal.p.f {
}
