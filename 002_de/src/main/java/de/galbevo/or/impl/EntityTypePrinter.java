/*
 * Writes a plain-text description of an entity type to a PrintWriter: a header line with the type
 * name and, when mapped, its table and primary key, then one line per attribute. process writes
 * each attribute's name and then calls accept, which dispatches to the matching visit method to
 * finish that line with key marks, type or relation details. Every line ends with CRLF, and the
 * writer is flushed once after the last attribute.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.AttributeVisitor;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Table;

import java.io.PrintWriter;
import java.util.Collection;

public class EntityTypePrinter implements AttributeVisitor
{
	private static final String NEW_LINE = "\r\n";
	private final PrintWriter _writer;

	public EntityTypePrinter(final PrintWriter writer)
	{
		this._writer = writer;
	}

	public void process(final EntityTypeImpl entityType) {
		_writer.write(entityType.getName());
		
		// Types without a table get a header that is only the name.
		final Table table = entityType.getTable();
		if (table != null) {
			_writer.write(" [" + table.getName());

			final PrimaryKey pk = table.getPrimaryKey();
			// String concatenation prints the key through its toString, and prints "null" when the
			// table has no primary key.
			_writer.write(" (" + pk + ")");
			_writer.write("]");
		}
		_writer.write(NEW_LINE);

		final Collection<AbstractAttribute<?>> attributes = entityType.getAttributes();
		for (AbstractAttribute attribute : attributes) {
			_writer.write(attribute.getName());
			// The visit method chosen by the attribute's own class appends the rest of the line
			// that the name started.
			attribute.accept(this);
		}
		
		// Flushing here pushes all buffered lines to the underlying output once per entity type.
		_writer.flush();
	}

	@Override
	public <T> void visit(final SimpleAttributeImpl<T> attribute) throws ORException
	{
		if (attribute.isKey()) {
			_writer.write(" [KEY]");
		}

		_writer.write(": ");
		_writer.write(attribute.getXmlType());
		_writer.write(NEW_LINE);
	}

	@Override
	public void visit(final EntityAttribute attribute) throws ORException
	{
		_writer.write(": ");
		_writer.write("1:1 [" + attribute.getTargetType().getName() + "] ");
		// Only the main side of a relation prints its foreign key; the opposite side writes
		// "opposed" instead.
		if (!attribute.isMainAttribute()) {
			_writer.write("opposed");
		}	else {
			_writer.write(String.valueOf(attribute.getForeignKey()));
		}
		_writer.write(NEW_LINE);
	}

	@Override
	public void visit(final ListAttribute attribute) throws ORException
	{
		_writer.write(": ");
		_writer.write("1:N [" + attribute.getTargetType().getName() + "] ");
		if (!attribute.isMainAttribute()) {
			_writer.write("opposed");
		}	else {
			_writer.write(String.valueOf(attribute.getForeignKey()));
		}
		_writer.write(NEW_LINE);
	}

	@Override
	public void visit(final AggregateAttribute attribute) throws ORException
	{
		_writer.write(": ");
		// Unlike the 1:1 and 1:N lines, N:M lines show only the target type, with no foreign key
		// or side mark.
		_writer.write("N:M [" + attribute.getTargetType().getName() + "] ");
		_writer.write(NEW_LINE);
	}

}
