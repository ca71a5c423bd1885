/*
 * Push-style receiver for parse events: document start and end, each element start with its
 * attributes map, text, and element end.
 */
package de.galbevo.common.xml;

import java.util.Map;

public interface XmlParserCallback {
    void startDocument();

    void endDocument();

    void startElement(String tagName, Map<String, String> attributes);

    void text(String text);

    void endElement(String tag);

    /**
     * Each method is an empty no-op, so subclasses override only the events they need. Being
     * abstract, it must be subclassed.
     */
    public abstract static class Adapter implements XmlParserCallback {
        @Override
        public void startDocument() {
        }

        @Override
        public void endDocument() {
        }

        @Override
        public void startElement(String tagName, Map<String, String> attributes) {
        }

        @Override
        public void text(String text) {
        }

        @Override
        public void endElement(String tag) {
        }
    }
}
