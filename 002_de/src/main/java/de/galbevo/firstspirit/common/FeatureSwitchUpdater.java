package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class to update FeatureSwitches (FS).<br/>
 * <br/>
 * Usage:<br/>
 * <br/>
 * FeatureSwitchUpdater.update(); // restores the default values<br/>
 * <br/>
 * OR
 * <br/>
 * <br/>
 * FeatureSwitchUpdater.updateFromNames(new HashMap<String, Boolean>() {{put(TsFeatures.NAME, VALUE);}}});
 */
public class FeatureSwitchUpdater
{

	/**
	 * allows map between obsolete names of FS and new names for compatibility with obsolete system properties
	 */
	private static final Map<TsFeatures, String> ALIAS_NAMES = Collections.emptyMap();

	/**
	 * Resets the feature switches to their default value.
	 */
	public static void update()
	{
		update(Collections.<TsFeatures, Boolean>emptyMap(), true);
	}

	/**
	 * Updates the feature switches with the given values.
	 * Any features missing in the value map will be reset to their default state.
	 *
	 * @param values values to set
	 */
	public static void update(Map<TsFeatures, Boolean> values)
	{
		update(values, true);
	}

	/**
	 * Updates the feature switches with the given values, replacing the given names with their enum representation.
	 * Unknown names are logged and ignored.<br/>
	 * Any features missing in the value map will be reset to their default state.
	 *
	 * @param values values to set as map of (feature name, value)
	 */
	public static synchronized void updateFromNames(Map<String, Boolean> values)
	{
		Map<TsFeatures, Boolean> convertedValues = new EnumMap<TsFeatures, Boolean>(TsFeatures.class);
		for (final Map.Entry<String, Boolean> entry : values.entrySet())
		{
			final TsFeatures feature;
			try
			{
				// valueOf matches the exact enum name only, so differently cased names are logged
				// as unknown and skipped.
				feature = TsFeatures.valueOf(entry.getKey());
			}
			catch (IllegalArgumentException e)
			{
				Logging.logWarning("Unknown feature switch '" + entry.getKey() + "'.", FeatureSwitchUpdater.class);
				continue;
			}
			convertedValues.put(feature, entry.getValue());
		}
		// Features with unknown names are reset to their default here, since reset is always true.
		update(convertedValues, true);
	}

	/**
	 * @param values setting these features
	 * @param reset reset features missing in the values to their default
	 */
	public static synchronized void update(Map<TsFeatures, Boolean> values, boolean reset)
	{
		for (final TsFeatures feature : TsFeatures.values())
		{
			final Boolean value = values.get(feature);
			// A system property overrides the passed value and the reset; the exact enum name is
			// tried first, then the lower-case English name, then an alias.
			String systemProperty = System.getProperty(feature.name());
			if (systemProperty == null)
			{
				systemProperty = System.getProperty(feature.name().toLowerCase(Locale.ENGLISH));
			}
			if (systemProperty == null && ALIAS_NAMES.containsKey(feature))
			{
				systemProperty = System.getProperty(ALIAS_NAMES.get(feature));
			}
			if (systemProperty != null)
			{
				// Only "1" or "true" in any case enables; every other text, including an empty
				// string, disables the feature.
				feature.setEnabled("1".equals(systemProperty) || "true".equalsIgnoreCase(systemProperty));
			}
			else if (value != null)
			{
				feature.setEnabled(value);
			}
			else if (reset)
			{
				feature.reset();
			}
		}
	}
}
