/*
 * Names a style and builds an ElementView for elements. initializeStyle stamps the factory onto a
 * style descriptor, copying type and content only when non-negative, so -1 leaves the descriptor's
 * values. handles matches names ignoring case and rejects null.
 */
package jalnevia.view;

import org.w3c.dom.Element;

public class ViewFactory {
  protected int m_type;
  protected int m_content;
  protected String m_name;

  public ViewFactory(String name, int type, int content) {
    m_type = type;
    m_content = content;
    m_name = name;
  }

  public ViewFactory(String name) {
    this(name, -1, -1);
  }

  public View createView(ContainerView parent, Element e, Style s) {
    return new ElementView(parent, e, s);
  }

  public String getName() {
    return m_name;
  }

  public boolean handles(String sname) {
    return (sname != null && m_name.equalsIgnoreCase(sname));
  }

  public void initializeStyle(StyleDesc d) {
    d.m_viewFactory = this;
    if (m_type >= 0) d.setType(m_type);
    if (m_content >= 0) d.setContent(m_content);
  }
}
