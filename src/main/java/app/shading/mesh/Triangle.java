/*
 * One triangle of a tessellated shading: its corners in shading space, the RGB colour at each
 * corner and its bounding box (filled in by whoever builds it).
 */
package app.shading.mesh;

final class Triangle {

    float x0, y0, x1, y1, x2, y2;

    /** Corner colours as 0xRRGGBB. */
    int rgb0, rgb1, rgb2;

    float minX, maxX, minY, maxY;
}
