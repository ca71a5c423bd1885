/*
 * Declares a chat conversation: it posts text or ready messages, inserts incoming messages with
 * their sender session, and holds the ID, message handler, callback controller and user list it
 * works with. The chat manager treats a null chat session ID as the main chat, and initPrivSession
 * opens a private chat for the given sessions.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.util.List;

public interface ChatContext {
    
    public void post(ChatMessage msg) throws CMSException;
    
    public void post(String txt) throws CMSException;
    
    public void insert(ChatMessage msg, Session s) throws CMSException;
    
    public Long getChatSessionID();
    
    public void setChatSessionID(Long id);
    
    public ChatMessageHandler getMessageHandler();
    
    public void setMessageHandler(ChatMessageHandler impl);
    
    public ContextCallbackController getCallbackController();
    
    public void setCallbackController(ContextCallbackController impl);
    
    public void initPrivSession(List<Session> sessions) throws CMSException;
    
    public ChatUserList getUserList();
    
    public void setUserList(ChatUserList userlist);
    
}
