package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;

/**
 * Utility class for calling SaveHook callbacks.
 *
 */
public class SaveHooks {

  /**
   * Calls the SaveHook callback for a FormDataList.
   *
   * @param formDataList The FormDataList to be traversed for SaveHook callbacks.
   */
  public static void callSaveHooks(final FormDataList formDataList) {
    // A null list is a no-op. Each entry goes to the FormData overload, which skips null entries
    // and ones that are not SaveHooks.
    if (formDataList != null) {
      formDataList.forEach(SaveHooks::callSaveHooks);
    }
  }

  /**
   * Calls a SaveHook callback if the given FormData is an instance of
   * the SaveHook interface.
   *
   * @param formData The FormData to be tested for SaveHook callbacks.
   */
  public static void callSaveHooks(final FormData formData) {
    // A null formData fails instanceof and is ignored.
    if (formData instanceof SaveHook) {
      ((SaveHook) formData).onSave();
    }
  }

  /**
   * Traverses the DataValue objects in the given Data object and calls the
   * SaveHook callback for each EditorValue present.
   *
   * @param data The Data object to be traversed.
   */
  public static void callSaveHooks(final Data data) {
    // Only editors that implement SaveHook are called; values whose editor is null or of another
    // type are skipped.
    if (data != null) {
      for (DataValue value : data) {
        final EditorValue<?> editor = value.getEditor();
        if (editor instanceof SaveHook) {
          ((SaveHook) editor).onSave();
        }
      }
    }
  }

}
