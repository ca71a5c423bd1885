package de.galbevo.firstspirit.client.recorder;

import java.util.List;

import org.w3c.dom.Document;

/**
 * The Interface BackTrace.
 */
public interface BackTrace {

    /**
     * Sentinel text for values that are not known.
     */
    public static final String UNDEFINED = "[ UNDEFINED ]";

    /**
     * Gets the time stamp.
     *
     * @return the time stamp
     */
    public String getTimeStamp();

    /**
     * Gets the trace.
     *
     * @return the trace
     */
    public List<BackTraceElement> getTrace();

    /**
     * Adds the given trace element.
     *
     * @param traceElement the trace element
     */
    public void add(BackTraceElement traceElement);

    /**
     * Removes all trace elements.
     */
    public void clear();

    public String toString();

    /**
     * Converts this back trace to an xml document.
     *
     * @return the document
     * 
     */
    public Document toDocument();

    /**
     * Creates an empty BackTrace.
     *
     * @return the backtrace
     */
    public BackTrace createEmpty();

    /**
     * Checks if is empty.
     *
     * @return true, if is empty
     */
    public boolean isEmpty();

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public String getTag();

}
