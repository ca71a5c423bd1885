package de.galbevo.firstspirit.client.recorder;

import java.util.List;

import org.w3c.dom.Document;

/**
 * The Interface BackTraceElement.
 */
public interface BackTraceElement {

    /**
     * Gets the time stamp.
     *
     * @return the time stamp
     */
    public String getTimeStamp();

    /**
     * Pretty string representation of this element.
     *
     * @return the string.
     */
    public String toString();

    /**
     * Converts this element to an xml document.
     *
     * @return the document
     * 
     */
    public Document toDocument();

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public String getTag();

    /**
     * Checks if is empty.
     *
     * @return true, if is empty
     */
    public boolean isEmpty();

    /**
     * Gets the additional traces.
     *
     * @return the additional traces
     */
    public List<BackTraceElement> getAdditionalTraces();

    /**
     * Injects the baseEvent object in to the element.
     * 
     * @param baseEvent the baseEvent object
     * 
     * @return the modified backtrace element
     */
    public BackTraceElement injectBaseEvent(String baseEvent);

}
