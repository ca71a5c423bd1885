/*
 * Declares the callbacks a chat context uses to open a chat session for a message and to report an
 * inserted message with its sender.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.server.communication.notification.ChatMessage;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

public interface ContextCallbackController {
    
    public ChatContext openChatSessionAction(ChatMessage msg);
    
    public void messageInsertAction(ChatMessage msg, Session s);
    
    public ChatContext getContext();
}
