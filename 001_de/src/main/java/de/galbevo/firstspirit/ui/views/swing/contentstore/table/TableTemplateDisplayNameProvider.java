/*
 * Turns an attribute chain into a column header. A few reserved system names map to localized
 * messages, and the date name gets the release-date or change-date label depending on the release
 * flag. Other chains are matched against the table template's mappings in the UI display language,
 * and anything unmatched is returned unchanged.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.or.schema.Attribute;

public class TableTemplateDisplayNameProvider implements DisplayNameProvider
{
	private final SpecialistsBroker _broker;
	private final TableTemplate.Mapping[] _mappings;
	private final boolean _release;

	public TableTemplateDisplayNameProvider(final SpecialistsBroker broker, final TableTemplate template, final boolean release)
	{
		_broker = broker;
		// Null when there is no template, which skips the mapping lookup so that only reserved
		// names are translated.
		_mappings = template == null ? null : template.getMappings();
		_release = release;
	}

	@Override
	public String getDisplayName(final String attributeChain)
	{
		if ("fs_id".equalsIgnoreCase(attributeChain))
		{
			return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Id");
		}
		if ("wf col".equalsIgnoreCase(attributeChain))
		{
			return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client_StatusHeading");
		}
		if ("FS_VALID_FROM".equalsIgnoreCase(attributeChain))
		{
			if (_release)
			{
				return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_releaseDate");
			}
			else
			{
				return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-dyn-resource.fs.client.gui.search.facets.GuiFacet_Title_changeDate");
			}
		}

		if (_mappings != null)
		{
			String attribute = attributeChain;
			String displayNameSuffix = "";
			// Splits at the first dot: "title.sub" looks up "title" and appends ".sub" to the
			// display name found for it.
			final int dotIndex = attributeChain.indexOf('.');
			if (dotIndex != -1)
			{
				attribute = attributeChain.substring(0, dotIndex);
				displayNameSuffix = attributeChain.substring(dotIndex);
			}

			final Language displayLanguage = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();

			for (TableTemplate.Mapping mapping : _mappings)
			{
				final Attribute<?> dbAttribute = mapping.getDBAttribute(displayLanguage.getAbbreviation());
				// The name match is case-sensitive, unlike the reserved-name checks above, and the
				// first matching mapping wins.
				if (dbAttribute != null && attribute.equals(dbAttribute.getName()))
				{
					return mapping.getDisplayName(displayLanguage.getAbbreviation()) + displayNameSuffix;
				}
			}
		}
		return attributeChain;
	}
}
