/*
 * Presents a single child form as a comparison element, so that it can be shown in a comparison
 * view. The element always reports the revision it was created with, both as its revision and as
 * its latest revision, and it never allows navigation. The form data and the form view come from a
 * DataProvider aspect, which is registered only when a child form is given. A null child form
 * still yields an element, with a dummy identifier, an empty name and no icon.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;

import javax.swing.Icon;

public class ChildFormComparisonElement implements ComparisonElement {
	private final ChildForm              _childForm;
	private final Revision               _revision;
	private final AspectMap              _aspects;
	private       ComparisonElement.Identifier _identifier;

	public ChildFormComparisonElement(final ChildForm childForm, final GomEditorProvider gomEditorProvider, final Revision revision) {
		_childForm = childForm;
		_revision = revision;
		_aspects = new AspectMap();
		if (childForm != null) {
			// _childForm is assigned before this line because getStoreType reads it. No
			// DataProvider aspect is registered for a null child form.
			_aspects.put(DataProvider.TYPE, new ChildFormDataProvider(childForm, gomEditorProvider, getStoreType()));
		}
	}

	@Override
	public ComparisonElement.Identifier getIdentifier() {
		if (_identifier == null) {
			if (_childForm != null) {
				_identifier = ComparisonElement.Identifier.of(_childForm.getIdentifier());
			} else {
				// dummy identifier
				_identifier = ComparisonElement.Identifier.of(-1L);
			}
		}
		return _identifier;
	}

	@Override
	public Revision getRevision() {
		return _revision;
	}

	/**
	 * The element is pinned to one revision, so the latest revision is the same one.
	 */
	@Override
	public Revision getLatestRevision() {
		return _revision;
	}

	@Override
	public String getDisplayName() {
		if (_childForm != null) {
			return StringUtil.stripHtml(_childForm.getSnippetProvider().getHeader());
		} else {
			return "";
		}
	}

	@Override
	public Store.Type getStoreType() {
		final Store.Type type = _childForm != null ? _childForm.getStoreType() : null;
		// Falls back to GLOBALSTORE when there is no child form or the child form reports no store
		// type.
		return type != null ? type : Store.Type.GLOBALSTORE;
	}

	@Override
	public Icon getIcon() {
		if (_childForm != null) {
			return _childForm.getSnippetProvider().getIcon();
		} else {
			return null;
		}
	}

	@Override
	public boolean isNavigationAllowed() {
		return false;
	}

	@Override
	public <T> T getAspect(final AspectType<T> aspect) {
		return _aspects.get(aspect);
	}

	/**
	 * Serves the data straight from the child form. Revision and editability are ignored, and
	 * resetData has nothing to reset.
	 */
	private static class ChildFormDataProvider implements DataProvider {
		private final ChildForm         _childForm;
		private final GomEditorProvider _gomEditorProvider;
		private final Store.Type        _storeType;

		ChildFormDataProvider(final ChildForm childForm, final GomEditorProvider gomEditorProvider, final Store.Type storeType) {
			_childForm = childForm;
			_gomEditorProvider = gomEditorProvider;
			_storeType = storeType;
		}

		@Override
		public FormData getData(final ComparisonInformationProvider comparisonInformationProvider, final Revision revision, final boolean editable) {
			return _childForm.getFormData();
		}

		@Override
		public void resetData() {
		}

		@Override
		public SwingMultiFormView createFormView(final SpecialistsBroker broker, final ComparisonInformationProvider comparisonInformationProvider, final Revision revision, final boolean editable) {
			// A null editor provider falls back to the form of the child form's own data.
			final GomEditorProvider gomEditorProvider = _gomEditorProvider != null ? _gomEditorProvider : _childForm.getFormData().getForm();
			final SwingMultiFormView.Builder builder = SwingMultiFormView.Builder.on(broker, gomEditorProvider, _storeType).comparisonInformation(comparisonInformationProvider);
			builder.containerType(_childForm.getContainerType());
			// The child form's ruleset is applied only to the original side when it shows the
			// latest revision. Every other view is built with validation turned off.
			if (comparisonInformationProvider.getAspect() == Aspect.ORIGINAL && comparisonInformationProvider.showsLatestRevision()) {
				builder.ruleset(_childForm.getRuleset());
			} else {
				builder.validate(false);
			}
			return builder.toView();
		}
	}
}
