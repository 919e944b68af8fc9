/*
 * JPEG 2000 tile-component: one component of one tile, split into resolution levels.
 */
package org.jpedal.r;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of a JPEG 2000 tile.
 */
public class TileComponent {

    /** Coding style of the component (COD, or COC where one applies). */
    public Tile.CodingStyle style;

    /** Bounds on the component's sample grid: x0, y0 inclusive, x1, y1 exclusive. */
    public int x0;
    public int y0;
    public int x1;
    public int y1;

    /** Resolution levels, lowest (0) first. */
    public final List<ResolutionLevel> resolutions = new ArrayList<>();
}
