/*
 * Embeds the imported CompositionApplication image editor in a Swing panel and edits a temporary
 * file copy of the media picture. getComponent creates the editor and has to come before load,
 * which copies the media bytes into a new temp file, opens it in one fixed, maximized internal
 * window and injects a modification context. store saves the document to the temp file and streams
 * that file back through the accessor, and drop reverts the document. tearDown quits the editor
 * and deletes the temp file.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import com.jhlabs.app.AppInternalFrame;
import com.jhlabs.app.Document;
import com.jhlabs.app.DocumentWindow;
import com.jhlabs.ie.CompositionApplication;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.gui.applications.ModificationContext;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.gui.CMSDialog;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Image editor implementation.
 */
class ImageEditorApplication extends AbstractPictureApplication implements Modifiable, EnhancedEditor {

    public static PictureApplicationType<ImageEditorApplication> TYPE = new PictureApplicationType<ImageEditorApplication>() {
        @Override
        public ImageEditorApplication create(PictureAccessor accessor) {
            return new ImageEditorApplication(accessor);
        }
    };

    private PictureAccessor _accessor;
    private JScrollPane _component;
    private CompositionApplication _application;
    private Document _document;
    private File _tmpFile;
    private DocumentWindow _window;

    ImageEditorApplication(PictureAccessor accessor) {
        _accessor = accessor;
        addAspect(Modifiable.TYPE, this);
        addAspect(EnhancedEditor.TYPE, this);
    }

    @Override
    public void load(final PictureAccessor accessor) {
        // Runs against the previous accessor before it is replaced, closing the old window and
        // deleting the old temp file. On the first load, that is the accessor given to the
        // constructor.
        cleanup();

        _accessor = accessor;

        // The temp file is named after the media file name, and a fresh one is made on every load.
        _tmpFile = FileUtilities.createTempFile(_accessor.getFileName());
        // Acts as a backstop, since cleanup and tearDown normally delete the file themselves.
        _tmpFile.deleteOnExit();
        try {
            InputStream in = _accessor.read();
            // When read returns null, nothing is copied and the editor still reads whatever the
            // temp file holds.
            if (in != null) {
                try {
                    FileOutputStream out = new FileOutputStream(_tmpFile);
                    try {
                        IoUtil.copyStream(in, out);
                    } finally {
                        IoUtil.safeClose(out);
                    }
                } finally {
                    IoUtil.safeClose(in);
                }
            }

            // Needs the editor that getComponent creates.
            _document = _application.readDocument(_tmpFile);
            // Binds the document to the temp file, so doSave in store writes there.
            _document.setFile(_tmpFile);
            _document.setTitle(_accessor.getFileName());

            _window = _application.makeWindow(_document, null, true);
            AppInternalFrame internal = _window.getInternalFrame();
            try {
                // A vetoed maximize is ignored and the frame simply stays at its size.
                internal.setMaximum(true);
            } catch (PropertyVetoException e) {
                // ignore
            }
            // The window can't be maximized, closed, resized or iconified, so the single document
            // stays fixed in the panel.
            internal.setMaximizable(false);
            internal.setClosable(false);
            internal.setResizable(false);
            internal.setIconifiable(false);

            _application.activateWindow(_window);
        } catch (IOException e) {
            // On a read failure, a localized error dialog is shown over the scroll pane and a
            // warning is logged. The context below is still injected.
            final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(_accessor.getMedia().getProject().getUserService());
            LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
            CMSDialog.showErrorDialog(_component, localizationAgent.getMessage("fs-resource.fs.client.gui.media.picture.ImageEditorApplication_ImageLoadingFailure"), e);
            Logging.logWarning("Failed to load image", e, ImageEditorApplication.class);
        }

        // Injected after loading whether or not loading succeeded.
        _accessor.inject(new ImageEditorModificationContext());
    }

    @Override
    public JComponent getComponent() {
        if (_component == null) {
            // Before the editor is created, the non-MDI switch is set as a JVM-wide system
            // property, so it also applies to anything else that reads it.
            JPanel panel = new JPanel(new BorderLayout());

            // run the editor in non-MDI mode
            System.setProperty("application.isMDI", "false");

            _application = new CompositionApplication(panel);
            // Quitting the editor must not exit the JVM, since tearDown calls doQuit.
            _application.setExitOnQuit(false);
            _application.tidyWindows(false);

            _component = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
        return _component;
    }

    @Override
    public void tearDown() {
        _accessor.inject(null);
        _component.removeAll();
        _component = null;
        _window = null;
        _document = null;
        _application.doQuit();
        _application = null;

        if (_tmpFile != null) {
            FileUtilities.deleteTree(_tmpFile);
            _tmpFile = null;
        }
    }

    /**
     * Detaches the context first, then closes the window without further prompting and deletes the
     * temp file. The editor itself stays alive for the next load.
     */
    private void cleanup() {
        // disable modification context on cleanup
        _accessor.inject(null);

        if (_application != null && _window != null) {
            _application.closeWindow(_window, false);
        }
        _document = null;

        if (_tmpFile != null) {
            FileUtilities.deleteTree(_tmpFile);
            _tmpFile = null;
        }
    }

    @Override
    public boolean isModified() {
        // Relies on the editor document's changed flag, so before a document is loaded this is
        // false.
        return _document != null && _document.isChanged();
    }

    @Override
    public void store() {
        try {
            // The document is saved into the temp file first, and the file length is read
            // afterwards, so the accessor gets the complete saved size.
            _document.getController().doSave(_document);
            FileInputStream in = new FileInputStream(_tmpFile);
            try {
                _accessor.write(in, _tmpFile.length());
            } finally {
                IoUtil.safeClose(in);
            }
        } catch (IOException e) {
            final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(_accessor.getMedia().getProject().getUserService());
            LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
            CMSDialog.showErrorDialog(_component, localizationAgent.getMessage("fs-resource.fs.client.gui.media.picture.ImageEditorApplication_ImageSavingFailure"), e);
            Logging.logWarning("Failed to save image", e, ImageEditorApplication.class);
        }
    }

    @Override
    public void drop() {
        // Reverting goes through the editor's controller, which uses the document's bound temp
        // file.
        _document.getController().revertDocument(_document);
    }

    private class ImageEditorModificationContext implements ModificationContext {

        @Override
        public boolean canModify() {
            // Unlike the crop context, which checks the media lock, this one checks only the
            // accessor's read-only flag.
            return !_accessor.isReadOnly();
        }

        @Override
        public void save() {
            ImageEditorApplication.this.store();
        }

        @Override
        public boolean supportsModifyState() {
            return true;
        }

        @Override
        public boolean isModified() {
            return ImageEditorApplication.this.isModified();
        }
    }
}
