package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.firstspirit.common.number.PositiveInteger;
import de.galbevo.firstspirit.common.text.Designator;

/**
 * Group of GOM form-elements.
 * 
 */
@GomDoc(description = "Group of GOM form-elements.", since = "4.0")
public class GomGroup extends GomModule implements GomLangInfoProvider, GomNameable {

	/**
	 * XML-Tag.
	 */
	public static final String TAG = "CMS_GROUP";

	private static final long serialVersionUID = 1L;

	private DefaultGomLangInfos _langInfos;

	private GroupScrollMode _scrollable;
	private TabMode _tabs;
	private Designator _name;
	private PositiveInteger _height;

	/**
	 * Instantiates a new GomGroup.
	 */
	public GomGroup() {
		setGomElementTag(TAG);
	}

	@GomDoc(description = "The name identifying the form element", since = "4.2")
	@Override
	public Designator getName() {
		return _name;
	}

	@Override
	public void setName(Designator name) {
		_name = name;
	}

	/**
	 * The tab rendering mode.
	 *
	 * @return The tab rendering mode.
	 */
	@GomDoc(description = "The tab rendering mode.", since = "4.0")
	@Default("NONE")
	public TabMode getTabs() {
		return _tabs;
	}

	/**
	 * Sets the tab rendering mode.
	 *
	 * @param tabs The tab rendering mode
	 */
	public void setTabs(TabMode tabs) {
		_tabs = tabs;
	}

	/**
	 * Determines, whether the group is scrollable.
	 *
	 * @return Whether the group is scrollable.
	 */
	@GomDoc(description = "Determines, whether the group is scrollable.", since = "4.0")
	public GroupScrollMode getScrollable() {
		return _scrollable;
	}

	/**
	 * Sets the scrollable property of this group.
	 *
	 * @param scrollable Whether the group is scrollable.
	 */
	public void setScrollable(GroupScrollMode scrollable) {
		_scrollable = scrollable;
	}

	@InheritAnnotations
	@Override
	public DefaultGomLangInfos getLangInfos() {
		// The lang infos are created on first access, so label and description never see a null
		// container. The tag is set here so the lazily built child carries its own element tag.
		if (_langInfos == null) {
			_langInfos = new DefaultGomLangInfos();
			_langInfos.setGomElementTag("LANGINFOS");
		}
		return _langInfos;
	}

	/**
	 * Returns the height.
	 *
	 * @return The height
	 */
	@GomDoc(description = "Defines the height of the group in Pixels. Values lower than 200 will be ignored.", since = "4.0.28")
	public PositiveInteger getHeight() {
		// Heights below 200 are raised to 200 on read, not on write, so the stored value keeps
		// whatever was set. For example, 150 reads back as 200 and 350 as 350. A null height stays
		// null.
		if (_height != null && _height.intValue() < 200) {
			return PositiveInteger.valueOf(200);
		}
		return _height;
	}

	public void setHeight(PositiveInteger height) {
		_height = height;
	}

	@Override
	public String name() {
		// A null name gives null here instead of the string "null".
		return _name == null ? null : _name.toString();
	}

	public TabMode tabs() {
		// An unset tab mode reads as NONE, matching the declared default, while getTabs itself
		// still returns null.
		if (getTabs() == null) {
			return TabMode.NONE;
		}
		return getTabs();
	}

	/**
	 * A null scroll mode scrolls in neither direction. BOTH counts for both axes.
	 */
	public boolean scrollsHorizontally() {
		return _scrollable == GroupScrollMode.HORIZONTAL || _scrollable == GroupScrollMode.BOTH;
	}

	public boolean scrollsVertically() {
		return _scrollable == GroupScrollMode.VERTICAL || _scrollable == GroupScrollMode.BOTH;
	}

	@Override
	public String label(String lang) {
		// When no lang info resolves for the language, the label is null rather than a fallback.
		GomLangInfo resolve = getLangInfos().resolve(lang);
		return resolve == null ? null : resolve.getLabel();
	}

	@Override
	public String description(String lang) {
		GomLangInfo resolve = getLangInfos().resolve(lang);
		return resolve == null ? null : resolve.getDescription();
	}
}
