/*
 * Declares an editable model of group permissions that is backed by a DOM element. In
 * PermissionsImpl, set() loads a definition and get() returns the element. The setters for
 * inheritance, priority and allowed or forbidden groups write to both the in-memory model and that
 * element, then notify change listeners. The explicit sets hold the groups stored for each
 * operation. getAllowed and getForbidden derive group IDs from the group tree reached through the
 * connection's permission service, so a connection must be set before they are called.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.event.SimpleValueChangeNotifier;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.event.ValueChangeNotifier;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.service.permission.Priority;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This interface allows for a non-xml way edit permissions to groups.
 */
public interface Permissions extends ValueChangeNotifier {

	@ApiDoc(
			comment = "Indicates that no permissions are defined.",
			since = "4.1.9"
	)
	boolean isEmpty();

	@ApiDoc(
			comment = "Provides the permissions definition element.",
			since = "4.1.9"
	)
	Element get();

	@ApiDoc(
			comment = "Set the permission definition element.",
			since = "4.1.9"
	)
	void set(Element permissions);

	@ApiDoc(
			comment = "Sets the connection to be used for permissions.",
			since = "4.1.9"
	)
	void setConnection(Connection connection);

	@ApiDoc(
			comment = "Provides the name of groups.",
			since = "4.1.9"
	)
	String getGroupsName();

	@ApiDoc(
			comment = "Provides a list of names for defined activities.",
			since = "4.1.9"
	)
	List<String> getActivityNames();

	@ApiDoc(
			comment = "Indicates that permissions of this container are inherited.",
			since = "4.1.9"
	)
	boolean isInherited();

	@ApiDoc(
			comment = "Defines the permissions to be inherited.",
			since = "4.1.9"
	)
	void setInherited(boolean inherited);

	@ApiDoc(
			comment = "Provides the priority setting for this permissions.",
			since = "4.1.9"
	)
	Priority getPriority();

	@ApiDoc(
			comment = "Set the priorities for this permissions.",
			since = "4.1.9"
	)
	void setPriority(Priority priority);

	/**
	 * In PermissionsImpl the result is a new set resolved from both explicit sets, the priority
	 * and the group tree for getGroupsName(); editing it changes nothing stored, and it is empty
	 * when no group root exists.
	 */
	@ApiDoc(
			comment = "This methods returns all allowed group IDs.",
			since = "4.1.9"
	)
	Set<String> getAllowed(String operation);

	/**
	 * In PermissionsImpl this returns the stored set itself, created empty on the first request
	 * for an operation, so changes to it alter the model without updating the element.
	 */
	@ApiDoc(
			comment = "This method returns all explicitly allowed group paths.",
			since = "4.1.9"
	)
	Set<String> getAllowedExplicit(String operation);

	/**
	 * In PermissionsImpl the explicit set ends up equal to the given groups and is written
	 * comma-joined into the operation's "selected" attribute, creating the OPERATION element if
	 * needed.
	 */
	@ApiDoc(
			comment = "Defines an operation allowed for the given groups.",
			since = "4.1.9"
	)
	void setAllowed(String operation, Collection<String> groups);

	@ApiDoc(
			comment = "This methods returns all forbidden group IDs.",
			since = "4.1.9"
	)
	Set<String> getForbidden(String operation);

	@ApiDoc(
			comment = "This method returns all explicitly forbidden group paths.",
			since = "4.1.9"
	)
	Set<String> getForbiddenExplicit(String operation);

	/**
	 * Works like setAllowed but writes to the "deselected" attribute.
	 */
	@ApiDoc(
			comment = "Defines an operation forbidden for the given groups.",
			since = "4.1.9"
	)
	void setForbidden(String operation, Collection<String> groups);

	/**
	 * Created lazily; addChangeListener and removeChangeListener both go through this single
	 * notifier.
	 */
	@ApiDoc(
			comment = "Provides a notifier on changes within these permissions.",
			since = "4.1.9"
	)
	SimpleValueChangeNotifier getNotifier();

	@Override
	@ApiDoc(
			comment = "Adds a listener being informed on changes within these permissions.",
			since = "4.1.9"
	)
    void addChangeListener(ValueChangeListener listener);

	@Override
	@ApiDoc(
			comment = "Removes a listener.",
			since = "4.1.9"
	)
    void removeChangeListener(ValueChangeListener listener);
}
