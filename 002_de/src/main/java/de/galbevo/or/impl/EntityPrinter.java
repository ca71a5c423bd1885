/*
 * Prints an entity tree to a PrintStream by visiting each attribute. A simple attribute prints one
 * "name: value" line, indented by nesting depth. Entity, list and aggregate attributes recurse
 * into the referenced entities through process, which raises the level used for indentation. Only
 * simple attribute values produce output, and referenced entities contribute only their own simple
 * attributes.
 */
package de.galbevo.or.impl;

import de.galbevo.or.ORException;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SimpleAttributeImpl;
import de.galbevo.or.schema.Entity;

import java.io.PrintStream;

public class EntityPrinter extends AbstractProcessEntity {

    /**
     * The indent table has seven entries, holding zero to six spaces.
     */
    private static final String[] PREFIXES = new String[] { "", " ", "  ", "   ", "    ", "     ", "      "};

    private final PrintStream _printer;

    public EntityPrinter(final PrintStream printer) {
        _printer = printer;
    }

    @Override
    protected void doProcess(EntityImpl entity) throws ORException {
        for (AbstractAttribute attribute : entity.getEntityType().getAttributes()) {
            attribute.accept(this);
        }
    }

    @Override
    public <T> void visit(SimpleAttributeImpl<T> attribute) throws ORException {
        final EntityImpl entity = peek();
        final T value = entity.getValue(attribute);
        _printer.println(getPrefix() + attribute.getName() + ": " + String.valueOf(value));
    }

    @Override
    public void visit(EntityAttribute attribute) throws ORException {
        final EntityImpl entity = peek();
        final EntityImpl value = (EntityImpl) entity.getValue(attribute);
        process(value);
    }

    @Override
    public void visit(ListAttribute attribute) throws ORException {
        final EntityImpl entity = peek();
        final PersistentList list = entity.getValue(attribute);
        for (Entity value : list) {
            // Only EntityImpl elements can be processed, so other Entity implementations are
            // skipped.
            if (value instanceof EntityImpl) {
                process((EntityImpl) value);
            }
        }
    }

    @Override
    public void visit(AggregateAttribute attribute) throws ORException {
        final EntityImpl entity = peek();
        final PersistentList list = entity.getValue(attribute);
        for (Entity value : list) {
            if (value instanceof EntityImpl) {
                process((EntityImpl) value);
            }
        }
    }

    /**
     * The level is capped at the table size and shifted by one. Level 1 gives no indent, level 3
     * gives two spaces, and levels 7 and above all give six spaces.
     */
    private String getPrefix() {
        final int index = Math.min(PREFIXES.length, getLevel());
        return PREFIXES[index - 1];
    }
}
