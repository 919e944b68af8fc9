/*
 * Which annotations AnnotationPainter leaves out (system property org.jpedal.removeForms). The
 * painter switches on the ordinal: keep this order.
 */
package org.jpedal.rendering;

public enum RemoveFormsMode {
    /** Paint every annotation. */
    ExcludeNone,
    /** Skip form fields (annotations with /FT). */
    ExcludeFormFields,
    /** Skip annotations that are not form fields. */
    ExcludeOtherAnnotations,
    /** Skip all annotations. */
    ExcludeAll;

    /** The mode with this name (case ignored), ExcludeNone when there is none. */
    public static RemoveFormsMode fromName(final String name) {
        for (final RemoveFormsMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name.trim())) {
                return mode;
            }
        }
        return ExcludeNone;
    }
}
