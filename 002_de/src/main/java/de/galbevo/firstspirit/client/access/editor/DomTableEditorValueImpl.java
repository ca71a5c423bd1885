/*
 * Keeps one table per language as a DOM element and converts it to and from stored XML: parseValue
 * wraps the TABLE element in a TableImpl, and formatValue serializes it back. Row and column edits
 * go to the TableImpl that get(lang) returns; addRow, addColumn and setSection then call
 * ensureSet, so the edited table becomes the stored value for that language. Single cells can be
 * opened as CellSection store elements. Their Data holds one DOM editor built from a cached
 * GomModule that copies the table form's settings, and setData writes the edited content back into
 * the cell through setSection and copyChildren. Search converts each cell to text and matches it
 * clause by clause, and references come from CMS_LINK elements in the cells and from the form's
 * templates.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.editor.JalneViaValue;
import de.galbevo.firstspirit.access.editor.DomTableEditorValue;
import de.galbevo.firstspirit.access.editor.IndexingEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.editor.value.DomElementImpl;
import de.galbevo.firstspirit.access.editor.value.DomNode;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.editor.value.Table;
import de.galbevo.firstspirit.access.editor.value.TableCell;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfo;
import de.galbevo.firstspirit.access.store.templatestore.gom.DefaultGomLangInfos;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDomTable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataValueImpl;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.pagestore.SectionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EditorValue for tables with DOM cells.
 *
 */
