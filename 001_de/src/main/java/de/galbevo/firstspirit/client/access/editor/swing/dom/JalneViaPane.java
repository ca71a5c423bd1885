/*
 * Provides a Swing editor pane for DOM documents, built on the jalnevia EditorPane, with context
 * menus, find and replace, search highlighting, link tracking and spell-check menu entries. The
 * constructor adds style modules to the stylesheet. Mouse presses go either to click handling or
 * to handleMenu, which builds a menu with createMenu and then has initPopupMenu append find,
 * replace, undo and redo items. Highlights come from either a regex pattern or a list of matches,
 * and are applied through a lazily created searchable pane whose text view shows each CMS_LINK
 * element only by its link text. The inner CMSEditor keeps a map from CMS_LINK elements to Link
 * objects, updated as nodes are inserted and deleted, and notifies node-change listeners and an
 * optional DOM node checker. The find, replace, undo and redo actions used by the menus are stored
 * in fields that registerKeymapActions fills when keyboard actions are set up.
 */
package de.galbevo.firstspirit.client.access.editor.swing.dom;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.FindReplace;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.search.Markable;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.access.link.LinkImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollSupport;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.Keymap;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.common.gui.FontAdjustmentForEditorPane;
import de.galbevo.firstspirit.ui.util.LinkUISupport;

