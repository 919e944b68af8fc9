/*
 * Plain holder of int path settings; clipMode and blendMode start at -1, and every other field
 * starts at 0.
 */
package org.jpedal.paint2;

final class PathState {

    int mode;
    int strokeMode;

    int colorIndex;

    int clipMode = -1;

    int dashIndex;

    int blendMode = -1;
    int alpha;

    int width;
    int height;
    
    int offsetX;
    int offsetY;

    int lineCap;
    int lineJoin;

    int flags;
}
