/*
 * Declares the client-wide chat entry point: it knows the own session, finds and creates chat
 * contexts by ID, routes incoming messages to them and builds outgoing messages for a context.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.util.List;
import java.util.Map;

public interface ClientChatManager {
    
    public Session mySession();
    
    public Session getSession(Long sessionID);
    
    public Map getChilds(ChatContext chat);
    
    public ChatContext getChat(Long id);
    
    public void insert(ChatMessage msg);
    
    public void insert(List<ChatMessage> msgs);
    
    public ChatContext createChatContext(Long id, ChatUserList userlist, ContextCallbackController controller,
            ChatMessageParser parser);
    
    public ChatMessage createChatMessage(String txt, ChatContext chat);
}
