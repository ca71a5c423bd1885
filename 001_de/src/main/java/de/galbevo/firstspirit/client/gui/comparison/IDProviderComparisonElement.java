/*
 * Wraps a store element for the comparison dialog and serves its form data and metadata. Both data
 * accessors pick either the live element or its state in a requested revision. They rebuild the
 * stored values against the GOM provider of the live element and cache the result per revision and
 * editable flag. The form-view builders call these accessors and wrap the result in a Swing
 * multi-form view, returning null when no element or data exists for the revision.
 */
package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.aspects.AspectMap;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.tree.store.Aspect;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rules;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;

/**
 * Generische Repräsentation eines Vergleichselements, basierend auf einem {@link IDProvider}.
 */
public class IDProviderComparisonElement implements ComparisonElement, DataProvider, MetaDataProvider {

	private final SpecialistsBroker _broker;
	private final IDProvider _element;
	private final AspectMap _aspects;

	/**
	 * Metadata cache: _metaData is valid only for the _metaRevision and _metaEditable it was built
	 * with, and getMetaData rebuilds it on any mismatch.
	 */
	private FormData _metaData;
	private Revision _metaRevision;
	private boolean _metaEditable;
	/**
	 * Form data cache keyed the same way; resetData clears it.
	 */
	private DataWrappingFormData _data;
	private Revision _dataRevision;
	private boolean _dataEditable;
	private Identifier _identifier;

	IDProviderComparisonElement(final SpecialistsBroker broker, final IDProvider element) {
		_broker = broker;
		_element = element;
		_aspects = new AspectMap();
		// Registers this same instance under both provider aspect types, so getAspect returns it
		// for MetaDataProvider.TYPE and DataProvider.TYPE.
		_aspects.put(MetaDataProvider.TYPE, this);
		_aspects.put(DataProvider.TYPE, this);
	}

	@SuppressWarnings("unused")
	public IDProvider getElement() {
		return _element;
	}

	@Override
	public Identifier getIdentifier() {
		// Built lazily from the element id on the first call and reused afterwards.
		if (_identifier == null) {
			_identifier = Identifier.of(_element.getId());
		}
		return _identifier;
	}

	@Override
	public Revision getRevision() {
		return _element.getRevision();
	}

	@Override
	public Revision getLatestRevision() {
		Revision currentRevision = getRevision();
		Date dateAfter = new Date(currentRevision.getCreationTime());
		// Asks the history for at most one revision, bounded by UNTIL_NOW and the creation time of
		// the current revision; an empty result falls back to the current revision.
		List<Revision> history = _element.getHistory(HistoryProvider.UNTIL_NOW, dateAfter, 1, null);
		return history.isEmpty() ? currentRevision : history.get(0);
	}

