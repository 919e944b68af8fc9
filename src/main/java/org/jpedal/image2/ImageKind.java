/*
 * Kind of colour data an ImageData holds, when it is known in advance.
 */
package org.jpedal.image2;

public enum ImageKind {
    Other
}
