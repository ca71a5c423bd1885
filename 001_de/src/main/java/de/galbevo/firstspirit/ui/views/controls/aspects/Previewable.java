/*
 * Aspect that reports whether a preview is possible and triggers one, given an int sk.
 */
package de.galbevo.firstspirit.ui.views.controls.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

public interface Previewable {
    public static final AspectType<Previewable> TYPE = new AspectType<Previewable>() {};

    boolean canPreview();

    void preview(int sk);
}
