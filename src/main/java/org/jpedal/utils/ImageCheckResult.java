/*
 * Result of the inspector's image check: whether an object is an image, and whether it has a stream.
 */
package org.jpedal.utils;

public final class ImageCheckResult {

    private final Boolean image;
    private final Boolean hasStream;

    private ImageCheckResult(final Boolean image, final Boolean hasStream) {
        this.image = image;
        this.hasStream = hasStream;
    }

    public static ImageCheckResult of(final Boolean image, final Boolean hasStream) {
        return new ImageCheckResult(image, hasStream);
    }

    public Boolean isImage() {
        return image;
    }

    public Boolean hasStream() {
        return hasStream;
    }
}
