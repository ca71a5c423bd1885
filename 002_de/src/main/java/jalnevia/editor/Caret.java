package jalnevia.editor;

import jalnevia.view.Constants;
import jalnevia.view.Position;
import jalnevia.view.PositionTracker;
import jalnevia.view.UpdateManager;
import jalnevia.view.ViewKit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Manages the caret of an {@link Editor editor}.
 * The Caret is a client of the update manager. Whenever a position is
 * set for the caret, an {@link UpdateManager.Client.ClientEvent update event}
 * is queued, which notifies the caret listeners about the move.
 */
public class Caret implements UpdateManager.Client, PositionTracker.Container {

	/** The editor engine. */
	EditorEngine m_engine;

	/** The editor who is owner of the caret. */
	Editor m_owner;

	/** The list of caret listeners. */
	protected List m_caretListeners = new ArrayList();

	/** True, if the Caret sent an update event. */
	protected boolean m_update;

	/** The current position. */
	protected Position m_pos;

	/** The pending position. */
	protected Position m_pendingPos;

	Node[] m_currentPath;
	int m_currentPathLen;

	/** Creates a caret working on the source tree of the specified engine.
	 * @param engine The editor engine.
	 */
	public Caret(EditorEngine engine) {
		setEngine(engine);
	}

	/** Sets the engine.
	 * @param e The new engine.
	 */
	public void setEngine(EditorEngine e) {
		if (m_engine == e) return;
		// Drops both positions before changing engines, so a position from the old engine is never
		// kept.
		clear();
		if (m_engine != null) {
			m_engine.getUndoManager().removeCaretClient(this);
			m_engine.getPositionTracker().removeContainer(this);
		}
		m_engine = e;
		if (m_engine != null) {
			m_engine.getUndoManager().addCaretClient(this);
			m_engine.getPositionTracker().addContainer(this);
		}
	}

	/** Sets the owner of the caret.
	 * The element UIs of the previous owner are released from the caret,
	 * those of the new owner are notified about the current position.
	 * @param e The editor.
	 */
	public void setOwner(Editor e) {
		if (m_owner == e) return;
		if (m_owner != null) handleCaret(m_owner, null);
		m_owner = e;
		if (m_owner != null) handleCaret(m_owner, m_pos);
	}

	/** Returns the owner.
	 * @return The editor.
	 */
	public Editor getOwner() {
		return m_owner;
	}

	protected void clear() {
		m_pos = m_pendingPos = null;
		if (m_owner != null) handleCaret(m_owner, null);
	}

	/** Aligns the caret insertion point to the specified view kit view. */
	protected void align(ViewKit v) {
		if (m_pos != null && !m_pos.isAligned(v)) {
			m_pos = v.alignVisiblePosition(m_pos);
		}
	}

	private void updateElementUI(Editor ed, Element e, Position pos) {
		ElementEditorUI eui = ed.getEditorUI(e);
		if (eui.handleCaret(this, e, pos)) eui.update();
	}

	private void updateGlobalUIs(Editor ed, Element e, Position pos) {
		Iterator i = ed.getGlobalUIs().iterator();
		while (i.hasNext()) {
			ElementEditorUI eui = (ElementEditorUI)i.next();
			if (eui.handleCaret(this, e, pos)) eui.update();
		}
	}

