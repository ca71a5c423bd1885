package jalnevia.view;

/**
 * A named attribute value of an element or style description.
 */
public class AttrDesc {

    private final String m_name;
    private String m_value;


    public AttrDesc(String name, String value) {
	m_name = name;
	m_value = value;
    }


    public String getName() {
	return m_name;
    }


    public String getValue() {
	return m_value;
    }


    public void setValue(String value) {
	m_value = value;
    }


    public String toString() {
	return m_name + "=\"" + m_value + '"';
    }
}
