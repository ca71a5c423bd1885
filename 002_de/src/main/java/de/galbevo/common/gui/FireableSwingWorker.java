package de.galbevo.common.gui;

import javax.swing.SwingWorker;

/**
 * Swing worker whose property change events may also be fired by its users.
 *
 * @param <T> result type
 * @param <V> type of the published chunks
 */
public abstract class FireableSwingWorker<T, V> extends SwingWorker<T, V> {
}
