/*
 * JPEG 2000 decoder context: the codestream's image header, its tiles, and the scratch arrays the
 * bit-plane decoder reuses for every code block.
 */
package org.jpedal.k.d;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.image.codestream.header.ImageAndTileSize;

/**
 * Decoding state shared by the tiles of one codestream. The scratch arrays hold one entry per
 * coefficient of a code block, so they are sized for the largest block (64 x 64 = 4096).
 */
public class DecoderContext {

    /** Image and tile size (SIZ). */
    public ImageAndTileSize siz;

    /** Tiles, in tile-index order. */
    public final List<org.jpedal.r.Tile> tiles = new ArrayList<>();

    /** Coefficient magnitudes. */
    public final int[] magnitudes = new int[4096];

    /** Neighbourhood significance bytes. */
    public final byte[] neighbourhood = new byte[4096];

    /** Coefficient signs. */
    public final byte[] signs = new byte[4096];

    /** Per-coefficient pass flags. */
    public final byte[] passFlags = new byte[4096];

    /** Bit planes decoded per coefficient. */
    public final byte[] bitPlanes = new byte[4096];
}
