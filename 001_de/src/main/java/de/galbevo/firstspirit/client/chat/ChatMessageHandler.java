/*
 * Declares the handler bound to one chat context. It passes incoming messages on, applies user add
 * and remove actions to the user list, makes sure a sender's session is listed, and holds the
 * parser.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

public interface ChatMessageHandler {
    
    public void insert(ChatMessage msg, Session s);
    
    public void userRemovedAction(ChatMessage msg);
    
    public void userAddedAction(ChatMessage msg);
    
    public void validateUserList(Long id, boolean informGui) throws CMSException;
    
    public void setContext(ChatContext context);
    
    public ChatContext getContext();
    
    public ChatMessageParser getParser();
    
    public void setParser(ChatMessageParser parser);
}
