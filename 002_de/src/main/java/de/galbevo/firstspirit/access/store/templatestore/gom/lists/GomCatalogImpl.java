/*
 * Holds the FS_CATALOG form element: its height, view mode, type-restricted template set and
 * polyglot-hierarchy flag. The plain getters return what was set, while the interface methods
 * height(), viewMode() and forbidsPolyglotDataHierarchy() substitute the defaults 4, DETAILS and
 * NO. A specialists broker must be injected before forbidsPolyglotDataHierarchy is called, because
 * a project-wide prohibition overrides this element's own flag.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomCheckable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.store.templatestore.gom.YesNo;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsEmployer;
import de.galbevo.firstspirit.common.number.PositiveInteger;

import java.util.Set;

/**
 * A catalog of elements.
 */
@GomDoc(description = "A catalog of elements.", since = "5.2")
public final class GomCatalogImpl extends AbstractGomFormElement implements GomCatalog, SpecialistsEmployer {
	private static final long serialVersionUID = 2L;
	public static final String TAG = "FS_CATALOG";

	private PositiveInteger _height;
	private ViewMode _viewMode;

	private GomTypeRestrictedTemplates _templates;
	private YesNo _forbidPolyglotDataHierarchy;
	
	/**
	 * Transient, so it is lost on serialization and must be set again through setSpecialistsBroker
	 * before forbidsPolyglotDataHierarchy runs.
	 */
	private transient SpecialistsBroker _broker;

	@Override
	public void setSpecialistsBroker(final SpecialistsBroker broker) {
		_broker = broker;
	}

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * Initial height of the component in number of lines.
	 *
	 * @return height in number of lines
	 * @since 5.2
	 */
	@GomDoc(description = "Initial height of the component in number of lines.", since = "5.2")
	@Default("4")
	public PositiveInteger getHeight() {
		return _height;
	}

	public void setHeight(final PositiveInteger height) {
		_height = height;
	}

	/**
	 * Initial view mode for displaying catalogued items.
	 *
	 * @return the view mode
	 * @since 5.2
	 */
	@GomDoc(description = "Initial view mode for displaying catalogued items.", since = "5.2")
	@Default("DETAILS")
	public ViewMode getViewMode() {
		return _viewMode;
	}

	public void setViewMode(final ViewMode viewMode) {
		_viewMode = viewMode;
	}

	/**
	 * Forbid a polyglot data hierarchy.
	 *
	 * @return the forbid polyglot data hierarchy flag
	 * @since 5.2.510
	 */
	@GomDoc(description = "Forbid a polyglot data hierarchy.", since = "5.2.510")
	@Default("NO")
	public YesNo getForbidPolyglotDataHierarchy() {
		return _forbidPolyglotDataHierarchy;
	}

	public void setForbidPolyglotDataHierarchy(final YesNo forbid) {
		_forbidPolyglotDataHierarchy = forbid;
	}
	
	/**
	 * The templates to choose from.
	 *
	 * @return the templates
	 * @since 5.2
	 */
	@GomDoc(description = "Templates to choose from.", since = "5.2")
	@Mandatory
	public GomTypeRestrictedTemplates getTemplates() {
		// Created on first access so this getter never returns null; once it has run, the null
		// check in verify no longer fails.
		if (_templates == null) {
			_templates = new GomTypeRestrictedTemplates();
		}
		return _templates;
	}

	@Override
	@HideJavaDoc
	public YesNo getHFill() {
		return YesNo.YES;
	}

	@Override
	@HideJavaDoc
	public YesNo getNoBreak() {
		return YesNo.NO;
	}

	@Override
	public void verify() throws IllegalStateException {
		super.verify();
		// Check mandatory attributes
		if (_templates == null) {
			// Templates are mandatory; their own verification runs only after this check passes.
			throw new IllegalStateException("Templates must be defined.");
		}
		// Verify nested templates
		_templates.verify();
	}

	@Override
	public void validate(GomCheckable.Context context) throws GomValidationError {
		// Delegates entirely to the template definition and assumes it is set, as verify ensures.
		_templates.validate(context);
	}

	@Override
	public int height() {
		// Example: without a configured height this yields 4, the documented default.
		return _height == null ? 4 : _height.intValue();
	}

	@Override
	public ViewMode viewMode() {
		return _viewMode == null ? ViewMode.DETAILS : _viewMode;
	}

	@Override
	public Set<String> templates() {
		// Like validate, this assumes the templates have been set or created.
		return _templates.asNameSet();
	}

	@Override
	public IDProvider.UidType templatesUidType() {
		return _templates.getType().getUidType();
	}

	@Override
	public boolean forbidsPolyglotDataHierarchy() {
		// Example: when the project forbids polyglot hierarchies this is true even if the
		// element's flag is NO or unset; otherwise only YES counts, so an unset flag means
		// allowed.
		if (_broker.requireSpecialist(ProjectAgent.TYPE).forbidsPolyglotDataHierarchy()) {
			return true;
		}
		return getForbidPolyglotDataHierarchy() == YesNo.YES;
	}

	@Override
	public YesNo getAllowEmpty() {
		// Fixed: a catalog may always be left empty, regardless of configuration.
		return YesNo.YES;
	}
}
