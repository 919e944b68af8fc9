/*
 * File filter of File > Open: folders and files named *.pdf (any case).
 */
package org.jpedal.config.settings.image;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class ImageSettings {

    public static final FileFilter FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(final File f) {
            return f.isDirectory() || f.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".pdf");
        }

        @Override
        public String getDescription() {
            return "PDF files (*.pdf)";
        }
    };

    private ImageSettings() {
    }
}