	/** Notifies the element UIs that leave the caret's node path and those
	 * that enter the new node path of the caret. */
	private void handleCaret(Editor ed, Position to) {
		int top = 0;
		Node[] path = null;
		int pathLen = 0;
		Element te = null;
		if (to != null) {
			path = to.getNodePath().getPath();
			pathLen = path.length;
			// When the position has component 1 set, the last node of the path is not counted, so
			// its element UI is not notified.
			if (to.isSet(1)) pathLen--;
		}
		if (m_currentPath != null) {
			// Finds the innermost element of the old path; index 0 is never examined, so the root
			// alone never sets it.
			for (int i = m_currentPath.length; --i > 0;) {
				if (m_currentPath[i].getNodeType() == Node.ELEMENT_NODE) {
				    te = (Element)m_currentPath[i];
				    break;
				}
			}
			if (path != null) {
				// Counts the common prefix of the old and new paths by identity; UIs of the shared
				// ancestors stay attached and are not notified again.
				for ( ; top < pathLen && top < m_currentPathLen
					&& path[top] == m_currentPath[top]; top++);
			}
			// Elements that leave the path are released innermost first, before any element of the
			// new path is notified.
			for (int i = m_currentPathLen; --i >= top;) {
				Node n = m_currentPath[i];
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					updateElementUI(ed, (Element)n, null);
				}
			}
		}
		if (path != null) {
			for (int i = pathLen; --i >= top;)  {
				Node n = path[i];
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					updateElementUI(ed, (Element)n, to);
				}
			}
			// Global UIs are notified only when the target element differs from the innermost
			// element of the old path, so a move within one element does not notify them again.
			if (to.getElement() != null &&
				(te == null || te != to.getElement())) {
				updateGlobalUIs(ed, to.getElement(), to);
			}
		}
		// Only the first m_currentPathLen entries are in effect; the array may hold one more node
		// than that.
		m_currentPath = path;
		m_currentPathLen = pathLen;
	}

	/** Sets the caret insertion position.
	 * @param pos The location in the model. If the engine rejects it,
	 *   nothing is changed.
	 */
	public synchronized void setCaretPosition(Position pos) {
		if ((pos = m_engine.checkPosition(pos)) == null) return;
		// Element UIs are notified right away, but listeners only learn of the move when the
		// update manager runs doUpdate.
		if (m_owner != null) handleCaret(m_owner, pos);
		m_pendingPos = pos;
		update();
		if (m_owner != null) m_owner.update(Constants.UPDATE_PAINT);
	}

	class CaretEvent extends UpdateManager.Client.ClientEvent {

		Position m_oldPos;
		Position m_newPos;

		public CaretEvent(Position oldPos, Position newPos,
			UpdateManager.Client.ClientEvent next) {
			super(next);
			m_oldPos = oldPos;
			m_newPos = newPos;
		}

		protected void process() {
			for (int i = 0; i < m_caretListeners.size(); i++) {
				((CaretListener)m_caretListeners.get(i)).
					caretMoved(m_oldPos, m_newPos);
			}
		}
	}

	public UpdateManager.Client.ClientEvent
		doUpdate(UpdateManager.Client.ClientEvent e) {
		// Events are chained onto the given one. The pending position becomes current, and the
		// flag is cleared so the next move queues a new update.
		e = new CaretEvent(m_pos, m_pendingPos, e);
		m_pos = m_pendingPos;
		m_pendingPos = null;
		m_update = false;
		return e;
	}

	private void update() {
		// At most one update is queued at a time; further moves before doUpdate only replace the
		// pending position.
		if (m_update) return;
		m_update = true;
		m_engine.getUpdateManager().update(this);
	}

	/** Returns the current location of the beginning of the caret. */
	public synchronized Position getCaretPosition() {
		// A position the engine no longer accepts falls back to offset 0 of the root node.
		if ((m_pos = m_engine.checkPosition(m_pos)) == null) {
			m_pos = new Position(m_engine.getRootNode(), 0);
		}
		return m_pos;
	}

	/**
	 * Returns the position the caret will have after the queued update, or the current one if none
	 * is queued.
	 */
	public synchronized Position getPendingCaretPosition() {
		return m_pendingPos != null ? m_pendingPos : m_pos;
	}

	/** Adds the specified listener to this caret.
	 * If the listener is already added, nothing is happened.
	 * @param l The listener.
	 */
	public void addCaretListener(CaretListener l) {
		if (m_caretListeners == null) m_caretListeners = new ArrayList();
		if (!m_caretListeners.contains(l)) m_caretListeners.add(l);
	}

	/** Removes the specified listener from this caret.
	 * If the listener is not added, nothing is happened.
	 * @param l The listener.
	 */
	public void removeCaretListener(CaretListener l) {
		if (m_caretListeners != null) m_caretListeners.remove(l);
	}

	/**
	 * Position 0 is the current position and position 1 the pending one; either may be null.
	 */
	public int positionCount() {
		return 2;
	}

	public Position getPosition(int i) {
		return i == 0 ? m_pos : m_pendingPos;
	}

	public void invalidate(int i, Node n, int offset, int len) {
	}
}
