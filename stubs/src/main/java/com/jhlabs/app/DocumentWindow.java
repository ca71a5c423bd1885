// Stands in for the document window of Jerry Huxtable's application framework (no registry
// serves it): shows a document's image in an internal frame.
package com.jhlabs.app;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class DocumentWindow {

    private final Document _document;
    private final AppInternalFrame _frame;
    private final JComponent _view = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            final BufferedImage image = _document.getImage();
            if (image != null) {
                g.drawImage(image, 0, 0, null);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            final BufferedImage image = _document.getImage();
            return image != null ? new Dimension(image.getWidth(), image.getHeight()) : new Dimension();
        }
    };

    public DocumentWindow(Document document) {
        _document = document;
        _frame = new AppInternalFrame(document.getTitle());
        _frame.setContentPane(new JScrollPane(_view));
        _frame.pack();
        document.getController().addChangeListener(this::imageChanged);
    }

    public Document getDocument() {
        return _document;
    }

    public AppInternalFrame getInternalFrame() {
        return _frame;
    }

    /** Shows the document's image anew, after it was changed. */
    public void imageChanged() {
        _view.revalidate();
        _view.repaint();
    }
}
