/*
 * What the inspector's helpers need from the page view: the open file, the current page, decoding
 * and repainting a page, and closing the file.
 */
package org.jpedal;

public interface ViewerHost {

    /// 1-based number of the page shown
    int getPageNumber();

    /// Path of the open file, or null when none is open
    String getFileName();

    void decodePage(int page);

    void repaint();

    void closePdfFile();
}
