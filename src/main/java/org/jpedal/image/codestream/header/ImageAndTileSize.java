/*
 * JPEG 2000 image and tile size (the SIZ marker segment).
 */
package org.jpedal.image.codestream.header;

/**
 * The image header of a JPEG 2000 codestream.
 */
public class ImageAndTileSize {

    /** Reference grid size (Xsiz, Ysiz). */
    public int width;
    public int height;

    /** Image offset on the reference grid (XOsiz, YOsiz). */
    public int x0;
    public int y0;

    /** Tile size (XTsiz, YTsiz) and tile grid offset (XTOsiz, YTOsiz). */
    public int tileWidth;
    public int tileHeight;
    public int tileX0;
    public int tileY0;

    /** Number of components (Csiz). */
    public int componentCount;

    /** Per component: bit depth and subsampling (Ssiz, XRsiz, YRsiz). */
    public int[] precision;
    public int[] dx;
    public int[] dy;

    /** Tiles across the reference grid. */
    public int tilesAcross() {
        return (width - tileX0 + tileWidth - 1) / tileWidth;
    }

    /** Tiles down the reference grid. */
    public int tilesDown() {
        return (height - tileY0 + tileHeight - 1) / tileHeight;
    }
}
