/*
 * Keeps a chat transcript as a styled Swing document and provides a lazily created, soft-reference
 * icon cache for chat icons. Both insert methods take the shared monitor and then hand a Runnable
 * to EventDispatchThreadHelper.invokeLater, which does the actual insertion. Each entry starts on
 * its own line through validateDocument. It is styled with one of three bold italic colour styles
 * built in the constructor: blue for users, red for server admins and gray for system text. Styled
 * chat messages are expanded item by item by insertInterpretedString.
 */
package de.galbevo.firstspirit.client.chat;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.server.communication.notification.DefaultStyledChatMessage;
import de.galbevo.firstspirit.server.communication.notification.Message;
import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * A Bean that contains all informations about the ui and the content of the chat.
 */
public class DefaultStyledChatDocument extends DefaultStyledDocument {

	private static final long serialVersionUID = 6168373456336782633L;
	/**
	 * Unnamed style taken from the shared default StyleContext; it is applied to user names and to
	 * the names in system messages when the user is not an admin.
	 */
	Style _userTextStyle = null;
	Style _adminTextStyle = null;
	Style _systemMsgTextStyle = null;
	/**
	 * Monitor shared by insertSystemMessage and insertMessage, so only one caller at a time can
	 * hold the write lock and queue its Runnable.
	 */
	final Object updateSyncObj = new Object();

	/**
	 * Two spaces placed between the user name and the message body by both insertMessage and
	 * insertInterpretedString.
	 */
	private static final String FILLER = "  ";
	/**
	 * Item type codes compared against msg.getType(i) in insertInterpretedString; only TEXT_ITEM
	 * and FORMATTED_TEXT_ITEM have a branch there.
	 */
	public final static transient int TEXT_ITEM = 0;
	public final static transient int FORMATTED_TEXT_ITEM = 1;
	public final static transient int ITEM_ITEM = 2;
	

	ChatMessageParser parser;

	public DefaultStyledChatDocument(ChatMessageParser parser) {
		this.parser = parser;

		_userTextStyle= StyleContext.getDefaultStyleContext().addStyle(null, null);
		StyleConstants.setItalic(_userTextStyle, true);
		StyleConstants.setBold(_userTextStyle, true);
		StyleConstants.setForeground(_userTextStyle, Color.blue);


		_systemMsgTextStyle= StyleContext.getDefaultStyleContext().addStyle(null, null);
		StyleConstants.setItalic(_systemMsgTextStyle, true);
		StyleConstants.setBold(_systemMsgTextStyle, true);
		StyleConstants.setForeground(_systemMsgTextStyle, Color.gray);

		_adminTextStyle= StyleContext.getDefaultStyleContext().addStyle(null, null);
		StyleConstants.setItalic(_adminTextStyle, true);
		StyleConstants.setBold(_adminTextStyle, true);
		StyleConstants.setForeground(_adminTextStyle, Color.red);
	}

