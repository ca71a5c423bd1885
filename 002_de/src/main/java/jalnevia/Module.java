/*
 * Lets a module add entries to a style sheet and set up an editor engine.
 */
package jalnevia;

import jalnevia.editor.EditorEngine;
import jalnevia.view.StyleSheet;

public interface Module {
 
	void initializeStyles(StyleSheet sheet);
	void initializeEditor(EditorEngine engine );
	
}
