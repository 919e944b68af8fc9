/*
 * Commands panel on the right of the main window: the page's content-stream commands in a list
 * (filled from the InspectorStore once a page is decoded), a slider and a value field choosing the
 * number of commands drawn (goToStep redecodes the page stopping there), and a find bar over the
 * list. The SearchResultsTracker is the decoder's external handler 31; Inspector resets it after
 * each page decode, which sets the slider and field to the page's command count.
 */
package org.jpedal.inspector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.NumberFormatter;

import org.jpedal.PdfDecoder;

final class CommandInspector {

    /// PdfDecoder external handler type of the SearchCallback
    private static final int SEARCH_HANDLER = 31;

    JPanel createPanel(final PdfDecoder decoder, final InspectorStore settings, final JFrame frame) {
        final DefaultListModel<String> commands = new DefaultListModel<>();
        final JList<String> list = new JList<>(commands);
        final CommandListRenderer renderer = new CommandListRenderer();
        list.setCellRenderer(renderer);

        final NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        final NumberFormatter formatter = new NumberFormatter(format);
        formatter.setValueClass(Integer.class);
        formatter.setMinimum(0);
        formatter.setMaximum(0);
        final JFormattedTextField stepField = new JFormattedTextField(formatter);
        stepField.setColumns(5);
        stepField.setValue(0);

        final TooltipSlider slider = new TooltipSlider();
        slider.setMaximum(0);

        final SearchResultsTracker tracker = new SearchResultsTracker(decoder, formatter, stepField, slider,
                new TreeSet(), list, new HashSet());
        decoder.addExternalHandler(tracker, SEARCH_HANDLER);
        decoder.setImageSettings(settings);

        // The list holds one entry per command; it is refilled when the tracker clears it for a new
        // page, or when reset gives the slider a new command count. Both can happen inside a decode,
        // so the fill waits until the current event is done.
        final Runnable fill = () -> SwingUtilities.invokeLater(() -> {
            final int count = slider.getMaximum();
            if (commands.getSize() != count) {
                commands.clear();
                for (int i = 0; i < count; i++) {
                    commands.addElement(settings.getInputValue(i));
                }
                renderer.highlight(-1);
            }
        });
        commands.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(final ListDataEvent e) {
            }

            @Override
            public void intervalRemoved(final ListDataEvent e) {
                fill.run();
            }

            @Override
            public void contentsChanged(final ListDataEvent e) {
            }
        });
        slider.addChangeListener(e -> fill.run());

        // The field shows the number of commands drawn. Enter in the field, or a slider release or
        // key that leaves the slider on another value, redecodes the page up to that step; the
        // changes reset makes for a new page do not.
        final IntConsumer goTo = step -> {
            stepField.setValue(step);
            tracker.goToStep(step);
            if (step > 0 && step <= commands.getSize()) {
                list.setSelectedIndex(step - 1);
                list.ensureIndexIsVisible(step - 1);
            } else {
                list.clearSelection();
            }
        };
        final Runnable sliderMoved = () -> {
            if (!slider.getValueIsAdjusting() && slider.getValue() != ((Number) stepField.getValue()).intValue()) {
                goTo.accept(slider.getValue());
            }
        };
        slider.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                sliderMoved.run();
            }
        });
        slider.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent e) {
                sliderMoved.run();
            }
        });
        stepField.addActionListener(e -> {
            slider.setValue(((Number) stepField.getValue()).intValue());
            goTo.accept(slider.getValue());
        });

        final JPanel stepBar = new JPanel(new BorderLayout(5, 0));
        stepBar.add(new JLabel("Commands drawn:"), BorderLayout.WEST);
        stepBar.add(slider, BorderLayout.CENTER);
        stepBar.add(stepField, BorderLayout.EAST);

        final JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(300, 400));

        final JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(stepBar, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(new FindBar(list, renderer), BorderLayout.SOUTH);
        return panel;
    }
}
