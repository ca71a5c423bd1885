package de.galbevo.firstspirit.service.permission.gui;

import de.galbevo.firstspirit.service.permission.groups.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeNode;

/**
 * <p>Benutzerdefinierter TreeNode-Typ, ueber welchen sich alle Funktionalitaet
 * bereitstellen laesst, die wir fuer einen speziellen Baum
 * wie in der Permission-Verwaltung benoetigen.</p>
 * <p>Ein solcher Knoten enthält immer:<br />
 * <ul>
 * <li>den TreeNode-Vater,</li>
 * <li>das Group-Objekt,</li>
 * <li>eine Liste von Kind-Knoten,</li>
 * <li>eine Map ueber die Zustaende des Knotens je Namen</li>
 * </ul></p>
 * 
 */
public class GroupTreeNode implements TreeNode {

    /**
     * Konstante fuer den Zustand selektiert.
     */
    public static final int SELECTED = 0;

    /**
     * Konstante fuer den Zustand deselektiert.
     */
    public static final int DESELECTED = 1;

    /**
     * Konstante fuer den Zustand vom Elternknoten geerbt.
     */
    public static final int INHERITED = 2;

    private Group _group = null;
    private TreeNode _parent = null;
    private List<GroupTreeNode> _children = null;
    /**
     * State per name; every name from the constructor list starts as INHERITED.
     */
    private Map<String, Integer> _states = null;
    private String _currentName = null;

