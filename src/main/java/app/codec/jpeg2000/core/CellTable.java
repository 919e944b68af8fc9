/*
 * Precinct sizes of every component of a tile, for the CPRL packet iterator.
 */
package app.codec.jpeg2000.core;

/**
 * One BlockCell per tile-component, in component order.
 */
final class CellTable {

    BlockCell[] entries;
}
