/*
 * Result of the inspector's image check: whether an object is an image, and whether it has a stream.
 */
package org.jpedal.utils;

public final class ImageCheckResult {

    private final Boolean first;
    private final Boolean second;

    private ImageCheckResult(final Boolean first, final Boolean second) {
        this.first = first;
        this.second = second;
    }

    public static ImageCheckResult of(final Boolean first, final Boolean second) {
        return new ImageCheckResult(first, second);
    }

    public Boolean getFirst() {
        return first;
    }

    public Boolean getSecond() {
        return second;
    }
}
