package de.galbevo.firstspirit.access.editor.value;

/**
 * Specifies the type of an XML node.<br>
 * Extends the default XML element node types with some more exotic variants.
 */
public enum DomNodeType
{

	/** A plain Node, no further restriction. */
	DEFAULT,

	/** A text node. */
	TEXT,

	/** A link node. */
	LINK,

	/** The root node of a list. */
	LIST,

	/** A list entry. */
	LIST_ITEM,

	/** The root node of a table. */
	TABLE,

	/** A row of a table. */
	TABLE_ROW,

	/** A cell in a table. */
	TABLE_CELL
}
