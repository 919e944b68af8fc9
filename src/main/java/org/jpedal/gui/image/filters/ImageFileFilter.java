/*
 * Save-dialog filters for the image formats the JDK can write, and PDF. Each description starts with the
 * format name and a space ("PNG images (*.png)"), which the Save Image action takes as the format.
 */
package org.jpedal.gui.image.filters;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public final class ImageFileFilter extends FileFilter {

    public static final ImageFileFilter[] filters = {
        new ImageFileFilter("PNG", "png"),
        new ImageFileFilter("JPEG", "jpeg", "jpg"),
        new ImageFileFilter("TIFF", "tiff", "tif"),
        new ImageFileFilter("BMP", "bmp"),
        new ImageFileFilter("GIF", "gif"),
        new ImageFileFilter("PDF", "pdf")
    };

    private final String format;
    private final String[] extensions;

    private ImageFileFilter(final String format, final String... extensions) {
        this.format = format;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(final File f) {
        if (f.isDirectory()) {
            return true;
        }
        final String name = f.getName().toLowerCase(Locale.ROOT);
        for (final String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return format + " images (*." + String.join(", *.", extensions) + ")";
    }
}
