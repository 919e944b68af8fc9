/*
 * JPEG 2000 tile-component: one component of one tile, split into resolution levels.
 */
package org.jpedal.r;

import java.util.ArrayList;
import java.util.List;

/**
 * One component of a JPEG 2000 tile.
 */
public class h {

    /** Resolution levels, lowest (0) first. */
    public final List<j> f = new ArrayList<>();
}
