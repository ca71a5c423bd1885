package de.galbevo.firstspirit.client.datatransfer.ui;

import javax.swing.text.JTextComponent;

/**
 * Holds text dropped onto a text component together with its content type.
 */
public interface TextTransferDataProvider {
    /**
     * Returns the contenttype for dropped text.
     * (default is text/plain)
     *
     * @return the type
     */
  String getTextContentType();

    /**
     * Sets the contenttype for dropped text.
     * (default is text/plain)
     *
     * @param contentType type
     */
  void setTextContentType(String contentType);

    /**
     * Returns dropped text.
     *
     * @return the dropped data
     */
  String getText();

    /**
     * Returns the dropped component.
     *
     * @return the dropped component
     */
  JTextComponent getComponent();

    /**
     * Sets the dropped components.
     *
     * @param component to be dropped.
     */
  void setComponent(JTextComponent component);
}