    /**
     * <p>Ein GroupTreeNode wird anhand einer Gruppe (Group) eines benutzerdefinierten
     * Typs, eines Elternknoten, der die Baumhierarchie ausdrueckt und einer
     * Liste von Namen in denen dieser Knoten auf seinen Zustand hin untersucht werden
     * kann erzeugt.</p>
     * <p>Die Liste der Kindknoten wird von diesem Konstruktor ebenfalls angelegt.
     * Alle Zustaende werden anfangs auf "INHERITED" gesetzt; der erste Name der Liste
     * wird der aktuell aktive Name.</p>
     * <p>Ist die Liste leer, wird der leere Name "" als aktiver Name verwendet und
     * dessen Zustand auf "INHERITED" gesetzt.</p>
     * 
     * @param activities Eine Liste von Namen in denen der Zustand dieses Knotens untersucht
     * werden kann
     * @param parent Der Elternknoten der Baumhierarchie
     * @param group Das Objekt, welches bei der Erzeugung den Namen dieses Knotens angibt
     */
    public GroupTreeNode(final List<String> activities, final TreeNode parent, final Group group) {
        this._group = group;
        this._parent = parent;
        this._states = new HashMap<String, Integer>();
        for (String name : activities) {
            _states.put(name, INHERITED);
        }
        // With an empty list the current name is "", which gets its own INHERITED entry so
        // getState() does not fail.
        if (!activities.isEmpty()) {
            _currentName = activities.get(0);
        } else {
            _currentName = "";
            _states.put("", INHERITED);
        }
        // Builds the whole subtree eagerly and recursively; every child shares the same activities
        // list.
        final Collection<? extends Group> children = group.getChildren();
        _children = new ArrayList<de.galbevo.firstspirit.service.permission.gui.GroupTreeNode>(children.size());
        for (final Group child : children) {
            _children.add(new GroupTreeNode(activities, this, child));
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getChildCount() {
        return _children.size();
    }

    /**
     * {@inheritDoc}
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLeaf() {
        return _children.size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    public Enumeration children() {
        return Collections.enumeration(_children);
    }

    /**
     * Liefert eine Liste aller Kindknoten zurueck.
     * 
     * @return Alle Kindknoten als liste indem auch alle Teilbaeume enthalten sind
     */
    public List<? extends GroupTreeNode> getAllChildren() {
        final List<GroupTreeNode> result = new ArrayList<GroupTreeNode>();
        // Depth-first preorder: each child comes before its own descendants. This node itself is
        // not included.
        final Iterator iterator = _children.iterator();
        while (iterator.hasNext()) {
            GroupTreeNode child = (GroupTreeNode) iterator.next();
            result.add(child);
            result.addAll(child.getAllChildren());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public TreeNode getParent() {
        return _parent;
    }

    /**
     * {@inheritDoc}
     */
    public TreeNode getChildAt(final int childIndex) {
        return _children.get(childIndex);
    }

    /**
     * {@inheritDoc}
     */
    public int getIndex(final TreeNode node) {
        return _children.indexOf(node);
    }

    /**
     * Liefert das Group-Objekt dieses Knotens zurueck.
     * 
     * @return Die Gruppe des Knotens
     */
    public Group getGroup() {
        return _group;
    }

    /**
     * Liefert zurueck ob die Gruppe des Knotens eine Id besitzt.
     * 
     * @see de.galbevo.firstspirit.service.permission.groups.Group
     * @see de.galbevo.firstspirit.service.permission.groups.GroupRoot
     * 
     * @return <code>true</code> falls die Gruppe des Knotens eine Id besitzt
     */
    public boolean hasId() {
        return _group.hasId();
    }

    /**
     * Liefert den Pfad der Gruppe des Knotens zurueck.
     * 
     * @return der Pfad der Gruppe des Knotens
     */
    public String getPath() {
        return _group.getPath();
    }

    /**
     * Liefert den aktuell aktiven Namen in welchem der Status dieses Knotens untersucht 
     * bzw. veraendert wird. 
     * 
     * @return Der aktuelle Namen
     */
    public String getCurrentName() {
        return _currentName;
    }


    /**
     * Setzt den aktuell aktiven Namen in welchem der Status dieses Knotens untersucht 
     * bzw. veraendert wird. 
     * 
     * @param currentName Der aktuell aktive Namen
     */
    public void setCurrentName(final String currentName) {
        // Changes the current name for the whole subtree, so all nodes read and write the same
        // name.
        _currentName = currentName;
        final Iterator iterator = _children.iterator();
        while (iterator.hasNext()) {
            final GroupTreeNode node = (GroupTreeNode) iterator.next();
            node.setCurrentName(currentName);
        }
    }

    /**
     * Der Zustand dieses Knotens im Einklang mit der in der uebergebenen Variable vorkommenden Namen 
     * wird returniert.
     * 
     * @param name Der Namen in dem der Status dieses Knotens untersucht wiedrgespiegelt wird
     * 
     * @return Der aktuelle Zustand des Knotens als Konstante, die im Scope des GroupTreeNodes
     *          definiert sind
     */
    public int getState(final String name) {
        // Unboxes the map value; a name absent from the map throws a NullPointerException.
        return _states.get(name);
    }

    /**
     * Der Zustand dieses Knotens wird fuer die uebergebene Variable mit dem Wert des zweiten
     * Parameters ersetzt.
     * 
     * @param name Der Namen in dem der Status dieses Knotens veraendert wiedrgespiegelt wird
     * @param state Der aktuelle Zustand dieses Knotens 
     */
    public void setState(final String name, final int state) {
        // Adds a new map entry if the name was not in the constructor list.
        _states.put(name, new Integer(state));
    }

    /**
     * Der Zustand dieses Knotens im Einklang mit der aktuell aktiven Namen wird returniert.
     * 
     * @return Der aktuelle Zustand des Knotens als Konstante, die im Scope des GroupTreeNodes
     *          definiert sind
     */
    public int getState() {
        return getState(_currentName);
    }

    /**
     * Der Zustand dieses Knotens wird fuer die aktuell aktive Namen mit dem Wert
     * des uebergebenen Parameters ersetzt.
     * 
     * @param state Der neue Zustand dieses Knotens 
     */
    public void setState(final int state) {
        setState(_currentName, state);
    }

    /**
     * Selektiert alle Knoten in den entsprechenden Teilbaeumen welche sich in Collection 
     * auf diesem Niveau befinden.
     * 
     * @param name Die Namen in dem der Baum untersucht wird
     * @param ids Die Namen, fuer welche eine Selektion vorgenommen werden soll
     */
    public void setSelected(final String name, final Collection<String> ids) {
        // Acts only on descendants, never on this node itself; matches by path, not by id.
        final List<? extends GroupTreeNode> nodes = getAllChildren();
        final Iterator iterator = nodes.iterator();

        while (iterator.hasNext()) {
            final GroupTreeNode node = (GroupTreeNode) iterator.next();
            if (node.hasId() && ids.contains(node.getPath())) {
                node.setState(name, GroupTreeNode.SELECTED);
            }
        }
    }

    /**
     * Alle selektierten Gruppen werden in einer Collection zurueckgeliefert.
     * 
     * @param name Die Namen in dem der Baum untersucht wird
     * 
     * @return Die Liste der selektierten Namen
     */
    public Set<String> getSelected(final String name) {
        final Set<String> selected = new HashSet<String>();
        final List nodes = getAllChildren();
        final Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            final GroupTreeNode node = (GroupTreeNode) iterator.next();
            if (node.hasId() && node.getState(name) == GroupTreeNode.SELECTED) {
                selected.add(node.getPath());
            }
        }
        return selected;
    }

    /**
     * Deselektiert alle Knoten in den entsprechenden Teilbaeumen welche sich in Collection 
     * auf diesem Niveau befinden.
     * 
     * @param name Die Namen in dem der Baum untersucht wird
     * @param ids Die Namen, fuer welche eine Deselektion vorgenommen werden soll
     */
    public void setDeselected(final String name, final Collection<String> ids) {
        final List<? extends GroupTreeNode> nodes = getAllChildren();
        final Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            final GroupTreeNode node = (GroupTreeNode) iterator.next();
            if (node.hasId() && ids.contains(node.getPath())) {
                node.setState(name, GroupTreeNode.DESELECTED);
            }
        }
    }

    /**
     * Setzt alle Knoten in diesem Teilbaum fuer einen bestimmten Namen auf INHERITED.
     * 
     * @param name die Namen, fuer welche die Selektion zurueckgesetzt werden soll
     */
    public void clearSelections(final String name) {
        final List<? extends GroupTreeNode> nodes = getAllChildren();
        final Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            final GroupTreeNode node = (GroupTreeNode) iterator.next();
            // Nodes without an id keep their state, whatever it is.
            if (node.hasId()) {
                node.setState(name, GroupTreeNode.INHERITED);
            }
        }
    }

    /**
     * Alle deselektierten Gruppen werden in einer Collection zurueckgeliefert.
     * 
     * @param name Die Namen in dem der Baum untersucht wird
     * 
     * @return Die Liste der deselektierten Namen
     */
    public Set<String> getDeselected(final String name) {
        final Set<String> deselected = new HashSet<String>();
        final List nodes = getAllChildren();
        final Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            final GroupTreeNode node = (GroupTreeNode) iterator.next();
            if (node.hasId() && node.getState(name) == GroupTreeNode.DESELECTED) {
                deselected.add(node.getPath());
            }
        }
        return deselected;
    }

    /**
     * Returniert eine Liste von Namens der Gruppen die von Eltern geerbt wurden.
     * 
     * @param name Die Namen in dem der Baum untersucht wird
     * 
     * @return Die Liste der Namen, deren Wert geerbt wurde
     */
    public List<String> getInherited(final String name) {
        final List<String> inherited = new ArrayList<String>();
        final List nodes = getAllChildren();
        final Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            final GroupTreeNode node = (GroupTreeNode) iterator.next();
            // Only nodes with an id are listed; the order follows the preorder of getAllChildren.
            if (node.hasId() && node.getState(name) == GroupTreeNode.INHERITED) {
                inherited.add(node.getPath());
            }
        }
        return inherited;
    }
}
