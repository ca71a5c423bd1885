/*
 * Turns outgoing text into items of a styled chat message; the whole text becomes one item, and
 * the begin and end tags, both "//" unless set, are only stored and returned here.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.server.communication.notification.DefaultStyledChatMessage;

public class ChatMessageParser {
    
    private String elementBeginSuffix = "//";
    
    private String elementEndSuffix = "//";
    
    public String getBeginTag() {
        return elementBeginSuffix;
    }
    
    public String getEndTag() {
        return elementEndSuffix;
    }

    public void setElementSuffix(String prefix, String suffix) {
        elementBeginSuffix = prefix;
        elementEndSuffix = suffix;
    }

    public void parse(DefaultStyledChatMessage msg, String txt) {
        // Null or empty text adds no item, so the message keeps only the items it already had.
        if (txt == null || txt.length() == 0) return;
        addTextItem(msg, txt); 
    }
    
    public void addTextItem(DefaultStyledChatMessage msg, String txt) {
        msg.addMessageItem(txt, 0);
    }

}