public class DomTableEditorValueImpl extends AbstractLinkConfigAccessor<Table>
		implements DomTableEditorValue, ModelReferencingType, IndexingEditorValue, FormValidatingType {

	/**
	 * Built on the first getCellGomProvider call and reused by every CellSection of this value
	 * afterwards. Later calls only rewrite its language label, so changes to the table form after
	 * that first call do not reach it.
	 */
	private GomModule _cellGomModule;

	// =============================================================================================
	//	Constructors
	// =============================================================================================
	public DomTableEditorValueImpl() {
		setKey("table");
	}

	// =============================================================================================
	//	public methods
	// =============================================================================================
	/**
	 * @return Table
	 */
	@Override
	public Class<Table> getValueType() {
		return Table.class;
	}

	@Override
	protected Table getEmpty(final Language lang) {
		// The table has no backing element yet; copy calls this with a null language when it needs
		// a destination.
		return new TableImpl(null, getOwner(), getBroker(), lang, isRelease());
	}

	@Override
	public boolean isEmpty(Table value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @param lang          The language to parse.
	 * @param tagNames2Elms The background information.
	 * @return The parsed TableImpl.
	 */
	@Override
	protected Table parseValue(Language lang, HashMap<String, Element> tagNames2Elms) {
		// The lookup upper-cases with Locale.ENGLISH, so the key "TABLE" does not depend on the
		// default locale. If the map has no such entry, TableImpl receives a null element.
		Element tableElem = tagNames2Elms.get("table".toUpperCase(Locale.ENGLISH));
		return new TableImpl(tableElem, getOwner(), getBroker(), lang, isRelease());
	}

	@Override
	protected String formatValue(Language lang) {
		// With no table for the language the result is null rather than empty XML.
		final Table table = internalGet(lang);
		if (table == null) {
			return null;
		}

		return XmlUtilities.getXML(table.getDom(), false, false);
	}

	@Override
	protected Table copy(Table source, Table destination) {
		// A null source yields null and leaves any destination untouched. A missing destination is
		// replaced by a fresh empty table, and replace then fills it from the source.
		if (source == null) {
			return null;
		}
		if (destination == null) {
			destination = getEmpty(null);
		}

		destination.replace(source);

		return destination;
	}

	/**
	 * Returns the number of rows in this table.
	 *
	 * @return The number of rows.
	 */
	public int getRows() {
		return getRows(getMasterLanguage());
	}

	/**
	 * Returns the number of columns in this table.
	 *
	 * @return The number of columns.
	 */
	public int getColumns() {
		return getColumns(getMasterLanguage());
	}

	@Override
	public int getRows(final Language lang) {
		final TableImpl dom = get(lang);
		// -1 means there is no table for this language, which is distinct from a table with 0
		// rows.
		return dom == null ? -1 : dom.getRows();
	}

	@Override
	public int getColumns(final Language lang) {
		final TableImpl dom = get(lang);
		return dom == null ? -1 : dom.getColumns();
	}

	/**
	 * Returns the cell at the given coordinates.
	 */
	@Override
	public TableCell getCell(final Language lang, final int row, final int column) {
		final TableImpl dom = get(lang);
		return dom == null ? null : dom.getCell(row, column);
	}

	/**
	 * Acts only while the language is flagged unset. It stores the value and clears the flag, so
	 * an in-place edit on a default table counts as a real value. An InvalidValueException is
	 * logged and rethrown unchecked.
	 */
	private void ensureSet(final Language lang, final Table value) {
		if (isUnset(lang)) {
			try {
				set(lang, value);

				// reset unset-flag
				setUnset(lang, false);
			} catch (InvalidValueException e) {
				Logging.logError(e.getMessage(), e, DomTableEditorValueImpl.class);
				throw new UncheckedException(e);
			}
		}
	}

	/**
	 * Adds a new row after the number given.
	 */
	@Override
	public void addRow(final Language lang, final int afterRow) {
		final TableImpl dom = get(lang);
		if (dom != null) {
			dom.addRow(afterRow);
		}

		// Runs after the structural change, so the stored value already contains the new row.
		ensureSet(lang, dom);
	}

	/**
	 * Deletes a row, does nothing if there is no table.
	 */
	@Override
	public void deleteRow(final Language lang, final int row) {
		final TableImpl dom = get(lang);
		if (dom != null) {
			dom.deleteRow(row);
		}
	}

	/**
	 * Adds a new column after the number given.
	 */
	@Override
	public void addColumn(final Language lang, final int afterColumn) {
		final TableImpl dom = get(lang);
		if (dom != null) {
			dom.addColumn(afterColumn);
		}

		ensureSet(lang, dom);
	}

	/**
	 * Deletes a column, does nothing if there is no table.
	 */
	@Override
	public void deleteColumn(final Language lang, final int column) {
		final TableImpl dom = get(lang);
		if (dom != null) {
			dom.deleteColumn(column);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void appendIndexData(final ValueIndexer valueIndexer, final Language lang, final boolean objectIndexingSearch) {
		// The cast assumes every stored table is a TableImpl; indexing of the cell content is
		// delegated to it.
		final TableImpl table = (TableImpl) internalGet(lang);
		if (table != null) {
			table.appendIndexData(valueIndexer, lang);
		}
	}

	// =============================================================================================
	//	protected methods
	// =============================================================================================

	@Override
	protected List<Reference> findReferences(final Table dom, final Language lang) {
		final List<Reference> list = new ArrayList<>();

		// find links in DOM
		final Element tableElem = dom.getDom();
		// getElementsByTagName returns a live list; item(i) gives null past the end, and that ends
		// the open loop below.
		final NodeList nl = tableElem.getElementsByTagName("CMS_LINK");
		for (int i = 0; ; i++) {
			// loop over all existing links
			final Element linkElem = (Element) nl.item(i);
			if (linkElem == null) {
				break;
			}
			// A link node that LinkFactory cannot turn into a Link yields null and contributes no
			// references.
			final Link link = LinkFactory.fromNode(linkElem, getBroker(), lang, isRelease());
			if (link != null) { // ignore defective LinkImpls
				// find corresponding references
				list.addAll(getReferences(link, lang, isRelease()));
			}
		}
		return list;
	}

	@Override
	public Iterable<? extends Reference> collectModelReferences() {
		// Without a form, nothing configures templates, so there is nothing to collect.
		final GomDomTable form = getForm();
		if (form == null) {
			return Collections.emptyList();
		}

		final LinkedList<Reference> references = new LinkedList<Reference>();

		// collect format template references
		FormatTemplateAccessor fta = new FormatTemplateAccessor(getBroker(), getForm(), isRelease());
		references.addAll(fta.collectModelReferences());

		// collect links that are configured by form (templates)
		references.addAll(Links.collectTemplateReferences(form.linkEditors(),
																											getBroker().requireSpecialist(StoreAgent.TYPE),
																											isRelease()));

		return references;
	}

	/**
	 * getMatches is used for pattern searching
	 * Has to return <b>all</b> fully sucessful matches
	 * <p/>
	 * Each cell is converted to text and matched separately.
	 *
	 * @return list of matches or empty list
	 */
	@Override
	public List<CellMatch> getMatches(Language lang, Request request) {
		// First pass: render each cell's content to text once, keyed by (row, column). Second
		// pass: match every clause against every cell. With an AND junction, one clause that
		// matches no cell turns the whole result into an empty list. For example, if clause A hits
		// cell (0,1) twice and clause B hits nothing, the result is empty, not two matches. The
		// cell texts sit in a HashMap, so matches are not ordered by row or column.
		List<CellMatch> matches = new ArrayList<CellMatch>();

		final Table table = internalGet(lang);
		if (table != null) {
			HashMap<Pair<Integer, Integer>, String> cells = new HashMap<Pair<Integer, Integer>, String>();
			for (int i = 0; i < table.getColumns(); i++) {
				// The outer loop runs over columns and the inner loop over rows, but getCell and
				// the key both take (row, column), here (j, i).
				for (int j = 0; j < table.getRows(); j++) {
					final TableCell cell = table.getCell(j, i);
					// isAt rejects positions covered by a spanning cell, so merged content is
					// searched once, at its origin.
					if (cell == null || !cell.isAt(j, i)) {
						continue;
					}
					// The cell's nodes are copied into a separate DomElementImpl only so that its
					// toText can produce the searchable text; the table itself is not changed.
					DomElementImpl cellEditorValue = new DomElementImpl();
					cellEditorValue.setBroker(getBroker());
					cellEditorValue.setOwner(getOwner());
					copyChildren(cell.getElement(), cellEditorValue.get());
					cells.put(Pair.create(j, i), cellEditorValue.toText(false));
				}
			}

			for (PatternClause clause : request.getClauses()) {
				// A clause bound to a variable applies only when that variable names this form;
				// unbound clauses apply to every form.
				if (clause.getVariable() != null && !clause.getVariable().equals(getForm().name())) {
					// not this form because variable is invalid
					continue;
				}

				Pattern pattern = request.toPattern(clause);
				boolean found = false;
				for (Map.Entry<Pair<Integer, Integer>, String> cell : cells.entrySet()) {
					Matcher matcher = pattern.matcher(cell.getValue());
					if (matcher.find()) {
						// The start and end come from the last capture group (group 0, the whole
						// match, when the pattern has no groups). The first find is handled apart
						// from the loop only so that found is set once per cell.
						matches.add(new CellMatch(clause,
								matcher.start(matcher.groupCount()),
								matcher.end(matcher.groupCount()),
								cell.getKey()));
						while (matcher.find()) {
							matches.add(new CellMatch(clause,
									matcher.start(matcher.groupCount()),
									matcher.end(matcher.groupCount()),
									cell.getKey()));
						}
						found = true;
					}
				}
				// The OR junction keeps the matches gathered so far and moves on.
				if (!found && request.getJunction() == Request.Junction.AND) {
					return Collections.emptyList();
				}
			}

		}
		return matches;
	}

	/**
	 * A match in a table cell, specifies which part of the cell text matches the request
	 */
	public static class CellMatch extends Match {
		private static final long serialVersionUID = 8809216466116947886L;
		/**
		 * The key holds the row and the value holds the column.
		 */
		private final Pair<Integer, Integer> _coord;

		public CellMatch(PatternClause clause,
										 int start,
										 int end,
										 Pair<Integer, Integer> coord) {
			super(clause, start, end);
			_coord = coord;
		}

		public int getRow() {
			return _coord.getKey();
		}

		public int getColumn() {
			return _coord.getValue();
		}
	}

	@Override
	public GomDomTable getForm() {
		return (GomDomTable) super.getForm();
	}

	@Override
	public TableImpl get(Language lang) {
		return (TableImpl) super.get(lang);
	}

	@Override
	public CellSection getSection(Language language, int row, int column) {
		// The table is dereferenced without a null check, so a table must exist for the language.
		// Coordinates with no cell give null instead of a section.
		final Table table = get(language);

		final TableCell tableCell = table.getCell(row, column);
		if (tableCell != null) {
			return new CellSection(language, tableCell, null);
		}

		return null;
	}

	protected void setSection(CellSection cellSection) {
		final Language language = cellSection.getLanguage();
		final Table table = get(language);
		final TableCell cell;
		// For a table with no columns, a first column is created and the content goes to (0,0),
		// whatever coordinates the section carries.
		if (table.getColumns() == 0) {
			table.addColumn(0);
			cell = table.getCell(0, 0);
		} else {
			cell = table.getCell(cellSection.getCell().getRow(), cellSection.getCell().getColumn());
		}
		if (cell != null) {
			// getElement first pulls the section's edited Data into the cell's own element. If
			// that is the same node as destination, copyChildren returns at once.
			final Element source = cellSection.getElement();
			final Element destination = cell.getElement();
			copyChildren(source, destination);
		} else if (Logging.isDebugEnabled(DomTableEditorValueImpl.class)) {
			Logging.logDebug("Tried fetching an empty cell at ("
					+ cellSection.getCell().getRow() + ","
					+ cellSection.getCell().getColumn() + ").", DomTableEditorValueImpl.class);
		}
		// Runs even when no cell was found, so an unset language still becomes set.
		ensureSet(language, table);
	}

	// =============================================================================================
	//	helper methods
	// =============================================================================================

	/**
	 * Replaces the children and attributes of destination by those of source.
	 * Does nothing if source == destination.
	 */
	protected void copyChildren(Element source, Element destination) {
		// The identity check is needed because the destination is cleared first; without it,
		// copying a node onto itself would wipe it.
		if (source == destination) {
			return;
		}

		// remove the attributes (the map is live, so remove from the end)
		NamedNodeMap destinationAttrs = destination.getAttributes();
		if (destinationAttrs != null) {
			for (int iNode = destinationAttrs.getLength() - 1; iNode >= 0; iNode--) {
				destination.removeAttributeNode((Attr) destinationAttrs.item(iNode));
			}
		}

		// remove all child nodes
		for (Node child = destination.getFirstChild(); child != null; child = destination.getFirstChild()) {
			destination.removeChild(child);
		}

		// A null source leaves the destination with no attributes and no children.
		if (source == null) {
			// what may be deleted, is deleted
			return;
		}

		final Document owner = destination.getOwnerDocument();

		// copy all node children
		for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
			// importNode makes deep copies owned by the destination's document, so the source may
			// belong to another document and is left unchanged.
			destination.appendChild(owner.importNode(child, true));
		}

		// copy attributes overwriting the old ones and creating new where none were present before
		final NamedNodeMap sourceAttrs = source.getAttributes();
		if (sourceAttrs != null) {
			// Attributes are copied only when both elements expose an attribute map;
			// setAttributeNode replaces any attribute of the same name.
			if (destinationAttrs != null) {
				for (int iNode = 0; iNode < sourceAttrs.getLength(); iNode++) {
					destination.setAttributeNode((Attr) owner.importNode(sourceAttrs.item(iNode), true));
				}
			}
		}
	}

	/**
	 * Returns the GomModule for a cell editor of this table. The module is created once
	 * and its label is set for the given language and cell.
	 *
	 * @return GomModule for a cell of this table.
	 */
	GomModule getCellGomProvider(Language language, TableCell cell) {
		// The first call builds a CMS_INPUT_DOM editor named tableCell that takes over the table
		// form's formatting, list, link-editor and layout settings. Later calls find that editor
		// again in the cached module. Each call replaces its language infos with one label, for
		// example the table label plus " (2,3)" for row 2, column 3. Because the module is shared,
		// the most recent call's label is the one in effect.
		final GomDomTable gomDomTable = getForm();
		assert gomDomTable != null;
		GomDom gomDom;
		if (_cellGomModule == null) {
			gomDom = new GomDom();
			gomDom.setGomElementTag("CMS_INPUT_DOM");
			gomDom.setName(Designator.valueOf(CellSection.TABLE_CELL_SECTION_NAME));
			gomDom.setBold(gomDomTable.getBold());
			gomDom.setConvertEntities(gomDomTable.getConvertEntities());
			gomDom.setDevelop(gomDomTable.getDevelop());
			gomDom.getFormats().addAll(gomDomTable.getFormats());
			gomDom.setHFill(gomDomTable.getHFill());
			gomDom.setImport(gomDomTable.getImport());
			gomDom.setItalic(gomDomTable.getItalic());
			gomDom.getLinkEditors().addAll(gomDomTable.getLinkEditors());
			gomDom.setList(gomDomTable.getList());
			gomDom.setListConfig(gomDomTable.getListConfig());
			gomDom.setListDefaultConfig(gomDomTable.getListDefaultConfig());
			gomDom.setNoBreak(gomDomTable.getNoBreak());
			gomDom.setUseLanguages(gomDomTable.getUseLanguages());
			gomDom.setWidth(gomDomTable.getWidth());
			gomDom.setWordImport(gomDomTable.getWordImport());
			_cellGomModule = GomModule.with(getBroker(), gomDom);
		} else {
			// The name looked up here must equal TABLE_CELL_SECTION_NAME, which the editor was
			// given when it was built.
			gomDom = (GomDom) _cellGomModule.findEditor("tableCell");
			assert gomDom != null;
		}

		String lang = language.getAbbreviation();
		DefaultGomLangInfos langInfos = gomDom.getLangInfos();
		langInfos.clear();
		langInfos.add(new DefaultGomLangInfo(
				lang,
				gomDomTable.label(lang) + " (" + cell.getRow() + "," + cell.getColumn() + ")",
				null));
		return _cellGomModule;
	}

	/**
	 * StoreElement for a cell editor.
	 */
	class CellSection extends SectionImpl {
		public static final String TABLE_CELL_SECTION_NAME = "tableCell";
		private final TableCell _cell;
		private final Language _language;
		/**
		 * Created lazily by getData or assigned by setData; while it is null, getElement returns
		 * the cell element unchanged.
		 */
		private Data _data;

		/**
		 * Creates a CellSection.
		 */
		public CellSection(final Language language, final TableCell cell, final Map<String, String> attributes) {
			// The section has no parent and no store context of its own; only the optional
			// attributes are passed on.
			super(null, null, attributes);
			assert language != null : "Language must be provided!";
			assert cell != null : "A table cell must be given!";
			_language = language;
			_cell = cell;
		}

		public Language getLanguage() {
			return _language;
		}

		public TableCell getCell() {
			return _cell;
		}

		/**
		 * When Data exists, the editor's content for this section's language overwrites the cell
		 * element, so the table reflects the edits before the element is returned. The cast
		 * expects the root's first child to be the wrapping element that getData created.
		 */
		public Element getElement() {
			final Element cellElement = _cell.getElement();
			if (_data != null) {
				final DataValue value = _data.get(TABLE_CELL_SECTION_NAME);
				final JalneViaValue editor = (JalneViaValue) value.getEditor();
				final DomElement domElement = editor.get(getLanguage());

				// the cell content is held by the first child of the DOM root
				final Element firstElement = (Element) domElement.get().getFirstChild();
				copyChildren(firstElement, cellElement);
			}
			return cellElement;
		}

		@Override
		@Deprecated
		public Data getData(Revision revision) {
			return getData();
		}

		@Override
		public Data getData() {
			// Built once per section: a DataImpl over the shared cell module, holding one
			// DataValueImpl named tableCell whose JalneViaValueImpl editor is initialized from
			// that module's editor. The cell content is wrapped in a new p element, set on the
			// editor, and only then is the value added to the data.
			if (_data == null) {
				final GomEditorProvider gomProvider = getCellGomProvider(getLanguage(), getCell());

				DataImpl data = new DataImpl(gomProvider, false);
				data.setOwner(DomTableEditorValueImpl.this.getOwner());
				final DataValueImpl value = new DataValueImpl(data, CellSection.TABLE_CELL_SECTION_NAME);
				final JalneViaValueImpl editor = new JalneViaValueImpl();
				editor.initialize(DomTableEditorValueImpl.this.getBroker(), value, null, gomProvider.findEditor(CellSection.TABLE_CELL_SECTION_NAME));

				// add the content of this cell to the data.
				final DomElementImpl domElement = new DomElementImpl();
				domElement.setBroker(DomTableEditorValueImpl.this.getBroker());
				domElement.setOwner(DomTableEditorValueImpl.this.getOwner());
				domElement.setDefaultBlock("p");
				final Element element = domElement.get();
				final Element p = element.getOwnerDocument().createElement("p");
				element.appendChild(p);
				// copyChildren also moves the cell element's attributes onto the p element.
				copyChildren(_cell.getElement(), p);
				// If the content is rejected, the editor keeps its initial value and the section
				// still opens.
				try {
					editor.set(getLanguage(), domElement);
				} catch (InvalidValueException ive) {
					// invalid cell content is ignored
				}
				value.setEditor(editor);

				data.add(value);
				_data = data;
			}
			return _data;
		}

		@Override
		public void setData(Data data) {
			// Storing the data first matters: setSection reads it back through getElement and
			// writes it into the table.
			_data = data;
			setSection(this);
		}

		/**
		 * This CellSection has no parent.
		 *
		 * @return null
		 */
		@Override
		public DefaultStoreElement getParent() {
			// A cell section is not attached to the store tree.
			return null;
		}

		// Permissions are not supported for cell sections.

		@Override
		public Permission getPermission() {
			// All four permission lookups throw, so callers must not query permissions on a cell
			// section.
			throw new UnsupportedOperationException(getClass() + ": Method not supported!");
		}

		@Override
		public Permission getPermission(User user) {
			throw new UnsupportedOperationException(getClass() + ": Method not supported!");
		}

		public Permission getPermission(User[] users) {
			throw new UnsupportedOperationException(getClass() + ": Method not supported!");
		}

		@Override
		public Permission getPermission(Group group) {
			throw new UnsupportedOperationException(getClass() + ": Method not supported!");
		}

	}

	@Override
	public List<Difference> contrastWith(final Language lang, final Object value) throws IllegalArgumentException {
		final Element otherNode;
		if (value instanceof Table) {
			// Any value that is not a Table is compared against a fixed table of one row with two
			// empty cells.
			otherNode = ((Table) value).getDom();
		} else {
			otherNode = XmlUtilities.nparse("<table><tr><td/><td/></tr></table>").getDocumentElement();
		}

		// diff returns null when nothing differs, which maps to Modification.NONE. The table for
		// the language must exist.
		final Element newNode = get(lang).diff(otherNode);
		return Collections.singletonList(new Difference(
				new DomContrast(newNode, otherNode),
				newNode == null ? Modification.NONE : Modification.CHANGED));
	}

	/**
	 * Validates the DOM content of the table if the value is a TableImpl.
	 *
	 * @param validator a <b>non-null</b> FormValidator object
	 * @param lang      the <b>non-null</b> language for which to validate
	 */
	@Override
	public void validateForm(final FormValidator validator, final Language lang) {
		// Only a TableImpl is walked. Every child returned by getChildren(true) that is itself
		// form-validating validates itself; a null value or another Table type does nothing.
		Table table = internalGet(lang);
		if (table instanceof TableImpl) {
			for (DomNode child : ((TableImpl) table).getChildren(true)) {
				if (child instanceof FormValidatingType) {
					((FormValidatingType) child).validateForm(validator, lang);
				}
			}
		}
	}

	@Override
	@Deprecated
	public Object getValue(Language lang) {
		throw new UnsupportedOperationException();
	}

}
