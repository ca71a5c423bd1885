/*
 * Relates two element nodes by comparing a section of their children, which lets the diff recurse
 * into nested elements. initialize must run first: it trims equal trailing children and has each
 * NodeInfo prepare its section. computeRelation then runs the inherited common-subsequence pass
 * and pairs aligned unrelated node fragments with equal codes into nested relations.
 * generateInlineMarkup relies on both steps. It clones the source element and fills the clone with
 * copied, "deleted" and "inserted" content, recursing into the nested relations.
 */
package jalnevia.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *      ElementRelation relates a source Element tree node to a target
 *      Element tree node, with some of the child nodes identified as related.
 */
public class ElementRelation extends Relation {
    /**
     * Nested relations that computeRelation creates for pairs of unrelated node fragments;
     * generateInlineFragments walks them in source order and in target order.
     */
    final List m_relations = new ArrayList();

    public ElementRelation(Diff d, ElementInfo ni1, ElementInfo ni2 ) {
        super(d,ni1,ni2);
    }

    /**
     * Returns null rather than throwing when idx is past the end, so callers can advance a cursor
     * and test the result for null; a negative idx still throws from List.get.
     */
    public final Relation getRelation(int idx ) {
        if( idx >= m_relations.size() )return null;
        return (Relation)m_relations.get(idx);
    }

    public final FragmentInfo getUnrelated1(int idx ) {
        if( idx >= m_unrelated1.size() )return null;
        return (FragmentInfo)m_unrelated1.get(idx);
    }

    public final FragmentInfo getUnrelated2(int idx ) {
        if( idx >= m_unrelated2.size() )return null;
        return (FragmentInfo)m_unrelated2.get(idx);
    }

    /**
     * Children before m_start lie outside the compared section and are copied unchanged; the clone
     * receives all its children from the loops here.
     */
    public void generateInlineMarkup(Document d,Node parent) {
        Element e = (Element)m_n1.getNode();
        Element ne = m_diff.cloneElement(d,e,false);
        Node n = e.getFirstChild();
        for( int i = m_start; i > 0; i-- ) {
            Node nn = m_diff.cloneNode(d,n);
            if( nn != null )ne.appendChild(nn);
            n = n.getNextSibling();
        }
        Element me = null;
        if( m_f1 != null && m_f2 != null ){
            generateInlineFragments(ne,me,d);
            n = m_f1[m_f1.length-1].getNode().getNextSibling();
        }else{
            for( int i = 0; i < m_unrelated1.size(); i++ ) {
                FragmentInfo ni = getUnrelated1(i);
                me = m_diff.generateMarkup(ne,ni,ni,"deleted",me);
                n = n.getNextSibling();
            }
            for( int i = 0; i < m_unrelated2.size(); i++ ) {
                FragmentInfo ni = getUnrelated2(i);
                me = m_diff.generateMarkup(ne,ni,ni,"inserted",me);
            }
        }
        // Copies the children left after the section, such as the equal trailing children that
        // initialize trimmed; a null clone is skipped.
        for( ;n != null; n = n.getNextSibling() ) {
            Node nn = m_diff.cloneNode(d,n);
            if( nn != null )ne.appendChild(nn);
        }
        parent.appendChild(ne);
    }

