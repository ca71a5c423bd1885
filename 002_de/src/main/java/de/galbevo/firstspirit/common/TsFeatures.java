package de.galbevo.firstspirit.common;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.base.Logging;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Hosts all feature switches valid for the whole FirstSpirit system. Each feature switch has a default value
 * and can be enabled or disabled at runtime.</p>
 */
@GwtCompatible
public enum TsFeatures {

	/** helper feature switch to enable or disable all TsFeatures */
	ALL_FEATURES(false),
	CORE_9962(true),
	CORE_9861(true),
	TS_203314(true),
	TS_204764(true),
	TS_69882(true),
	TS_215177(true),
	TS_215207(true),
	CORE_10225(true),
	TS_206634(true),
	TS_198355(true),
	TS_202603(true),
	TS_213380(true),
	TS_213780(true),
	TS_208862(true),
	TS_185151(false),
	TS_213156(true),
	TS_212160(true),
	CORE_10274(true),
	TS_176639(true),
	TS_210174(true),
	TS_198946(true),
	CORE_10326(true),
	TS_205823(true),
	TS_213661(true),
	TS_211490(true),
	TS_213793(true),
	CORE_10343(true),
	TS_203249(true),
	TS_209479(true),
	TS_213181(true),
	CORE_10202(true),
	TS_208726(true),
	TS_204544(true),
	TS_209075(true),
	TS_215013(true),
	TS_212901(true),
	CORE_10122(true),
	CORE_10319(true),
	TS_205398(true),
	TS_204490(true),
	TS_211614(true),
	TS_211750(true),
	TS_209061(true),
	TS_208393(true),
	TS_209170(true),
	TS_212522(true),
	TS_213150(true),
	TS_205644(true),
	TS_202949(true),
	TS_197174(false),
	TS_206154(true),
	TS_203183(true),
	TS_212591(true),
	TS_212178(true),
	TS_214142(true),
	TS_171320(false),
	TS_206299(true),
	TS_188389(true),
	TS_211961(true),
	TS_209060(true),
	TS_213445(true),
	TS_201807(true),
	TS_214284(true),
	TS_207392(true),
	TS_200899(true),
	TS_212513(true),
	CORE_9701(false),
	TS_208414(true),
	TS_200612(true),
	TS_214658(true),
	TS_200730(true),
	TS_203760(true),
	TS_205156(true),
	TS_194955(true),
	CORE_9910(true),
	TS_202075(true),
	TS_195327(true),
	TS_198971(true),
	TS_199325(true),
	TS_184367(true),
	TS_183377(false),
	TS_201926(true),
	TS_205315(true),
	CORE_9607(true),
	TS_198993(true),
	CORE_9827(true),
	TS_200941(true),
	CORE_9834(true),
	TS_208724(true),
	TS_182442(true),
	TS_211747(true),
	TS_200316(true),
	TS_180337(false),
	TS_203171(true),
	TS_215117(true),
	TS_215011(true),
	TS_183375(true),
	TS_184278(true),
	TS_206622(true),
	TS_187374(true),
	CORE_10375(true),
	TS_208415(true),
	TS_184940(true),
	TS_157625(true),
	TS_198603(true),
	TS_207267(true),
	TS_206613(true),
	TS_208005(true),
	TS_214573(true),
	CORE_10271(true),
	TS_187753(false),
	TS_211287(true),
	TS_201109(true),
	TS_204526(true),
	TS_204257(true),
	TS_206115(true),
	TS_210109(true),
	TS_200046(true),
	TS_200055(true),
	TS_204906(true),
	TS_207394(true),
	TS_214274(true),
	TS_214055(true),
	TS_205256(true),
	TS_214860(true),
	TS_213209(true),
	TS_208304(true),
	TS_207153(true),
	TS_215341(true),
	TS_211707(true),
	TS_192886(true),
	TS_212552(true),
	TS_207464(true),
	TS_208819(true),
	TS_209558(true),
	TS_202887(true),
	TS_213365(true),
	TS_213583(true),
	TS_213297(true),
	CORE_7234(true),
	CORE_10780(true),
	CORE_11046(true),
	CORE_11175(true),
	CORE_11554(true),
	CORE_11616(true),
	CORE_11740(true),
	CORE_11741(true),
	CORE_11784(true),
	CORE_11797(true),
	CORE_11809(true),
	CORE_12016(true),
	CORE_12262(true),
	CORE_12284(true),
	CORE_12297(true),
	CORE_12367(true),
	CORE_12449(true),
	CORE_12455(true),
	CORE_12473(true),
	CORE_12474(true),
	CORE_12475(true),
	CORE_12502(true),
	CORE_12564(true),
	CORE_12567(true),
	CORE_12612(true),
	CORE_12699(true),
	CORE_12738(true),
	CORE_12774(true),
	CORE_12823(true),
	CORE_12838(true),
	CORE_12840(true),
	CORE_12890(true),
	CORE_12898(true),
	CORE_12935(true),
	CORE_12966(true),
	CORE_12985(true),
	CORE_13013(true),
	CORE_13028(true),
	CORE_13099(true),
	CORE_13179(true),
	;

	private final boolean _defaultValue;
	private boolean _value;

	/**
	 * The constructor argument is both the default and the starting value, so a fresh switch
	 * always reports hasDefaultValue as true.
	 */
	TsFeatures(boolean enabled) {
		_defaultValue =  enabled;
		_value = enabled;
	}

	/** @return true, if this feature switch is enabled. */
	public boolean isEnabled() {
		// While ALL_FEATURES is on, every other switch reads as enabled whatever its own value is,
		// but its stored value and hasDefaultValue are untouched.
		if (this != TsFeatures.ALL_FEATURES && TsFeatures.ALL_FEATURES.isEnabled()) {
			return true;
		} else {
			return _value;
		}
	}

