/*
 * A JPEG 2000 packet iterator: one implementation per progression order, each handing out the
 * packets of one tile in that order.
 */
package app.codec.jpeg2000.core;

/**
 * Source of the packets of one tile, in the tile's progression order.
 */
public interface BlockSource {

    /**
     * Returns the next packet (its layer and the code blocks it carries), or null once every
     * packet of the tile has been returned.
     */
    org.jpedal.o.Packet next();
}