    /**
     * Walks both fragment arrays in parallel and tests each position in a fixed order: a run of
     * deleted source fragments, then a run of inserted target fragments, then the start of a
     * nested relation, and finally common content copied from the source. me is the markup element
     * returned by the last generateMarkup call and is passed to the next one; it is reset to null
     * after copied content or nested markup.
     */
    private void generateInlineFragments(Element ne,Element me,Document d ) {
        int i1 = 0, i2 = 0, uri1 = 0, uri2 = 0, ri1 = 0, ri2 = 0;
        // Two copies of the relations are kept so that r1 can follow source order and r2 can
        // follow target order independently.
        Relation[] relations1 = (Relation[])m_relations.toArray(new Relation[m_relations.size()]);
        Relation[] relations2 = (Relation[])m_relations.toArray(new Relation[m_relations.size()]);
        Arrays.sort(relations1,INDEX1_COMPARATOR);
        Arrays.sort(relations2,INDEX2_COMPARATOR);
        FragmentInfo ur1 = getUnrelated1(uri1);
        FragmentInfo ur2 = getUnrelated2(uri2);
        Relation r1 = (ri1  < relations1.length)?relations1[ri1]:null;
        Relation r2 = (ri2  < relations2.length)?relations2[ri2]:null;
        while( i1 < m_f1.length || i2 < m_f2.length ) {
            // Example with source runs "a"," ","b", where "a" and "b" are unrelated: after "a",
            // the matched whitespace is skipped, "b" joins, and one deleted span covers "a b".
            if( i1 < m_f1.length && ur1 == m_f1[i1] ) {
                FragmentInfo fn = m_f1[i1];
                int li;
                do {
                    FragmentInfo ln = m_f1[li = i1++];
                    uri1++;
                    ur1 = getUnrelated1(uri1);
                    if( i1 < m_f1.length ) {
                        if( m_f1[i1].isWhitespace() && m_f1[i1] != ur1 ) {
                            i1++;
                        }
                        if( i1 != m_f1.length && ur1 == m_f1[i1] && ln.canJoin(m_f1[i1]) ) {
                            continue;
                        }
                    }
                    me = m_diff.generateMarkup(ne,fn,ln,"deleted",me);
                    fn = (i1 < m_f1.length)?m_f1[i1]:null;
                } while( i1 < m_f1.length && ur1 == m_f1[i1] );
                // Resets i1 to just after the last fragment marked. A whitespace fragment that was
                // skipped without a join then goes to the common-content path.
                i1 = li+1;
                continue;
            }
            // The same joining logic as the deleted case, applied to the target side and marked as
            // inserted.
            if( i2 < m_f2.length && ur2 == m_f2[i2] ) {
                FragmentInfo fn = m_f2[i2];
                int li;
                do {
                    FragmentInfo ln = m_f2[li = i2++];
                    uri2++;
                    ur2 = getUnrelated2(uri2);
                    if( i2 < m_f2.length ) {
                        if( m_f2[i2].isWhitespace() && m_f2[i2] != ur2 ) {
                            i2++;
                        }
                        if( i2 != m_f2.length && ur2 == m_f2[i2] && ln.canJoin(m_f2[i2]) ) {
                            continue;
                        }
                    }
                    me = m_diff.generateMarkup(ne,fn,ln,"inserted",me);
                    fn = (i2 < m_f2.length)?m_f2[i2]:null;
                } while( i2 < m_f2.length && ur2 == m_f2[i2] );
                i2 = li+1;
                continue;
            }
            // The source fragment starts a nested relation. It recurses only when the target
            // cursor sits on the same relation object; otherwise the source fragment is shown as
            // deleted.
            if( i1 < m_f1.length && r1 != null && r1.m_n1 == m_f1[i1] ) {
                if( r2 != null && r2.m_n2 == m_f2[i2] && r1 == r2 ) {
                    r1.generateInlineMarkup(d,ne);
                    me = null;
                    i2++;
                    ri2++;
                    r2 = (ri2  < relations2.length)?relations2[ri2]:null;
                } else {
                    me = m_diff.generateMarkup(ne,m_f1[i1],m_f1[i1],"deleted",me);
                }
                i1++;
                ri1++;
                r1 = (ri1  < relations1.length)?relations1[ri1]:null;
                continue;
            }
            // The target fragment starts a nested relation that was not met on the source side, so
            // it is shown as inserted.
            if( i2 < m_f2.length && r2 != null && r2.m_n2 == m_f2[i2] ) {
                me = m_diff.generateMarkup(ne,m_f2[i2],m_f2[i2],"inserted",me);
                i2++;
                ri2++;
                r2 = (ri2  < relations2.length)?relations2[ri2]:null;
                continue;
            }
            // Common fragments correspond one to one, so both cursors advance together. The run
            // grows while the fragments can join and stops before any unrelated fragment or
            // relation start on either side. It is then copied from fn to ln as a single clone.
            me = null;
            if( i1 < m_f1.length ) {
                FragmentInfo ln, fn = m_f1[i1];
                do {
                    ln = m_f1[i1];
                    i1++; i2++;
                } while( i1 < m_f1.length && i2 < m_f2.length
                    && ln.canJoin(m_f1[i1]) && ur1 != m_f1[i1]
                    && (r1 == null || r1.m_n1 != m_f1[i1])
                    && ur2 != m_f2[i2] && (r2 == null || r2.m_n2 != m_f2[i2]) );
                ne.appendChild(fn.cloneContent(m_diff,ln,ne));
            }else{
                i1++;
                i2++;
            }
        }
    }

