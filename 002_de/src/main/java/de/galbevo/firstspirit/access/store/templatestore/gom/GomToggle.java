/*
 * Models an on/off toggle form field, written as CMS_INPUT_TOGGLE. It keeps separate
 * language-dependent infos for the ON and OFF states, plus display type, hide-label and
 * single-line settings. The ON and OFF infos are created lazily on first access. clone copies
 * them, so a cloned toggle can be edited without touching the original's infos. The type(),
 * hideLabel() and singleLine() helpers apply the annotated defaults when a setting is null.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;

@GomDoc(description = "Field to toggle between on and off state.", since = "4.0")
@SuppressWarnings("UnusedDeclaration")
public class GomToggle
	extends AbstractGomFormElement
	implements de.galbevo.common.Cloneable<GomFormElement>, GomSingleLineable
{
	private static final long serialVersionUID = 1L;

	public static final String TAG = "CMS_INPUT_TOGGLE";

	private DefaultGomLangInfos _on;
	private DefaultGomLangInfos _off;
	private ToggleType _type;
	private YesNo _hideLabel;
	private YesNo _singleLine;

	@Override
	protected String getDefaultTag()
	{
		return TAG;
	}

	/**
	 * Creates the ON infos on first call and tags them "ON", so this getter never returns null.
	 * There is no setter; callers fill the returned object.
	 */
	@GomDoc(description = "Language-dependent information for on state.", since = "4.0")
	public DefaultGomLangInfos getOn()
	{
		if (_on == null)
		{
			_on = new de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfos();
			_on.setGomElementTag("ON");
		}
		return _on;
	}

	/**
	 * Same lazy creation as getOn, tagged "OFF".
	 */
	@GomDoc(description = "Language-dependent information for off state.", since = "4.0")
	public DefaultGomLangInfos getOff()
	{
		if (_off == null)
		{
			_off = new de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfos();
			_off.setGomElementTag("OFF");
		}
		return _off;
	}

	@GomDoc(description = "Display type for states.", since = "4.0")
	@Default("CHECKBOX")
	public ToggleType getType() {
		return _type;
	}

	public void setType(ToggleType type)
	{
		_type = type;
	}

	@GomDoc(description = "Defines, whether to hide the component's label.", since = "4.0")
	@Default("NO")
	public YesNo getHideLabel() {
		return _hideLabel;
	}

	public void setHideLabel(YesNo hideLabel)
	{
		_hideLabel = hideLabel;
	}
    
    @GomDoc(description = "Make the component be single-line instead of being framed.", since = "4.0")
	@Default("YES")
	public YesNo getSingleLine() {
		return _singleLine;
	}

	@Override
	public void setSingleLine(YesNo pSingleLine) {
		_singleLine = pSingleLine;
	}

	/**
	 * Infos that have not been created yet stay null in the clone and are built lazily there as
	 * well. Existing ones are replaced by their own clones, so the two toggles do not share one
	 * infos object.
	 */
	@Override
	public AbstractGomFormElement clone()
	{
		final GomToggle clone = (GomToggle) super.clone();

		if (_on != null)
		{
			clone._on = (DefaultGomLangInfos) _on.clone();
		}

		if (_off != null)
		{
			clone._off = (DefaultGomLangInfos) _off.clone();
		}

		return clone;
	}

	public ToggleType type() {
		if (getType() == null)
		{
			return ToggleType.CHECKBOX;
		}
		return getType();
	}

	/**
	 * Only an explicit YES hides the label, so null gives false (default NO). singleLine(), by
	 * contrast, treats null as true.
	 */
	public boolean hideLabel() {
		return getHideLabel() == YesNo.YES;
	}

	public boolean singleLine() {
		return getSingleLine() != YesNo.NO;
	}

}
