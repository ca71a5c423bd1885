package jalnevia.view;

import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * Word wrapped Text View. This is simple so that it is easy to override
 * in custom styles. It also allows generic word box view.
 */
public class TextView extends ContainerView implements SpellCheckClient {
    
	public TextView(ContainerView parent, Node node, boolean spaces) {
		super(parent);
		m_node = node;
		m_showSpaces = spaces;
	}
	public void validate() {	    
	    // A missing node or value gives an empty view with no runs.
	    if (m_node == null || m_node.getNodeValue() == null) {
	        m_data = EMPTY_CHARS;
	        super.validate();
	        return;
	    }
		m_data = m_node.getNodeValue().toCharArray();
		m_flags = 0;
				
		View word = nextWord(0);
		if (word != null) {
			// END_SPACE is set on the view whenever a word exists; leading and trailing whitespace
			// becomes SpaceViews.
			m_flags |= TextRun.END_SPACE;
			if (word.getOffset() > 0) {
				addView(new SpaceView(this, 0, word.getOffset(), 0));
			}
			for (;;) {
				addView(word);
				View next = nextWord(word.getOffset() + word.getLength());
				if (next == null) {
					int off = word.getOffset() + word.getLength();
					if (off < getLength()) {
						addView(new SpaceView(this, off, getLength() - off, 1));
					}
					break;
				}
				word = next;
			}
		} else if (getLength() > 0) {
			addView(new SpaceView(this, 0, getLength(), 0));
			if (m_showSpaces) {
				m_flags |= TextRun.END_SPACE;
			}
		}
		m_flags |= TEXT_COMPLETE;
		SpellChecker.Highlighter spc = getViewKit().getSpellHighlighter();
		if (spc != null) {
		    spc.checkSpelling(this);
		}
		super.validate();
	}
	public void invalidate(Node n, int state) {
		reset();
		super.invalidate(n, state);
	}

	public boolean hasContent() {
	    return (m_flags & TEXT_HASCONTENT) != 0;
	}