	/** @return true, if this feature switch is disabled. */
	public boolean isDisabled() {
		return !isEnabled();
	}

	/** change the value of this feature switch. */
	public void setEnabled(final boolean value) {
		// Changes the value for this constant process-wide, since enum constants are shared
		// singletons. There is no synchronization.
		_value = value;
	}

	/** @return true, if this feature switch has its default value. */
	public boolean hasDefaultValue() {
		return _value == _defaultValue;
	}

	/** reset the value of this feature switch to its default value. */
	public void reset() {
		_value = _defaultValue;
	}

	/** @return prefix of the core feature names */
	public static String namePrefix() {
		return "CORE_";
	}

	/** @return true, if the given name starts with a supported prefix. */
	public static boolean startsWithSupportedPrefix(String name) {
		// Throws NullPointerException for a null name.
		return name.startsWith(namePrefix()) || name.startsWith("TS_");
	}

	/**
	 * returns all string build from the enum names. All enum names are returned unmodified and with a lower case prefix.
	 */
	public static String[] names() {
		// Each feature yields two names, e.g. TS_203314 and ts_203314, so the list is sized for
		// twice the constant count.
		final TsFeatures[] values = values();
		final List<String> strings = new ArrayList<String>(values.length * 2);

		for(TsFeatures feature : values) {
			final String name = feature.name();
			strings.add(name);

			if(startsWithSupportedPrefix(name)) {
				strings.add(feature.getPrefix().toLowerCase() + name.substring(feature.getPrefix().length()));
			} else if(feature == ALL_FEATURES) {
				// ALL_FEATURES has no supported prefix, so its lower-case alias is added here
				// explicitly.
				strings.add("all_features");
			}
		}

		return strings.toArray(new String[0]);
	}

	/** Retrieve all modified feature switches. A modified switch has not its default value. */
	public static Set<TsFeatures> modifiedFeatureSwitches() {
		Set<TsFeatures> modifiedFeatureSwitches = EnumSet.noneOf(TsFeatures.class);

		for (TsFeatures tsFeature : TsFeatures.values()) {
			if(!tsFeature.hasDefaultValue()) {
				modifiedFeatureSwitches.add(tsFeature);
			}
		}

		return modifiedFeatureSwitches;
	}

	/**
	 * Convert TsFeatures in comma separated list.
	 *
	 * @param featureSwitches feature switches whose current setting is used
	 * */
	public static String featureSwitchesToString(Set<TsFeatures> featureSwitches) {
		Map<TsFeatures, Boolean> switchesWithSettings = new EnumMap<>(TsFeatures.class);

		for (TsFeatures featureSwitch : featureSwitches) {
			// Records isEnabled rather than the raw value, so with ALL_FEATURES on every listed
			// switch is written as true.
			switchesWithSettings.put(featureSwitch, featureSwitch.isEnabled());
		}

		return featureSwitchesToString(switchesWithSettings);
	}

	/**
	 * Convert TsFeatures in comma separated list.
	 *
	 * @param featureSwitches Map containing setting for each feature switch
	 * */
	public static String featureSwitchesToString(Map<TsFeatures, Boolean> featureSwitches) {
		List<TsFeatures> sortedFeatureSwitches = new ArrayList<TsFeatures>(featureSwitches.keySet());
		// Sorting by prefix and then numeric id gives a stable order, e.g. CORE_9607 before
		// CORE_10122, and every CORE_ entry before TS_ ones.
		sortedFeatureSwitches.sort(TsFeatures.idComparator());
		final StringBuilder sb = new StringBuilder();
		final Iterator<TsFeatures> iterator = sortedFeatureSwitches.listIterator();
		while (iterator.hasNext()) {
			final TsFeatures featureSwitch = iterator.next();
			sb.append(featureSwitch.name());
			sb.append('=');
			// A null map value is written as "null".
			sb.append(featureSwitches.get(featureSwitch));
			if (iterator.hasNext()) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * TsFeature id comparator.
	 */
	public static Comparator<TsFeatures> idComparator() {
		return new Comparator<TsFeatures>() {
			/**
			 * {@inheritDoc}
			 **/
			public int compare(TsFeatures featureLeft, TsFeatures featureRight) {
				int result = featureLeft.getPrefix().compareTo(featureRight.getPrefix());
				if (result != 0) {
					return result;
				}
				return Integer.compare(featureLeft.getId(), featureRight.getId());
			}
		};
	}

	/** Prefix of the feature id */
	private String getPrefix() {
		if(this != TsFeatures.ALL_FEATURES) {
			final int lastIndexOf = this.name().lastIndexOf('_');
			if (lastIndexOf != -1) {
				// Keeps the trailing underscore, e.g. "TS_" from TS_203314, so the id can be cut
				// off by removing the prefix.
				return this.name().substring(0, lastIndexOf + 1);
			}
		}

		// ALL_FEATURES and names without an underscore use the whole name as their prefix.
		return this.name();
	}

	/** Id of the feature */
	int getId() {
		if(this == TsFeatures.ALL_FEATURES) {
			return -1;
		} else if(startsWithSupportedPrefix(this.name())) {
			try {
				// For TS_203314 this removes "TS_" and parses 203314.
				return Integer.parseInt(name().replace(getPrefix(), ""));
			} catch (NumberFormatException e) {
				Logging.logError("Error while returning ID of " + this.name(), TsFeatures.class);
			}
		} else {
			Logging.logError("Invalid feature name " + name(), TsFeatures.class);
		}

		// Reached only after a logged error, so malformed names sort as id 0 instead of failing.
		return 0;
	}

}
