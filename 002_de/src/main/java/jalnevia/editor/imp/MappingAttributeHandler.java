/*
 * Copies one source attribute onto the destination, configured from the description's "name",
 * "mapname", "value" and "mapvalues" attributes. It can rename the attribute, translate its value
 * through a table, or supply a fixed default.
 */
package jalnevia.editor.imp;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class MappingAttributeHandler
    implements AttributeHandler
{
    boolean     m_inherit;
    String      m_srcName;
    String      m_mapName;
    String      m_value;
    Map         m_mapvalues;

    public MappingAttributeHandler(Element desc)
    {
        String value;

        m_srcName = desc.getAttribute("name");
        
        // An absent "name" comes back as an empty string; storing null makes the handler a default
        // writer only.
        if (m_srcName.length() == 0)
            m_srcName = null;

        // Without "mapname" the attribute keeps its source name.
        m_mapName = m_srcName;

        if ((value = desc.getAttribute("mapname")) != null 
            && value.length() > 0) 
        {
            m_mapName = value;
        }

        if ((value = desc.getAttribute("value")) != null 
            && value.length() > 0) 
        {
            m_value = value;
        }

        if ((value = desc.getAttribute("mapvalues")) != null 
            && value.length() > 0)
        {
            // Example: "yes:true,no:false,x" gives yes→true, no→false and x→null.
            StringTokenizer tok = new StringTokenizer(value, ",");
            int idx;
            
            m_mapvalues = new HashMap();

            while(tok.hasMoreTokens()) {
                String item = tok.nextToken();
                
                if ((idx = item.indexOf(':')) < 0) {
                    m_mapvalues.put(item, null);
                } else {
                    m_mapvalues.put(item.substring(0, idx),
                                    item.substring(idx + 1));
                }
            } 
        }
    }

    public String getSrcName()
    {
        return m_srcName;
    }

    public boolean hasDefault()
    {
        return m_value != null;
    }

    public void importValue(Element dst, String value)
    {
        if (value != null && m_mapvalues != null) {
            // A value missing from the table, or mapped to null, becomes null here.
            value = (String) m_mapvalues.get(value);
        }

        // A null value falls back to the default; if there is none, nothing is written. Example:
        // mapvalues "yes:true" with source "maybe" writes the default or nothing.
        if (value != null || (value = m_value) != null) {
            dst.setAttribute(m_mapName, value);
        }

    }
}
