/*
 * JPEG 2000 tile: its coding style, its tile-components and the packet iterator for its
 * progression order.
 */
package org.jpedal.r;

import java.util.ArrayList;
import java.util.List;

import app.codec.jpeg2000.core.BlockSource;

/**
 * One tile of a JPEG 2000 codestream.
 */
public class Tile {

    /** Coding style (COD) in force for the tile. */
    public CodingStyle codingStyle;

    /** Packet iterator for the tile's progression order. */
    public BlockSource packets;

    /** Tile-components, in component order. */
    public final List<TileComponent> components = new ArrayList<>();

    /**
     * Coding style default (COD).
     */
    public static class CodingStyle {

        /** Packets may start with an SOP marker segment. */
        public boolean sopMarkers;

        /** Packet headers end with an EPH marker. */
        public boolean ephMarkers;

        /** Number of layers. */
        public int layers;

        /** Number of decomposition levels (resolution levels are 0 to levels). */
        public int levels;

        /** Progression order: 0 LRCP, 1 RLCP, 2 RPCL, 3 PCRL, 4 CPRL. */
        public int progression;

        /** Multiple component transform (RCT or ICT) on components 0 to 2. */
        public boolean mct;

        /** Code-block width and height exponents (xcb, ycb). */
        public int xcb;
        public int ycb;

        /** Code-block style flags (SPcod byte 4). */
        public int blockStyle;

        /** 5/3 reversible wavelet (else 9/7 irreversible). */
        public boolean reversible;

        /** Per resolution level: PPx in the low and PPy in the high four bits; null for 15 and 15. */
        public int[] precincts;
    }
}