import jalnevia.DOMTransferable;
import jalnevia.DomCharSequence;
import jalnevia.DomTreeIterator;
import jalnevia.EditorPane;
import jalnevia.SearchableEditorPane;
import jalnevia.editor.Editor;
import jalnevia.editor.EditorEngine;
import jalnevia.view.ActionList;
import jalnevia.view.EventListener;
import jalnevia.view.Highlight;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.SpellCheckClient;
import jalnevia.view.SpellChecker;
import jalnevia.view.Style;
import jalnevia.view.StyleSheet;
import jalnevia.view.View;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Silences the FindBugs report about non-serializable instance fields, since this serializable
 * Swing component holds references such as the host, agents, patterns and DOM objects.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class JalneViaPane extends EditorPane implements Markable {
	/**
	 * Passed as the source class to Logging.logDebug in updateHighlights; it is a class object,
	 * not a logger instance.
	 */
	private final static Class<?> LOGGER = JalneViaPane.class;
	private static final long serialVersionUID = -7117387441540570678L;

	/**
	 * Base class for context-menu actions bound to one DOM element. The element is captured when
	 * the menu is built, and subclasses read it through getElement when the action runs.
	 */
	static abstract class ElementAction extends EditorAction {
		private static final long serialVersionUID = 1L;

		ElementAction(final String name, final Element e, final EditorPane ed) {
			super(name, ed);
			element = e;
		}

		public Element getElement() {
			return element;
		}

		private final Element element;
	}

	/**
	 * The stylesheet always gains the base, link and list modules. The table module is added only
	 * when the stylesheet already describes a "table" style. The localization agent is taken from
	 * the host's broker here, so getMessage uses that agent instead of its fallbacks.
	 */
	public JalneViaPane(JalneViaHost editorHost, Document doc, StyleSheet styles,
	                     final TableStyleProvider tableStyles) {
		super(doc, styles);
		_editorHost = editorHost;

		final SpecialistsBroker broker = _editorHost.getBroker();
		_localizationAgent =
			broker.requireSpecialist(LocalizationAgent.TYPE);

		styles.addModule(new BaseModule());
		styles.addModule(new LinkModule(broker, editorHost.getLanguage()));
		styles.addModule(new ListModule(broker, editorHost.getLanguage()));
		// addTableModule reads getStyleSheet, which is the stylesheet that was just handed to
		// super.
		if (styles.getStyleDesc("table") != null) {
			addTableModule(tableStyles);
		}
		putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true);
		putClientProperty("DragRecognitionSupportEnabled", true);
		AutoscrollSupport.install(this);

		// Kept so that setDocument can reapply the font adjustment after each document swap.
		_fontAdjustment = FontAdjustmentForEditorPane.create(this);
	}

	@Override
	public void setClipboardContent(DOMTransferable contents) {
		// Copied DOM content goes to the system clipboard through TransferUtil.
		TransferUtil.setSystemClipboardContents(contents);
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		// A consumed press returns early, except on Mac where a consumed right click still reaches
		// the menu branch below.
		if (e.isConsumed() && !(OsUtil.isAnyMac() && GuiUtil.isRightMouseButton(e))) {
			// consumed events are ignored, except right clicks on Mac
			return;
		}

		requestFocusInWindow();

		Editor ed = getEditor();
		ed.initializeEngine();
		ed.endUndoMerge();

		// A press counts as a left click only if Swing reports the left button and GuiUtil does
		// not classify it as a right click. Any press that GuiUtil treats as a right click
		// therefore opens the menu.
		if (SwingUtilities.isLeftMouseButton(e) && !GuiUtil.isRightMouseButton(e)) {
			final int x = e.getX();
			final int y = e.getY();
			handleClick(x, y, e.getClickCount(), e.getModifiers());
		}
		else {
			// place the caret at the click position before showing the menu
			if (!ed.getSelection().isActive()) {
				ed.handleMouse(e.getX(), e.getY(), false);
			}
			handleMenu(e.getX(), e.getY());
			// The press is consumed so that later listeners see it as already handled.
			e.consume();
		}
		requestFocusInWindow();
	}

	@Override
	public void handleMenu(int x, int y) {
		Editor ed = getEditor();
		Position pos = ed.viewToModel(x, y);
		if (pos == null) {
			return;
		}
		JPopupMenu m = createMenu(pos);
		m = initPopupMenu(m);
		if (m != null) {
			m.show(this, x, y);
			final JPopupMenu finalM = m;
			m.addPopupMenuListener(new PopupMenuListener() {
				@Override public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
					requestFocusInWindow();
				}

				@Override public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
					finalM.removePopupMenuListener(this);
					requestFocusInWindow();
				}

				@Override public void popupMenuCanceled(final PopupMenuEvent e) {
					requestFocusInWindow();
				}
			});
		}
	}

	/**
	 * Last menu returned by the path that has no menu from createMenu. While it is non-null, the
	 * component popup menu is not given the find and undo items again, so they are added to it
	 * only once.
	 */
	private JPopupMenu _currentPopupMenu;

	/**
	 * Handles three cases. If createMenu produced a menu, the find group and the undo group are
	 * appended, and the items of the component popup menu are borrowed for as long as the menu is
	 * shown. If there is neither a created menu nor a component popup menu, a new CustomPopupMenu
	 * is built on each call. If there is no created menu but a component popup menu exists, that
	 * menu itself is reused.
	 */
	private JPopupMenu initPopupMenu(final JPopupMenu menu) {
		if (menu != null) {
			menu.addSeparator();
			menu.add(_findReplaceAction);
			menu.add(_findAction);
			menu.add(_findNextAction);
			menu.add(_findPreviousAction);
			menu.addSeparator();
			menu.add(_undoAction);
			menu.add(_redoAction);
			final JPopupMenu componentPopupMenu = getComponentPopupMenu();
			if (componentPopupMenu != null) {
				menu.addSeparator();
				// Swing lets a component have only one parent, so each item added here is taken
				// out of the component popup menu and put back when this menu closes.
				final Component[] sharedItems = componentPopupMenu.getComponents();
				for (Component component : sharedItems) {
					menu.add(component);
				}
				// Every component was moved out, so the component popup menu is empty while the
				// menu is shown. Adding the items back in array order therefore restores their
				// original order. The listener also removes itself, so each showing restores the
				// items exactly once.
				menu.addPopupMenuListener(new PopupMenuListener() {
					@Override public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
					}

					@Override public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
						menu.removePopupMenuListener(this);
						for (Component component : sharedItems) {
							componentPopupMenu.add(component);
						}
					}

					@Override public void popupMenuCanceled(final PopupMenuEvent e) {
					}
				});
			}
			// Recomputes the preferred size after the extra items have been added.
			menu.pack();
			return menu;
		}
		final JPopupMenu popupMenu = getComponentPopupMenu();
		if (popupMenu == null) {
			// A fresh menu is built on every call, so items are never added twice to it. It is
			// still recorded in _currentPopupMenu.
			JPopupMenu menu2 = new CustomPopupMenu("JalneViaPopup");
			menu2.add(_findReplaceAction);
			menu2.add(_findAction);
			menu2.add(_findNextAction);
			menu2.add(_findPreviousAction);
			menu2.addSeparator();
			menu2.add(_undoAction);
			menu2.add(_redoAction);
			menu2.pack();
			_currentPopupMenu = menu2;
			return menu2;
		}
		else {
			// Adds the shared actions only on the first use of the component popup menu, because
			// it is reused as is on later calls.
			if (_currentPopupMenu == null) {
				popupMenu.add(_findReplaceAction);
				popupMenu.add(_findAction);
				popupMenu.add(_findNextAction);
				popupMenu.add(_findPreviousAction);
				popupMenu.addSeparator();
				popupMenu.add(_undoAction);
				popupMenu.add(_redoAction);
			}
		}
		popupMenu.pack();
		_currentPopupMenu = popupMenu;
		return popupMenu;
	}

	/**
	 * Resolves a message through the localization agent, then through an ExtendedResourceBundle
	 * from LookUp. As a last resort it cuts the key at its last underscore, and the underscore is
	 * kept: "global_Cut" yields "_Cut", while a key with no underscore is returned whole.
	 */
	private String getMessage(final String key, final String... args) {
		if (_localizationAgent != null) {
			return _localizationAgent.getMessage(key, args);
		}
		else {
			// fallback when no localization agent is available
			ExtendedResourceBundle resourceBundle = LookUp.get(ExtendedResourceBundle.class);
			if (resourceBundle != null) {
				return resourceBundle.getMessage(key, args);
			}
			int beginIndex = key.lastIndexOf('_');
			if (beginIndex == -1) {
				beginIndex = 0;
			}
			return key.substring(beginIndex);
		}
	}

	private void addTableModule(final TableStyleProvider tableStyles) {
		StyleSheet styles = getStyleSheet();
		styles.addModule(new TableModule(tableStyles));
	}

	/**
	 * Before the editor exists, the call goes straight to super. Otherwise the caret and the
	 * selection anchor are saved as external paths and resolved again against the new document.
	 * This puts them back at the same structural path, all under one update lock that is released
	 * even if something throws.
	 */
	@Override
	public void setDocument(Document doc) {
		Editor editor = getEditor();
		if (editor != null) {
			editor.lockUpdate();
		}
		else {
			super.setDocument(doc);
			return;
		}

		try {
			final String position = getCaretPosition().getExternalPath();
			String startPosition = null;
			final Selection selection = editor.getSelection();
			// The anchor is saved only for an active selection, so an inactive selection is not
			// recreated.
			if (selection.isActive()) {
				startPosition = selection.getAnchorPosition().getExternalPath();
			}
			super.setDocument(doc);
			// A document with no root element has no paths to resolve, so the caret and the
			// selection are not restored for it.
			if (doc.getDocumentElement() != null) {
				if (startPosition != null) {
					// The selection is restarted at the old anchor before the caret is set.
					selection.start(Position.fromExternalPath(doc, startPosition));
				}
				editor.setCaretPosition(Position.fromExternalPath(doc, position));
			}
			// Fonts are adjusted again for the views of the new document.
			_fontAdjustment.adjustViewFonts();
		}
		finally {
			editor.unlockUpdate();
		}
	}

	public void find(final String pattern, final boolean ignoreCase, final boolean regex) {
		getFindReplace().find(pattern, ignoreCase, regex);
	}

	FindReplace getFindReplace() {
		// The FindReplace is obtained for this pane's searchable adapter and takes its messages
		// from the localization agent.
		return FindReplace.getInstance(getSearchable()).withLocalizer(_localizationAgent);
	}

	@Override
	public void clearMarks() {
		_matches = null;
		_highlightPattern = null;
		updateHighlights();
	}

	@Override
	public void setMarks(final List<? extends Match> matches) {
		_matches = new ArrayList<Match>(matches);
		_highlightPattern = null;
		updateHighlights();
	}

	/**
	 * A null argument removes the pattern, which shows any earlier match list again. An invalid
	 * regex makes Pattern.compile throw PatternSyntaxException before any field changes.
	 */
	public boolean findAndHighlight(final String regExp) {
		_highlightPattern = regExp == null ? null : Pattern.compile(regExp);
		return updateHighlights();
	}

	/**
	 * Rebuilds all highlights from scratch. When a pattern is set, each regex match in the
	 * searchable character sequence is highlighted by its start and end offsets: the pattern "ab"
	 * on the text "xabyab" highlights 1 to 3 and 4 to 6, and the method returns true. Otherwise
	 * the stored matches are used. The pane is repainted in every case.
	 */
	public boolean updateHighlights() {
		final SearchableEditorPane searchable = getSearchable();
		searchable.resetHighlights();

		boolean hitsFound;

		try {
			if (_highlightPattern != null) { // find and mark or test via regex pattern
				final CharSequence charSequence = searchable.getCharSequence();
				final Matcher matcher = _highlightPattern.matcher(charSequence);
				hitsFound = matcher.find();

				if (hitsFound) {
					do {
						searchable.addHighlight(matcher.start(), matcher.end());
					} while (matcher.find());
				}
			}
			else if (_matches != null) { // mark provided search results
				// Reports true even for an empty match list, because the match list is only
				// checked against null.
				hitsFound = true;
				for (Match match : _matches) {
					searchable.addHighlight(match.getBegin(), match.getEnd());
				}
			}
			else {
				hitsFound = false;
			}
		}
		catch (IndexOutOfBoundsException e) {
			Logging.logDebug("#updateHighlights - Hiding index out of bounds.", e, LOGGER);
			hitsFound = false;
		}

		repaint();

		return hitsFound;
	}

	/**
	 * Editor created by createEditor for this pane. As an inner class it shares the pane's host,
	 * its getMessage and its actions.
	 */
	public class CMSEditor extends Editor {
		/**
		 * Link objects keyed by their CMS_LINK element. getLink and node insertions fill the map;
		 * deletions and replaceElement remove entries.
		 */
		final HashMap<Element, Link> _links = new HashMap<Element, Link>();

		public CMSEditor(final JalneViaPane host, final Document doc, final StyleSheet styles) {
			super(host, doc, styles);
		}

		/**
		 * A listener is attached to each non-null engine. Only node insertions and deletions are
		 * handled; text and normalize events are ignored.
		 */
		@Override
		public void setEngine(final EditorEngine engine) {
			super.setEngine(engine);
			if (engine != null) {
				engine.addEventListener(new EventListener() {
					public void nodeNormalized(final Node n) {
					}

					public void nodeDeleted(final Node n) {
						nodeChange(n, false);
					}

					public void nodeInserted(final Node n) {
						nodeChange(n, true);
					}

					public void textInserted(final Node n, final int off, final int len) {
					}

					public void textDeleted(final Node n, final int off, final int len) {
					}

					// Element changes are scanned for CMS_LINK elements, and the node checker is
					// invalidated only when at least one link was found. Node-change listeners are
					// notified for every node, including text nodes.
					private void nodeChange(final Node n, final boolean insert) {
						if (n instanceof Element) {
							final boolean changes = iterate((Element) n, insert);
							if (changes && _domNodeChecker != null) {
								_domNodeChecker.invalidate();
							}
						}
						notifyListeners(n, insert);
					}

					// Walks the subtree depth first and stops at each CMS_LINK, so elements inside
					// a link are not visited. On insert, each link is cached through getLink; on
					// delete, it is removed. Inserting a paragraph that contains two links adds
					// two entries and returns true.
					boolean iterate(final Element e, final boolean insert) {
						if ("CMS_LINK".equals(e.getTagName())) {
							if (insert) {
								_links.put(e, getLink(e));
							}
							else {
								_links.remove(e);
							}
							return true;
						}
						else {
							boolean result = false;
							Node child = e.getFirstChild();
							while (child != null) {
								if (child instanceof Element) {
									result |= iterate((Element) child, insert);
								}
								child = child.getNextSibling();
							}
							return result;
						}

					}
				});
			}
		}

		/**
		 * Notification iterates over a snapshot, so a listener may add or remove itself during
		 * onNodeChange. addIfAbsent keeps a listener from being registered twice.
		 */
		private CopyOnWriteArrayList<NodeChangeListener> _nodeChangeListeners = new CopyOnWriteArrayList<NodeChangeListener>();

		public void addNodeChangeListener(final NodeChangeListener listener) {
			_nodeChangeListeners.addIfAbsent(listener);
		}

		public boolean removeNodeChangeListener(final NodeChangeListener listener) {
			return _nodeChangeListeners.remove(listener);
		}

		private void notifyListeners(final Node n, final boolean insert) {
			for (NodeChangeListener listener : _nodeChangeListeners) {
				listener.onNodeChange(n, insert);
			}
		}

		public Language getLanguage() {
			return _editorHost.getLanguage();
		}

		public JalneViaHost getEditorHost() {
			return _editorHost;
		}

		/**
		 * Returns an empty list, and drops super's actions as well, when the position has no
		 * spell-check client. Otherwise it adds a recheck action. For a misspelled word it adds
		 * Ignore All and one add-word action per writable dictionary. Super's actions are appended
		 * last, after a separator.
		 */
		@Override
		public ActionList spellingActions(final Position pos) {
			ActionList superActionList = super.spellingActions(pos);
			final ActionList result = new ActionList();
			final SpellCheckClient checkClient = getSpellCheckClient(pos);
			if (checkClient == null) {
				return result;
			}
			else {
				result.addSeparator();
				// Rechecks by clearing the checker and resetting the editor under an update lock,
				// then sets the caret from the saved element, offset and flags.
				result.addAction(new AbstractAction(getMessage("fs-resource.fs.admin.gui.SpellServiceConfigDialog_SpellCheck")) {
					@Override public void actionPerformed(final ActionEvent event) {
						final Position caretPosition = getCaretPosition();
						try {
							lockUpdate();
							((SpellCheckExecutor.SpellCheckerImpl) getSpellChecker()).clear();
							reset();
						}
						finally {
							unlockUpdate();
						}
						setCaretPosition(new Position(caretPosition.getElement(), caretPosition.getOffset(), caretPosition.getFlags()));
					}
				});
				final SpellChecker.SpellInfo si = getSpellInfo(checkClient, pos);
				if (si != null && si.isError()) {
					final String title =
						getMessage("fs-resource.fs.admin.gui.SpellServiceConfigDialog_IgnoreAll");
					final IgnoreAction ignoreAllAction =
						new IgnoreAction(title,
							getSpellChecker(),
							si,
							getSpellHighlighter(),
							pos);
					result.addAction(ignoreAllAction);
					final SpellCheckExecutor.SpellCheckerImpl checker =
						(SpellCheckExecutor.SpellCheckerImpl) getSpellChecker();
					// Words are added under the locale of the host's language, not one taken from
					// the text at the position.
					final Locale wordLocale = _editorHost.getLanguage().getLocale();

					// The project and user ids are looked up each time the menu is built. They
					// select the writable dictionaries and are passed to every AddWordAction.
					final long projectId = _editorHost.getBroker().requireSpecialist(
						ProjectAgent.TYPE).getId();
					final long userId = _editorHost.getBroker().requireSpecialist(
						UserAgent.TYPE).getUser().getId();
					final List<String> readWriteableDictionaries =
						checker.getReadWriteableDictionaries(projectId, userId);
					if (!readWriteableDictionaries.isEmpty()) {
						result.addSeparator();
						for (String dict : readWriteableDictionaries) {
							// Only the menu label drops the "srv_" or "prj_" prefix: "prj_terms"
							// and "srv_terms" both show as "terms", and "custom" stays as it is.
							// The full name is what AddWordAction receives.
							final String displayName;
							final String SRV = "srv_";
							final String PRJ = "prj_";
							if (dict.startsWith(SRV)) {
								displayName = dict.substring(SRV.length());
							}
							else if (dict.startsWith(PRJ)) {
								displayName = dict.substring(PRJ.length());
							}
							else {
								displayName = dict;
							}
							final String title1 =
								getMessage("fs-resource.fs.admin.gui.SpellServiceConfigDialog_AddWordToDictionary", displayName);
							final AddWordAction addWordAction =
								new AddWordAction(title1,
									getSpellChecker(),
									si,
									getSpellHighlighter(),
									pos,
									wordLocale,
									dict,
									projectId,
									userId);
							result.addAction(addWordAction);
						}
					}
				}
			}
			if (superActionList != null && !superActionList.isEmpty()) {
				result.addSeparator();
				addAllUnchecked(result, superActionList);
			}
			return result;
		}

		/**
		 * Keeps the unchecked addAll in its own method, so the warning suppression covers only
		 * that call.
		 */
		@SuppressWarnings("unchecked")
		private void addAllUnchecked(final ActionList result, final ActionList superActionList) {
			result.addAll(superActionList);
		}

		/**
		 * Returns null when the position has no view, when the editor is not editable or when
		 * there is no spell highlighter. Otherwise it walks up the view parents to the first
		 * SpellCheckClient, and returns null if none is found.
		 */
		private SpellCheckClient getSpellCheckClient(final Position pos) {
			View v = pos.getView();
			if (v == null) {
				return null;
			}
			if (!isEditable() || !(getSpellHighlighter() != null)) {
				return null;
			}
			while (!(v instanceof SpellCheckClient)) {
				v = v.getParent();
				if (v == null) {
					return null;
				}
			}
			return (SpellCheckClient) v;
		}

		private SpellChecker.SpellInfo getSpellInfo(final SpellCheckClient spellCheckClient, final Position pos) {
			return super.getSpellHighlighter().getSpellInfo(spellCheckClient, pos);
		}

		@Override
		public Element createDocumentElement() {
			return super.createDocumentElement();
		}

		/**
		 * Creates a LinkImpl on first request and caches it, so later calls for the same element
		 * return the same Link until the entry is removed.
		 */
		public Link getLink(final Element e) {
			Link link = _links.get(e);
			if (link == null) {
				link = new LinkImpl(e, _editorHost.getBroker(), getLanguage(), false);
				_links.put(e, link);
			}
			return link;
		}

		/**
		 * Includes n itself, so isChildOf("td", tdElement) is true. The check is case-sensitive,
		 * unlike the "li" check in elementActions.
		 */
		private boolean isChildOf(final String tagName, Node n) {
			for (; n != null; n = n.getParentNode()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * With an editable selection outside a table cell, it offers paste (when the clipboard
		 * holds something), copy and cut. Without a selection, it offers delete-format for inline
		 * formatting elements, and paste outside table cells. A read-only editor only offers copy,
		 * for a selection outside a table cell.
		 */
		@Override
		public ActionList elementActions(final Element e) {
			final ActionList actions = super.elementActions(e);
			if (isEditable()) {
				final Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Only checks that the system clipboard holds something, not that its contents can
				// be pasted.
				final Transferable trans = c.getContents(this);

				final Selection selection = getSelection();
				if (selection.hasContent()) {
					if (!isChildOf("td", e)) {
						if (trans != null) {
							actions.add(getPasteAction());
						}
						actions.add(getCopyAction());
						actions.add(getCutAction());
					}
				}
				else {
					// Delete-format is offered only for an element that is not a list item, not
					// inside or equal to a link, not the root element (whose parent is the
					// Document node) and neither a block nor a paragraph.
					if (!("li".equalsIgnoreCase(e.getTagName()))
						&& !isChildOf("CMS_LINK", e)
						&& e.getParentNode().getNodeType() != Node.DOCUMENT_NODE
						&& !isBlock(e) && !isParagraph(e)) {
						actions.add(new ElementAction(
							getMessage("firstspirit.editorcomponent.delete_Format"), e,
							JalneViaPane.this) {
							@Override
							public void editorActionPerformed(final Editor ed, final ActionEvent ae) {
								// Removes the element captured when the menu was built, not
								// whatever element is at the caret when the action fires.
								removeElement(getElement());
							}
						});
					}
					if (trans != null) {
						if (!isChildOf("td", e)) {
							actions.add(getPasteAction());
						}
					}
				}
			}
			else {
				final Selection selection = getSelection();
				if (selection.hasContent()) {
					if (!isChildOf("td", e)) {
						actions.add(getCopyAction());
					}
				}
			}
			return actions;
		}

		/**
		 * Prefers the pane's registered "cut" action and falls back to an action that calls cut().
		 * The paste and copy getters below follow the same pattern.
		 */
		private Action getCutAction() {
			final Action cut = JalneViaPane.this.getAction("cut");
			if (cut != null) {
				return cut;
			}
			else {
				return new EditorAction(getMessage("global_Cut"), JalneViaPane.this) {
					private static final long serialVersionUID = -1303538564622649392L;

					@Override
					public void editorActionPerformed(final Editor e, final ActionEvent ae) {
						JalneViaPane.this.cut();
					}
				};
			}
		}

		private Action getPasteAction() {
			final Action paste = JalneViaPane.this.getAction("paste");
			if (paste != null) {
				return paste;
			}
			else {
				return new EditorAction(getMessage("global_Paste"), JalneViaPane.this) {
					private static final long serialVersionUID = 2973918220871165318L;

					@Override
					public void editorActionPerformed(final Editor e, final ActionEvent ae) {
						JalneViaPane.this.paste();
					}
				};
			}
		}

		private Action getCopyAction() {
			final Action copy = JalneViaPane.this.getAction("copy");
			if (copy != null) {
				return copy;
			}
			else {
				return new EditorAction(getMessage("global_Copy"), JalneViaPane.this) {
					private static final long serialVersionUID = 4467095903105115665L;

					@Override
					public void editorActionPerformed(final Editor e, final ActionEvent ae) {
						JalneViaPane.this.copy();
					}
				};
			}
		}

		/**
		 * The engine change runs between startOperation and endOperation under an update lock, and
		 * both are ended even if the replacement throws. Putting le afterwards overwrites any
		 * entry the insertion listener may have made for newEl, so newEl always ends up mapped to
		 * the caller's link.
		 */
		public void replaceElement(final Link le, final Element newEl, final Element oldEl) {
			_links.remove(oldEl);
			lockUpdate();
			startOperation("change link", false);
			try {
				m_engine.replaceElement(newEl, oldEl);
			}
			finally {
				endOperation();
				unlockUpdate();
			}
			_links.put(newEl, le);
			if (_domNodeChecker != null) {
				_domNodeChecker.invalidate();
			}
		}

		@Override
		public void reset() {
			super.reset();
		}

		@Override
		public Style createBaseStyle() {
			final Style baseStyle = super.createBaseStyle();
			baseStyle.setBorderStyle(Style.BORDER_PLAIN);
			return baseStyle;
		}

		/**
		 * Set-once holder: any call made while it is non-null throws. A first call with null
		 * leaves it unset, so a later non-null call is still accepted.
		 */
		private SpellChecker _spellChecker;

		@Override
		public void setSpellChecker(final SpellChecker value) {
			if (_spellChecker != null) {
				throw new IllegalStateException("change of spell checker not supported");
			}
			else {
				_spellChecker = value;
			}

			// The checker is passed to super immediately only if the host is visible and
			// displayable. The ancestor listener then installs it whenever the host joins a
			// hierarchy and removes it whenever the host leaves.
			if (_spellChecker != null) {
				final Component hostComponent = JalneViaPane.this.getHostComponent();
				if (hostComponent.isVisible() && hostComponent.isDisplayable()) {
					_setSpellChecker(value);
				}
				((JComponent)hostComponent).addAncestorListener(new AncestorListener() {
					@Override public void ancestorAdded(final AncestorEvent event) {
						_setSpellChecker(_spellChecker);
					}

					@Override public void ancestorRemoved(final AncestorEvent event) {
						_setSpellChecker(null);
					}

					@Override public void ancestorMoved(final AncestorEvent event) {
					}
				});
			}
			else {
				_setSpellChecker(null);
			}
		}

		private void _setSpellChecker(final SpellChecker value) {
			super.setSpellChecker(value);
		}

		/**
		 * Marks the word as ignored in the checker and removes its highlight at the captured
		 * position with highlighter updates locked. It then resets the editor under a lock and
		 * restores the caret from the saved element, offset and flags.
		 */
		private class IgnoreAction extends AbstractAction {
			private static final long serialVersionUID = -6315150949363946519L;
			private final SpellChecker _spellChecker;
			private final SpellChecker.SpellInfo _spellInfo;
			private final SpellChecker.Highlighter _spellHighlighter;
			private final Position _position;

			IgnoreAction(final String title,
							 final SpellChecker spellChecker,
							 final SpellChecker.SpellInfo spellInfo,
							 final SpellChecker.Highlighter spellHighlighter,
							 final Position position) {
				super(title);
				_spellChecker = spellChecker;
				_spellInfo = spellInfo;
				_spellHighlighter = spellHighlighter;
				_position = position;
			}

			@Override public void actionPerformed(final ActionEvent event) {
				final SpellCheckExecutor.SpellCheckerImpl checker =
					(SpellCheckExecutor.SpellCheckerImpl) _spellChecker;
				checker.ignore(_spellInfo);
				_spellHighlighter.lockUpdate();
				final Highlight highlight = _spellHighlighter.getHighlight(_position);
				_spellHighlighter.removeHighlight(highlight);
				_spellHighlighter.unlockUpdate();

				final Position pos = getCaretPosition();
				try {
					lockUpdate();
					reset();
				}
				finally {
					unlockUpdate();
				}
				setCaretPosition(new Position(pos.getElement(), pos.getOffset(), pos.getFlags()));
			}
		}

		/**
		 * Adds the word to the named dictionary for the given locale, project and user. It then
		 * clears the highlight and resets the editor in the same way as IgnoreAction.
		 */
		private class AddWordAction extends AbstractAction {
			private static final long serialVersionUID = -6315150949363946519L;
			private final SpellChecker _spellChecker;
			private final SpellChecker.SpellInfo _spellInfo;
			private final SpellChecker.Highlighter _spellHighlighter;
			private final Position _position;
			private final Locale _locale;
			private final String _dictionaryName;
			private final long _projectId;
			private final long _userId;

			AddWordAction(final String title,
							  final SpellChecker spellChecker,
							  final SpellChecker.SpellInfo spellInfo,
							  final SpellChecker.Highlighter spellHighlighter,
							  final Position position,
							  final Locale locale,
							  final String dictionaryName,
							  final long projectId,
							  final long userId) {
				super(title);
				_spellChecker = spellChecker;
				_spellInfo = spellInfo;
				_spellHighlighter = spellHighlighter;
				_position = position;
				_locale = locale;
				_dictionaryName = dictionaryName;
				_projectId = projectId;
				_userId = userId;
			}

			@Override public void actionPerformed(final ActionEvent event) {
				final SpellCheckExecutor.SpellCheckerImpl checker =
					(SpellCheckExecutor.SpellCheckerImpl) _spellChecker;
				checker.addWord(_locale, _spellInfo, _dictionaryName, _projectId, _userId);
				_spellHighlighter.lockUpdate();
				final Highlight highlight = _spellHighlighter.getHighlight(_position);
				_spellHighlighter.removeHighlight(highlight);
				_spellHighlighter.unlockUpdate();

				final Position pos = getCaretPosition();
				try {
					lockUpdate();
					reset();
				}
				finally {
					unlockUpdate();
				}
				setCaretPosition(new Position(pos.getElement(), pos.getOffset(), pos.getFlags()));
			}
		}

		/**
		 * When set, the checker is invalidated each time link elements are inserted, deleted or
		 * replaced; null turns this off.
		 */
		public void setDomNodeChecker(final DomNodeChecker domNodeChecker) {
			_domNodeChecker = domNodeChecker;
		}

		private DomNodeChecker _domNodeChecker;

		/**
		 * Delegates to LinkUISupport with the host's store type and broker, and returns its
		 * result.
		 */
		public boolean editLink(final Link link, final boolean isModified) {
			return LinkUISupport.edit(link,
				getLanguage(),
				isModified,
				getEditorHost().getStoreType(),
				getEditorHost().getBroker());
		}
	}

	/**
	 * Super's key bindings are set up first, then the keymap-driven actions are created and
	 * registered.
	 */
	@Override
	public void setupKeyboardActions() {
		super.setupKeyboardActions();
		registerKeymapActions();
	}

	/**
	 * The find, find next, find previous, undo and redo shortcuts are looked up under the shared
	 * ExtendedTextComponent action ids, so this pane follows the same keymap. Replace uses a fixed
	 * Ctrl+R passed through convertKeystroke. Each action is registered under an id specific to
	 * this pane.
	 */
	protected void registerKeymapActions() {
		final KeymapSupport keymapSupport = KeymapSupporter.support(this);
		final Keymap activeKeymap = keymapSupport.getActiveKeymap();
		Shortcut shortcut;
		String name;
		String fullName;

		shortcut = activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findAction").getShortcutSet().getFirst();
		name = getMessage("de.galbevo.common.gui.FindReplace_Find");
		// Tooltip text is the name plus the shortcut text in parentheses; with the name Find and
		// the display text Ctrl+F it reads "Find (Ctrl+F)".
		fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
		_findAction = new AbstractAction(name, IconLibrary.getIcon("search_tiny")) {
			@Override public void actionPerformed(final ActionEvent e) {
				showFindReplaceDialog(false);
			}
		};
		_findAction.putValue(Action.ACCELERATOR_KEY, activeKeymap.convertKeystroke(KeymapUtil.getKeystroke(shortcut)));
		_findAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_findAction.putValue(Action.LONG_DESCRIPTION, fullName);
		keymapSupport.registerClientAction("de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane_findAction", _findAction);

		shortcut = activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findNextAction").getShortcutSet().getFirst();
		name = getMessage("de.galbevo.common.gui.FindReplace_FindNext");
		fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
		_findNextAction = new AbstractAction(name) {
			@Override public void actionPerformed(final ActionEvent e) {
				getFindReplace().findNext();
			}
		};
		keymapSupport.registerClientAction("de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane_findNextAction", _findNextAction);
		_findNextAction.putValue(Action.ACCELERATOR_KEY, KeymapUtil.getKeystroke(shortcut));
		_findNextAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_down"));
		_findNextAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_findNextAction.putValue(Action.LONG_DESCRIPTION, fullName);

		shortcut = activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_findPreviousAction").getShortcutSet().getFirst();
		name = getMessage("de.galbevo.common.gui.FindReplace_FindPrevious");
		fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
		_findPreviousAction = new AbstractAction(name) {
			@Override public void actionPerformed(final ActionEvent e) {
				getFindReplace().findPrevious();
			}
		};
		_findPreviousAction.putValue(Action.ACCELERATOR_KEY, KeymapUtil.getKeystroke(shortcut));
		_findPreviousAction.putValue(Action.SMALL_ICON, IconLibrary.getIcon("small_arrow_up"));
		_findPreviousAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_findPreviousAction.putValue(Action.LONG_DESCRIPTION, fullName);
		keymapSupport.registerClientAction("de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane_findPreviousAction", _findPreviousAction);

		final KeyStroke aKeyStroke = activeKeymap.convertKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
		name = getMessage("de.galbevo.common.gui.FindReplace_Replace");
		fullName = name + " (" + KeymapUtil.getKeystrokeDisplayText(aKeyStroke) + ')';
		// Enabled only while an editor exists and is editable. actionPerformed checks this again,
		// so the keystroke does nothing in a read-only editor and always opens the dialog in
		// replace mode.
		_findReplaceAction = new AbstractAction(name, IconLibrary.getIcon("search_tiny")) {
			@Override public void actionPerformed(final ActionEvent e) {
				if (isEnabled()) {
					showFindReplaceDialog(getEditor() != null && getEditor().isEditable());
				}
			}

			@Override
			public boolean isEnabled() {
				return getEditor() != null && getEditor().isEditable();
			}
		};
		_findReplaceAction.putValue(Action.ACCELERATOR_KEY, aKeyStroke);
		_findReplaceAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_findReplaceAction.putValue(Action.LONG_DESCRIPTION, fullName);
		keymapSupport.registerClientAction("de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane_findReplaceAction", _findReplaceAction);

		shortcut = activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_redoAction").getShortcutSet().getFirst();
		name = getMessage("de.galbevo.firstspirit.client.print.control.actions.RedoAction.Name");
		fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
		// Built with the full name and then given the plain name as NAME, so the menu item shows
		// the plain name while the tooltips include the shortcut. Redo is registered under both
		// the shared id and the pane id; undo only under the pane id.
		_redoAction = new EditorAction(fullName, JalneViaPane.this) {
			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.redo();
			}
		};
		_redoAction.putValue(Action.SMALL_ICON, IconLibrary.redoSmallIcon);
		keymapSupport.registerClientAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_redoAction", _redoAction);
		_redoAction.putValue(Action.NAME, name);
		_redoAction.putValue(Action.ACCELERATOR_KEY, activeKeymap.convertKeystroke(KeymapUtil.getKeystroke(shortcut)));
		_redoAction.putValue(Action.SMALL_ICON, IconLibrary.redoSmallIcon);
		_redoAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_redoAction.putValue(Action.LONG_DESCRIPTION, fullName);
		keymapSupport.registerClientAction("de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane_redoAction", _redoAction);

		shortcut = activeKeymap.getAction("de.galbevo.firstspirit.common.gui.ExtendedTextComponent_undoAction").getShortcutSet().getFirst();
		name = getMessage("de.galbevo.firstspirit.client.print.control.actions.UndoAction.Name");
		fullName = name + " (" + KeymapUtil.getShortcutDisplayText(shortcut) + ')';
		_undoAction = new EditorAction(fullName, JalneViaPane.this) {
			@Override
			public void editorActionPerformed(final Editor ed, final ActionEvent e) {
				ed.undo();
			}
		};
		_undoAction.putValue(Action.NAME, name);
		_undoAction.putValue(Action.ACCELERATOR_KEY, activeKeymap.convertKeystroke(KeymapUtil.getKeystroke(shortcut)));
		_undoAction.putValue(Action.SMALL_ICON, IconLibrary.undoSmallIcon);
		_undoAction.putValue(Action.SHORT_DESCRIPTION, fullName);
		_undoAction.putValue(Action.LONG_DESCRIPTION, fullName);
		_undoAction.putValue(Action.SMALL_ICON, IconLibrary.undoSmallIcon);
		keymapSupport.registerClientAction("de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane_undoAction", _undoAction);
	}

	/**
	 * Preloads the dialog with the selected text when it is non-empty; otherwise the previous
	 * search term stays.
	 */
	void showFindReplaceDialog(final boolean replaceMode) {
		FindReplace dlg = getFindReplace();
		Selection selection = getEditor().getSelection();
		if (selection != null && selection.getStartPosition() != null && selection.getEndPosition() != null) {
			String s = getEditor().getSelectionString(selection);
			if (s.length() > 0) {
				dlg.setTextToFind(s);
			}
		}

		dlg.showFindDialog(replaceMode);
	}

	private Action _findReplaceAction;
	private Action _findAction;
	private Action _findNextAction;
	private Action _findPreviousAction;
	private EditorAction _redoAction;
	private EditorAction _undoAction;

	/**
	 * Searchable adapter that tells the host the content changed after a replace-all. It also
	 * builds the character sequence that all highlight and match offsets refer to.
	 */
	private class FsSearchableEditorPane extends SearchableEditorPane {
		FsSearchableEditorPane(final EditorPane editorPane) {
			super(editorPane);
		}

		@Override
		public void finishReplaceAll() {
			super.finishReplaceAll();
			_editorHost.onModification(true);
		}

		@Override
		protected DomCharSequence createCharSequence(final Node root) {
			return new DomCharSequence(root) {
				@Override
				protected void handleNode(final Node n, final DomTreeIterator it) {
					// A link contributes only its text node and its other children are skipped, so
					// a link whose text reads "here" adds just "here" to the searchable text.
					if ("CMS_LINK".equals(n.getNodeName())) {
						it.skipChildren();
						// A new LinkImpl is built for each link on every sequence build; the
						// CMSEditor link cache is not used here.
						LinkImpl link = new LinkImpl((Element) n, _editorHost.getBroker(), _editorHost.getLanguage(), false);
						Node textNode = link.getTextNode();
						if (textNode != null) {
							super.handleNode(textNode, it);
						}
					}
					else {
						super.handleNode(n, it);
					}
				}
			};
		}
	}

	/**
	 * Created on first use and kept for the pane's lifetime, so highlighting and find and replace
	 * work on the same adapter.
	 */
	public SearchableEditorPane getSearchable() {
		if (_searchable == null) {
			_searchable = new FsSearchableEditorPane(this);
		}
		return _searchable;
	}

	/**
	 * Adds the signal under an editor update lock that is released even if adding fails.
	 */
	public void addSignal(final Node node, final Signal signaling) {
		getEditor().lockUpdate();
		try {
			getSignalPane().addSignal(node, signaling);
		}
		finally {
			getEditor().unlockUpdate();
		}
	}

	public void clearSignals() {
		getSignalPane().resetSignals();
	}

	/**
	 * Created on first use, so clearSignals also creates it if no signal was added before.
	 */
	private SignalEditorPane getSignalPane() {
		if (_signalingPane == null) {
			_signalingPane = new SignalEditorPane(this);
		}
		return _signalingPane;
	}

	private SearchableEditorPane _searchable;

	/**
	 * getEditor casts super's editor to CMSEditor and relies on this factory to produce it.
	 */
	@Override
	public Editor createEditor(final Document doc, final StyleSheet styles) {
		return new CMSEditor(this, doc, styles);
	}

	@Override
	public void paintComponent(Graphics g) {
		// GuiUtil configures the graphics context before the editor content is painted.
		GuiUtil.configureGraphics(g);
		super.paintComponent(g);
	}

	@Override
	public CMSEditor getEditor() {
		return (CMSEditor) super.getEditor();
	}

	final JalneViaHost _editorHost;
	private SignalEditorPane _signalingPane;
	private ArrayList<Match> _matches;
	/**
	 * True only while importText is pasting, so code called during that paste can tell it apart
	 * through isDropImport.
	 */
	private boolean _isDropImport;
	private Pattern _highlightPattern;
	private final LocalizationAgent _localizationAgent;
	private final FontAdjustmentForEditorPane _fontAdjustment;

	public boolean isDropImport() {
		return _isDropImport;
	}

	public void endDropImport() {
		_isDropImport = false;
	}

	public void startDropImport() {
		_isDropImport = true;
	}

	/**
	 * Draws the caret and takes focus before pasting the text through a reader. The drop-import
	 * flag is set for the duration of the paste and is cleared in finally, even if the paste
	 * throws.
	 */
	public void importText(String text, String humanPresentableName) {
		getEditor().setDrawCaret(true);
		requestFocusInWindow();
		getEditor().setFocus();

		try {
			startDropImport();
			paste(new StringReader(text), humanPresentableName);
		}
		finally {
			endDropImport();
		}
	}
}
