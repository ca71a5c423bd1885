/*
 * Holds the state of the drag in progress in static fields shared across the client: the
 * transferable, the input event that started the drag, the active drag image handler and a drop
 * target decorator. Every method except saveDisposeDragImageHandler is synchronized on the class,
 * so reads and writes from different threads see one another. clear ends a drag by disposing the
 * handler and decorator and then dropping all four references.
 */
package de.galbevo.firstspirit.client.datatransfer;

import java.awt.HeadlessException;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

public final class DragInfo {
	private static Transferable _currentTransferable;
	private static InputEvent _triggerEvent;
	private static DragImageHandler _activeDragImageHandler;
	private static DropTargetDecorator _dropTargetDecorator;

	private DragInfo() {}

	public synchronized static Transferable getTransferable() {
		return _currentTransferable;
	}

	public synchronized static void setTransferable(final Transferable transferable) {
		_currentTransferable = transferable;
	}

	/**
	 * Returns only the runtime class of the stored transferable, or null when none is set, so
	 * callers can test the kind of data without touching it.
	 */
	public synchronized static Class<? extends Transferable> getTransferableInfo() {
		if (_currentTransferable == null) {
			return null;
		}
		return _currentTransferable.getClass();
	}

	public synchronized static void setTriggerInfo(final InputEvent triggerEvent) {
		_triggerEvent = triggerEvent;
	}

	public synchronized static InputEvent getTriggerInfo() {
		return _triggerEvent;
	}

	/**
	 * Yields 0, meaning no modifier bits, when no trigger event has been stored; getModifierExInfo
	 * below follows the same rule.
	 */
	public synchronized static int getModifierInfo() {
		return _triggerEvent == null ? 0 : _triggerEvent.getModifiers();
	}

	public synchronized static int getModifierExInfo() {
		return _triggerEvent == null ? 0 : _triggerEvent.getModifiersEx();
	}

	public synchronized static PointerInfo getPointerInfo() throws HeadlessException {
		return MouseInfo.getPointerInfo();
	}

	public synchronized static void setDragImageHandler(final DragImageHandler handler) {
		_activeDragImageHandler = handler;
	}

	public synchronized static DragImageHandler getDragImageHandler() {
		return _activeDragImageHandler;
	}

	public synchronized static DropTargetDecorator getDropTargetDecorator() {
		return _dropTargetDecorator;
	}

	public synchronized static void setDropTargetDecorator(final DropTargetDecorator dropTargetDecorator) {
		_dropTargetDecorator = dropTargetDecorator;
	}

	/**
	 * Disposes the handler and decorator but keeps both references, unlike clear, so the getters
	 * still return them afterwards.
	 */
	public static void saveDisposeDragImageHandler() {
		final DragImageHandler dragImageHandler = getDragImageHandler();
		if (dragImageHandler != null) {
			dragImageHandler.dispose();
		}
		if (_dropTargetDecorator != null) {
			_dropTargetDecorator.dispose();
		}
	}

	/**
	 * Each object is disposed before its reference is nulled, so its resources are released rather
	 * than just forgotten.
	 */
	public synchronized static void clear() {
		_currentTransferable = null;
		_triggerEvent = null;
		if (_activeDragImageHandler != null) {
			_activeDragImageHandler.dispose();
			_activeDragImageHandler = null;
		}
		if (_dropTargetDecorator != null) {
			_dropTargetDecorator.dispose();
			_dropTargetDecorator = null;
		}
	}
}
