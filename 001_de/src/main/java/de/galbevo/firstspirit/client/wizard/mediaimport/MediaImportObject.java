/*
 * Node in the tree of things to import: either a folder, with only a name and children, or a
 * medium. A medium holds a table from language to a table from resolution to a file record with
 * filename, extension, size, picture dimension and force flag. The language key DUMMY_ENTRY marks
 * files that do not depend on language. Selection is tied to two conflict flags: any invalidation
 * deselects, and a store-name conflict also blocks reselection.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class MediaImportObject {
	/**
	 * Created only by the medium constructor; folders leave it null, so the language and
	 * resolution methods apply to media only.
	 */
	Hashtable languages;

	public String name,basename;
	public String path;
	private boolean selected = false;
	/**
	 * Language key for language-independent files; isLanguageDependent tests for its absence, and
	 * removeResolution never drops it even when it is empty.
	 */
	public final static String DUMMY_ENTRY = ".";
	/**
	 * Total bytes of the counted files, recomputed by each getFilesCount call.
	 */
	public long gesSize;
	boolean oldSelected,oldValid;

	private boolean store_name_conflict = false;
	private boolean local_name_conflict = false;

	/**
	 * Codes passed as the conflict argument of setValid.
	 */
	public static int STORE_NAME_CONFLICT = 0;
	public static int LOCAL_NAME_CONFLICT = 1;

	Vector childs;
	boolean folder = false;
	MediaImportObject parentFolder;
	private boolean picture; // nur für picture
	ImportConfigObject importConfig;

	/**
	 * Folder constructor: basename and the language table stay null.
	 */
	public MediaImportObject (String name) {
		this.name = name;
		setFolder (true);
	}

	public MediaImportObject (String name, ImportConfigObject importConfig,
							  boolean picture) {
		this.name = name;
		this.basename = name;
		this.importConfig = importConfig;
		languages = new Hashtable ();
		this.picture = picture;
	}

	public ImportConfigObject getImportConfig () {
		return (importConfig);
	}

	public boolean isFolder () {
		return (folder);
	}

	public void setFolder (boolean folder) {
		this.folder = folder;
	}

	public MediaImportObject getParentFolder () {
		return (parentFolder);
	}

	/**
	 * A parent that is not a folder is ignored. Together with appendChild this links both sides
	 * whichever method is called first. The contains check stops the mutual calls after one round.
	 */
	protected void setParentFolder (MediaImportObject folder) {
		if (folder.isFolder ()) {
			this.parentFolder = folder;
			folder.appendChild (this);
		}
	}

	public void appendChild (MediaImportObject child) {
		if (getChilds () != null) {
			if (!getChilds ().contains (child)) {
				getChilds ().add (child);
				child.setParentFolder (this);
			}
		}
	}

	/**
	 * Created on first use for folders; media return null, which makes appendChild on a medium a
	 * no-op.
	 */
	public Vector getChilds () {
		if (isFolder ()) {
			if (childs == null) {
				childs = new Vector ();
			}
			return (childs);
		}
		return (null);
	}

	public boolean isValid () {
		return (!store_name_conflict && !local_name_conflict);
	}

	public boolean hasStoreConflict () {
		return (store_name_conflict);
	}

	public boolean hasLocalNameConflict () {
		return (local_name_conflict);
	}

	/**
	 * An invalid result always deselects, but valid=true never reselects. Example: setValid(false,
	 * STORE_NAME_CONFLICT) deselects, and setSelected(true) is ignored until setValid(true,
	 * STORE_NAME_CONFLICT). A local-name conflict deselects but does not block reselection.
	 */
	public void setValid (boolean valid, int conflict) {
		if (valid == false) { // Ungültig
			if (selected == true) {
				selected = false; // -> "Abwählen"
			}
		}
		if (conflict == STORE_NAME_CONFLICT) {
			store_name_conflict = !valid;
		} else if (conflict == LOCAL_NAME_CONFLICT) {
			local_name_conflict = !valid;
		}
	}

	public boolean isSelected () {
		return (selected);
	}

	public void setSelected (boolean selected) {
		if (hasStoreConflict () == false) {
			this.selected = selected;
		}
	}

	public boolean isLanguageDependent () {
		return (hasLanguage (DUMMY_ENTRY) == false);
	}

	public boolean isPicture () {
		return (picture);
	}

	public boolean hasLanguage (String lang) {
		return (languages.containsKey (lang));
	}

	public boolean hasResolution (String lang, String res) {
		LanguageStruct struct = getLanguageStruct (lang);
		if (struct == null) {
			return (false);
		}
		return (struct.getResolution (res) != null);
	}

	/**
	 * Drops a language once its last resolution is removed, except DUMMY_ENTRY, which stays as the
	 * language-independence marker.
	 */
	public void removeResolution (String lang, String res) {
		if (hasResolution (lang, res) == true) {
			getLanguageStruct (lang).removeResolution (res);
			// Leere Sprache wird auch aus der Hashtable gelöscht
			if ((getLanguageStruct (lang).getResolutions ().length == 0)
					&& !lang.equals (DUMMY_ENTRY)) {
				languages.remove (lang);
			}
		}
	}

	/**
	 * Counts only files with a positive size. Example: sizes 100 and 0 give a count of 1 and a
	 * gesSize of 100.
	 */
	public int getFilesCount () {
		String[] langs = getLanguages ();
		int count = 0;
		gesSize = 0;
		for (int i = 0; i < langs.length; i++) {
			LanguageStruct struct = getLanguageStruct (langs[i]);
			String[] res = struct.getResolutions ();
			for (int k = 0; k < res.length; k++) {
				ResolutionStruct resS = struct.getResolution (res[k]);
				long size = resS.getSize ();
				if (size > 0) {
					gesSize += size;
					count++;
				}
			}
		}
		return (count);
	}

	/**
	 * Creates the language entry on demand. An existing record for the same language and
	 * resolution is replaced, which resets its dimension and force flag.
	 */
	public void addValue (String lang, String res, String filename,
						  String ext, long size) {
		LanguageStruct struct = getLanguageStruct (lang);
		if (struct == null) {
			struct = new LanguageStruct ();
			languages.put (lang, struct);
		}
		struct.setResolutionFile (res, filename, ext, size);
	}

	/**
	 * Does nothing when the language is absent.
	 */
	public void setDimension (String lang, String resolution, Dimension dimension) {
		LanguageStruct struct = getLanguageStruct (lang);
		if (struct != null) {
			struct.getResolution (resolution).setPictureDimension (dimension);
		}
	}

	public Dimension getDimension (String lang, String resolution) {
		LanguageStruct struct = getLanguageStruct (lang);
		if (struct != null) {
			return (struct.getResolution (resolution).getPictureDimension ());
		}
		return (null);
	}

	/**
	 * The force flag is stored only for pictures; other media keep false.
	 */
	public void setForceImport (String lang, String resolution, boolean force) {
		if (!isPicture ())
			return;
		getLanguageStruct (lang).getResolution (resolution).setForceImport (force);
	}

	public boolean getForceImport (String lang, String resolution) {
		return (getLanguageStruct (lang).getResolution (resolution).getForceImport ());
	}

	public String getValue (String lang, String res) {
		return (getLanguageStruct (lang).getResolution (res).getFilename ());
	}

	public String getExtension (String lang, String res) {
		if (hasResolution (lang, res) == true) {
			return (getLanguageStruct (lang).getResolution (res).getExt ());
		}
		return (null);
	}

	public long getSize (String lang, String res) {
		if (hasResolution (lang, res) == true) {
			return (getLanguageStruct (lang).getResolution (res).getSize ());
		}
		return (0);
	}

	/**
	 * Order follows Hashtable key iteration and is not defined.
	 */
	public String[] getLanguages () {
		String[] langs = new String[languages.size ()];
		Iterator it = languages.keySet ().iterator ();
		for (int i = 0; i < langs.length; i++) {
			langs[i] = (String) it.next ();
		}
		return (langs);
	}

	public String[] getResolutions (String language) {
		return (getLanguageStruct (language).getResolutions ());
	}

	private LanguageStruct getLanguageStruct (String lang) {
		return ((LanguageStruct) languages.get (lang));
	}

	/**
	 * Holds one language's files, keyed by resolution name.
	 */
	class LanguageStruct {
		Hashtable data;

		LanguageStruct () {
			data = new Hashtable ();
		}

		public void setResolutionFile (String res, String filename, String ext,
									   long size) {
			ResolutionStruct struct = new ResolutionStruct (filename, ext, size);
			data.put (res, struct);
		}

		public void removeResolution (String resName) {
			data.remove (resName);
		}

		public String getResolutionFilename (String res) {
			return (((ResolutionStruct) data.get (res)).getFilename ());
		}

		public ResolutionStruct getResolution (String res) {
			return ((ResolutionStruct) data.get (res));
		}

		public String[] getResolutions () {
			String[] res = new String[data.size ()];
			Iterator it = data.keySet ().iterator ();
			for (int i = 0; i < res.length; i++) {
				res[i] = (String) it.next ();
			}
			return (res);
		}
	}

	/**
	 * File record for one language and resolution; dimension starts null and forceImport starts
	 * false.
	 */
	class ResolutionStruct {
		String ext;

		String path;
		Dimension dimension;
		String filename;
		long size;
		boolean forceImport;

		ResolutionStruct (String name, String extension, long fileSize) {
			dimension = null;
			forceImport = false;
			ext = extension;
			filename = name;
			size = fileSize;
		}

		public void setPictureDimension (Dimension dim) {
			dimension = dim;
		}

		public Dimension getPictureDimension () {
			return (dimension);
		}

		public String getFilename () {
			return (filename);
		}

		public String getExt () {
			return (ext);
		}

		public boolean getForceImport () {
			return (forceImport);
		}

		public void setForceImport (boolean force) {
			forceImport = force;
		}

		public long getSize () {
			return (size);
		}
	}
}
