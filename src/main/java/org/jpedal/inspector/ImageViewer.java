/*
 * Decodes a named image object from the resource cache and shows it in a non-modal, resizable
 * dialog with a button to save it to disk. Decoding runs under the shared SyncRunner lock, so it
 * never overlaps other work routed through that lock. If decoding throws or yields null, an error
 * message appears and no dialog is built. When saving, the output format comes from the file
 * filter selected in the chooser, and a matching extension is appended when the chosen name lacks
 * it.
 */
package org.jpedal.inspector;

import app.image.ImageWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.jpedal.gui.image.filters.ImageFileFilter;
import org.jpedal.reader.ResourceCache;
import org.jpedal.objects.ColorResources;
import org.jpedal.objects.FontResources;
import org.jpedal.objects.dictionary.NamedPageInfo;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.parser.ImageOptions;
import org.jpedal.parser.ImageOutput;
import org.jpedal.parser.image.ImageDecoder;
import org.jpedal.bytes.LogWriter;

final class ImageViewer {

	/**
	 * name is both the object reference looked up in resourceCache and the dialog title; component
	 * anchors the error message and the dialog position.
	 */
	static void show(final ResourceCache resourceCache,
			final Component component, final String name) {
		final BufferedImage image;
		// Any exception during lookup or decoding is logged and turned into null, so the null
		// check below covers both a failure and an empty decode result.
		if ((image = (BufferedImage) SyncRunner
				.supplyLocked(() -> {
					try {
						final PageInfo pageInfo = new NamedPageInfo(name);
						// pageInfo is read from the cache first; its stream is then fetched with
						// the object key derived from the cache's decryption and handed to
						// decodeImage.
						resourceCache.readObject(pageInfo);
						final ImageDecoder decoder;
						(decoder = new ImageDecoder(resourceCache,
								null, null, new FontResources(),
								new ColorResources(), null))
								.setImageOptions(new ImageOptions());
						decoder.setImageOutput(new ImageOutput());
						return decoder.decodeImage(pageInfo, null,
								resourceCache.readStream(pageInfo,
										false, true, false, false,
										false, pageInfo.getObjectKey(
												resourceCache
														.getDecryption())),
								null);
					} catch (final Exception e) {
						LogWriter
								.logErrorWithCause(
										e,
										"Exception thrown whilst processing XObject");
						return null;
					}
				})) == null) {
			// The method returns here, so no dialog is built when there is no image.
			JOptionPane.showMessageDialog(component,
					"Cannot load image", "An error has occurred!",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A null owner frame leaves the dialog ownerless, and false makes it non-modal, so the
		// rest of the inspector stays usable while it is open.
		JDialog dialog;
		(dialog = new JDialog((Frame) null, name, false))
				.setLayout(new BorderLayout());
		final JLabel label = new JLabel(new ImageIcon(image));
		dialog.add(new JScrollPane(label), "Center");
		final JButton button;
		(button = new JButton("Save Image")).addActionListener(
				e -> {
					final JFileChooser chooser = new JFileChooser();
					// Every filter in ImageFileFilter.filters is offered; the one still selected
					// when the user approves decides the format.
					final ImageFileFilter[] filters = ImageFileFilter.filters;
					// without "All Files" the first filter added starts selected, so a format is always chosen
					chooser.setAcceptAllFileFilterUsed(false);
					for (int length = filters.length, i = 0; i < length; ++i) {
						final ImageFileFilter filter = filters[i];
						chooser.addChoosableFileFilter(filter);
					}
					chooser.setDialogTitle("Save Image");
					if (chooser
							.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION) {
						// Example: a description such as "PNG images" becomes "png images", which
						// gives the extension "png".
						final String description = chooser
								.getFileFilter().getDescription()
								.toLowerCase();
						// the format is the first word of the filter description
						final String extension = description
								.substring(0, description
										.indexOf(32));
						File file;
						// The comparison ignores case, so "Scan.PNG" is kept as it is while "scan"
						// becomes "scan.png".
						if (!(file = chooser.getSelectedFile())
								.getName()
								.toLowerCase()
								.endsWith(
										"."
												+ extension)) {
							file = new File(
									file.getAbsolutePath()
											+ "."
											+ extension);
						}
						try {
							// A failed write is only logged; the user sees no message for it.
							ImageWriter
									.write(image, extension, file);
						} catch (final Exception t) {
							LogWriter
									.logErrorWithCause(
											t,
											"Failed to save image "
													+ t.getMessage());
						}
					}
				});
		final JPanel panel;
		(panel = new JPanel()).add(button);
		dialog.add(panel, "South");
		// pack sizes the dialog to the image inside its scroll pane before it becomes visible.
		dialog.setResizable(true);
		dialog.pack();
		dialog.setLocationRelativeTo(component);
		// Closing the window disposes the dialog rather than just hiding it.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}
}
