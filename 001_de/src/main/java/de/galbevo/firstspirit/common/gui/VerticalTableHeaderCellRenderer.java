package de.galbevo.firstspirit.common.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer für Spaltenheader, die vertikal dargestellt werden sollen.
 *
 */
public class VerticalTableHeaderCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Liste der zu behandelnden Spaltentypen.
	 */
	private final List<Class<?>> _columnTypes;

	/**
	 * <p>Dieser Renderer kann sowohl einen Default-Renderer darstellen, der nur
	 * die Standardeinstellungen eines Headers anwendet, oder aber auch einen
	 * Super-Renderer, der beim Zeichnen eines Headers auf {@link VerticalLabelUI}
	 * umschaltet und so die Beschriftung der Spalte vertikal darstellt.</p>
	 *
	 * <p>Dieser Konstuktor initialisiert den Renderer als Super-Renderer und
	 * behandelt alle Spalte des Types Boolean vertikal.</p>
	 */
	public VerticalTableHeaderCellRenderer() {
		// Boolean is the default because, with no argument, the varargs constructor would get an
		// empty array and no column would be drawn vertically.
		this(Boolean.class);
	}

	/**
	 * <p>Dieser Renderer kann sowohl einen Default-Renderer darstellen, der nur
	 * die Standardeinstellungen eines Headers anwendet, oder aber auch einen
	 * Super-Renderer, der beim Zeichnen eines Headers auf {@link VerticalLabelUI}
	 * umschaltet und so die Beschriftung einer Spalte vertikal darstellt.</p>
	 *
	 * <p>Dieser Konstuktor initialisiert den Renderer als Super-Renderer und
	 * behandelt nur die Spalten, die von den genannten Klassen sind, vertikal.</p>
	 *
	 * @param columnTypes Spaltentypen, die vertikal gezeichnet werden solle
	 */
	public VerticalTableHeaderCellRenderer( final Class<?>... columnTypes ) {
		// A null array leaves an empty list, so every header uses the plain horizontal rendering;
		// the list is fixed-size and backed by the caller's array.
		_columnTypes = ( columnTypes != null ) ? Arrays.asList( columnTypes ) : Collections.emptyList();
	}

	@Override
	public Component getTableCellRendererComponent(
		final JTable table, final Object value, final boolean isSelected, final boolean hasFocus,
		final int row, final int column
	) {
		setHorizontalAlignment( SwingConstants.CENTER );
		setForeground( table.getTableHeader().getForeground() );
		setBackground( table.getTableHeader().getBackground() );
		setFont( table.getTableHeader().getFont() );
		setText( value == null ? "" : value.toString() );
		// The one-pixel right matte line separates adjacent header cells; the same border is
		// repeated on the vertical label so both kinds of column look alike.
		setBorder( new CompoundBorder( new MatteBorder( 0, 0, 0, 1, UIManager.getColor( "Synthetica.tableHeader.gridColor" ) ), null ) );

		// Nur bei Spalten der angegebenen Typen ist die Verwendung des Label notwendig
		final Class<?> columnClass = table.getTableHeader().getTable().getColumnClass( column );
		// Only exact class matches count: the model's column class is compared with equals, so a
		// subclass of a listed type stays horizontal.
		if ( _columnTypes.contains( columnClass ) ) {
			final VerticalLabelUI verticalLabelUI = new VerticalLabelUI( false );

			// Hier wird ein Label erzeugt, dass ein VerticalLabelUI erhalten
			// wird um dann an Stelle des Default-Renderer verwendet wird.
			final JLabel label = new JLabel();
			label.setUI( verticalLabelUI );
			label.setForeground( table.getTableHeader().getForeground() );
			label.setBackground( table.getTableHeader().getBackground() );
			label.setFont( table.getTableHeader().getFont() );
			// The padding spaces keep the rotated text off the top and bottom edges; a null value
			// gives an empty label with no padding.
			final String text = ( value == null ) ? "" : " " + value.toString() + " ";
			label.setText( text );
			label.setToolTipText( text );
			label.setBorder( new CompoundBorder( new MatteBorder( 0, 0, 0, 1, UIManager.getColor( "Synthetica.tableHeader.gridColor" ) ), null ) );

			// All four sizes are pinned to the size the vertical UI computes, since the header
			// otherwise lays the label out with horizontal text metrics.
			final Dimension preferredSize = verticalLabelUI.getPreferredSize( label );
			label.setPreferredSize( preferredSize );
			label.setSize( preferredSize );
			label.setMinimumSize( preferredSize );
			label.setMaximumSize( preferredSize );

			// A new label is built on every call, so this shared renderer instance itself is never
			// switched to the vertical UI.
			return label;
		}

		return this;
	}

}
