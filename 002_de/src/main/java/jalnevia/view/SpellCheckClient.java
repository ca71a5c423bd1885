/*
 * A text run implements this interface so the spell checker can read its node, offsets and
 * characters and record a SPELL_* status on it.
 */
package jalnevia.view;

import org.w3c.dom.Node;

public interface SpellCheckClient
{
	static public final int  SPELL_UNKNOWN =   0;
	static public final int  SPELL_PENDING =   1;
	static public final int  SPELL_OK      =   2;
	static public final int  SPELL_ERROR   =   3;
	/**
	 * Highlighter.checkSpelling tests this value as a bit, but SpellInfo.isDeleted compares the
	 * status for equality.
	 */
	static public final int  SPELL_DELETED =   4;

	public ViewKit       getViewKit();
	public Node          getNode          ();
	public int           getStartOffset   ();
	public int           getEndOffset     ();
	public String        getTextBefore    ();
	public char[]        getText         ();
	public void          setSpellStatus(int status);
	public int           getSpellStatus();
	
}
