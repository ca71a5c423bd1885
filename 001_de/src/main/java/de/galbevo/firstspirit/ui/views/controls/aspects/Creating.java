/*
 * Aspect offering creation: canCreate gates it, icon, text and description present it, and create
 * performs it.
 */
package de.galbevo.firstspirit.ui.views.controls.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import javax.swing.Icon;

public interface Creating {
    public static final AspectType<Creating> TYPE = new AspectType<Creating>() {};

    boolean canCreate();

    Icon getIcon();

    String getText();

    String getDescription();

    void create();
}
