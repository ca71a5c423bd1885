package jalnevia.editor;

import jalnevia.view.Position;

/** An interface to listen to {@link Caret caret} updates.
 * CaretListener's may be added to a {@link Caret} and will then receive
 * update events according to the Caret.
 */
public interface CaretListener {

	/** Fired when the caret was moved to a new position.
	 * @param oldPos The old position.
	 * @param newPos The new location of the caret.
	 */
	public void caretMoved(Position oldPos, Position newPos);
}
