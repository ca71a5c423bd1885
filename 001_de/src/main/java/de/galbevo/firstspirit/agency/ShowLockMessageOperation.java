package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

/**
 * Tells the user that an element could not be locked.
 */
public interface ShowLockMessageOperation {

    /**
     * The key under which this operation is fetched from an OperationAgent.
     */
    OperationType<ShowLockMessageOperation> TYPE = new OperationType<ShowLockMessageOperation>() {};

    /**
     * @param element the element that could not be locked, may be {@code null}
     */
    void setLockedElement(GuiStoreElement element);

    /**
     * The exception names the user holding the lock.
     */
    void setLockException(LockException exception);

    void perform();
}
