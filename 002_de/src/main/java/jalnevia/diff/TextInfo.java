/*
 * Splits a text node's data into runs: each maximal run of letters or digits, each maximal run of
 * whitespace, and each other character on its own. For example, "ab, c" gives "ab", ",", " ", "c".
 * getFragmentCount applies the same rules as nextFragment, so addFragments fills exactly the slots
 * that getNodeFragments allocates.
 */
package jalnevia.diff;

import org.w3c.dom.Text;

/**
 *      TextInfo describes the fragments in a DOM Text node, in the
 *      form of TextRunInfo objects returned from nextFragment().
 */
public class TextInfo extends NodeInfo {
    TextRunInfo m_lastRun;

    static final int CODE_LENGTH_BITS = 32-CODE_FTYPE_BITS;
    static final int CODE_LENGTH_MASK = (1<<CODE_LENGTH_BITS)-1;

    public TextInfo(NodeInfo parent,Text t,int index) {
        super(parent,t,index);
    }

    public Text getText() {
        return (Text)getNode();
    }

    /**
     * Chains nextFragment from the end of each run until it returns null, then returns the next
     * free offset.
     */
    public int addFragments(int off,FragmentInfo[] frags ) {
        TextRunInfo run = null;
        while( (run = nextFragment(run)) != null )
            frags[off++] = run;
        return off;
    }

    /**
     * Counts runs without creating them. Empty data gives zero.
     */
    public int getFragmentCount() {
        String value = getText().getData();
        for( int length = value.length(), off = 0, count = 0; ; ) {
            if( off >= length )return count;
            if( Character.isLetterOrDigit(value.charAt(off)) ) {
                while( ++off < length && Character.isLetterOrDigit(value.charAt(off)) );
            }else if( Character.isWhitespace(value.charAt(off)) ) {
                while( ++off < length && Character.isWhitespace(value.charAt(off)) );
            }else{
                off++;
            }
            count++;
        }
    }

    /**
     * Starts where the previous run ended, or at offset 0 when there is none. It returns null at
     * the end of the data, and so at once for empty text.
     */
    public TextRunInfo nextFragment(TextRunInfo last ) {
        int off = last == null?0:last.m_offset+last.m_length;
        String value = getText().getData();
        if( off >= value.length() ) return null;
        int start = off;
        int flags = 0;
        if( Character.isLetterOrDigit(value.charAt(off)) ) {
            while( ++off < value.length() && Character.isLetterOrDigit(value.charAt(off)) );
            return new TextRunInfo(this,start,off-start,flags);
        }
        if( Character.isWhitespace(value.charAt(off)) ) {
            flags |= TextRunInfo.FLAG_WHITESPACE;
            while( ++off < value.length() && Character.isWhitespace(value.charAt(off)) );
            return new TextRunInfo(this,start,off-start,flags);
        }
        // Any other character forms a run of length one with no flags.
        return new TextRunInfo(this,start,1,flags);
    }

}
