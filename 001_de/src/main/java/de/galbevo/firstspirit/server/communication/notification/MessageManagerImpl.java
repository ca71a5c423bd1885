/*
 * Two jobs share this manager: delivering messages to in-process receivers, and keeping
 * per-project message boards in an XML file. Receivers are registered per filter and held weakly,
 * and stale ones are pruned while posting. Every postMessage overload resolves sender names and
 * recipient sessions, then ends in postMessage(Message), which asks each filter whether its
 * receiver gets the message. Boards live in annotations.xml in each project's directory as an
 * ANNOTATIONS root with MESSAGEBOARD elements keyed by id, each holding MESSAGE elements with a
 * DATA text. addMessage rewrites the whole file under a lock.
 */
package de.galbevo.firstspirit.server.communication.notification;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ExtendedServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.manager.MessageManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.projectmanagement.GroupDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Manager implementation to send messages to clients.
 */
public class MessageManagerImpl extends AbstractManager implements MessageManager {

  private static final Class<?> LOGGER = MessageManagerImpl.class;

  /**
   * The file name is resolved inside each project's own directory, so each project has its own
   * boards.
   */
  private static final String ANNOTATIONS_FILE_NAME = "annotations.xml";

  /**
   * Serializes addMessage's read, modify and write of the annotations file so concurrent additions
   * do not overwrite each other; only addMessage takes this lock.
   */
  private final Object _annotationsLock = new Object();
  /**
   * Starts at 0 and is kept only in memory, so ids restart from 1 after the manager is recreated.
   */
  private final AtomicLong _chatRoomIDCounter = new AtomicLong();
  /**
   * Keyed by filter, so registering an equal filter again replaces the earlier receiver. The
   * concurrent map lets postMessage remove entries through its iterator while other threads
   * register.
   */
  private final Map<MessageFilter, WeakReference<MessageReceiver>> _messageReceivers = new ConcurrentHashMap<>();

  @Override
  public void stopManager() {
    // Drops all registrations so no receiver gets messages after the manager stops.
    _messageReceivers.clear();
	super.stopManager();
  }

  @Override
  public Class<? extends ManagerCallHandler> getClientHandler() {
    return ExtendedClientHandler.class;
  }

  @Override
  protected ManagerCallHandler _getServerHandler() {
    return new ExtendedServerHandler(getHost(), this);
  }

  @Override
  public void registerReceiver(final MessageFilter filter, final MessageReceiver listener) {
    // Only a weak reference is stored, so a receiver nobody else references can be collected and
    // is then removed on the next post.
    _messageReceivers.put(filter, new WeakReference<>(listener));
  }

