/*
 * Shows a media picture in a crop panel inside a scroll pane, scales it down to fit the viewport,
 * and forwards rotate, flip, selection and store requests to the panel. getComponent creates the
 * panel and loads the picture, and load can only follow it, since updatePanel calls into the
 * panel. Selection listeners added before the panel exists are kept in a queue and attached when
 * it is built. tearDown detaches the context and listeners and nulls every reference.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.common.io.IoError;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.client.gui.applications.ModificationContext;
import de.galbevo.firstspirit.client.gui.picture.PictureCropPanel;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.store.access.mediastore.PictureCropImage;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class CropApplication extends AbstractPictureApplication implements Scalable, CropSupporting {

    /**
     * Factory that the application type uses to create a crop application for an accessor.
     */
    public static final PictureApplicationType<CropApplication> TYPE = new PictureApplicationType<CropApplication>() {
        @Override
        public CropApplication create(PictureAccessor accessor) {
            return new CropApplication(accessor);
        }
    };

    private PictureAccessor _accessor;
    private WheelingScrollPane _component;
    private PictureCropPanel _cropPanel;
    /**
     * Auto-fit starts enabled, and while it is on, resizes and rotations recompute the scale.
     */
    private boolean _autoFit = true;
    private float _scaleFactor = 1.0f;
    /**
     * Created on the first add, so null means no listeners. The concurrent queue lets the fire
     * loop iterate while listeners are added or removed.
     */
    private ConcurrentLinkedQueue<ScaleListener> _scaleListeners;
    /**
     * Kept so that listeners registered before the panel exists can be attached to it in
     * getComponent.
     */
    private ConcurrentLinkedQueue<SelectionListener> _selectionListeners;

    public CropApplication(final PictureAccessor accessor) {
        _accessor = accessor;
        // The instance registers itself under each of its three aspect types, so aspect lookups
        // return this object.
        addAspect(Scalable.TYPE, this);
        addAspect(Modifiable.TYPE, this);
        addAspect(CropSupporting.TYPE, this);
    }

    @Override
    public void load(PictureAccessor accessor) {
        _accessor = accessor;
        // From now on, the accessor's save and modified queries go through this application.
        _accessor.inject(new CropModificationContext());

        updatePanel();
        autoFit();
    }

    private void updatePanel() {
        try {
            final Media media = _accessor.getMedia();
            // Picks the picture for the accessor's language and wraps it at the accessor's
            // resolution. An unsupported image type is rethrown as the unchecked IoError.
            final Picture picture = media.getPicture(_accessor.getLanguage());
            PictureCropImage cropImage = PictureCropImage.of(media, picture, _accessor.getResolution());
            _cropPanel.load(cropImage);
        } catch (UnsupportedImageTypeException e) {
            throw new IoError(e);
        }

    }

    @Override
    public JComponent getComponent() {
        if (_component == null) {
            _cropPanel = new PictureCropPanel();
            // Attaches the listeners that were queued while there was no panel.
            if (_selectionListeners != null) {
                for (SelectionListener selectionListener : _selectionListeners) {
                    _cropPanel.addSelectionListener(selectionListener);
                }
            }

            // The picture is loaded before the scroll pane exists, so autoFit cannot run here,
            // because getFitFactor reads the pane's viewport.
            updatePanel();

            _component = new WheelingScrollPane(_cropPanel.getComponent(),
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            _component.getHorizontalScrollBar().setUnitIncrement(15);
            _component.getVerticalScrollBar().setUnitIncrement(15);
            _component.setWheelScrollingEnabled(false);
            _component.setBorder(BorderFactory.createEmptyBorder());

            // Refits on every resize, and does nothing if auto-fit is off.
            _component.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    autoFit();
                }
            });

            // Deferred through the event queue so that the first fit runs after the current event
            // work, when the new pane can have been given a size.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    autoFit();
                }
            });
        }

        return _component;
    }

    @Override
    public void tearDown() {
        _accessor.inject(null);
        // The context is detached first, so the accessor stops calling into this object while its
        // references are being cleared.
        _component.removeAll();
        _component = null;
        // Listeners are removed from the panel before the panel reference is dropped.
        if (_selectionListeners != null) {
            for (SelectionListener selectionListener : _selectionListeners) {
                _cropPanel.removeSelectionListener(selectionListener);
            }
            _selectionListeners = null;
        }
        _cropPanel = null;
        if (_scaleListeners != null) {
            _scaleListeners.clear();
            _scaleListeners = null;
        }
        _accessor = null;
    }

    /**
     * Only ever shrinks the image. For example, a 508x308 viewport and a 1000x600 image give
     * min(500/1000, 300/600) = 0.5, while a 200x100 image gives min(2.5, 3.0) = 2.5, which is
     * capped to 1.
     */
    private void autoFit() {
        if (_autoFit && _cropPanel != null) {
            final Dimension imageSize = _cropPanel.getImageSize();
            final float fitFactor = getFitFactor(imageSize.width, imageSize.height);
            final float autoFitFactor = fitFactor < 1f ? fitFactor : 1f;
            // Scale listeners are notified only when the factor actually changes.
            if (autoFitFactor != _scaleFactor) {
                setScaleFactor(autoFitFactor);
                fireScaleFactorChanged();
            }
        }
    }

    private float getFitFactor(final int imgWidth, final int imgHeight) {
        final Dimension viewSize = _component.getViewport().getSize();
        // Subtracts 8 pixels from each viewport side before dividing, and float division means a
        // zero image size gives infinity instead of throwing.
        final float xFactor = (float) (viewSize.width - 8) / imgWidth;
        final float yFactor = (float) (viewSize.height - 8) / imgHeight;
        return Math.min(xFactor, yFactor);
    }

    @Override
    public float getScaleFactor() {
        return _scaleFactor;
    }

    @Override
    public void setScaleFactor(final float factor) {
        // The field updates at once and the panel updates later on the event thread. Scale
        // listeners are not fired here; only autoFit fires them.
        _scaleFactor = factor;
        if (_cropPanel != null) {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _cropPanel.setScaleFactor(factor);
                }
            });
        }
    }

    @Override
    public boolean isAutoFitEnabled() {
        return _autoFit;
    }

    @Override
    public void setAutoFitEnabled(boolean value) {
        _autoFit = value;
        autoFit();
    }

    @Override
    public void addScaleListener(final ScaleListener listener) {
        if (_scaleListeners == null) {
            _scaleListeners = new ConcurrentLinkedQueue<ScaleListener>();
        }

        _scaleListeners.add(listener);
    }

    @Override
    public void removeScaleListener(final ScaleListener listener) {
        if (_scaleListeners != null) {
            _scaleListeners.remove(listener);
        }
    }

    private void fireScaleFactorChanged() {
        if (_scaleListeners != null) {
            for (ScaleListener scaleListener : _scaleListeners) {
                scaleListener.onScaleFactorChanged(_scaleFactor);
            }
        }
    }


    @Override
    public boolean isCropEnabled() {
        // Cropping depends on the media's lock state, the same check that canModify uses.
        return _accessor.getMedia().isLocked();
    }


    @Override
    public boolean isFitSelectionToResolutionEnabled() {
        // The full-size fit is offered only when cropping is enabled and the panel reports
        // full-size support.
        return isCropEnabled() && _cropPanel != null && _cropPanel.isFullSizeEnabled();
    }

    @Override
    public boolean isSelectionValid() {
        return _cropPanel != null && _cropPanel.isSelectionValid();
    }

    @Override
    public void fitSelectionToResolution() {
        if (_cropPanel != null) {
            _cropPanel.fitSelectionToResolution();
        }
    }

    @Override
    public void rotateLeft() {
        if (_cropPanel != null) {
            _cropPanel.rotateLeft();
            // Refits after rotating, because the panel's image size is read again and may have
            // changed.
            autoFit();
        }
    }

    @Override
    public void rotateRight() {
        if (_cropPanel != null) {
            _cropPanel.rotateRight();
            autoFit();
        }
    }

    @Override
    public void flipHoriztontal() {
        if (_cropPanel != null) {
            // Flips do not refit, unlike rotations.
            _cropPanel.flipHorizontal();
        }
    }

    @Override
    public void flipVertical() {
        if (_cropPanel != null) {
            _cropPanel.flipVertical();
        }
    }

    @Override
    public void addSelectionListener(final SelectionListener listener) {
        if (_selectionListeners == null) {
            _selectionListeners = new ConcurrentLinkedQueue<SelectionListener>();
        }
        // The listener is always stored so that a panel built later gets it, and it is also
        // attached now if a panel already exists.
        _selectionListeners.add(listener);

        if (_cropPanel != null) {
            _cropPanel.addSelectionListener(listener);
        }
    }

    @Override
    public void removeSelectionListener(final SelectionListener listener) {
        if (_selectionListeners != null) {
            _selectionListeners.remove(listener);
        }
        if (_cropPanel != null) {
            _cropPanel.removeSelectionListener(listener);
        }
    }

    @Override
    public boolean isModified() {
        // Reports a change only when the panel has edits and its selection is valid, so an invalid
        // selection never counts as modified.
        return _cropPanel != null &&_cropPanel.isModified() && _cropPanel.isSelectionValid();
    }

    @Override
    public void store() {
        if (_cropPanel != null) {
            _cropPanel.store();
        }

        // onModification is called even when there is no panel and nothing was stored.
        _accessor.onModification();
    }

    @Override
    public void drop() {
        // Discards panel edits by reloading the picture from the media.
        updatePanel();
    }

    private class CropModificationContext implements ModificationContext {

        @Override
        public boolean canModify() {
            return _accessor.getMedia().isLocked();
        }

        @Override
        public void save() {
            CropApplication.this.store();
        }

        @Override
        public boolean supportsModifyState() {
            // Reports no modify-state support, although isModified below still delegates to the
            // application.
            return false;
        }

        @Override
        public boolean isModified() {
            return CropApplication.this.isModified();
        }
    }
}
