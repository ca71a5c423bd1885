package jalnevia.diff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  Stores information about the relationship between two DOM Infos.
 *
 *  This is the base of other Info wrappers and for the pair
 *  of whole nodes that are related.
 */
public class Relation {

    public static final Comparator INDEX1_COMPARATOR = new Comparator() {
        public int compare(Object o1,Object o2 ) {
            return ((Relation)o1).m_n1.comparePosition(((Relation)o2).m_n1);
        }
    };

    public static final Comparator INDEX2_COMPARATOR = new Comparator() {
        public int compare(Object o1,Object o2 ) {
            return ((Relation)o1).m_n2.comparePosition(((Relation)o2).m_n2);
        }
    };

    final Diff m_diff;
    final NodeInfo m_n1;
    final NodeInfo m_n2;
    FragmentInfo[] m_f1, m_f2;
    final List m_unrelated1, m_unrelated2;
    int m_start, m_count1, m_count2, m_relatedCount;
    /**
     * Each cell stores a common subsequence length in its low 15 bits, and the top bit marks a
     * diagonal match, so lengths are limited to 32767.
     */
    static final short IDENTICAL_FLAG = (short)0x8000;
    static final short C_MASK = (short)(IDENTICAL_FLAG-1);

    /**
     *  Initialize a related info object for the purpose of correlating and
     *  collecting differences between two trees of Infos.
     */
    public Relation(Diff d, NodeInfo ni1, NodeInfo ni2 ) {
        m_diff = d;
        m_n1 = ni1;
        m_n2 = ni2;
        m_unrelated1 = new ArrayList();
        m_unrelated2 = new ArrayList();
        m_relatedCount = 0;
    }

    public final NodeInfo getNodeInfo(int index ) {
        return (index==0)?m_n1:m_n2;
    }

    public List getUnrelated1() {
        return m_unrelated1;
    }

    /**
     * Check if this Relation matches the given pair of Node Infos.
     *
     * This check uses identity, not equality, and succeeds if either
     * end matches.
     */
    public final boolean matches(NodeInfo n1,NodeInfo n2 ) {
        // True when either end is the same object, so a relation sharing only one node still
        // counts as a match.
        return (m_n1==n1) || (m_n2==n2);
    }

    /**
     *  Generate a marked-up document fragment to show differences between two trees.
     *
     *  @param parent The parent node of the constructed subtree, on which the
     *                generated nodes should be appended.
     */
    public void generateInlineMarkup(Document d,Node parent) {}

    /**
     *      Returns the overall count of paired Infos recorded as a result
     *      of finding correspondences between the two involved trees.
     */
    public int getRelatedCount() {
        return m_relatedCount;
    }

    /**
     *      Returns the overall count of unpaired Infos recorded as a result
     *      of finding correspondences between the two involved trees.
     */
    public int getUnrelatedCount() {
        return m_unrelated1.size()+m_unrelated2.size();
    }

    /**
     *  Compute all data available from this relation object.
     */
    public void computeRelation() {
        computeUnrelatedFragments();
    }

    /**
     *      Find the fragments of both child sections that are not part of
     *      their longest common subsequence.
     */
    protected void computeUnrelatedFragments() {
        if( m_count1 == 0 ) {
            m_n2.addNodes(m_start,m_count2,m_unrelated2);
        }else if( m_count2 == 0 ) {
            m_n1.addNodes(m_start,m_count1,m_unrelated1);
        }else{
            m_f1 = m_n1.getNodeFragments(m_start,m_count1);
            m_f2 = m_n2.getNodeFragments(m_start,m_count2);
            int len1 = m_f1.length+1, len2 = m_f2.length+1;
            // The table has one extra row and column of zeros. For 3 source and 4 target fragments
            // it is 4x5 = 20 cells, and cell (i1+1, i2+1) sits at index (i1+1)*len2 + i2+1.
            short[] C = new short[len1*len2];
            int i, i1, i2;
            //  Fill the common subsequence length table C; cells where the
            //  two fragments match carry IDENTICAL_FLAG.
            for( i = 0, i += len2+1, i1 = 0; i1 < m_f1.length; i++,i1++ ) {
                FragmentInfo ni1 = m_f1[i1];
                for( i2 = 0; i2 < m_f2.length; i++, i2++ ) {
                    FragmentInfo ni2 = m_f2[i2];
                    if( ni1.compare(m_diff,ni2) ) {
                        C[i] = (short)((C[i-len2-1] & C_MASK)+1|IDENTICAL_FLAG);
                    }else{
                        C[i] = (short)Math.max(C[i-1]&C_MASK,C[i-len2]&C_MASK);
                    }
                }
            }
            //  Trace back from the last cell, collecting unmatched fragments.
            for( i = len1*len2-1, i1 = m_f1.length-1, i2 = m_f2.length-1; i >= len2;  ) {
                if( (C[i]&IDENTICAL_FLAG) != 0 ) {
                    i -= 1+len2;
                    i1--;
                    i2--;
                    m_relatedCount++;
                    continue;
                }
                // With no target fragments left, only an upward move is possible, so the source
                // fragment is dropped.
                if( i2 < 0 ) {
                } else if( (C[i-1]&C_MASK) > (C[i-len2]&C_MASK )) {
                    m_unrelated2.add(m_f2[i2]);
                    i2--;
                    i--;
                    continue;
                }
                m_unrelated1.add(m_f1[i1]);
                i1--;
                i -= len2;
            }
            // Source or target fragments not reached by the walk have no partner and are
            // unrelated.
            while( i1 >= 0 ) {
                m_unrelated1.add(m_f1[i1--]);
            }
            while( i2 >= 0 ) {
                m_unrelated2.add(m_f2[i2--]);
            }
            // Fragments were collected from the end backward, so the lists are reversed into
            // document order.
            Collections.reverse(m_unrelated1);
            Collections.reverse(m_unrelated2);
        }
    }

}
