/*
 * Attaches a view factory to each style description by its style name. initializeStyle asks the
 * factories in m_viewFactorys, in array order, whether they handle the name; the first match
 * initializes the description, and if none matches the description gets m_defaultFactory. Each
 * anonymous factory builds one concrete view kind for an element and its style. createStyle builds
 * the Style from the parent style, the view kit and the description.
 */
package jalnevia.view;

import org.w3c.dom.Element;

public class BaseStyleFactory implements StyleFactory, Constants
{
	public final static String BLOCK_SNAME = "block";
	public final static String BREAK_SNAME = "break";
	public final static String IMAGE_SNAME = "image";
	public final static String MARKED_SNAME = "marked";
	public final static String FLOW_SNAME = "flow";
	
	/**
	 * Array order decides precedence: the first factory whose handles accepts a name wins and
	 * later ones are never asked.
	 */
	protected final ViewFactory[] m_viewFactorys = {
		
		// block view
		new ViewFactory (BLOCK_SNAME, 3, 1) {
			// Builds a block view for an element whose style name is BLOCK_SNAME.
			public View createView (ContainerView parent, Element e, Style s) {
				return new BlockView (parent, e, s);
			}
		},
		
		// flow view
		new ViewFactory (FLOW_SNAME, 2, 2) {
			public View createView (ContainerView parent, Element e, Style s) {
				return new FlowView (parent, e, s);
			}
		},
		
		// break view
		new ViewFactory (BREAK_SNAME, 3, 0) {
			public View createView (ContainerView parent, Element e, Style s) {
				return new BreakView (parent, e, s);
			}
		},
		
		// image view
		new ViewFactory (IMAGE_SNAME, 3, 0) {
			public View createView (ContainerView parent, Element e, Style s) {
				return new ImageView (parent, e, s);
			}
		},
		
		// marked inline element
		new ViewFactory (MARKED_SNAME, 3, 3) {
			public View createView (ContainerView parent, Element e, Style s) {
				return new MarkedInlineView (parent, e, s);
			}
		}
	};
	
	/**
	 * Fallback for style names that no entry in m_viewFactorys handles; it is built from a name
	 * only.
	 */
	protected final ViewFactory m_defaultFactory = new ViewFactory ("default");
	
	public Style createStyle (ViewKit v, Style pstyle, StyleDesc sdesc) {
		return new Style (pstyle, v, sdesc);
	}
	
	public void initializeStyle (StyleDesc d) {
      String sname = d.getStyleName ();

      // The return after the first match keeps the default factory from overwriting a factory that
      // was just set.
      for (int i = 0;  i < m_viewFactorys.length;  i++) {
      	if (m_viewFactorys[i].handles (sname)) {
      		m_viewFactorys[i].initializeStyle (d);
         	return;
      	}
      }

      // none of the tag views matched so set the default to all views
      d.setViewFactory (m_defaultFactory);
	}
}
