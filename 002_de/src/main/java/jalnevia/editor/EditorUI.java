package jalnevia.editor;

import jalnevia.view.ViewHost;

import javax.swing.Action;

/**
 * A view host that also holds the editor it belongs to and a table of actions looked up by name.
 */
public interface EditorUI extends ViewHost {

/*
 * Get editor relative to ui
 */

   public Editor getEditor();

/*
 * Find named action from ui
 */

   public Action getAction(String name);

/*
 * Named action handling
 */

   public void registerAction(String name, Action action);
   public void removeAction(String name);
}
