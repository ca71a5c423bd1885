package de.galbevo.firstspirit.client.print.view.dialogs;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.print.view.PrintableGraph;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class represents the Dialog in which the {@link PrintableGraph} is put into.
 * <p/>
 * It contains a preview area, the scale and setup controls at the top of the dialog and a print- and cancel-button.
 *
 */

public class DefaultPrintDialog extends SelfDisposingDialog implements ActionListener {
    protected static final Color BACK_COLOR = new Color(243, 243, 243);
    protected static final ResourceBundle rb = CMSResourceBundle.getResourceBundle();

    protected JButton printBT, cancelBT, pageSetupBT, printerSetupBT;
    protected PrintableGraph graph;
    protected JComboBox scaleViewCB, scaleGraphCB;
    protected JScrollPane sp;
    protected PreviewContainer preview;

    /**
     * This constructor has a Dialog as an argument instead of a Frame.
     *
     * @param owner The Dialog parent of this Dialog
     * @param graph The graph to be printed
     */
    public DefaultPrintDialog(Dialog owner, final PrintableGraph graph) {
        // The dialog is modal, so showing it blocks the caller until it is hidden by printing or
        // cancelling.
        super(owner, rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.Title"), true);
        init(graph);
    }

    /**
     * This constructor has a Frame as an argument instead of a Dialog.
     *
     * @param owner The Frame parent of this Dialog
     * @param graph The graph to be printed
     */
    public DefaultPrintDialog(Frame owner, final PrintableGraph graph) {
        super(owner, rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.Title"), true);
        init(graph);
    }

    /**
     * Initializes the content-pane of the containing JDialog and build the UI (Java Swing) of it
     *
     * @param graph The graph to be printed
     */
    private void init(final PrintableGraph graph) {
        // The page format is read back, switched to landscape and written back, so every opening
        // of this dialog resets the orientation to landscape even if the graph held portrait
        // before.
        this.graph = graph;
        // print property 8 holds the page format
        final PageFormat pf = (PageFormat) graph.getPrintProperty(8);
        pf.setOrientation(PageFormat.LANDSCAPE);
        graph.setPrintProperty(8, pf);

        // print property 6 holds the page counter prefix
        graph.setPrintProperty(6,
          rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.CounterPrefix"));

        getContentPane().setBackground(BACK_COLOR);
        getContentPane().add(buildNorthComponent(), BorderLayout.NORTH);

        // Initialization of the working area
        preview = new PreviewContainer(graph, 0.1f);
        preview.getRemoveAction().putValue(Action.NAME, rb.getString(
          "de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.RemoveAction.Name"));
        preview.getRestoreAction().putValue(Action.NAME, rb.getString(
          "de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.RestoreAction.Name"));
        sp = new JScrollPane(preview);
        getContentPane().add(sp, BorderLayout.CENTER);
        getContentPane().add(buildSouthComponent(), BorderLayout.SOUTH);
        // Packing happens here and again in show, because show first refreshes the pages and the
        // preview size may change.
        pack();
    }

    /**
     * This method builds the UI-controls at the top of the JDialog
     *
     * @return the panel with the UI-controls to change the settings
     */
    protected JComponent buildNorthComponent() {
        JLabel l;
        final JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        northPanel.setBackground(BACK_COLOR);

        // Combo box to set the scale of the view
        l = new JLabel(rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.View"));
        northPanel.add(l);
        // Both combo boxes share this array; entries must keep the form "<integer> %" because
        // actionPerformed strips only a trailing percent sign and parses the rest as an integer.
        final String[] scales = {
          "10 %", //$NON-NLS-1$
          "25 %", //$NON-NLS-1$
          "50 %", //$NON-NLS-1$
          "100 %" //$NON-NLS-1$
        };
        scaleViewCB = new JComboBox(scales);
        // The listener is added after the initial selection, so setting the default does not fire
        // actionPerformed before preview exists.
        scaleViewCB.setSelectedItem(scaleViewCB.getItemAt(0));
        scaleViewCB.addActionListener(this);
        scaleViewCB.setMaximumSize(scaleViewCB.getPreferredSize());
        // Being editable lets the user type any percentage, which is why actionPerformed has to
        // catch NumberFormatException.
        scaleViewCB.setEditable(true);
        scaleViewCB.setBackground(BACK_COLOR);
        northPanel.add(scaleViewCB);

        // Combo box to set the scale of the printed graph
        l = new JLabel(rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.Scale"));
        northPanel.add(l);
        scaleGraphCB = new JComboBox(scales);
        // Index 3 selects "100 %", so the print scale starts at full size.
        scaleGraphCB.setSelectedItem(scaleGraphCB.getItemAt(3));
        scaleGraphCB.addActionListener(this);
        scaleGraphCB.setMaximumSize(scaleGraphCB.getPreferredSize());
        scaleGraphCB.setEditable(true);
        scaleGraphCB.setBackground(BACK_COLOR);
        northPanel.add(scaleGraphCB);

        // Button to open the printer dialog
        printerSetupBT =
          new FsButton(rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.PrinterSetup"));
        printerSetupBT.addActionListener(this);
        printerSetupBT.setOpaque(false);
        northPanel.add(printerSetupBT);

        // Button to open the dialog to change the pageformat
        pageSetupBT =
          new FsButton(rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.PageSetup"));
        pageSetupBT.addActionListener(this);
        pageSetupBT.setOpaque(false);
        northPanel.add(pageSetupBT);

        return northPanel;
    }

    /**
     * This method builds the print- and cancel-button of the JDialog
     *
     * @return the panel with the buttons to print or cancel this dialog
     */
    protected JComponent buildSouthComponent() {
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(printBT =
          new FsButton(rb.getString("de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog.Print")));
        buttons.add(cancelBT = new FsButton(rb.getString("global_Cancel")));
        buttons.setBackground(BACK_COLOR);
        printBT.setOpaque(false);
        cancelBT.setOpaque(false);

        printBT.addActionListener(this);
        cancelBT.addActionListener(this);
        return buttons;
    }

    /**
     * This method defines the click-events of the different components.
     *
     * @param e the source of the actionevent
     */
    public void actionPerformed(final ActionEvent e) {
        // Both scale branches parse both boxes because the guard below tests their product; with
        // "10 %" and "25 %" the product is 0.025, below 0.05.
        if (scaleGraphCB.equals(e.getSource())) {
            // changed the print scale (print property 9 holds the graph scale)
            try {
                String str = scaleGraphCB.getSelectedItem().toString();
                // For "75 %" the trailing sign is cut and the trimmed "75" parses to 0.75; input
                // such as "7.5" or an empty string raises NumberFormatException.
                if (str.endsWith("%")) str = str.substring(0, str.length() - 1).trim(); //$NON-NLS-1$
                double gs = Integer.parseInt(str) / 100f;
                str = scaleViewCB.getSelectedItem().toString();
                if (str.endsWith("%")) str = str.substring(0, str.length() - 1).trim(); //$NON-NLS-1$
                double vs = Integer.parseInt(str) / 100f;
                // The version comparison is a plain string comparison, so on runtimes below
                // "1.4.0" a combined scale under 0.05 is refused and the box is reset to the scale
                // stored in print property 9.
                if (System.getProperty("java.version").compareTo("1.4.0") < 0 && ((gs * vs) < 0.05f)) {
                    scaleGraphCB.setSelectedItem((int) (((Double) graph.getPrintProperty(
                      9)).doubleValue() * 100) + " %"); //$NON-NLS-1$
                } else {
                    graph.setPrintProperty(9, gs);
                    preview.updatePages();
                }
            } catch (NumberFormatException ex) {
                System.out.println("invalid input"); //$NON-NLS-1$
                // On unparsable input the box is reset from property 9, which is cast to Double,
                // so that property must hold a Double whenever this branch runs.
                scaleGraphCB.setSelectedItem((int) (((Double) graph.getPrintProperty(
                  9)).doubleValue() * 100) + " %"); //$NON-NLS-1$
            }
        } else if (scaleViewCB.equals(e.getSource())) {
            // changed the view scale
            try {
                String str = scaleGraphCB.getSelectedItem().toString();
                if (str.endsWith("%")) str = str.substring(0, str.length() - 1).trim(); //$NON-NLS-1$
                double gs = Integer.parseInt(str) / 100f;
                str = scaleViewCB.getSelectedItem().toString();
                if (str.endsWith("%")) str = str.substring(0, str.length() - 1).trim(); //$NON-NLS-1$
                double vs = Integer.parseInt(str) / 100f;
                if (System.getProperty("java.version").compareTo("1.4.0") < 0 && ((gs * vs) < 0.05f)) {
                    scaleViewCB.setSelectedItem((int) (preview.getViewScale() * 100) + " %"); //$NON-NLS-1$
                } else {
                    // The view string is parsed again here; it was already validated above, so
                    // this parse cannot fail at this point.
                    preview.setViewScale(Integer.parseInt(str) / 100f);
                }
            } catch (NumberFormatException ex) {
                System.out.println("invalid input"); //$NON-NLS-1$
                // The reset text is truncated to an integer percent, so a view scale of 0.125
                // shows as "12 %".
                scaleViewCB.setSelectedItem((int) (preview.getViewScale() * 100) + " %"); //$NON-NLS-1$
            }
        } else if (printerSetupBT.equals(e.getSource())) { // open the printer dialog
            graph.showPrintDialog();
            // The printer dialog may take focus away, so this dialog is raised again afterwards.
            toFront();
        } else if (pageSetupBT.equals(e.getSource())) { // open the page dialog
            graph.showPageDialog();
            // A new page format changes the page split, so the preview is rebuilt before the
            // dialog is brought back to the front.
            preview.updatePages();
            toFront();
        } else if (printBT.equals(e.getSource())) { // print the graph
            performPrint();
        } else if (e.getSource().equals(cancelBT)) {
            performCancel();
        }
    }

    /**
     * This method sends the graph to the printer.
     */
    protected void performPrint() {
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The cursor is restored only on success; after a PrinterException the wait cursor
            // stays and the dialog remains open.
            graph.printGraph();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            hide();
        } catch (final PrinterException e) {
            final Thread thread = Thread.currentThread();
            // The printing failure is passed to the current thread's uncaught exception handler
            // rather than rethrown, so actionPerformed returns normally.
            thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
        }
    }

    /**
     * This method cancels this dialog.
     */
    protected void performCancel() {
        hide();
    }

    /**
     * This method hides this dialog.
     */
    public void hide() {
        super.hide();
    }

    /**
     * This method packs the dialog, limits its size to 600x400 and shows it on 100/70.
     */
    public void show() {
        preview.updatePages();
        pack();
        setLocation(100, 70);
        // Either dimension beyond its limit resets both to exactly 600 by 400, so a dialog 700
        // wide and 300 high becomes 600 by 400.
        if (getSize().height > 400 || getSize().width > 600) setSize(600, 400);
        super.show();
    }

}
