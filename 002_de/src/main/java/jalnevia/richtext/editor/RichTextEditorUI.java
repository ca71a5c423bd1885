package jalnevia.richtext.editor;

import jalnevia.ToggleAction;
import jalnevia.editor.Caret;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditorUI;
import jalnevia.editor.NodeRange;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleSheet;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Toggles inline formatting elements whose style sheet entry names the rich text editor, keeping
 * one FormattingAction per such tag name.
 */
public class RichTextEditorUI extends ElementEditorUI
{
    static public final String FORMATTING_ACTION = "jalnevia.richtext.formatting";
    static public final String REMOVE_FORMATTING_ACTION = "jalnevia.richtext.remove_formatting";

    /**
     * Looks up the action registered by initializeUI under FORMATTING_ACTION plus "." plus the
     * tag, e.g. "jalnevia.richtext.formatting.b" for tag "b"; the cast fails if another kind of
     * action holds that name.
     */
    static public ToggleAction getFormattingAction(EditorUI ui, String tagname)
    {
        String aname = FORMATTING_ACTION + "." + tagname;
        return (ToggleAction)ui.getAction(aname);
    }

    // States: 0 = off, 1 = mixed, 2 = on
    public class FormattingAction extends ElementAction implements ToggleAction
    {
        public String m_tagName;
        public int    m_state;

        public FormattingAction(String action, String tagName)
        {
            super(action);
            m_tagName = tagName;
            m_state = STATE_OFF;
        }

        /**
         * Runs the toggle as one named engine operation with view updates locked; the finally
         * block closes the operation and unlocks even when the edit throws, so the engine is never
         * left mid-operation.
         */
        public Position perform()
        {
            Position pos = null;
            EditorEngine e = m_editor.getEngine();
            e.lockUpdate();
            e.startOperation(m_name, false);
            try {
                pos = doAction();
            }
            finally {
                e.endOperation();
                e.unlockUpdate();
            }
            return pos;
        }

        /**
         * A mixed selection (state 1) is treated like "on": the tag is removed everywhere rather
         * than extended.
         */
        public Position doAction()
        {
            Position pos;
            if( m_state != STATE_OFF ) {
                pos = removeFormatting(m_tagName);
                setState(STATE_OFF);
            }
            else {
                pos = setFormatting(m_tagName);
                setState(STATE_ON);
            }
            return pos;
        }

        public int getState() { return m_state; }

        /**
         * Fires "state" only on a real change, so listeners see no event when a state is set to
         * the value it already has.
         */
        public void setState(int i) {
            int oldValue = m_state;
            if( oldValue != i ) {
                m_state = i;
                firePropertyChange("state", oldValue, i);
            }
        }

        /**
         * Disabled while a selection spans paragraphs or runs over a block, since formatting is
         * only applied inside one paragraph.
         */
        public boolean checkEnabled() {
            if( m_selectionMode && m_crossParagraphSelection ) {
                return false;
            }
            return super.checkEnabled();
        }
    }

    // members
    private boolean m_crossParagraphSelection;
    /**
     * Maps tag name to FormattingAction; filled only by initializeUI, so the handlers below must
     * not run before it.
     */
    Hashtable m_formattings;

    // methods
    public RichTextEditorUI(RichTextEditor rted, EditorUI ui)
    {
        super(rted, ui);
    }

