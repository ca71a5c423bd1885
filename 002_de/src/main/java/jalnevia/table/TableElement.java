package jalnevia.table;

import org.w3c.dom.Element;

public interface TableElement
{
    Element getElement();
    TableModel getTableModel();

    /** Synchronize with DOM element tree **/
    void validate();
}
