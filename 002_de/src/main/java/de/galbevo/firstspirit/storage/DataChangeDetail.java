package de.galbevo.firstspirit.storage;

import java.io.Serializable;
import java.util.Map;

/**
 * The implementation of this interface deliveres the detail informations about the modifications that were done on the
 * associated element.
 * <p/>
 * The implementation has to comply following rules:
 * <p/>
 * <ul> <li>Any new editor entry has to add its default language</li> <li>
 * It is not allowed to add more than one default language for one editor</li> </ul>
 * <p/>
 *
 */
public interface DataChangeDetail extends RevisionChangeDetail {

  /**
   * All types of the changes on data level.
   */
  public static enum ChangeFlag {
    /** Wether the associated entity did not exist some revisions ago but in the current one. */
    ADDED,

    /** Wether the assocated entity did exist some revisions ago but not in the current one. */
    REMOVED,

    /** Wether the assocated entity contains other data than before, or internally some modifications have been done. */
    CHANGED;

    /**
     * Returns a unique character identifier for this flag. Implemented for performance reasons.
     *
     * @return a unique character identifier for this flag.
     */
    public char getTypeChar() {
      // Uses the first letter of the constant name: A, R or C. Renaming or adding a constant whose
      // initial collides with an existing one breaks forTypeChar.
      return name().charAt(0);
    }

    /**
     * To save time and performance this method retrieves the change flag for a certain character.
     *
     * @param c the character
     * @return the change flag for the character.
     * @throws IllegalArgumentException if no change flag exists for the given character.
     */
    public static ChangeFlag forTypeChar(char c) {
      // Must stay the inverse of getTypeChar, because persisted change details store these
      // characters.
      switch (c) {
        case 'A':
          return ADDED;
        case 'C':
          return CHANGED;
        case 'R':
          return REMOVED;
      }
      throw new IllegalArgumentException("no change flag found matching change flag char '" + c + '\'');
    }
  }

  /**
   * This interface describes a single change grapped on a data entry of one editor entry.
   * <p/>
   * It does also specifies the changes per language.
   * <p/>
   */
  public interface EditorChange extends Serializable {

    /**
     * This method delivers the meaning of the dataflag assigned
     * to it's editor.
     *
     * @return the change flag of the editor entry's data.
     */
    ChangeFlag getChangeFlag();

    /**
     * This method delivers a hash map of all languages with
     * information about their private data changes.
     *
     * @return A hash map of language changes for data in this editor.
     */
    Map<String, ChangeFlag> getLanguageChanges();
  }

  /**
   * This method delivers the diverse change informations per editor.
   *
   * @return the change informations of all editors.
   */
  Map<String, EditorChange> getEditorChanges();

  /**
   * This method delivers a common flag representing the changes done
   * on the associated revision data.
   *
   * @return the change flag for the data.
   */
  ChangeFlag getChangeFlag();

}
