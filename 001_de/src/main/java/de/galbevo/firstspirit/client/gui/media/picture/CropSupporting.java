package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Interface for picture applications that support cropping.
 */
public interface CropSupporting extends Modifiable {

    /**
     * Key for looking this aspect up with getAspect.
     */
    AspectType<CropSupporting> TYPE = new AspectType<CropSupporting>() {
    };

    /**
     * Returns true if the cropping action is enabled.
     *
     * @return The cropping state.
     */
    boolean isCropEnabled();

    /**
     * Returns the fit selection to resolution state.
     *
     * @return The fit selection to resolution state.
     */
    boolean isFitSelectionToResolutionEnabled();

    /**
     * Returns true if the selection is valid.
     *
     * @return True if the selection is valid.
     */
    boolean isSelectionValid();

    /**
     * Fits the selection to the resolution size.
     */
    void fitSelectionToResolution();

    /**
     * Rotates the image left.
     */
    void rotateLeft();

    /**
     * Rotates the image right.
     */
    void rotateRight();

    /**
     * Flips the image horizontally.
     */
    void flipHoriztontal();

    /**
     * Flips the image vertically.
     */
    void flipVertical();

    /**
     * Add a selection listener.
     *
     * @param listener The listener.
     */
    void addSelectionListener(SelectionListener listener);

    /**
     * Removes the registered selection listener.
     *
     * @param listener The listener.
     */
    void removeSelectionListener(SelectionListener listener);
}