	/**
	 * Does nothing for null text. Otherwise the whole text is wrapped in "<< " and " >>", and the
	 * first occurrence of userName is coloured red for admins or blue otherwise. Example: text
	 * "alice joined", userName "alice", admin false gives "<< " in gray, "alice" in blue and "
	 * joined >> " in gray.
	 */
	public void insertSystemMessage(final String text, final String userName, final boolean admin) {
		if(text == null) {
			return;
		}
		synchronized (updateSyncObj) {
			try {
				writeLock();
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					public void run() {
						try {
							validateDocument();
							// A null userName, or a name that does not occur in the text, leaves
							// namePos at -1, and the whole line is then written in the system
							// style.
							final int namePos = userName != null ? text.indexOf(userName) : -1;
							if (namePos == -1) {
								insertString(getLength(), "<< " + text + " >>", _systemMsgTextStyle);
							} else {
								final Style style = admin ? _adminTextStyle : _userTextStyle;

								insertString(getLength(), "<< " + text.substring(0, namePos), _systemMsgTextStyle);
								insertString(getLength(), userName, style);
								// The remainder starts right after the matched name; only this
								// split branch ends with a trailing space after ">>".
								insertString(getLength(), text.substring(namePos + userName.length()) + " >> ", _systemMsgTextStyle);
							}
						} catch (javax.swing.text.BadLocationException e) {
							Logging.logError(e.getMessage(), e, LOGGER);
						}
					}
				});

			} finally {
				writeUnlock();
			}
		}
	}

	/**
	 * Adds a line break before every entry except the first, so an empty document never starts
	 * with a blank line.
	 */
	private void validateDocument() throws javax.swing.text.BadLocationException {
		if (getLength() > 0) {
			insertString(getLength(), "\n", null);
		}
	}

	/**
	 * Writes the sender name and then the body. The name is red only when a session is given and
	 * its user is a server admin; a null session gives the blue user style.
	 * DefaultStyledChatMessage bodies are expanded item by item, and any other message is appended
	 * as FILLER plus getMessage() with no attributes.
	 */
	public void insertMessage(final Message msg, final Session session) {
		synchronized (updateSyncObj) {
			try {
				writeLock();
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					public void run() {
						try {
							validateDocument();
							if(session != null && session.getUser().isServerAdmin()) {
								insertString(getLength(), msg.getUser(), _adminTextStyle);
							}
							else {
								insertString(getLength(), msg.getUser(), _userTextStyle);
							}
							if (msg instanceof DefaultStyledChatMessage) {
								insertInterpretedString(getLength(), (DefaultStyledChatMessage) msg, null);
							} else {
								insertString(getLength(), FILLER + msg.getMessage(), null);
							}

						} catch (javax.swing.text.BadLocationException e) {
							Logging.logError(e.getMessage(), e, LOGGER);
						}
					}
				});

			} finally {
				writeUnlock();
			}
		}
	}

	/**
	 * Inserts the items of a styled chat message, each text item with the given attributes and
	 * each formatted item with its own style.
	 */
	@SuppressWarnings("unchecked")
	private void insertInterpretedString(int pos, DefaultStyledChatMessage msg, AttributeSet attributes) throws javax.swing.text.BadLocationException {
		// pos is reset to the document end after every insert, so the items are appended in order
		// after the filler. The items Vector itself is only used for its size, while type and
		// content are read by index from the message.
		insertString(pos, FILLER, attributes);
		pos = getLength();
		final Vector items = msg.getItems();
		if (items == null || items.isEmpty()) {
			return;
		}
		Object content;
		for (int i = 0; i < items.size(); i++) {
			int type = msg.getType(i);
			if (type == TEXT_ITEM) {
				content = msg.getContent(i);
				// Plain text items take the caller's attributes, which insertMessage passes as
				// null.
				insertString(pos, content.toString(), attributes);
				pos = getLength();
			} else if (type == FORMATTED_TEXT_ITEM) {
				content = msg.getContent(i);
				if (content != null) {
					if (content instanceof String) {
						insertString(pos, content.toString(), attributes);
					} else if (content instanceof Object[]) {
						final Object[] arr = (Object[]) content;
						if (arr.length != 0) {
							final String text = arr[0].toString();
							Style style = null;
							if (arr.length > 1) {
								try {
									style = (Style) arr[1];
								} catch (ClassCastException e) {
									//ignore....
								}
							}
							insertString(pos, text, style);
						} else {
							// An empty array, a content type other than String or Object[], and a
							// null content all insert nothing, and pos stays unchanged.
							continue;
						}
					} else {
						continue;
					}
					pos = getLength();
				}
			}
		}
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static class ImageCache {
		private static ImageCache m_instance = null;
		private Map<String, SoftReference<Icon>> cache;


		private ImageCache() {
			cache = new HashMap<String, SoftReference<Icon>>();
		}

		/**
		 * Returns one trimmed key per line of icons.txt, looked up first on the classpath and then
		 * under user.dir. StringTokenizer skips empty tokens, so "smile\r\n\nwink" yields "smile"
		 * and "wink". If neither location opens, or reading fails, the result is an empty array.
		 */
		public String[] getAllIconKeys() {
			InputStream is = null;
			try {
				is = ImageCache.class.getResourceAsStream("../common/icons/resources/chat/icons.txt");  //$NON-NLS-1$
			} catch (Exception e) {
				Logging.logError(e.getMessage(), e, LOGGER);
			}
			// wenn aus dem classPath nicht gecladen werden konnte,
			// zunächst versuchen die entsprechenden Pfade aus dem ".class" Pfad zu ermittlen
			if (is == null) {
				try {
					is = new FileInputStream(new File(System.getProperty("user.dir") + //$NON-NLS-1$
					File.separator + "de" + //$NON-NLS-1$
					File.separator + "galbevo" + //$NON-NLS-1$
					File.separator + "firstspirit" + //$NON-NLS-1$
					File.separator + "client" + //$NON-NLS-1$
					File.separator + "common" + //$NON-NLS-1$
					File.separator + "icons" + //$NON-NLS-1$
					File.separator + "resources" + //$NON-NLS-1$
					File.separator + "chat" + //$NON-NLS-1$
					File.separator + "icons.txt"));  //$NON-NLS-1$
				} catch (Exception e1) {
					Logging.logError(e1.getMessage(), e1, LOGGER);
				}
			}

			if (is == null) {
				return new String[0];
			}
			try {
				// Reads the whole stream until its end, and decodes it with the
				// platform default charset.
				String string = new String(IoUtil.inputStreamToByteArray(is, 0, false));
				StringTokenizer tokenizer = new StringTokenizer(string, "\n"); //$NON-NLS-1$
				Vector<String> tokens = new Vector<String>();
				String key;
				while (tokenizer.hasMoreTokens()) {
					key = tokenizer.nextToken();
					tokens.add(key.trim());
				}
				String[] keys = new String[tokens.size()];
				keys = tokens.toArray(keys);
				return keys;
			} catch (IOException e) {
				Logging.logError(e.getMessage(), e, LOGGER);
			}
			return new String[0];


		}

		/**
		 * Resolves key + ".gif" on the classpath first, then under
		 * user.dir/firstspirit/util/icons/resources/chat. The file URL is built only when that
		 * file exists; otherwise null is returned.
		 */
		public URL getImgPath(String key) {

			URL url = null;
			try {
				url = ImageCache.class.getResource("../common/icons/resources/chat/" + key + ".gif"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				Logging.logError(e.getMessage(), e, LOGGER);
			}


			// wenn aus dem classPath nicht gecladen werden konnte,
			// zunächst versuchen die entsprechenden Pfade aus dem ".class" Pfad zu ermittlen
			if (url == null) {
				try {
					File f = new File(System.getProperty("user.dir") + //$NON-NLS-1$
							File.separator + "firstspirit" + //$NON-NLS-1$
							File.separator + "util" + //$NON-NLS-1$
							File.separator + "icons" + //$NON-NLS-1$
							File.separator + "resources" + //$NON-NLS-1$
							File.separator + "chat" + //$NON-NLS-1$
							File.separator + key + ".gif");  //$NON-NLS-1$

					if (f.exists()) {
						url = new URL("file:///" + f.getAbsolutePath()); //$NON-NLS-1$
					}

				} catch (Exception e1) {
					Logging.logError(e1.getMessage(), e1, LOGGER);
				}
			}
			return url;
		}

		public Icon getIcon(String key) {
			// The URL is resolved before the cache is checked, so a key whose image can no longer
			// be found returns null even if an icon is still cached.
			URL path = getImgPath(key);
			if (path == null) {
				return null;
			}
			Icon icon;
			if (cache.containsKey(key)) {
				SoftReference<Icon> ref = cache.get(key);
				icon = ref.get();
				// The soft reference was cleared, so the icon is rebuilt from the URL and either
				// re-cached or removed when no image results.
				if (icon == null) {
					icon = new ImageIcon(path);
					if (((ImageIcon) icon).getImage() == null) {
						cache.remove(key);
						icon = null;
					} else {
						cache.put(key, new SoftReference<Icon>(icon));
					}
				}
			} else {
				icon = new ImageIcon(path);
				if (((ImageIcon) icon).getImage() != null) {
					cache.put(key, new SoftReference<Icon>(icon));
				} else {
					icon = null;
				}
			}
			return icon;
		}

		public static ImageCache getInstance() {
			if (m_instance == null) {
				m_instance = new ImageCache();
			}
			return (m_instance);
		}
	}

	/**
	 * Class object passed as the logging key to every Logging.logError call in the outer and the
	 * nested class.
	 */
	private static final Class<DefaultStyledChatDocument> LOGGER = DefaultStyledChatDocument.class;
}
