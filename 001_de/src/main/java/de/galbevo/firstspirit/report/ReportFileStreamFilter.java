/*
 * Decides, event by event, whether an XML stream reader passes its current event on, dropping
 * every ENTRY element whose name attribute contains the given crc in parentheses, together with
 * its content. State carries across calls, so one instance must see the events of one document in
 * order.
 */
package de.galbevo.firstspirit.report;

import javax.xml.namespace.QName;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamReader;

/**
 * StreamFilter that filters specific {@code XMLEvent}s.
 *
 */
public class ReportFileStreamFilter implements StreamFilter
{
    private static final String ENTRY = "ENTRY";
    private static final String NAME = "name";

    private final Long _crc;
    /**
     * False from the matching ENTRY start tag until the call after the next ENTRY end tag.
     */
    private boolean _process = true;
    private boolean _startElement;

    private boolean _reset;

    /**
     * Constructs a {@code ReportFileStreamFilter}.
     *
     * @param crc   The crc which is used to determine if an occurrence event should be filtered
     */
    public ReportFileStreamFilter(final Long crc)
    {
        _crc = crc;
    }

    @Override
    public boolean accept(final XMLStreamReader reader)
    {
        if (_reset)
        {
            reset();
        }

        if (reader.isStartElement())
        {
            final QName readerName = reader.getName();
            if (ENTRY.equalsIgnoreCase(readerName.getLocalPart()))
            {
                for (int i = 0; i < reader.getAttributeCount() ; i++)
                {
                    final String attributeLocalName = reader.getAttributeLocalName(i);
                    // For crc 42, a value such as "x (42)" matches, while "x (420)" does not.
                    if (NAME.equalsIgnoreCase(attributeLocalName) && reader.getAttributeValue(i).contains('(' + _crc.toString() + ')'))
                    {
                        _process = false;
                    }
                }
                _startElement = reader.isStartElement();
            }
        }
        else if (_startElement && !_process && reader.isEndElement() && ENTRY.equalsIgnoreCase(reader.getName().getLocalPart()))
        {
            // The end tag itself is still rejected; the reset runs on the next call.
            _reset = true;
        }
        return _process;
    }

    private void reset()
    {
        _reset = false;
        _process = true;
    }
}