	@Override
	public String getDisplayName() {
		return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_element);
	}

	@Override
	public Store.Type getStoreType() {
		return _element.getStore().getType();
	}

	@Override
	public Icon getIcon() {
		return StoreElementIcons.getIcon(_element);
	}

	@Override
	public boolean isNavigationAllowed() {
		return true;
	}

	@Override
	public <T> T getAspect(final AspectType<T> aspectType) {
		return _aspects.get(aspectType);
	}

	/**
	 * Two instances are equal when they wrap equal elements; hashCode is derived from the element to match.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o instanceof IDProviderComparisonElement) {
			return _element.equals(((IDProviderComparisonElement) o)._element);
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		return _element.hashCode();
	}

	@Override
	public FormData getMetaData(final Revision revision, final boolean editable) {
		// A null cached value also forces a rebuild, so a revision that produced no metadata is
		// looked up again on every call.
		if (_metaData == null || !revision.equals(_metaRevision) || editable != _metaEditable) {
			// Clears the old value first, so a failed lookup below returns null rather than
			// metadata of another revision.
			_metaData = null;
			_metaRevision = revision;
			_metaEditable = editable;

			// Editing always works on the live element. Otherwise the live element is reused only
			// if it already has the requested revision; a null from ComparisonHelper.getInRevision
			// leaves the result null.
			IDProvider comparisonElement = editable || _element.getRevision().equals(revision)
					? _element
					: ComparisonHelper.getInRevision(_element, revision);
			if (comparisonElement != null) {
				// The GOM provider always comes from the live element's metadata, so an older
				// revision is read against the current form definition.
				Data currentMetaData = _element.getMeta();
				GomEditorProvider gomProvider = currentMetaData != null ? currentMetaData.getGomProvider() : null;

				// With CORE_12262 enabled and a DefaultStoreElement, the raw metadata XML is
				// parsed directly against that provider instead of going through getMeta and
				// adapt.
				if (TsFeatures.CORE_12262.isEnabled() && comparisonElement instanceof DefaultStoreElement && gomProvider != null) {
					String metaDataXml = ((DefaultStoreElement) comparisonElement).getMetaDataXml();
					DataImpl comparisonData = new DataBuilder(_broker).ownedBy(comparisonElement).basedOn(gomProvider).from(metaDataXml).forMeta(true).toData();
					_metaData = new ComparisonFormData(comparisonData, gomProvider);
				} else {
					Data meta = comparisonElement.getMeta();
					Data adaptedMeta = adapt(comparisonElement, meta, gomProvider, true);
					if (adaptedMeta != null) {
						_metaData = new ComparisonFormData(adaptedMeta, gomProvider);
					}
				}
			}
		}
		return _metaData;
	}

	@Override
	public SwingMultiFormView createMetaFormView(final SpecialistsBroker broker, final ComparisonInformationProvider comparisonInformationProvider, final Revision revision, final boolean editable) {
		IDProvider comparisonElement = editable || _element.getRevision().equals(revision)
				? _element
				: ComparisonHelper.getInRevision(_element, revision);
		if (comparisonElement != null) {
			FormData data = getMetaData(revision, editable);
			if (data != null) {
				// The metadata form is built for the single language EditorValue.SOLE_LANGUAGE.
				return SwingMultiFormView.Builder.on(broker, data.getForm(), comparisonElement.getStore().getType())
						.element(comparisonElement)
						.containerType(ContainerType.from(comparisonElement))
						.comparisonInformation(comparisonInformationProvider)
						.languages(Collections.singletonList(EditorValue.SOLE_LANGUAGE))
						.toView();
			}
		}
		return null;
	}

	@Override
	public FormData getData(final ComparisonInformationProvider comparisonInformationProvider, final Revision revision, final boolean editable) {
		if (_data == null || !revision.equals(_dataRevision) || editable != _dataEditable) {
			_data = null;
			_dataRevision = revision;
			_dataEditable = editable;

			// Unlike the metadata path, the live element is used whenever the provider shows the
			// latest revision, whatever revision is passed; the cache key still records that
			// revision.
			boolean isUpmostElement = editable || comparisonInformationProvider.showsLatestRevision();
			IDProvider comparisonElement = isUpmostElement
					? _element
					: ComparisonHelper.getInRevision(_element, revision);
			if (comparisonElement != null) {
				// _element must implement the page store DataProvider, or this cast throws
				// ClassCastException. A missing reference yields null data and therefore no GOM
				// provider.
				Data currentData = getData((de.galbevo.firstspirit.access.store.pagestore.DataProvider) _element);
				GomEditorProvider gomProvider = currentData != null ? currentData.getGomProvider() : null;

				if (TsFeatures.CORE_12262.isEnabled() && comparisonElement instanceof DefaultStoreElement && gomProvider != null) {
					String dataXml = DataProviderHelper.getDataXml((DefaultStoreElement) comparisonElement);
					DataImpl comparisonData = new DataBuilder(_broker).ownedBy(comparisonElement).basedOn(gomProvider).from(dataXml).forMeta(false).toData();
					_data = new ComparisonFormData(comparisonData, gomProvider);
				} else {
					Data data = getData((de.galbevo.firstspirit.access.store.pagestore.DataProvider) comparisonElement);
					if (data != null) {
						_data = new ComparisonFormData(adapt(comparisonElement, data, gomProvider, false), gomProvider);
					}
				}
			}
		}
		return _data;
	}

	private static Data adapt(IDProvider owner, Data data, GomEditorProvider gomProvider, boolean isMeta) {
		if (gomProvider == null) {
			return data;
		}
		// Data already built on the same provider is returned as is, avoiding an XML round trip.
		if (data != null && gomProvider.equals(data.getGomProvider())) {
			return data;
		}
		// Otherwise the values are serialized and rebuilt on the target provider, using a broker
		// taken from the owner project's user service; null data passes a null XML string to the
		// builder.
		String xml = data == null ? null : data.toXml();
		SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(owner.getProject().getUserService());
		return new DataBuilder(broker).basedOn(gomProvider).from(xml).forMeta(isMeta).toData();
	}

	private static Data getData(final de.galbevo.firstspirit.access.store.pagestore.DataProvider dataProvider) {
		Data result;
		try {
			result = dataProvider.getData();
		} catch (ReferenceNotFoundException e) {
			result = null;
		}
		return result;
	}

	@Override
	public void resetData() {
		// makes getData return a new data
		_data = null;
	}

	@Override
	public SwingMultiFormView createFormView(final SpecialistsBroker broker, final ComparisonInformationProvider comparisonInformationProvider, final Revision revision, final boolean editable) {
		boolean isUpmostElement = editable || comparisonInformationProvider.showsLatestRevision();
		IDProvider comparisonElement = isUpmostElement
				? _element
				: ComparisonHelper.getInRevision(_element, revision);
		if (comparisonElement != null) {
			FormData data = getData(comparisonInformationProvider, revision, editable);
			if (data != null) {
				SwingMultiFormView.Builder builder = SwingMultiFormView.Builder.on(broker, data.getForm(), comparisonElement.getStore().getType())
						.element(comparisonElement)
						.containerType(ContainerType.from(comparisonElement))
						.comparisonInformation(comparisonInformationProvider);
				// Template rules apply only to the live element in the ORIGINAL aspect when it is
				// template-based; every other view is built with validation switched off.
				if (isUpmostElement && _element instanceof TemplateProvider && comparisonInformationProvider.getAspect() == Aspect.ORIGINAL) {
					Template template = ((TemplateProvider) _element).getTemplate();
					builder.ruleset(Rules.from(template));
				} else {
					builder.validate(false);
				}
				return builder.toView();
			}
		}
		return null;
	}
}
