/*
 * Tracks change flags per editor, each with optional per-language flags, plus an overall change
 * flag and a current editor and language. Entries come in through addEditorChange and
 * addLanguageChange. save writes the editor count, then for each editor its name, its flag byte,
 * its language count and each language with its flag byte. DataPersistenceUtil.load reads the same
 * layout back through the same add methods. The overall flag and the current editor and language
 * are not part of the written data.
 */
package de.galbevo.firstspirit.storage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link DataChangeDetail}
 */
public abstract class DataChangeDetailImpl extends RevisionChangeDetailImpl implements DataChangeDetail {

	private static final long serialVersionUID = 0;

	/**
	 * A null value means unchanged; hasChanged tests only this field, not the editor map.
	 */
	private ChangeFlag _changeFlag;
	/**
	 * Keyed by editor name; adding the same name again replaces the earlier entry together with
	 * its language changes.
	 */
	protected final Map<String, EditorChange> _editorChanges;
	private String _currentIdentifier;
	private String _currentLanguage;


	DataChangeDetailImpl() {
		_editorChanges = new HashMap<>();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasChanged() {
		return _changeFlag != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, EditorChange> getEditorChanges() {
		return Collections.unmodifiableMap(_editorChanges);
	}

	void addEditorChange(String editorName, ChangeFlag flag) {
        _addEditorChange(editorName, flag);
    }

    /**
     * Returns the new entry so addLanguageChange can attach a language to it without a second
     * lookup.
     */
    private EditorChangeImpl _addEditorChange(String editorName, ChangeFlag flag) {
        EditorChangeImpl editorChange = new EditorChangeImpl(flag);
        _editorChanges.put(editorName, editorChange);
        return editorChange;
    }

    void addLanguageChange(String editorName, String langAbbr, ChangeFlag flag) {
        // The cast holds as long as entries are put only through _addEditorChange, which always
        // stores EditorChangeImpl.
        EditorChangeImpl editorChange = (EditorChangeImpl) _editorChanges.get(editorName);
        if (editorChange == null) {
            editorChange = _addEditorChange(editorName, ChangeFlag.CHANGED); //Editor has no ChangeFlag if it's only a language change -> so we can assume 'CHANGED'
        }
        editorChange.addLanguageChange(langAbbr, flag);
    }

	/**
	 * {@inheritDoc}
	 */
	public void setChangeFlag(ChangeFlag changeFlag) {
		_changeFlag = changeFlag;
	}

	/**
	 * {@inheritDoc}
	 */
	public ChangeFlag getChangeFlag() {
		return _changeFlag;
	}

	void setCurrenEditor(String identifier) {
		_currentIdentifier = identifier;
	}

	void setCurrentLanguage(String language) {
		_currentLanguage = language;
	}

	public String getCurrentLanguage() {
		return _currentLanguage;
	}

	String getCurrentEditor() {
		return _currentIdentifier;
	}

	@Override
	public void save(final DataOutput out) throws IOException {
		// The editor order in the output follows HashMap iteration, so the byte layout of equal
		// data can vary between runs.
		final HashMap<String, EditorChange> editorChanges = new HashMap<>(_editorChanges);
		out.writeInt(editorChanges.size());
		for (final Map.Entry<String, EditorChange> editorChangeEntry: editorChanges.entrySet()) {
			out.writeUTF(editorChangeEntry.getKey());
			final EditorChange editorChange = editorChangeEntry.getValue();
			// Each flag is stored as a single byte of its type char; load casts the byte back to
			// char and resolves it with ChangeFlag.forTypeChar.
			out.writeByte(editorChange.getChangeFlag().getTypeChar());
			final Map<String, ChangeFlag> langChanges = editorChange.getLanguageChanges();
			out.writeInt(langChanges.size());
			for (final Map.Entry<String, ChangeFlag> langChangeEntry: langChanges.entrySet()) {
				out.writeUTF(langChangeEntry.getKey());
				out.writeByte(langChangeEntry.getValue().getTypeChar());
			}
		}
	}

	protected static class DataPersistenceUtil {
		/**
		 * Expects the stream just past any version byte the subclass wrote; the editor is added
		 * with its stored flag before its languages, so addLanguageChange finds it and does not
		 * fall back to CHANGED.
		 */
		protected void load(final DataInput in, final DataChangeDetailImpl changeDetail) throws IOException {
			final int editorChangeSize = in.readInt();
			for (int i = 0; i < editorChangeSize; i++) {
				final String editorName = in.readUTF();
				final char changeFlagChar = (char)in.readByte();
				final ChangeFlag changeFlag = ChangeFlag.forTypeChar(changeFlagChar);
				changeDetail.addEditorChange(editorName, changeFlag);
				final int langChangeSize = in.readInt();
				for (int j = 0; j < langChangeSize; j++) {
					final String langAbbr = in.readUTF();
					final char langChangeFlagChar = (char)in.readByte();
					final ChangeFlag langChangeFlag = ChangeFlag.forTypeChar(langChangeFlagChar);
					changeDetail.addLanguageChange(editorName, langAbbr, langChangeFlag);
				}
			}
		}
	}

	/**
	 * Holds a fixed editor flag and a mutable language map; getLanguageChanges returns the map
	 * field itself, so callers see later additions.
	 */
	protected static final class EditorChangeImpl implements EditorChange, Serializable {

		private static final long serialVersionUID = 0;
		private final ChangeFlag _changeFlag;
		private final Map<String, ChangeFlag> _langChanges;

    public EditorChangeImpl(ChangeFlag flag){
      _changeFlag = flag;
			_langChanges = new HashMap<>();
		}

		@Override
		public ChangeFlag getChangeFlag() {
			return _changeFlag;
		}

		@Override
		public Map<String, ChangeFlag> getLanguageChanges() {
			return _langChanges;
		}

		void addLanguageChange(String langAbbr, ChangeFlag flag){
			_langChanges.put(langAbbr, flag);
		}
	}

}