	/** Classify the directionality of a character: R2L letters, numbers,
	 * Arabic numbers, other neutrals and everything else.
	 */
	private int getTextDirection(int ch) {
	    byte dir = Character.getDirectionality(ch);
        switch (dir) {
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            // Values of opposite sign mark a direction change; 0 (neutral) adopts the next
            // character's direction and never splits a run.
            return -2;
        case Character.DIRECTIONALITY_EUROPEAN_NUMBER:
        case Character.DIRECTIONALITY_EUROPEAN_NUMBER_SEPARATOR:
        case Character.DIRECTIONALITY_EUROPEAN_NUMBER_TERMINATOR:
        case Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR:
            return 1;
        case Character.DIRECTIONALITY_ARABIC_NUMBER:
	        return -1;
        case Character.DIRECTIONALITY_OTHER_NEUTRALS:
            return 0;
         default:
            return 2;
        }        
	}
	/**
	 * Get next whitespace or word "box". There are two
	 * sub-modes which allow us to have either whitespace or words
	 * as the boxes.
	 * @param off the starting offset 
	 * @return a tokenized View of the text
	 */
	public View nextWord(int off) {
		int flags;
		int direction = 0;
		if (m_showSpaces) {
			if (off < m_data.length) {
				int start = off;
				if (Character.isWhitespace(m_data[off])) {
					// return the whitespace run
					do {
						off++;
					} while (off < m_data.length 
					    && Character.isWhitespace(m_data[off]));
					// This branch only runs when m_showSpaces is true, so the whitespace run is
					// always returned whole.
					if (m_showSpaces) {
						return new TextRun(this, start, off - start, 0, 0);
					} else if (start == 0) {
						// found only the first space, we have to advance
						return nextWord(off);
					} else {
						return new TextRun(this, off - 1, 1, 0, 0);
					}
				}
				
				direction = getTextDirection(m_data[off]);
				
				// return a run of non-whitespace
				for (;;) {
				    off++;
					if (off < m_data.length) {
					    int cur_dir = getTextDirection(m_data[off]);
					    if (direction == 0) {
					        direction = cur_dir;
					    }
					    
						if (Character.isWhitespace(m_data[off])
						        || (cur_dir * direction < 0)) {
							break;
						}
					} else {
						break;
					}
				}
				
				return new TextRun(this, start, off - start, 0, direction);
			}
		} else {
			// START_SPACE is set when the word follows whitespace, or when whitespace is skipped
			// in the loop below.
			flags = (off != 0 && Character.isWhitespace(m_data[off-1])) ? TextRun.START_SPACE : 0;
			while (off < m_data.length) {
				if (!Character.isWhitespace(m_data[off])) {
					int start = off;
					
					direction = getTextDirection(m_data[off]);
					
					for (;;) {
					    off++;
						if (off < m_data.length) {
						    int cur_dir = getTextDirection(m_data[off]);
							if (Character.isWhitespace(m_data[off])) {
								flags |= TextRun.END_SPACE;
								break;
							} else {
							    if (direction == 0) {
							        direction = cur_dir;
							    }
							    if (cur_dir * direction < 0) {
							        break;
							    }
							}
						} else {
							break;
						}
					}
					if (start != off) {
						return new TextRun(this, start, off - start, flags, direction);
					}
					break;
				}
				off += 1;
				flags |= TextRun.START_SPACE;
			}
		}
		return null;
	}
	public boolean isVisible() {
		return false;
	}
	public Rectangle modelToView(Position pos) {
		return new Rectangle(0, 0, 0, getStyle().getTextHeight());
	}
	public View positionToView(Position pos) {
		if (pos.getNode() != getNode()) {
		    if (pos.getOffset() == 0) {
		        return firstChild();		        
		    } else {
		        return lastChild();		        
		    }
		}
		View v = firstChild();
		if (v == null) {
			return null;
		}		
		int off = pos.getOffset();
		while (v != null) {
			// The first child ending at or after the offset wins, so an offset on a boundary
			// belongs to the earlier view.
			if (off <= v.getOffset() + v.getLength()) {
				return v;
			}
			v = v.getNext();
		}
		// should never occur unless the flat list is imbalanced
		return m_lastChild;
	}
	public Node getNode() {
		return m_node;
	}
	public int getLength() {
		return m_data.length;
	}
	public char[] getChars() {
		return m_data;
	}
	public boolean contains(Position pos) {
		return pos.getNode() == getNode();
	}

	// ------------------- Spell Checking for TextView
	public SpellChecker getSpellChecker() {
		return getViewKit().getSpellChecker();
	}
	public String getTextBefore() {
		return null;
	}
	public char[] getText() {
		return getChars();
	}
	public void setSpellStatus(int status) {
	    // State 4 overrides the stored spell status; it is neither changed nor reported while that
	    // state holds.
	    if (getState() == STATE_DELETED) {
	        return;
	    }
		int oldstat = (m_flags & SPELL_FLAGS_MASK) >> SPELL_FLAGS_SHIFT;
		if (status != oldstat) {
			m_flags &= ~SPELL_FLAGS_MASK;
			m_flags |= (status << SPELL_FLAGS_SHIFT);
		}
	}
	public int getSpellStatus() {
	    if (getState() == STATE_DELETED) {
	        return 4;
	    }
		return (m_flags & SPELL_FLAGS_MASK) >> SPELL_FLAGS_SHIFT;
	}

	public static final int TEXT_COMPLETE = 0x100;
	public static final int TEXT_HASCONTENT = 0x200;
	public static final int SPELL_FLAGS_SHIFT = 10;
	/**
	 * Spell status takes two bits, 10 and 11, above the text flags 0x100 and 0x200.
	 */
	public static final int SPELL_FLAGS_MASK = 3 << SPELL_FLAGS_SHIFT;

	private boolean m_showSpaces;
	/**
	 * The text node associated with this view.
	 */
	public Node m_node;
	/**
	 * The character data. This is cached so that we have a rawer interface
	 * to provide spell checking of the text.
	 */
	public char[] m_data;
}
