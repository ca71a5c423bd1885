package de.galbevo.firstspirit.service.permission.gui;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Stellt eine im GroupTree verwendbare CheckBox zur Verfuegung, welche verschiedene Zustaende 
 * kennt:
 * <ul>
 *  <li>selektiert</li>
 *  <li>deselektiert</li>
 *  <li>selektiert, geerbt von einem Eltern-Element</li>
 *  <li>deselektiert, geerbt von einem Eltern-Element</li>
 * </ul>
 * 
 * Die verschiedenen Zustaende werden durch unterschiedliche Icons dargestellt.
 * 
 */
public class GroupTreeCheckBox extends JButton {
    /**
     * Konstante fuer den Zustand "selektiert".
     */
    public static final int SELECTED = 0;
    /**
     * Konstante fuer den Zustand "deselektiert".
     */
    public static final int DESELECTED = 1;
    /**
     * Konstante fuer den Zustand "selektiert", geerbt von Eltern-Element.
     */
    public static final int INHERITED_SELECTED = 2;
    /**
     * Konstante fuer den Zustand "deselektiert", geerbt von Eltern-Element.
     */
    public static final int INHERITED_DESELECTED = 3;

    /**
     * Starts inherited-deselected; updateIcon in the constructor shows the matching icon.
     */
    private int _state = INHERITED_DESELECTED;

    /**
     * Erzeugt eine neue GroupTreeCheckbox im Zustand "INHERITED_DESELECTED".
     */
    public GroupTreeCheckBox() {
        super();
        setOpaque(false);
        setBorder(BorderFactory.createEtchedBorder());
        setFocusPainted(false);
        // Not focusable, so clicking it in a tree cell does not pull keyboard focus away from the
        // tree.
        setFocusable(false);
        updateIcon();
    }

    /**
     * Liefert den aktuellem Zustand der CheckBox zurueck.
     * 
     * @return Der aktuelle Zustand
     */
    public int getState() {
        return _state;
    }

    /**
     * Setzt den aktuellen Zustand der CheckBox.
     * 
     * @param state Der neue Zustand 
     */
    public void setState(final int state) {
        _state = state;
        updateIcon();
    }

    private void updateIcon() {
        switch (_state) {
            case SELECTED:
                setIcon(IconLibrary.permAllowed);
            break;
            case DESELECTED:
                setIcon(IconLibrary.permNotAllowed);
            break;
            case INHERITED_SELECTED:
                setIcon(IconLibrary.permAllowedGray);
            break;
            case INHERITED_DESELECTED:
                setIcon(IconLibrary.permNotAllowedGray);
            break;
            // An unknown state leaves the previous icon unchanged.
            default:
            break;
        }
    }
}
