/*
 * Commands panel on the right of the main window. For now it is an empty panel; the page-decoding
 * step list (SearchResultsTracker, FindBar, TooltipSlider) is added with the rendering work.
 */
package org.jpedal.inspector;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jpedal.PdfDecoder;

final class CommandInspector {

    JPanel createPanel(final PdfDecoder decoder, final InspectorStore settings, final JFrame frame) {
        return new JPanel();
    }
}
