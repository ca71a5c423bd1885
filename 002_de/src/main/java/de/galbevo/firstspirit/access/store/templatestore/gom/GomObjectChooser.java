package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.store.access.contentstore.ContentOptionFactory;

/**
 * Choose objects from a content store view.
 *
 * @since 3.0
 */
@Deprecated
@GomDoc(description = "Choose objects from a content store view.", since = "3.0")
public class GomObjectChooser extends AbstractGomContentReferenceElement implements LabelFactoryProvider {

	private static final long serialVersionUID = 1L;

	public static final String TAG = "CMS_INPUT_OBJECTCHOOSER";

	private YesNo _delete;
	private YesNo _allowDelete;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@Override
	public LabelFactory<? extends Label> getLabelFactory() {
		// The table must be set, because its name is read directly here.
		final ContentOptionFactory contentOptionFactory =
				new ContentOptionFactory(this.getTable().getName(), null, expressions());

		// Legacy mode is switched on because this chooser is deprecated.
		contentOptionFactory.setLegacyMode();

		return contentOptionFactory;
	}

	/**
	 * Allow deletion of entries.
	 * @since 4.2
	 */
	@Default("NO")
	@GomDoc(description = "Allow deletion of entries.", since = "4.2")
	public YesNo getAllowDelete() {
		return _allowDelete;
	}

	/**
	 * Defines whether deletion is allowed or not.
	 */
	public void setAllowDelete(final YesNo allowDelete) {
		this._allowDelete = allowDelete;
	}

	/**
	 * Allow deletion of entries; falls back to the deprecated 'delete' setting if unset.
	 */
	public boolean allowsDelete() {
		// An explicit allowDelete wins; only when it is unset does the deprecated delete flag
		// decide.
		if (_allowDelete == null) {
			return deletes();
		}
		return _allowDelete == YesNo.YES;
	}

	/**
	 * If set, deleting entries to delete all depending database entries following foreign key relations (deprectated, use 'allowDelete').
	 * @since 3.0
	 * @deprecated use 'allowDelete' instead.
	 */
	@Default("NO")
	@GomDoc(description = "Enable deleting entries to delete all depending database entries following foreign key relations (deprectated, use 'allowDelete').", since = "3.0")
	@Deprecated
	public YesNo getDelete() {
		return _delete;
	}

	/**
	 * Enable deleting entries to delete all depending database entries following foreign key relations (deprectated, use 'allowDelete').
	 */
	public void setDelete(final YesNo delete) {
		this._delete = delete;
	}

	/**
	 * Enable deleting entries to delete all depending database entries following foreign key relations (deprectated, use 'allowDelete').
	 */
	@Deprecated
	public boolean deletes() {
		// A null delete flag counts as NO.
		return getDelete() == YesNo.YES;
	}
}
