/*
 * Fetches an update description over HTTP and compares its advertised version with the running
 * one. When the advertised version is newer, it shows a modal message with a link to the download.
 * checkForUpdate does the fetch and parse; isNewerVersion compares dotted numeric versions against
 * BuildInfo.VERSION. Network, parse and number errors are not caught here and propagate to the
 * caller.
 */
package org.jpedal.inspector;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/// Checks for newer versions of the JPedal Inspector
final class UpdateChecker {

    /// Checks for a newer version and shows a dialog if one is available
    ///
    /// @param  parent         the parent frame for any dialogs
    /// @return true if a newer version is available (a dialog is shown)
    static boolean checkForUpdate(final Frame parent) throws Exception {

        // Fetches the update XML file
        final HttpResponse<String> response;
        // Sends a GET request and blocks until the whole body has arrived as a string.
        final String xml = (response = HttpClient.newHttpClient().send(HttpRequest.newBuilder().uri(URI.create(System.getProperty("inspector.update.url", "https://updates.example/jpedal/jpedal-inspector.xml"))).timeout(java.time.Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.ofString())).body();

        // Reads the version, download URL and message from the XML
        final Document xmlDocument;
        // Each value is the text of the first element with that tag. If a tag is absent, item(0)
        // returns null and getTextContent throws a NullPointerException out of this method.
        final String latestVersion = (xmlDocument = new org.jpedal.bytes.XmlFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))).getElementsByTagName("latestVersion").item(0).getTextContent();
        final String url = xmlDocument.getElementsByTagName("downloadUrl").item(0).getTextContent();
        final String message = xmlDocument.getElementsByTagName("message").item(0).getTextContent();

        if (isNewerVersion(latestVersion)) {
            // The message label sits at gridy 0, above a HyperlinkField for the download URL at
            // gridy 1.
            final JPanel messagePanel = new JPanel(new GridBagLayout());
            final GridBagConstraints constraints;
            (constraints = new GridBagConstraints()).gridy = 0;
            messagePanel.add(new JLabel(message), constraints);
            constraints.gridy = 1;
            messagePanel.add(new HyperlinkField(URI.create(url)), constraints);
            // showMessageDialog is modal, so true is returned only after the user closes the
            // dialog.
            JOptionPane.showMessageDialog(parent, messagePanel, "A new version of the JPedal Inspector is available", JOptionPane.INFORMATION_MESSAGE);
            return true;
        }
        return false;
    }

    /// Compares the given version string with the current version, returns true if the given one is newer.
    /// For example: 1.1.0 is newer than 1.0.2
    private static boolean isNewerVersion(final String latestVersion) {

        // Parts are compared as integers, not as text, so 1.10 counts as newer than 1.9. A
        // non-numeric part throws NumberFormatException.
        final String[] newParts = latestVersion.split("\\.");
        final String[] oldParts = org.jpedal.util.BuildInfo.VERSION.split("\\.");

        // Compares each part of the version
        for (int i = 0, maxVersionPartLength = Math.max(newParts.length, oldParts.length); i < maxVersionPartLength; i++) {
            // A missing trailing part counts as 0, so 1.2 and 1.2.0 compare equal and give false.
            // Example: 2.0 against 1.9.5 is decided at the first part, where 2 > 1 returns true.
            final int newPart = i < newParts.length ? Integer.parseInt(newParts[i]) : 0;
            final int oldPart = i < oldParts.length ? Integer.parseInt(oldParts[i]) : 0;
            if (newPart > oldPart) {
                // Newer version
                return true;
            } else if (newPart < oldPart) {
                // Current version is newer
                return false;
            }
        }
        // The two versions are identical
        return false;
    }
}