  @Override
  public void postMessage(final Message msg) {
    final Iterator<Map.Entry<MessageFilter, WeakReference<MessageReceiver>>> it =
        _messageReceivers.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<MessageFilter, WeakReference<MessageReceiver>> entry = it.next();
      final MessageFilter filter = entry.getKey();
      final MessageReceiver receiver = entry.getValue().get();
      // A collected receiver leaves a null referent; its entry is removed so the map does not keep
      // growing.
      if (receiver == null) {
        it.remove();
        continue;
      }
      // Only receivers whose filter accepts the message get it; each receiver's failure is handled
      // on its own, so one failing receiver does not stop delivery to the rest.
      if (filter.accept(msg)) {
        try {
          receiver.received(msg);
        } catch (ClosedIOException t) {
          // A closed connection removes the receiver for good; any other failure keeps it and is
          // only logged when debug logging is on.
          it.remove();
        } catch (Throwable t) {
          if(Logging.isDebugEnabled(LOGGER)) {
        	  Logging.logDebug("Unable to send message - " + t, LOGGER);
          }
        }
      }
    }
  }

  @Override
  public void postMessage(final String msg, final String sender) {
    Logging.logInfo("post message to all clients: sender=" + sender + ", message=>" + msg + '<', LOGGER);
    // Built with null recipients and sender session -1; which clients get it is left to each
    // registered filter.
    postMessage(new Message(msg, null, -1, sender, new Date()));
  }

  public void postMessage(final String msg, final Long sender) {
    // The sender session id is turned into the user's name; an unknown session throws
    // IllegalArgumentException from getSession.
    postMessage(msg, getSession(sender.longValue()).getUser().getName());
  }

  /**
   * Addresses exactly one recipient session, with the sender's user name resolved from the sender
   * session.
   */
  public void postMessage(final String msg, final Long sessionID, final Long senderSessionId) {
    final String username = getSession(senderSessionId).getUser().getName();
    final Long[] sessions = {
        sessionID
    };
    postMessage(new Message(msg, sessions, senderSessionId.longValue(), username, new Date()));
  }

  @Override
  public void postMessage(final String msg, final Collection<Long> recipientUserIds, final long senderUserId) {
    final UserManager userManager = getHost().getManager(UserManager.class);
    final UserDTO sender = userManager.getUserByID(senderUserId);
    // "System" is used when no user exists for the sender id.
    String senderName = "System";
    if (sender != null) {
      senderName = sender.getName();
    }

    final SessionManager sessionManager = getSessionManager();
    // Each recipient user expands to all of that user's session ids; unknown users are skipped, so
    // the array can end up empty. The sender session is -1 here.
    final List<Long> recipientSessions = new ArrayList<>(recipientUserIds.size());
    for (Long recipientUserId : recipientUserIds) {
      final UserDTO user = userManager.getUserByID(recipientUserId);
      if (user != null) {
        recipientSessions.addAll(sessionManager.getSessionIDs(user));
      }
    }

    postMessage(new Message(msg, recipientSessions.toArray(new Long[recipientSessions.size()]), -1, senderName, new Date()));
  }

  /**
   * Resolves a project group to user ids and posts to them; an unknown project or group throws
   * IllegalArgumentException.
   */
  public void postMessage(final String message, final long projectId, final long groupId, final long senderUserId) {
    final ProjectDTO projectDTO = getHost().getManager(ProjectManager.class).getProject(projectId);

    if (projectDTO == null) {
      throw new IllegalArgumentException("project with id '" + projectId + "' not found on the server");
    }

    final GroupDTO userGroup = projectDTO.getGroupByID(groupId);

    if (userGroup == null) {
      throw new IllegalArgumentException(
          "user group with id '" + groupId + "' not found in project '" + projectDTO.getName() +
              " (ID=" + projectId + ')');
    }

    // A group marked as everyone stands for all users of the project rather than its own member
    // list.
    final Collection<Long> recipientUserIds = userGroup.isEveryone() ? projectDTO.getUserIds() : userGroup.getUserIds();
    // Nothing is posted when the resolved id collection is null.
    if (recipientUserIds != null) {
      postMessage(message, recipientUserIds, senderUserId);
    }
  }

  @Override
  public Long getNextPrivSessionID() {
    // Increments before returning, so the first id handed out is 1.
    return _chatRoomIDCounter.incrementAndGet();
  }

  @Override
  public String getName() {
    return "MessageManager";
  }

  @Override
  public Class<?> getManagerInterface() {
    return MessageManager.class;
  }

  @Override
  public void deleteMessage(final long sessionID, final String msgID) throws CMSException {
    try {
      final ProjectDTO project = getProjectForSessionID(sessionID);
      final File projectDir = new File(getHost().getBaseDir(), getHost().getManager(ProjectManager.class).getProjectPath(project.getID()));
      final File file = new File(projectDir, ANNOTATIONS_FILE_NAME);
      final Document doc = XmlUtilities.parse(file);
      final Element e = doc.getDocumentElement();
      final NodeList nl = e.getElementsByTagName("*");
      Node child = null;
      // NodeList.item returns null past the last index, which ends the loop.
      for (int i = 0; nl.item(i) != null; i++) {
        final Element e1 = (Element) nl.item(i);
        if (e1.getAttribute("id").equals(msgID)) {
          child = e1;
          break;
        }
      }
      if (child != null) {
        final Node parent = child.getParentNode();
        parent.removeChild(child);
        final BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
          XmlUtilities.write(doc, os, false);
        } finally {
          os.close();
        }
      }
    } catch (Exception e) {
    }
  }

  @Override
  public long addMessage(final long sessionID, final long msgID, final String username, final String message, final String title) throws CMSException {
    try {
      final ProjectDTO project = getProjectForSessionID(sessionID);
      final File projectDir = new File(getHost().getBaseDir(), getHost().getManager(ProjectManager.class).getProjectPath(project.getID()));
      final File file = new File(projectDir, ANNOTATIONS_FILE_NAME);
      // The read, insert and write happen under the lock so that two additions cannot each start
      // from the same old file content.
      synchronized (_annotationsLock) {
        Document doc = getMessages(file);
        // One board per msgID; when none exists, a new MESSAGEBOARD with that id is appended to
        // the root.
        Node insertpoint = getRootNode(doc, msgID);
        if (insertpoint == null) {
          final Element newMSB = doc.createElement("MESSAGEBOARD");
          newMSB.setAttribute("id", Long.toString(msgID));
          doc.getDocumentElement().appendChild(newMSB);
          insertpoint = newMSB;
        }
        // The new message id comes from the IdManager and is returned to the caller.
        final long newID = ((IdManager) getHost().getManager("IdManager")).getNextId();
        final Element msg = doc.createElement("MESSAGE");
        final Element data = doc.createElement("DATA");
        // Line breaks in the text are replaced by a backslash sequence before storing.
        final Text text = doc.createTextNode(StringUtil.replaceInString(message, "\n", "\\\\"));
        msg.setAttribute("author", getUserForSessionID(sessionID).getName());
        msg.setAttribute("id", String.valueOf(newID));
        msg.setAttribute("title", title);
        // The time stamp is stored as epoch milliseconds.
        msg.setAttribute("time", Long.toString(System.currentTimeMillis()));
        data.appendChild(text);
        msg.appendChild(data);
        insertpoint.appendChild(msg);
        // The whole document is rewritten, replacing the file's previous content.
        final BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        try {
          XmlUtilities.write(doc, os, false);
        } finally {
          os.flush();
          os.close();
        }
        return newID;
      }
    } catch (Exception e) {
      // Any failure, including a session without a project or user, is logged and reported as -1
      // instead of an id.
      Logging.logError(e.toString(), e, LOGGER);
      return -1;
    }
  }

  /**
   * Returns the first element in document order whose id attribute equals the decimal form of
   * msgID, or null. Example: msgID 42 matches id="42".
   */
  private Element getRootNode(final Document doc, final long msgID) {
    final NodeList nl = doc.getDocumentElement().getElementsByTagName("*");
    final String msgid = Long.toString(msgID);
    for (int i = 0; nl.item(i) != null; i++) {
      final Element e1 = (Element) nl.item(i);
      if (e1.getAttribute("id").equals(msgid)) {
        return e1;
      }
    }
    return null;
  }

  /**
   * A missing, empty or unparseable file yields a fresh document with an ANNOTATIONS root, so
   * callers always get a usable document. Parse errors are only logged, and the next addMessage
   * writes over the old content.
   */
  private Document getMessages(final File file) {
    Document doc = null;
    if (file.exists() && file.length() != 0) {
      try {
        doc = XmlUtilities.parse(file);
      } catch (final DOMException e) {
        Logging.logError("error reading " + file + ", ignoring content - " + e, LOGGER);
      } catch (final SAXException e) {
        Logging.logError("error reading " + file + ", ignoring content - " + e, LOGGER);
      } catch (final IOException e) {
        Logging.logError("error reading " + file + ", ignoring content - " + e, LOGGER);
      }
    }

    if (doc == null) {
      doc = XmlUtilities.createDocument();
      doc.appendChild(doc.createElement("ANNOTATIONS"));
    }
    return doc;
  }

  @Override
  public String getMessageBoard(final long sessionID, final long nodeID) throws CMSException {
    final ProjectDTO project = getProjectForSessionID(sessionID);
    final File projectDir = new File(getHost().getBaseDir(), getHost().getManager(ProjectManager.class).getProjectPath(project.getID()));
    final File file = new File(projectDir, ANNOTATIONS_FILE_NAME);
    final Document doc = getMessages(file);
    final Element rootNode = getRootNode(doc, nodeID);
    if (rootNode == null) {
      // A board that does not exist yet is returned as an empty MESSAGEBOARD element with the
      // requested id.
      return "<MESSAGEBOARD id=\"" + nodeID + "\"/>";
    }
    return XmlUtilities.getXML(rootNode, false, false);
  }

  @Override
  public String getAllMessageBoards(final long projectId) throws IOException {
    final File projectDir =
        new File(getHost().getBaseDir(), getHost().getManager(ProjectManager.class).getProjectPath(projectId));
    final File annotations = new File(projectDir, ANNOTATIONS_FILE_NAME);
    // Returns null when the file is missing or cannot be parsed; the parse error is logged.
    if (annotations.exists()) {
      try {
        Document doc = XmlUtilities.parse(annotations);
        return XmlUtilities.getXML(doc);
      } catch (final Exception e) {
        Logging.logError("getAllMessageBoards for project id=" + projectId + " - " + e, e, LOGGER);
      }
    }
    return null;
  }

  /**
   * A session not bound to a project throws IllegalArgumentException.
   */
  private ProjectDTO getProjectForSessionID(final long sessionId) throws InvalidSessionException {
    final ProjectDTO project = getSessionManager().getProject(sessionId);
    if (project == null) {
      throw new IllegalArgumentException("Session not bound to a project: " + sessionId);
    }
    return project;
  }

  /**
   * Managers are looked up here by name strings rather than by interface class; an unknown user
   * for the session throws IllegalArgumentException.
   */
  private UserDTO getUserForSessionID(final long sessionId) {
    final long userID = ((SessionManager) getHost().getManager("SessionManager")).
            getUserID(sessionId);
    final UserDTO result = ((UserManager) getHost().getManager("UserManager")).getUserByID(userID);
    if (result == null) {
      throw new IllegalArgumentException("Session not found: " + sessionId);
    }
    return result;
  }

  private SessionManager getSessionManager() {
    return getHost().getManager(SessionManager.class);
  }

  /**
   * Turns a null session from the SessionManager into an IllegalArgumentException naming the id.
   */
  private Session getSession(final long sessionId) {
    final Session session = getSessionManager().getSession(sessionId);
    if (session == null) {
      throw new IllegalArgumentException("Session not found: " + sessionId);
    }
    return session;
  }

}
