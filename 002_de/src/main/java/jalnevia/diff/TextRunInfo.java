/*
 * Describes one run of a text node by its offset and length in the parent's data. compare treats
 * any two whitespace runs as equal and other runs as equal only when their text matches, in line
 * with getCode, which gives whitespace the code 0. canJoin and cloneContent let consecutive runs
 * of one text node be copied out as a single text node.
 */
package jalnevia.diff;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 *      Information about a contiguous run of similar characters in a text-filled DOM node.
 */
public class TextRunInfo extends FragmentInfo {

    static final int CODE_HASH_BITS = 32-CODE_FTYPE_BITS;
    /**
     * Keeps the low 28 bits of the string hash, so text codes are never negative.
     */
    static final int CODE_HASH_MASK = (1<<CODE_HASH_BITS)-1;

    final int m_flags;
    final int m_offset;
    final int m_length;

    static final int FLAG_WHITESPACE = 1;

    public TextRunInfo(TextInfo parent,int offset,int length,int flags) {
        super(parent);
        m_offset = offset;
        m_length = length;
        m_flags = flags;
    }

    public final int getOffset() {
        return m_offset;
    }

    public String getTextData() {
        return ((Text)getNode()).getData().substring(m_offset,m_offset+m_length);
    }

    public boolean isWhitespace() {
        return (m_flags&FLAG_WHITESPACE) != 0;
    }

    public int getCode() {
        return isWhitespace()?0:(getTextData().hashCode()&CODE_HASH_MASK);
    }

    /**
     * Joinable only when n is a run of the same text node that starts at or after this run's end.
     */
    public boolean canJoin(FragmentInfo n ) {
        if( n.getNode() == getNode() && n instanceof TextRunInfo ) {
            return m_offset+m_length <= ((TextRunInfo)n).m_offset;
        }
        return false;
    }

    /**
     * Spans from this run's start to the end of ln, which must be a TextRunInfo in the same node.
     * For example, offset 0 with ln at offset 3 and length 2 gives substring(0,5).
     */
    public Node cloneContent(Diff d,FragmentInfo ln,Node parent ) {
        TextRunInfo ltr = (TextRunInfo)ln;
        int len = ltr.m_offset - m_offset + ltr.m_length;
        String value = ((Text)getNode()).getData().substring(m_offset,m_offset+len);
        return parent.getOwnerDocument().createTextNode(value);
    }

    public boolean compare(Diff d,FragmentInfo n ) {
        if( !(n instanceof TextRunInfo ) )return false;
        TextRunInfo tfi = (TextRunInfo)n;
        return isWhitespace() && tfi.isWhitespace() || getTextData().equals(tfi.getTextData());
    }

    /**
     * Runs in the same text node are ordered by offset. Runs in different nodes are ordered by
     * their parent nodes' indexes.
     */
    public int comparePosition(FragmentInfo f ) {
        if( getParent() == f.getParent() ) {
            return getOffset()-((TextRunInfo)f).getOffset();
        }
        return super.comparePosition(f);
    }

    public String toString() {
        return "TextRun: \""+getTextData()+"\"";
    }

}
