/*
 * Gives access to an element's message board, loaded as XML from MessageManager for the current
 * session. The XML is parsed once into a DOM tree whose root acts as a message, with the top-level
 * posts as its child elements. Each message element may hold a DATA element with its text,
 * followed by reply elements. Reads walk that tree directly, while posting and deleting call the
 * server first and then update the local tree to match, so the board reflects changes without
 * reloading. Server failures become IllegalStateException, except in delete, which returns false.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.MessageManager;
import org.apache.commons.lang.time.FastDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class MessageBoardAgentImpl implements MessageBoardAgent {

    /**
     * Only the pattern is used, to build a SimpleDateFormat for parsing the date attribute; the
     * quoted word is literal text.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy 'um' HH:mm");

    private final MessageManager _manager;

    private final User _user;

    public MessageBoardAgentImpl(MessageManager manager, User user) {
        _manager = manager;
        _user = user;
    }

    @Override
    public MessageBoard getMessageBoard(IDProvider idProvider) {
        // The session id comes from the element's store connection, cast to ServerConnection, and
        // the board keeps it for later add and delete calls.
        final ServerConnection connection = (ServerConnection) idProvider.getStore().getUserService().getConnection();
        try {
            final long sessionId = connection.getSessionId();
            final String xml = _manager.getMessageBoard(sessionId, idProvider.getId());
            return createMessageBoard(xml, sessionId);
        } catch (CMSException e) {
            throw new IllegalStateException(e);
        }
    }

    MessageBoard createMessageBoard(final String xml, final long sessionId) {
        return new MessageBoardImpl(sessionId, xml);
    }

    /**
     * Skips text, comment and other non-element nodes, starting at node itself; returns null when
     * the siblings run out or node is null.
     */
    private static Element advanceToElement(Node node) {
        for (; node != null && !(node instanceof Element); node = node.getNextSibling()) {
            // do nothing
        }

        return (Element) node;
    }

    private class MessageBoardImpl implements MessageBoard {

        private final long _sessionId;

        private final Element _root;

        public MessageBoardImpl(final long sessionId, final String xml) {
            _sessionId = sessionId;
            // Null or empty XML gives a board backed by a new document's element instead of a
            // parsed one.
            if (xml != null && xml.length() > 0) {
                _root = XmlUtilities.nparse(xml).getDocumentElement();
            } else {
                final Document document = XmlUtilities.createDocument();
                _root = document.getDocumentElement();
            }
        }

        @Override
        public Collection<Message> getMessages() {
            // The root is wrapped as a message, so top-level posts reuse the reply logic.
            return new MessageImpl(_root).getReplies();
        }

        @Override
        public Message postMessage(String title, String text) {
            return new MessageImpl(_root).postReply(title, text);
        }

        private class MessageImpl implements Message {

            private final Element _element;

            MessageImpl(final Element e) {
                _element = e;
            }

            @Override
            public Date getDate() {
                // A numeric time attribute in milliseconds wins. Otherwise the formatted date
                // attribute is parsed: an empty one means the epoch (DOM getAttribute returns an
                // empty string when absent), and an unparseable one means the current time.
                if (_element.hasAttribute("time")) {
                    return new Date(Long.parseLong(_element.getAttribute("time")));
                }

                final String date = _element.getAttribute("date");
                if (date.length() == 0) {
                    return new Date(0);
                }

                try {
                    return new SimpleDateFormat(DATE_FORMAT.getPattern()).parse(date);
                } catch (ParseException e) {
                    return new Date();
                }
            }

            @Override
            public String getAuthor() {
                return _element.getAttribute("author");
            }

            @Override
            public String getTitle() {
                return _element.getAttribute("title");
            }

            @Override
            public String getText() {
                final Element firstElement = advanceToElement(_element.getFirstChild());
                // Only a DATA element as the first element child counts as text, and only its
                // first child node is read; otherwise the text is empty.
                if (firstElement != null && "DATA".equals(firstElement.getNodeName())) {
                    final Node text = firstElement.getFirstChild();
                    if (text != null) {
                        // The regex matches two literal backslashes and turns each such pair into
                        // a newline, so stored text a\\b reads as the two lines a and b.
                        return text.getNodeValue().replaceAll("\\\\\\\\", "\n");
                    }
                }
                return "";
            }

            @Override
            public Collection<Message> getReplies() {
                // Read-only live view over the element's children; later DOM changes show through
                // it.
                return Collections.unmodifiableCollection(new MessageList(_element));
            }

            @Override
            public Message postReply(final String title, final String text) {
                // The parent must carry a numeric id attribute; a missing one reads as an empty
                // string, and Long.parseLong throws NumberFormatException before the server is
                // called.
                final long parentId = Long.parseLong(_element.getAttribute("id"));
                try {
                    // The server call comes first so the local copy gets the server-assigned id;
                    // if it fails, the tree is untouched.
                    final long id = _manager.addMessage(_sessionId, parentId, _user.getLoginName(), text, title);
                    final Document document = _element.getOwnerDocument();
                    final Element reply = document.createElement("MESSAGE");
                    _element.appendChild(reply);
                    reply.setAttribute("id", Long.toString(id));
                    reply.setAttribute("title", title);
                    // The local copy gets a time attribute of now, so getDate takes the
                    // millisecond branch for it.
                    reply.setAttribute("time", Long.toString(System.currentTimeMillis()));
                    reply.setAttribute("author", _user.getLoginName());
                    final Element data = document.createElement("DATA");
                    reply.appendChild(data);
                    data.appendChild(document.createTextNode(text));
                    return new MessageImpl(reply);
                } catch (CMSException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public boolean delete() {
                try {
                    _manager.deleteMessage(_sessionId, _element.getAttribute("id"));
                    // Removed locally only after the server delete succeeded; on CMSException the
                    // element stays and false is returned.
                    _element.getParentNode().removeChild(_element);
                    return true;
                } catch (CMSException e) {
                    return false;
                }
            }
        }

        /**
         * Counts every element child after an optional leading DATA element as a message, without
         * checking its name; size and isEmpty walk the siblings anew on each call.
         */
        private class MessageList extends AbstractCollection<MessageImpl> {

            private final Element _parent;

            MessageList(final Element parent) {
                _parent = parent;
            }

            @Override
            public Iterator<MessageImpl> iterator() {
                return new Iterator<MessageImpl>() {

                    Element n = getFirstMessageNode();

                    @Override
                    public boolean hasNext() {
                        return n != null;
                    }

                    @Override
                    public MessageImpl next() {
                        // Calling next after the last message throws IllegalStateException.
                        if (n == null)
                            throw new IllegalStateException();
                        final Element current = n;
                        n = advanceToElement(current.getNextSibling());
                        return new MessageImpl(current);
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            private Element getFirstMessageNode() {
                Element firstElement = advanceToElement(_parent.getFirstChild());
                if (firstElement != null && "DATA".equals(firstElement.getNodeName())) {
                    firstElement = advanceToElement(firstElement.getNextSibling());
                }
                return firstElement;
            }

            @Override
            public int size() {
                Element messageNode = getFirstMessageNode();
                int count = 0;
                while (messageNode != null) {
                    messageNode = advanceToElement(messageNode.getNextSibling());
                    count++;
                }
                return count;
            }

            @Override
            public boolean isEmpty() {
                return getFirstMessageNode() == null;
            }
        }
    }
}
