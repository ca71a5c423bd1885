/*
 * Declares the list of sessions in a chat, exposed as a Swing ListModel, with lookups, removal and
 * bulk replacement by session or session ID.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.util.List;

import javax.swing.ListModel;

public interface ChatUserList extends ListModel{
    
    public boolean contains(Object object);
    
    public boolean containsSessionWithID(Long id);
    
    /**
     * DefaultCMSChatManager passes null here when the message should also reach its creator.
     */
    public List<Long> getIds(Long exclude);
    
    public List<Long> getIds();
    
    public List<Session> getSessions();
    
    public void update(List<Session> sessions);
    
    public void addSession(Session s);
    
    public Session getSession(long id);
    
    public Session removeSession(long id);
}
