/*
 * Precinct sizes of one tile-component on the component's sample grid, for the CPRL packet
 * iterator.
 */
package app.codec.jpeg2000.core;

import java.awt.Rectangle;

/**
 * Precinct size of each resolution level scaled up to the component grid, the smallest of them
 * (the step of the position loops) and the most precincts across and down on any level.
 */
final class BlockCell {

    /** Per resolution level: width and height of a precinct on the component grid. */
    Rectangle[] levelSizes;

    int stepX;

    int stepY;

    int rows;

    int columns;
}
