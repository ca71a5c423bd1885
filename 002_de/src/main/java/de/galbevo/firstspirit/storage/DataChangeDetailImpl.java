package de.galbevo.firstspirit.storage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation of {@link DataChangeDetail}.
 */
public abstract class DataChangeDetailImpl extends RevisionChangeDetailImpl implements DataChangeDetail {

  private static final long serialVersionUID = 0;

  private ChangeFlag _changeFlag;
  protected final Map<String, EditorChange> _editorChanges = new HashMap<String, EditorChange>();

  private String _currentIdentifier;
  private String _currentLanguage;

  /**
   * Default constructor.
   */
  DataChangeDetailImpl() {
    super();
  }

  /**
   * Returns whether this data change contains changes.
   *
   * @return Whether this data change contains changes.
   */
  public boolean hasChanged() {
    // A detail with no general flag counts as unchanged, even if editor changes were recorded.
    return _changeFlag != null;
  }

  @Override
  public Map<String, EditorChange> getEditorChanges() {
    return Collections.unmodifiableMap(this._editorChanges);
  }

  /**
   * Adds a new editor with a citain change flag associated to it.
   *
   * @param editorName Identifier of the editor, the change is done upon.
   * @param flag       The change flag.
   */
  void addEditorChange(String editorName, ChangeFlag flag) {
    _addEditorChange(editorName, flag);
  }

  /**
   * Adds a new editor with a citain change flag associated to it.
   *
   * @param editorName Identifier of the editor, the change is done upon.
   * @param flag       The change flag.
   * @return The initialized instance.
   */
  private EditorChangeImpl _addEditorChange(String editorName, ChangeFlag flag) {
    final EditorChangeImpl editorChange = new EditorChangeImpl(flag);

    // Replaces any earlier entry for the same editor, including the language changes it already
    // held.
    this._editorChanges.put(editorName, editorChange);
    return editorChange;
  }

  /**
   * Adds a language change for an associated editor.
   *
   * @param editorName Identifier of the editor, the change is done upon.
   * @param langAbbr   The language abbreviation, the information is valid for.
   * @param flag       The change flag.
   */
  void addLanguageChange(String editorName, String langAbbr, ChangeFlag flag) {
    // A language change for an editor not seen before creates that editor with the CHANGED flag.
    EditorChangeImpl editorChange = (EditorChangeImpl) this._editorChanges.get(editorName);
    if (editorChange == null) {
      editorChange = _addEditorChange(editorName, ChangeFlag.CHANGED);
      // Warn: to preserve data consistency the information of the default language should be known or
      // additionally the default language should be requested upon the associated element.
    }
    editorChange.addLanguageChange(langAbbr, flag);
  }

  /**
   * Sets the general change flag.
   *
   * @param changeFlag The change flag.
   */
  public void setChangeFlag(ChangeFlag changeFlag) {
    _changeFlag = changeFlag;
  }

  @Override
  public ChangeFlag getChangeFlag() {
    return _changeFlag;
  }

  /**
   * This package private method is used while compare processing to write data changes.
   *
   * @param identifier The identifier that may occure in the next changes.
   */
  void setCurrenEditor(String identifier) {
    _currentIdentifier = identifier;
  }

  /**
   * This package private method is used while compare processing to write data changes.
   *
   * @param language The language that may occure in the next changes.
   */
  void setCurrentLanguage(String language) {
    _currentLanguage = language;
  }

  /**
   * The current language. That language, the last method call of setCurrentLangugage indicates.
   *
   * @return The language.
   */
  public String getCurrentLanguage() {
    return _currentLanguage;
  }

  /**
   * The current identifier. That identifier, the last method call of setCurrenEditor indicates.
   *
   * @return The identifier.
   */
  String getCurrentEditor() {
    return _currentIdentifier;
  }

  @Override
  public void save(final DataOutput out) throws IOException {
      // Only the editor changes are written here; the general change flag and the current editor
      // and language are not part of this stream.
      final HashMap<String, EditorChange> editorChanges = new HashMap<String, EditorChange>(this._editorChanges);
      out.writeInt(editorChanges.size());
      for (Map.Entry<String, EditorChange> editorChangeEntry : editorChanges.entrySet()) {
        out.writeUTF(editorChangeEntry.getKey());
        EditorChange editorChange = editorChangeEntry.getValue();
        // writeByte stores only the low 8 bits of the char, which is enough for the ASCII letters
        // A, C and R.
        out.writeByte(editorChange.getChangeFlag().getTypeChar());
        final Map<String, ChangeFlag> langChanges = editorChange.getLanguageChanges();
        out.writeInt(langChanges.size());
        for (Map.Entry<String, ChangeFlag> langChangeEntry : langChanges.entrySet()) {
          out.writeUTF(langChangeEntry.getKey());
          out.writeByte(langChangeEntry.getValue().getTypeChar());
        }
      }
  }

  /**
   * Default implementation for persistant handling of {@link DataChangeDetail}s.
   */
  protected static class DataPersistenceUtil {

      protected void load(final DataInput in, final DataChangeDetailImpl changeDetail) throws IOException {
          final int editorChangeSize = in.readInt();
          for (int i = 0; i < editorChangeSize; i++) {
              final String editorName = in.readUTF();
              final char changeFlagChar = (char)in.readByte();
              // forTypeChar throws IllegalArgumentException for any byte it does not recognise, so
              // a corrupt stream stops loading.
              final DataChangeDetail.ChangeFlag changeFlag = DataChangeDetail.ChangeFlag.forTypeChar(changeFlagChar);
              // The editor must be added before its language entries; otherwise addLanguageChange
              // would create it with CHANGED and lose the stored flag.
              changeDetail.addEditorChange(editorName, changeFlag);
              final int langChangeSize = in.readInt();
              for (int j = 0; j < langChangeSize; j++) {
                  final String langAbbr = in.readUTF();
                  final char langChangeFlagChar = (char)in.readByte();
                  final DataChangeDetail.ChangeFlag langChangeFlag = DataChangeDetail.ChangeFlag.forTypeChar(langChangeFlagChar);
                  changeDetail.addLanguageChange(editorName, langAbbr, langChangeFlag);
              }
          }
      }
  }

  protected static final class EditorChangeImpl implements EditorChange, Serializable {
    private static final long serialVersionUID = 0;

    private final DataChangeDetail.ChangeFlag _changeFlag;
    private final Map<String, DataChangeDetail.ChangeFlag> _langChanges;

    /**
     * Default constructor.
     *
     * @param flag The changeflag addressed to for that changed editor.
     */
    public EditorChangeImpl(DataChangeDetail.ChangeFlag flag) {
      _changeFlag = flag;
      _langChanges = new HashMap<String, DataChangeDetail.ChangeFlag>();
    }

    @Override
    public DataChangeDetail.ChangeFlag getChangeFlag() {
      return _changeFlag;
    }

    @Override
    public Map<String, DataChangeDetail.ChangeFlag> getLanguageChanges() {
      // Returns the mutable backing map itself, not a copy.
      return _langChanges;
    }

    /**
     * Simply adds a change for a language entry.
     *
     * @param langAbbr The language abbreviation, the change information is associated to.
     * @param flag     The change flag defining the description of the change for the certain language.
     */
    void addLanguageChange(String langAbbr, DataChangeDetail.ChangeFlag flag) {
      _langChanges.put(langAbbr, flag);
    }
  }

}
