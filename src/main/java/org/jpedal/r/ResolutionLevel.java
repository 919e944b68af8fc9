/*
 * JPEG 2000 resolution level of a tile-component: its precinct partition and its subbands.
 */
package org.jpedal.r;

import java.util.ArrayList;
import java.util.List;

import app.codec.jpeg2000.core.SubbandBlocks;

/**
 * One resolution level of a tile-component.
 */
public class ResolutionLevel {

    /** Bounds of the level: x0, y0 inclusive, x1, y1 exclusive. */
    public int x0;
    public int y0;
    public int x1;
    public int y1;

    /** Precinct partition of the level. */
    public PrecinctParameters precincts;

    /** Subbands: LL alone on level 0, otherwise HL, LH and HH. */
    public final List<SubbandBlocks> subbands = new ArrayList<>();

    /**
     * Precinct size and count of one resolution level.
     */
    public static class PrecinctParameters {

        /** Precinct width, in samples of the level. */
        public int width;

        /** Precinct height, in samples of the level. */
        public int height;

        /** Number of precincts across. */
        public int across;

        /** Number of precincts down. */
        public int down;

        /** Number of precincts, across * down; set together with across and down. */
        public int count;
    }
}
