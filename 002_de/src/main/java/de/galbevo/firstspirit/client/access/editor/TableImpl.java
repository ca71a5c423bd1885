/*
 * Table value wrapping a DOM table element, with a table model for row and column geometry and a
 * table editor for structural edits. The constructor takes three shapes. A null element becomes a
 * parsed one-cell empty table. An element containing CMS_CELL elements is rebuilt into a fresh
 * tr/td table grouped by each cell's row attribute. Any other element is used as is. Structural
 * edits synchronize on the editor and force model revalidation afterwards, while reads validate
 * only when the model reports itself invalid.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.value.AbstractDomNode;
import de.galbevo.firstspirit.access.editor.value.AbstractTableDomNode;
import de.galbevo.firstspirit.access.editor.value.DomElementImpl;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.editor.value.TableCellImpl;
import de.galbevo.firstspirit.access.editor.value.TableRowDomNode;
import de.galbevo.firstspirit.access.editor.value.TableRowDomNodeImpl;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import jalnevia.diff.Diff;
import jalnevia.editor.EditorEngine;
import jalnevia.table.TableCell;
import jalnevia.table.TableModel;
import jalnevia.table.editor.TableEditor;
import jalnevia.view.StyleSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class TableImpl extends AbstractTableDomNode implements Table {

    /**
     * The smallest table: one row holding one empty cell, a shape that isEmpty reports as empty.
     */
    private static final String EMPTY_TABLE_XML = "<table><tr><td/></tr></table>";

    private final Element _element;
    private final TableModel _tableModel;
    private final TableEditor _tableEditor;
    private final IDProvider _owner;
    private final SpecialistsBroker _broker;
    private final Language _language;
    private final boolean _release;

    public TableImpl(final Element element, final IDProvider owner,
                     final SpecialistsBroker broker, final Language language,
                     final boolean release) {
        // With a null element the parsed empty table goes to the super constructor, and the same
        // node is then taken back as _element.
        super(element != null ? element : XmlUtilities.nparse(EMPTY_TABLE_XML).getDocumentElement());

        _owner = owner;
        _broker = Objects.requireNonNull(broker);
        _language = language;
        _release = release;
		if (element == null) {
			_element = (Element) super.getNode();
		} else {
			// Cells are grouped by their numeric row attribute, and the TreeMap orders rows
			// ascending. For example, cells with rows 2, 0, 2 give two tr elements: row 0 with one
			// td, then row 2 with two td, so gaps in row numbers collapse. A missing or
			// non-numeric row attribute throws NumberFormatException.
			final NodeList cells = element.getElementsByTagName("CMS_CELL");
			if (cells.getLength() != 0) {
                final Map<Integer, List<Element>> map = new TreeMap<>();
				// The loop ends when item() returns null past the last cell.
				for (int i = 0; ; i++) {
					final Element cell = (Element) cells.item(i);
					if (cell == null) {
						break;
					}
					final Integer row = Integer.valueOf(cell.getAttribute("row"));
                    List<Element> columns = map.get(row);
					if (columns == null) {
						columns = new ArrayList<>();
						map.put(row, columns);
					}
					columns.add(cell);
				}
                // The rebuilt table lives in a new document, so the passed element is not changed.
                final Document document = XmlUtilities.createDocument();
				_element = document.createElement("table");
				document.appendChild(_element);
                for (final Map.Entry<Integer, List<Element>> rowEntry : map.entrySet()) {
                    final List<Element> columns = rowEntry.getValue();
					if (!columns.isEmpty()) {
                        final Element row = document.createElement("tr");
						_element.appendChild(row);
						for (final Element cell : columns) {
                            final Element newCell = document.createElement("td");
							importElement(newCell, cell);
							row.appendChild(newCell);
						}
					}
				}
			} else {
				_element = element;
			}
		}
		_tableModel = new TableModel(_element);
        final StyleSheet styleSheet = new StyleSheet();
		_tableEditor = new TableEditor(new EditorEngine(_element.getOwnerDocument(), styleSheet));
		// Forced validation makes the model match the DOM before any accessor runs.
		validateModel(true);
	}

    /**
     * The table acts as a root node, so it reports neither a sibling nor a parent.
     */
    @Override
	public DomNode getNextSibling() {
		return null;
	}

    @Override
	public AbstractDomNode getParent() {
		return null;
	}

    @Override
	protected IDProvider getOwner() {
		return _owner;
	}

    @Override
	public TableImpl clone() {
		// The clone deep-copies the DOM but shares owner, broker, language and release flag.
		return new TableImpl((Element) _element.cloneNode(true), _owner, _broker, _language, _release);
	}

    @Override
	public org.w3c.dom.Node getNode() {
		return _element;
	}

    @Override
	protected SpecialistsBroker getSpecialistsBroker() {
		return _broker;
	}

    @Override
	protected Language getLanguage() {
		return _language;
	}

    @Override
	public boolean isRelease() {
		return _release;
	}

    public TableModel getModel() {
        return _tableModel;
    }

    /**
     * With force the model is always revalidated; otherwise only when it reports itself invalid.
     */
    private void validateModel(final boolean force) {
        if (force || !getModel().isValid()) {
            getModel().validate();
        }
    }

	@Override
    public void replace(final Table table) {
		// Children are removed by repeatedly taking the first child. The other table's children
		// are then deep-imported, because nodes of another document cannot be appended directly;
		// the table element's own attributes are not copied.
		synchronized (_tableEditor) {
			for (org.w3c.dom.Node child = _element.getFirstChild(); child != null; child = _element.getFirstChild()) {
				_element.removeChild(child);
			}
			final Element foreign = table.getDom();
            final Document owner = _element.getOwnerDocument();
			for (org.w3c.dom.Node child = foreign.getFirstChild(); child != null; child = child.getNextSibling()) {
				_element.appendChild(owner.importNode(child, true));
			}
			validateModel(true);
		}
	}

	/**
	 * width becomes colspan and height becomes rowspan only when the value is an integer above 1;
	 * otherwise that attribute is dropped. For example width="3" gives colspan="3", while
	 * width="1" or "abc" gives nothing. All other attributes, row included, are copied unchanged.
	 */
	private void importElement(final Element newCell, final Element cell) {
		final NamedNodeMap attributes = cell.getAttributes();
		for (int i = 0; ; i++) {
			final Attr attr = (Attr) attributes.item(i);
			if (attr == null) {
				break;
			}
            String name = attr.getName();
            final String value = attr.getValue();
			if ("width".equals(name)) {
				if (isValidSpan(value)) {
					name = "colspan";
					newCell.setAttribute(name, value);
				}
			} else if ("height".equals(name)) {
				if (isValidSpan(value)) {
					name = "rowspan";
					newCell.setAttribute(name, value);
				}
			} else {
				newCell.setAttribute(name, value);
			}
		}
		for (org.w3c.dom.Node child = cell.getFirstChild(); child != null; child = child.getNextSibling()) {
			newCell.appendChild(newCell.getOwnerDocument().importNode(child, true));
		}
	}

	private boolean isValidSpan(final String span) {
		try {
			return Integer.parseInt(span) > 1;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
    public int getRows() {
        validateModel(false);
        return getModel().getRows();
    }

	@Override
    public int getColumns() {
        validateModel(false);
        return getModel().getCols();
    }

	@Override
    public void addRow(final int afterRow) {
		synchronized (_tableEditor) {
			validateModel(false);
            // Negative positions are clamped to 0, so the row is inserted after the first row.
            _tableEditor.addRow(getModel(), Math.max(afterRow, 0));
			validateModel(true);
		}
	}

	@Override
    public void deleteRow(final int row) {
		synchronized (_tableEditor) {
            // The last remaining row is never deleted, so a table keeps at least one row.
            if (getRows() > 1) {
				validateModel(false);
                _tableEditor.removeRow(getModel(), row);
				validateModel(true);
			}
		}
	}

	@Override
    public void addColumn(final int afterColumn) {
		synchronized (_tableEditor) {
			validateModel(false);
            _tableEditor.addColumn(getModel(), Math.max(afterColumn, 0));
			validateModel(true);
		}
	}

	@Override
    public void deleteColumn(final int column) {
		synchronized (_tableEditor) {
            if (getColumns() > 1) {
				validateModel(false);
                // The column is removed through its cell in the first row; with no such cell
                // nothing is removed, but the model is still revalidated.
                final TableCell cell = getModel().getCell(0, column);
                if (cell != null) {
                    _tableEditor.removeColumn(cell);
				}
				validateModel(true);
			}
		}
	}

	@Override
    public de.galbevo.firstspirit.access.editor.value.TableCell getCell(final int row, final int column) {
		validateModel(false);
        final TableCell cell = getModel().getCell(row, column);
		if (cell != null) {
			// Returns null for positions outside the model; each hit wraps the cell and its row
			// element in new node objects.
			return new TableCellImpl(cell.getElement(), createRowNode(getModel().getRow(row).getElement()));
		}
		return null;
	}

	@Override
	public Element getDom() {
		return _element;
	}

    @Override
    public boolean isEmpty() {
        // Empty only for an attribute-less table element that has no rows, or has a single row
        // whose single cell (or no cell) has no children. The EMPTY_TABLE_XML shape qualifies, and
        // any whitespace text node counts as a child.
        if (!"table".equalsIgnoreCase(_element.getNodeName())) {
            return false;
        }
        if (_element.getAttributes().getLength() > 0) {
            return false;
        }

        final org.w3c.dom.Node tr = _element.getFirstChild();
        if (tr == null) {
            return true;
        }

        if (tr.getNextSibling() == null) {
            final org.w3c.dom.Node td = tr.getFirstChild();
            return (td == null
                    || td.getNextSibling() == null && td.getFirstChild() == null);
        }
        return false;
    }

    public void appendIndexData(final ValueIndexer indexer, final Language language) {
        // Indexing goes through a DOM element wrapper over this same DOM, given this table's
        // broker and owner.
        final DomElementImpl domElement = new DomElementImpl(language, getDom(), null, isRelease());
        domElement.setBroker(_broker);
        domElement.setOwner(getOwner());
        domElement.appendIndexData(indexer, language);
    }

    private TableRowDomNodeImpl createRowNode(final TableRowDomNode node) {
        return new TableRowDomNodeImpl((Element) ((AbstractDomNode) node).getNode(), this);
    }

    @Override
    public DomNode appendChild(final FormatTemplate formatTemplate) {
        final DomNode node = super.appendChild(formatTemplate);
        // An appended child may change the table geometry, so the model is invalidated, and tr
        // children are wrapped as row nodes bound to this table.
        getModel().invalidate();
        if ("tr".equals(formatTemplate.getFormatTag())) {
            return createRowNode((TableRowDomNode) node);
        }
        return node;
    }

    @Override
    public Element diff(final Element other) {
        final Diff diff = new Diff();
        // Null means the tables match; otherwise the differences come back as inline markup in a
        // new document.
        if (diff.compare(getDom(), other)) {
            return null;
        }
        return diff.generateInlineMarkup(XmlUtilities.createDocument()).getDocumentElement();
    }
}
