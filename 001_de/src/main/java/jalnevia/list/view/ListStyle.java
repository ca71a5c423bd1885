/*
 * Style for list elements: it builds a ListView for the view name "list" and a ListItemView for
 * "litem". Text style comes only from the parent style, with nothing added here.
 */
package jalnevia.list.view;

import jalnevia.view.ContainerView;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import org.w3c.dom.Element;

public class ListStyle extends Style
{
	public ListStyle(Style parent, ViewKit viewKit, StyleDesc sdesc)
	{
		super(parent, viewKit, sdesc);
	}
	public void inheritTextStyle(Style out)
	{
		if (m_parent != null) {//inherits
			m_parent.inheritTextStyle(out);
		}
	}
	public View createView(ContainerView parent, Element elem)
	{
		String name = m_vname;
		if (name.equals("list")) {
			return this.createListView(parent, elem);
		} else if (name.equals("litem")) {
			return this.createItemView(parent, elem);
		}
		// Any other view name gets no view.
		return null;
	}
	protected View createItemView(ContainerView parent, Element elem)
	{
		return new ListItemView(parent, elem, this);
	}
	protected View createListView(ContainerView parent, Element elem)
	{
		return new ListView(parent, elem, this);
	}
}
