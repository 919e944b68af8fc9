/*
 * Precinct sizes of all components of a tile, for the PCRL packet iterator.
 */
package app.codec.jpeg2000.core;

/**
 * Per component, the precinct size of each resolution level scaled up to the component grid;
 * over all components, the smallest size (the step of the position loops) and the most
 * precincts across and down.
 */
final class PrecinctLayout {

    org.jpedal.o.d.PrecinctSizes[] componentSizes;

    int stepX;

    int stepY;

    int columns;

    int rows;
}
