/*
 * Orders columns by name, case-insensitively (upper-cased with the English locale), and puts every
 * name starting with FS_ before all others. It also offers separate checks for an equal type code
 * and an equal size.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.or.schema.Column;

import java.util.Locale;

public class ColumnComparator extends AbstractComparator<Column> {

  public static final ColumnComparator INSTANCE = new ColumnComparator();

	private static final String	PREFIX = "FS_";

	/**
	 * is same type of column (Code, not name)
	 */
	public boolean isSameType(final Column col1, final Column col2)
	{
		return col1.getTypeCode() == col2.getTypeCode();
	}


	/**
	 * is same size
	 */
	public boolean isSameSize(final Column col1, final Column col2)
	{
		return col1.getSize() == col2.getSize();
	}


	@Override
	protected int doCompare (Column col1, Column col2) {
		String name1 = col1.getName().toUpperCase(Locale.ENGLISH);
		String name2 = col2.getName().toUpperCase(Locale.ENGLISH);
		// Example: fs_b and NAME become FS_B and NAME. Only FS_B has the prefix, so the result is
		// -1 and fs_b sorts first.
		if (name1.startsWith(PREFIX)  &&  name2.startsWith(PREFIX)) {
			return name1.compareTo(name2);
		}
		if (name1.startsWith(PREFIX)  &&  !name2.startsWith(PREFIX)) {
			return -1;
		}
		if (!name1.startsWith(PREFIX)  &&  name2.startsWith(PREFIX)) {
			return 1;
		}
		return name1.compareTo(name2);		
	}
}
