package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Color;

/**
 * GUI-Päßchen mit unterschiedlichem Design.
 */
public enum Mark
{
	/**
	 * Das Päßchen um das Gadget, welches den Fokus besitzt.
	 */
	FOCUS(FsColors.Generic.BLACKBERRY, 1),

	/**
	 * Das Päßchen, welches die Anzeige von Suchtreffern anzeigt.
	 */
	MATCH(new Color(0xFFCB00), 3),

	/**
	 * Der Default-Bereich.
	 */
	DEFAULT_VALUE(FsColors.Generic.TEMPLATESTORE_COLOR, 0),

	/**
	 * Das Päßchen, welches die Anzeige von ungültigen Inhalten anzeigt.
	 */
	INVALID_VALUE(new Color(0x913D5B), 5),

	/**
	 * Das Päßchen, welches die Anzeige von Warnungen zu ungültigen Inhalten anzeigt.
	 */
	INVALID_VALUE_WARNING(new Color(0xf3be56), 5),

	/**
	 * Das Päßchen, welches die Anzeige von neuen Tabellen anzeigt.
	 */
	INSERTED(Modification.INSERTED.getColor(), 1),

	/**
	 * Das Päßchen, welches die Anzeige von gelöschten Tabellen anzeigt.
	 */
	DELETED(Modification.DELETED.getColor(), 1),

	/**
	 * Das Päßchen, welches die Anzeige von veränderten Tabellen anzeigt.
	 */
	CHANGED(Modification.CHANGED.getColor(), 1),
	
	/**
	 * Das Päßchen, welches die Anzeige von inhaltlichen Fehlern im GUI anzeigt.
	 */
	CONSTRUCTION_ERROR(FsColors.getColor("error-basic"), 5),
	
	/**
	 * Das Päßchen, welches die Anzeige von inhaltlichen Warnungen im GUI anzeigt.
	 */
	CONSTRUCTION_WARNING(new Color(0x97755F), 5),
	
	/**
	 * Das Päßchen, welches die Anzeige von inhaltlichen Informationen im GUI anzeigt.
	 */
	CONSTRUCTION_INFORMATION(new Color(0x5F7597), 5);

	/**
	 * Each mark pairs a border colour with a thickness in pixels; DEFAULT_VALUE uses thickness 0,
	 * so only its colour matters.
	 */
	private final Color _color;
	/**
	 * Error and warning marks use thickness 5 and search hits 3, so these outweigh the 1-pixel
	 * focus and change marks.
	 */
	private final int _borderThickness;

	/**
	 * Colours for INSERTED, DELETED and CHANGED come from Modification, so change marks stay
	 * consistent with the modification colours used elsewhere.
	 */
	private Mark(final Color color, final int borderThickness)
	{
		_color = color;
		_borderThickness = borderThickness;
	}

	/**
	 * Liefert die Farbe des Randes.
	 */
	public Color getBorderColor()
	{
		return _color;
	}

	/**
	 * Die Stärke des Randes.
	 */
	public int getBorderThickness()
	{
		return _borderThickness;
	}
}
