package jalnevia.view;

import org.w3c.dom.Node;

/*
 EventListener interface that is added or removed by the view
 implementation on/from the document being viewed.

 This interface allows low level tracking (statistics, style
 changes...)
 */

public interface EventListener {

    /**
     * called when node is normalized
     */
    void nodeNormalized(Node n);


    /**
     * called when node is deleted
     */
    void nodeDeleted(Node n);


    /**
     * called when node is inserted
     */
    void nodeInserted(Node n);


    /**
     * called when something is inserted in a text node
     */
    void textInserted(Node n, int pos, int len);


    /**
     * called when something is deleted from a text node
     */
    void textDeleted(Node n, int pos, int len);

}
