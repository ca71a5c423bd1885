// Stands in for the document of Jerry Huxtable's application framework (no registry serves it):
// an image with the file it is kept in, a title and whether it was changed since loaded or saved.
package com.jhlabs.app;

import java.awt.image.BufferedImage;
import java.io.File;

public class Document {

    private final DocumentController _controller = new DocumentController();
    private BufferedImage _image;
    private File _file;
    private String _title;
    private boolean _changed;

    public Document(BufferedImage image) {
        _image = image;
    }

    public BufferedImage getImage() {
        return _image;
    }

    /** Sets the image, the document being changed if asked. */
    public void setImage(BufferedImage image, boolean changed) {
        _image = image;
        _changed = changed;
    }

    public File getFile() {
        return _file;
    }

    public void setFile(File file) {
        _file = file;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public boolean isChanged() {
        return _changed;
    }

    public DocumentController getController() {
        return _controller;
    }
}
