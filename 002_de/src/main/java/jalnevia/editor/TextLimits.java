/*
 * Adds an optional cap to the running count, trimming strings and rejecting elements that would
 * exceed it; a negative limit, the default -1, turns the checks off.
 */
package jalnevia.editor;

import org.w3c.dom.Element;

public class TextLimits extends TextCount
{

    public TextLimits(EditorEngine e, int maxCount)
    {
        super(e);
        m_maxCount = maxCount;
    }

    public TextLimits(EditorEngine e)
    {
        this(e, -1);
    }

    /**
     * Returns null once the count has reached the limit, and otherwise cuts the string to the
     * remaining room; with limit 10 and count 7, "abcde" becomes "abc".
     */
    public String applyLimits(String value)
    {
        if(m_maxCount >= 0)
        {
            if(getCount() >= m_maxCount)
                return null;
            if(getCount() + value.length() > m_maxCount)
                return value.substring(0, m_maxCount - getCount());
        }
        return value;
    }

    /**
     * Elements are kept or rejected whole, never trimmed.
     */
    public Element applyLimits(Element e)
    {
        if(m_maxCount >= 0)
        {
            if(getCount() >= m_maxCount 
            || getCount() + textCount(e) > m_maxCount)
                return null;
        }
        return e;
    }

    public boolean isActive()
    {
        return m_maxCount >= 0;
    }

    public int getLimit()
    {
        return m_maxCount;
    }
    public void setLimit(int count)
    {
        m_maxCount = count;
    }

    int m_maxCount;
}
