/*
 * Precinct sizes of one JPEG 2000 tile-component, scaled up to the component grid.
 */
package org.jpedal.o.d;

/**
 * precinctSizes[r][0] and precinctSizes[r][1]: width and height of a precinct of resolution level r.
 */
public class PrecinctSizes {

    public int[][] precinctSizes;
}