    /**
     * Example: with children [A,B,C] and [A,X,C], ns1 and ns2 at the first children, and
     * compareNode reporting C equal, relatedCount grows by one and the sections become A..B and
     * A..X.
     */
    public void initialize(Node ns1,Node ns2,int start) {
        m_start = start;
        m_unrelated1.clear();
        m_unrelated2.clear();
        m_relations.clear();
        m_count2 = m_count1 = 0;
        Node ne1, ne2;
        // Children before start are counted as related.
        m_relatedCount = start;
        if( ns1 != null && ns2 != null ) {
            ne1 = m_n1.getLastChildNode();
            ne2 = m_n2.getLastChildNode();
            while( m_diff.compareNode(ne1,ne2) ) {
                boolean atStart1 = ne1 == ns1, atStart2 = ne2 == ns2;
                ne1 = atStart1 ? null : ne1.getPreviousSibling();
                ne2 = atStart2 ? null : ne2.getPreviousSibling();
                m_relatedCount++;
                if( atStart1 || atStart2 ) break;
            }
        }else if( ns1 == ns2 ) return;
        else if( ns1 == null ) { ne1 = null; ne2 = m_n2.getLastChildNode(); }
        else { ne1 = m_n1.getLastChildNode(); ne2 = null; }
        if( ne1 != null )m_count1 = m_n1.initialize(m_start,ns1,ne1);
        if( ne2 != null )m_count2 = m_n2.initialize(m_start,ns2,ne2);
    }

    /**
     * The base pass leaves the unrelated lists in document order. This lets uri1 and uri2 follow
     * i1 and i2 by identity as the arrays are walked.
     */
    public void computeRelation() {
        super.computeRelation();
        if( m_f1 != null && m_f2 != null ) {
            int uri1 = 0, uri2 = 0;
            FragmentInfo ur1 = getUnrelated1(uri1);
            FragmentInfo ur2 = getUnrelated2(uri2);
            // Pair up unrelated nodes at matching positions that have the same code
            for( int i1 = 0, i2 = 0; i1 < m_f1.length && i2 < m_f2.length; ) {
                if( m_f1[i1] == ur1 ) {
                    if( m_f2[i2] == ur2 && ur1 instanceof NodeInfo && ur2 instanceof NodeInfo
                            && ur1.getCode() == ur2.getCode() ) {
                        Relation r = m_diff.createRelation((NodeInfo)ur1,(NodeInfo)ur2);
                        if( r != null ) {
                            m_relations.add(r);
                            // Removing by index shifts the next unrelated entry into uri1 and
                            // uri2, so the list cursors stay put while the array cursors advance.
                            m_unrelated1.remove(uri1);
                            m_unrelated2.remove(uri2);
                            ur1 = getUnrelated1(uri1);
                            ur2 = getUnrelated2(uri2);
                            i1++;
                            i2++;
                            continue;
                        }
                    }
                    i1++;
                    uri1++;
                    ur1 = getUnrelated1(uri1);
                }else if( m_f2[i2] == ur2 ) {
                    uri2++;
                    ur2 = getUnrelated2(uri2);
                    i2++;
                }else {
                    i1++;
                    i2++;
                }
            }
        }
    }

}
