/*
 * Describes a date input form element and its settings: whether manual input is allowed,
 * format-fault handling, single-line layout, date/time mode and preset. The raw getters return the
 * configured value, which is null when unset. The lower-case accessors allowsInput, singleLine,
 * mode and preset turn those values into effective ones that match the declared defaults.
 * Per-language length and format are kept in a GomDateLangInfos collection that is created on
 * first access.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;

/**
 * This element configures a date option.
 *
 */
@GomDoc(description = "Date form field.", since = "2.0")
public class GomDate extends AbstractGomFormElement implements GomSingleLineable {
	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "CMS_INPUT_DATE";

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	/**
	 * Each setting stays null until it is set; the raw getters expose that null and the lower-case
	 * accessors below apply the fallback.
	 */
	private YesNo _allowInput;
	private YesNo _ignoreFaults;
	private YesNo _singleLine;
	private DateTimeMode _mode;

	/**
	 * Configures, whether manual input of data is permitted.
	 *
	 */
	@GomDoc(description = "Allow manual input.", since = "2.0")
	@Default("NO")
	public YesNo getAllowInput() {
		return _allowInput;
	}

	public void setAllowInput(final YesNo allowInput) {
		_allowInput = allowInput;
	}

	/**
	 * Configures, whether input not matching the set format is forbidden.
	 *
	 */
	@Deprecated
	@GomDoc(description = "Forbid input not matching the set format.", since = "2.0")
	@Default("NO")
	public YesNo getIgnoreFaults() {
		return _ignoreFaults;
	}

	@Deprecated
	public void setIgnoreFaults(final YesNo ignoreFaults) {
		_ignoreFaults = ignoreFaults;
	}

	/**
	 * Configures, whether the field should occupy a single line instead of being
	 * framed.
	 *
	 */
	@GomDoc(description = "Make the component be single-line instead of being framed.", since = "4.0")
	@Default("NO")
	public YesNo getSingleLine() {
		return _singleLine;
	}

	@Override
	public void setSingleLine(final YesNo singleLine) {
		_singleLine = singleLine;
	}


  /**
   * Configures the mode of the date field
   * @return the mode
   */
  @GomDoc(description = "Set the date/time mode for handling values.", since = "4.2.200")
  @Default("DATETIME")
  public DateTimeMode getMode() {
    return _mode;
  }

  public void setMode(final DateTimeMode mode) {
    this._mode = mode;
  }


	@Override
	@InheritAnnotations
	@Mandatory
	public GomDateLangInfos getLangInfos() {
		// Created on first access so callers never receive null, and tagged LANGINFOS as the
		// element name of the collection.
		if (_languageInfos == null) {
			_languageInfos = new GomDateLangInfos();
			_languageInfos.setGomElementTag("LANGINFOS");
		}
		// The cast relies on the inherited field holding a GomDateLangInfos, which the lazy
		// creation above guarantees when the field started out null.
		return (GomDateLangInfos) _languageInfos;
	}

	/**
	 * Configures the preset mode to be used.
	 * 
	 */
	@Override
	@GomDoc(description = "Define the preset mode to be used.", since = "4.0")
	@Default("DEFAULT")
	public DatePreset getPreset() {
		return (DatePreset) super.getPreset();
	}

	public void setPreset(final DatePreset preset) {
		super.setPreset(preset);
	}

	public boolean allowsInput() {
		// Null counts as NO, so input is allowed only when the setting is explicitly YES.
		return getAllowInput() == YesNo.YES;
	}

	public boolean singleLine() {
		return getSingleLine() == YesNo.YES;
	}

	public DateTimeMode mode() {
		// An unset mode resolves to DATETIME, the declared default.
		return getMode() == null ? DateTimeMode.DATETIME : getMode();
	}

	@Override
	public DatePreset preset() {
		// With no preset configured, the preset looked up by the name Default is returned instead.
		return getPreset() == null ? DatePreset.valueOf("Default") : getPreset();
	}

}