    /**
     * Recomputes every toggle state from the selection: 2 if an ancestor between the common
     * ancestor and the paragraph has the tag, 1 if the tag occurs only inside the range, else 0.
     * Always returns false.
     */
    public boolean handleSelection(Selection s, Element lca,
                                   Position startPos, Position endPos)
    {
        // Captured before the superclass call updates m_selectionMode, to detect the switch from
        // selection mode back to caret mode.
        boolean wasSelectionMode = m_selectionMode;

        super.handleSelection(s, lca, startPos, endPos);

        // If we are in caret-selection mode, just allow all formatting:
        if( ! m_selectionMode ) {
            // On leaving selection mode the states are cleared once; later caret moves are updated
            // by handleCaret instead.
            if( wasSelectionMode ) {
                Iterator i = m_formattings.values().iterator();
                while( i.hasNext() ) {
                    FormattingAction a = (FormattingAction)i.next();
                    a.setState(ToggleAction.STATE_OFF);
                }
            }
            m_crossParagraphSelection = false;
            return false;
        }

        // Selection mode: Gather cumulative and total state of all nodes in selection:

        if( lca != null && startPos != null && endPos != null ) {
            // An empty selection leaves all states as they were.
            if( ! startPos.equals(endPos) ) {

                HashSet tagsContaining = new HashSet();
                HashSet tagsFound      = new HashSet();

                Element ce = lca;
                // Climbs from the common ancestor towards the paragraph, collecting tags that wrap
                // the whole selection.
                while( ! m_editor.isParagraph(ce) ) {

                    if( m_editor.getEditorUI(ce) == this ) {
                        tagsContaining.add( ce.getTagName() );
                    }

                    Node pn = ce.getParentNode();
                    // Stops at the document root or a non-element parent; ce then is not a
                    // paragraph, which marks the selection as crossing paragraphs below.
                    if( pn == null || pn == m_editor.getRootNode() || pn.getNodeType() != Node.ELEMENT_NODE ) {
                        break;
                    }
                    ce = (Element)pn;
                }

                // Set before the range scan, which may also set it to true but never back to
                // false.
                m_crossParagraphSelection = ! m_editor.isParagraph(ce);

                // The range is taken under the paragraph (or highest element reached), so nodes
                // outside the wrapping elements are scanned too.
                NodeRange r = new NodeRange(ce, startPos, endPos);
                Enumeration re = r.Nodes();
                while( re.hasMoreElements() ) {
                    Node n = (Node)re.nextElement();

                    if( n.getNodeType() == Node.ELEMENT_NODE && m_editor.getEditorUI((Element)n) == this ) {
                        tagsFound.add( ((Element)n).getTagName() );
                    }

                    if( m_editor.isBlock(n) ) {
                        m_crossParagraphSelection = true; // if we run over a block it has to be a cross-paragraph selection
                    }
                }

                Iterator i = m_formattings.values().iterator();
                while( i.hasNext() ) {
                    FormattingAction a = (FormattingAction)i.next();
                    // A wrapping tag takes precedence over one found only inside, so it shows as
                    // fully on.
                    if( tagsContaining.contains(a.m_tagName) ) {
                        a.setState(ToggleAction.STATE_ON);
                    }
                    else if( tagsFound.contains(a.m_tagName) ) {
                        a.setState( ToggleAction.STATE_UNDEFINED );
                    }
                    else {
                        a.setState(ToggleAction.STATE_OFF);
                    }
                }
            }
        } else {
            Iterator i = m_formattings.values().iterator();
            while( i.hasNext() ) {
                FormattingAction a = (FormattingAction)i.next();
                a.setState( ToggleAction.STATE_OFF );
            }
        }

        return false;
    }

    public FormattingAction getFormattingState(String tagName)
    {
        return (FormattingAction)m_formattings.get(tagName);
    }

    /**
     * Returns false without touching any state when the superclass rejects the caret; otherwise
     * marks each formatting tag between the caret parent and the paragraph as on (or off when pos
     * is null).
     */
    public boolean handleCaret(Caret caret,
                               Element parent, Position pos)
    {
        if( ! super.handleCaret(caret, parent, pos) ) {
            return false;
        }

        // Navigate the elements from the current position up to the paragraph
        // and update state:

        Element ce = parent;
        while( ce != null ) {
            FormattingAction s = getFormattingState( ce.getTagName() );
            if( s != null ) {
                // Tags not on this ancestor path are left as they were, not reset to 0.
                int state = pos == null ? 0 : 2;
                if( s.getState() != state ) {
                    s.setState(state);
                }
            }

            // Next element:
            Node pn = ce.getParentNode();
            ce = null;
            // Skips ancestors owned by other editor UIs and stops at the root or paragraph,
            // leaving ce null to end the outer loop.
            while( pn != null && pn.getNodeType() == Node.ELEMENT_NODE ) {
                if( pn == m_editor.getRootNode() || m_editor.isParagraph(pn) ) {
                    break;
                }
                ce = (Element)pn;
                if( m_editor.getEditorUI(ce) == this ) {
                    break;
                }
                pn = ce.getParentNode();
            }
        }
        return true;
    }

    public final RichTextEditor getRichTextEditor()
    {
        return (RichTextEditor)m_ed;
    }

    /**
     * Registers this UI globally and builds one toggle action per style whose "editor" attribute
     * is "richtext"; calling it again replaces the map with fresh actions.
     */
    public void initializeUI(EditorUI ui)
    {
        ui.getEditor().registerGlobalUI(this);

        m_formattings = new Hashtable();
        // Find all elements it at home with:
        StyleSheet styles = m_editor.getStyleSheet();
        Iterator i = styles.styles();
        while( i.hasNext() ) {
            StyleDesc sd = (StyleDesc)i.next();
            if( sd.getAttrValue("editor","").equals("richtext") ) {

                // Create action:
                String tag = sd.getTagName();
                FormattingAction a = new FormattingAction("toggle" + tag, tag);
                // Keeps these per-tag actions out of generated menus.
                a.putValue(EXCLUDE_ACTION_FROM_MENU, "1");
                m_formattings.put( tag, a );

                // Register action in UI:
                registerGlobalAction(ui, FORMATTING_ACTION + "." + tag,
                                     initializeAction( a, FORMATTING_ACTION + "." + tag, tag, null ) );

			}
        }
    }

