// Stands in for the image editor of Jerry Huxtable's application framework (no registry serves
// it): shows image documents as internal frames of a desktop in the given container, under a tool
// bar of edits done with the jhlabs filters (turn, flip, grey, invert, blur, sharpen) on the
// active document.
package com.jhlabs.ie;

import com.jhlabs.app.Document;
import com.jhlabs.app.DocumentWindow;
import com.jhlabs.image.FlipFilter;
import com.jhlabs.image.GaussianFilter;
import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.InvertFilter;
import com.jhlabs.image.SharpenFilter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JToolBar;

public class CompositionApplication {

    private final JDesktopPane _desktop = new JDesktopPane();
    private final List<DocumentWindow> _windows = new ArrayList<>();
    private DocumentWindow _active;
    private boolean _exitOnQuit = true;
    private boolean _tidyWindows = true;

    public CompositionApplication(Container container) {
        final JToolBar tools = new JToolBar();
        tools.setFloatable(false);
        tool(tools, "\u21B6", "Turn left", new FlipFilter(FlipFilter.FLIP_90CCW));
        tool(tools, "\u21B7", "Turn right", new FlipFilter(FlipFilter.FLIP_90CW));
        tool(tools, "\u2194", "Flip horizontally", new FlipFilter(FlipFilter.FLIP_H));
        tool(tools, "\u2195", "Flip vertically", new FlipFilter(FlipFilter.FLIP_V));
        tool(tools, "Grey", "Greyscale", new GrayscaleFilter());
        tool(tools, "Invert", "Invert colours", new InvertFilter());
        tool(tools, "Blur", "Blur", new GaussianFilter(3f));
        tool(tools, "Sharpen", "Sharpen", new SharpenFilter());
        container.setLayout(new BorderLayout());
        container.add(tools, BorderLayout.NORTH);
        container.add(_desktop, BorderLayout.CENTER);
    }

    private void tool(JToolBar tools, String text, String tip, final BufferedImageOp filter) {
        final JButton button = new JButton(text);
        button.setToolTipText(tip);
        button.addActionListener(e -> apply(filter));
        tools.add(button);
    }

    private void apply(BufferedImageOp filter) {
        if (_active == null || _active.getDocument().getImage() == null) {
            return;
        }
        final Document document = _active.getDocument();
        document.setImage(filter.filter(document.getImage(), null), true);
        _active.imageChanged();
        fit(_active);
    }

    public void setExitOnQuit(boolean exitOnQuit) {
        _exitOnQuit = exitOnQuit;
    }

    /** Whether new windows are placed one below the other rather than where they fall. */
    public void tidyWindows(boolean tidy) {
        _tidyWindows = tidy;
    }

    public Document readDocument(File file) throws IOException {
        final BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
        return new Document(image);
    }

    /** Makes a window for the document, at the bounds if given, and shows it if asked. */
    public DocumentWindow makeWindow(Document document, Rectangle bounds, boolean visible) {
        final DocumentWindow window = new DocumentWindow(document);
        if (bounds != null) {
            window.getInternalFrame().setBounds(bounds);
        } else if (_tidyWindows) {
            window.getInternalFrame().setLocation(24 * _windows.size(), 24 * _windows.size());
        }
        _windows.add(window);
        _desktop.add(window.getInternalFrame());
        window.getInternalFrame().setVisible(visible);
        fit(window);
        return window;
    }

    private void fit(DocumentWindow window) {
        if (!window.getInternalFrame().isMaximum()) {
            window.getInternalFrame().pack();
        }
        _desktop.setPreferredSize(window.getInternalFrame().getPreferredSize());
        _desktop.revalidate();
    }

    public void activateWindow(DocumentWindow window) {
        _active = window;
        try {
            window.getInternalFrame().setSelected(true);
        } catch (PropertyVetoException e) {
            // stays unselected
        }
        window.getInternalFrame().toFront();
    }

    /** Closes the window; its document's changes are dropped (asking is for a standalone editor). */
    public void closeWindow(DocumentWindow window, boolean ask) {
        _windows.remove(window);
        if (_active == window) {
            _active = null;
        }
        window.getInternalFrame().dispose();
        _desktop.remove(window.getInternalFrame());
        _desktop.repaint();
    }

    public void doQuit() {
        for (DocumentWindow window : new ArrayList<>(_windows)) {
            closeWindow(window, false);
        }
        if (_exitOnQuit) {
            System.exit(0);
        }
    }
}
