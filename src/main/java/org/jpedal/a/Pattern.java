/*
 * The Pattern colour space. Its colour is the pattern or shading paint set on it; an uncoloured
 * pattern also has an underlying space that takes the colour components.
 */
package org.jpedal.a;

public class Pattern extends k {

    /** Underlying space of an uncoloured pattern, or null. */
    private k underlying;

    public Pattern(final k underlying) {
        super(1146450818, underlying == null ? 1 : underlying.getComponentCount());
        this.underlying = underlying;
    }

    /** The underlying space, or null for coloured patterns. */
    public k getUnderlying() {
        return underlying;
    }

    @Override
    public Pattern copy() {
        final Pattern copy = (Pattern) super.copy();
        if (underlying != null) {
            copy.underlying = (k) underlying.copy();
        }
        return copy;
    }

    /** Components go to the underlying space (they tint an uncoloured pattern). */
    @Override
    public void setColor(final float[] components) {
        if (underlying != null) {
            underlying.setColor(components);
        }
    }

    /** Images cannot use a Pattern space; samples are read in the underlying space. */
    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        if (underlying == null) {
            throw new IllegalStateException("Pattern colour space has no image samples");
        }
        return underlying.convertToRGB(data, w, h, decode);
    }
}