    /**
     * Removes the tag from the active selection, else from the word around the caret, else at the
     * caret itself; returns the new caret position only in that last case, null otherwise.
     */
    private Position removeFormatting(String tagName)
    {
        Selection sel = m_editor.getSelection();
        Position pos = m_editor.getCaretPosition();

        if( sel.isActive() ) {
            // If there is a selection, format the selection:
            Position sp = sel.getStartPosition();
            Position ep = sel.getEndPosition();
            getRichTextEditor().removeSelectionFormatting(sp, ep, tagName);
            sel.update();
        }
        else {
            // Else, if the cursor is in a word, format that word:
            int ws = wordStart(pos);
            int we = wordEnd(pos);
            // Word bounds are used only when the caret is strictly inside a word; e.g. in "bold
            // text" with offset 2, ws is 0 and we is 4, so "bold" is changed; at offset 0 or 4 the
            // caret path is taken.
            if( ws < 0 || we <= 0 || ws == pos.getOffset() || we == pos.getOffset() ) {
                // We are not inside text or are next to start or end of word, so enter edit mode:
                pos = getRichTextEditor().removeFormatting(pos, tagName);
                if( pos != null ) {
                    m_editor.setCaretPosition(pos);
                }
            }
            else {
                // else set formatting of the word:
                getRichTextEditor().removeSelectionFormatting( new Position(pos.getNode(),ws),
                                                               new Position(pos.getNode(),we),
                                                               tagName );

                // Position might be clobbered (i.e. replaced by a creation of a text
                // node, so ensure pos is invalidated (after creating it),
                // and reset it to get the view matching the new position:
                pos.invalidate();
                m_editor.setCaretPosition(pos);
                pos = null;
            }
        }
        return pos;
    }

    /**
     * Mirror of removeFormatting that applies the tag; the same selection, word and caret cases
     * and return value rules hold.
     */
    private Position setFormatting(String tagName)
    {
        Selection sel = m_editor.getSelection();
        Position pos = m_editor.getCaretPosition();

        if( sel.isActive() ) {
            // If there is a selection, format the selection:
            Position sp = sel.getStartPosition();
            Position ep = sel.getEndPosition();
            getRichTextEditor().setSelectionFormatting(sp, ep, tagName);
            sel.update();
        }
        else {
            // Else, if the cursor is in a word, format that word:
            int ws = wordStart(pos);
            int we = wordEnd(pos);
            // Same inside-word test as in removeFormatting; a caret at either word edge or outside
            // a text node formats at the caret instead.
            if( ws < 0 || we <= 0 || ws == pos.getOffset() || we == pos.getOffset() ) {
                // We are not inside text or are next to start or end of word, so enter edit mode:
                pos = getRichTextEditor().setFormatting(pos, tagName);
                if( pos != null ) {
                    m_editor.setCaretPosition(pos);
                }
            }
            else {
                // else set formatting of the word:
                getRichTextEditor().setSelectionFormatting ( new Position(pos.getNode(),ws),
                                                             new Position(pos.getNode(),we),
                                                             tagName );

                // Position might be clobbered (i.e. replaced by a creation of a text
                // node, so ensure pos is invalidated (after creating it),
                // and reset it to get the view matching the new position:
                pos.invalidate();
                m_editor.setCaretPosition(pos);
                pos = null;
            }
        }
        return pos;
    }

    /**
     * Returns the offset of the first character of the word holding the caret, scanning left to
     * the previous whitespace or 0; -1 if the node is not text or CDATA. E.g. "ab cd" offset 4
     * gives 3.
     */
    static private int wordStart(Position pos)
    {
        Node n = pos.getNode();
        if( n == null || (n.getNodeType() != Node.TEXT_NODE && n.getNodeType() != Node.CDATA_SECTION_NODE ) ) {
            return -1;
        }
        String val = n.getTextContent();
        int i;
        for( i = pos.getOffset(); i > 0; i-- ) {
            if( Character.isWhitespace( val.charAt(i-1) ) ) {
                break;
            }
        }
        return i;
    }

    /**
     * Returns the offset just past the word, scanning right to the next whitespace or the text
     * length; -1 if not a text or CDATA node. E.g. "ab cd" offset 1 gives 2.
     */
    static private int wordEnd(Position pos)
    {
        Node n = pos.getNode();
        if( n == null || (n.getNodeType() != Node.TEXT_NODE && n.getNodeType() != Node.CDATA_SECTION_NODE ) ) {
            return -1;
        }
        String val = n.getTextContent();
        int i;
        for( i = pos.getOffset(); i < val.length(); i++ ) {
            if( Character.isWhitespace( val.charAt(i) ) ) {
                break;
            }
        }
        return i;
    }
}
