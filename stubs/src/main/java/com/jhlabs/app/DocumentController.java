// Stands in for the document controller of Jerry Huxtable's application framework (no registry
// serves it): saves a document's image to its file in the format the file name ends with, or
// reverts it to the file's content; windows showing it are told.
package com.jhlabs.app;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class DocumentController {

    private final List<Runnable> _listeners = new CopyOnWriteArrayList<>();

    /** Runs the listener whenever a document of this controller is reverted. */
    public void addChangeListener(Runnable listener) {
        _listeners.add(listener);
    }

    public void doSave(Document document) throws IOException {
        final File file = document.getFile();
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final String format = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "png";
        BufferedImage image = document.getImage();
        if (!ImageIO.write(image, format, file)) {
            // formats without alpha (e.g. JPEG) need an RGB image
            final BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            image = rgb;
            if (!ImageIO.write(image, format, file)) {
                throw new IOException("No writer for image format " + format);
            }
        }
        document.setImage(document.getImage(), false);
    }

    public void revertDocument(Document document) {
        try {
            final BufferedImage image = ImageIO.read(document.getFile());
            if (image != null) {
                document.setImage(image, false);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + document.getFile() + " - " + e, e);
        }
        for (Runnable listener : _listeners) {
            listener.run();
        }
    }
}
