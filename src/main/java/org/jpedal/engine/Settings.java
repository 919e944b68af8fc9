/*
 * The rendering settings the painters consult; Defaults.instance is the set in force.
 */
package org.jpedal.engine;

public interface Settings {
}
