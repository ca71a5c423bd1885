package de.galbevo.common.gui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Ein spezielles {@link JComboBox}, dessen gemeldete Breite außerhalb des Layouts
 * mindestens der bevorzugten Breite entspricht (höchstens der Bildschirmbreite),
 * damit das Popup auch lange Einträge vollständig zeigt.
 */
public class WideComboBox extends JComboBox {

    /** Serial. */
    private static final long serialVersionUID = 825485851200161402L;

    /** Wahr, wenn gerade gelayoutet wird. */
    private boolean layingOut;

    /**
     * Ctor.
     */
    public WideComboBox() {
        super();
        // A heavyweight popup can reach past the parent window, which a wide popup needs.
        setLightWeightPopupEnabled(false);
    }

    /**
     * Ctor.
     *
     * @param model ComboBoxModel.
     */
    public WideComboBox(ComboBoxModel model) {
        super(model);
        setLightWeightPopupEnabled(false);
    }

    /**
     * Ctor.
     *
     * @param items Array von Objekten.
     */
    public WideComboBox(Object[] items) {
        super(items);
        setLightWeightPopupEnabled(false);
    }

    /**
     * Ctor.
     *
     * @param items Vector von Objekten.
     */
    public WideComboBox(Vector<?> items) {
        super(items);
        setLightWeightPopupEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doLayout() {
        try {
            // During layout the real size is reported, so the child components keep the true
            // bounds.
            layingOut = true;
            super.doLayout();
        }
        finally {
            // This is reset in finally, so an exception in the layout does not leave the widened
            // size switched off.
            layingOut = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getSize() {
        Dimension dim = super.getSize();
        if (!layingOut) {
            // For example, a width of 100, a preferred width of 800 and a screen width of 1280
            // give 800.
            dim.width = Math.min(Math.max(dim.width, getPreferredSize().width),
                    Toolkit.getDefaultToolkit().getScreenSize().width);
        }
        return dim;
    }
    
    
    
    public static void main(String[] args) {
    	Runnable runnable = new Runnable() {
			@Override
			public void run() {
				JPanel panel = new JPanel(new GridLayout());
				panel.setPreferredSize(new Dimension(100, 20));
				WideComboBox comboBox = new WideComboBox(new Object[]{"A", "Abracadabra", "Oneofthebiggestlineseverseeninacomboboxthatpromisestobeassmallaspossiblebutopenaswideaspossible"});
				panel.add(comboBox);
				JFrame frame = new JFrame();
				frame.add(panel);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.pack();
				frame.setVisible(true);
			}
		};
		SwingUtilities.invokeLater(runnable);
	}
}
