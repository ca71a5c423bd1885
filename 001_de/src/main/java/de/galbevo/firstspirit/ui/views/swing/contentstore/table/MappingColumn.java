/*
 * Builds a table column from a template mapping and its form element: each cell wraps the dataset
 * and form element in a MappingValue, the header comes from the mapping in the UI display
 * language, and sorting depends on an attribute chain. That chain is computed lazily in
 * getAttributeChain from the mapping's database attribute for the persistency language. For a
 * to-one reference it is extended by one target attribute taken from the element's label
 * expression. isSortable, getAttributeName and getAttribute all read the same cached chain.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.AbstractGomSelect;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomExpressionLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomExpressionLangInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIncludeConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIncludeContent;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIncludeOptions;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomObjectChooser;
import de.galbevo.firstspirit.access.store.templatestore.gom.LabelExpression;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.TableColumn;

class MappingColumn implements Column<RenderableValue> {

	private final SpecialistsBroker _broker;
	private final TableTemplate.Mapping _mapping;
	private final GomFormElement _gom;
	private final Language _persistencyLanguage;
	/**
	 * Null until the first getAttributeChain call, then cached for the life of the column; it
	 * holds zero, one or two names.
	 */
	private List<String> _attributeChain;

	MappingColumn(SpecialistsBroker broker, TableTemplate.Mapping mapping, GomFormElement gom, Language persistencyLanguage) {
		_broker = broker;
		_mapping = mapping;
		_gom = gom;
		_persistencyLanguage = persistencyLanguage;
	}
	
	@Override
	public Class<RenderableValue> getValueType() {
		return RenderableValue.class;
	}

	@Override
	public RenderableValue getValue(Dataset dataset) {
		return new MappingValue(dataset, _gom);
	}

	@Override
	public String getDisplayName() {
		// Read on every call, so the header follows the current UI display language.
		Language displayLanguage = _broker.<UIAgent>requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
		return _mapping.getDisplayName(displayLanguage.getAbbreviation());
	}

	@Override
	public boolean isSortable() {
		// Walks the chain through to-one references; any to-many reference makes the column
		// unsortable.
		List<String> attributeChain = getAttributeChain();

		Attribute<?> attribute = null;
		EntityType entityType = _mapping.getEntityType();
		for (String foreignAttributeName : attributeChain) {
			attribute = entityType.getAttribute(foreignAttributeName);
			if (attribute instanceof ComposedAttribute) {
				ComposedAttribute<?> composedAttribute = (ComposedAttribute<?>) attribute;
				if (composedAttribute.isToOne()) {
					entityType = composedAttribute.getTargetType();
				} else {
					return false;
				}
			}
		}

		// An empty chain leaves attribute null, so the result is false; a chain ending on a to-one
		// reference also yields false.
		return attribute instanceof SimpleAttribute && ContentUtil.isSortable((SimpleAttribute<?>) attribute);
	}

	@Override
	public String getAttributeName() {
		List<String> attributeChain = getAttributeChain();
		if (!attributeChain.isEmpty()) {
			return attributeChain.get(attributeChain.size() - 1);
		}
		Attribute<?> attr = _mapping.getDBAttribute(_persistencyLanguage.getAbbreviation());
		return attr.getName();
	}

	@Override
	public OrderAttribute getAttribute() {
		// Joins the chain with dots, e.g. [ref, title] becomes ref.title.
		return OrderAttribute.on(StringUtil.implode(getAttributeChain(), "."), getDisplayName());
	}

	@Override
	public void setUp(final TableColumn tableColumn) {
		tableColumn.setPreferredWidth(_mapping.getColumnWidth());
	}

	private List<String> getAttributeChain() {
		if (_attributeChain == null) {
			Attribute<?> attribute = _mapping.getDBAttribute(_persistencyLanguage.getAbbreviation());
			_attributeChain = new ArrayList<>();
			if (attribute != null) {
				_attributeChain.add(attribute.getName());
				// Only a to-one reference gets a second name; any other attribute leaves a
				// one-element chain.
				if (attribute instanceof ComposedAttribute && ((ComposedAttribute<?>) attribute).isToOne()) {
					EntityType targetType = ((ComposedAttribute<?>) attribute).getTargetType();
					String expression = null;
					// For select elements, the first label whose lang is * or the persistency
					// language supplies the expression, so label order decides which one wins.
					if (_gom instanceof AbstractGomSelect) {
						GomIncludeConfiguration configuration = ((AbstractGomSelect) _gom).getEntries().getIncludeConfiguration();
						List<? extends LabelExpression> labels;
						if (configuration instanceof GomIncludeContent) {
							labels = ((GomIncludeContent) configuration);
						} else if (configuration instanceof GomIncludeOptions) {
							labels = ((GomIncludeOptions) configuration).getLabels();
						} else {
							labels = Collections.emptyList();
						}
						for (final LabelExpression label : labels) {
							String lang = label.getLang();
							if ("*".equals(lang) || _persistencyLanguage.getAbbreviation().equals(lang)) {
								expression = label.getText();
								break;
							}
						}
					} else if (_gom instanceof GomObjectChooser) {
						GomExpressionLangInfos langInfos = ((GomObjectChooser) _gom).getLangInfos();
						GomExpressionLangInfo langInfo = langInfos.get(_persistencyLanguage.getAbbreviation());
						if (langInfo == null) {
							langInfo = langInfos.get("*");
						}
						expression = langInfo != null ? langInfo.getExpression() : null;
					}
					// Only a bare #item.x or #row.x expression can map to a single target
					// attribute; anything else keeps the chain at one name.
					if (expression != null && isSortableExpression(expression)) {
						// Takes the text after the first dot, e.g. #item.title gives title.
						String attributeName = expression.substring(expression.indexOf('.') + 1);
						attribute = targetType.getAttribute(attributeName);
						if (attribute == null) {
							// Falls back to a language-suffixed name, e.g. title_EN for
							// abbreviation EN.
							attribute = targetType.getAttribute(attributeName + '_' + _persistencyLanguage.getAbbreviation());
						}
						if (attribute != null) {
							_attributeChain.add(attribute.getName());
						}
					}
				}
			}
		}
		return _attributeChain;
	}

	private static boolean isSortableExpression(String expr) {
		// \w* also accepts an empty name, so #item. matches and yields an empty attribute name.
		return expr != null && (expr.matches("#item\\.\\w*") || expr.matches("#row\\.\\w*"));
	}
}
