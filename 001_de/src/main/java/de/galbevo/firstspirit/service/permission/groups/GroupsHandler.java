/*
 * Builds a group tree under a given root from parser callbacks, keeping a stack of open groups
 * whose bottom is the root. A GROUPS element sets the root's timestamp, and each GROUP element
 * becomes a child of the current top of the stack and is then pushed.
 */
package de.galbevo.firstspirit.service.permission.groups;

import de.galbevo.common.xml.XmlParserCallback;

import java.util.LinkedList;
import java.util.Map;

public class GroupsHandler implements XmlParserCallback {

	private GroupRootImpl	_root;
	private LinkedList<Group>	_parents;

	public GroupsHandler(GroupRootImpl root) {
		_root = root;
		_parents = new LinkedList<Group>();
	}

	public void startDocument() {
		_parents.clear();
		_parents.add(_root);
	}

	public void endDocument() {
		_parents.clear();
	}

	public void startElement(String tagName, Map<String, String> attributes) {
		if ("GROUPS".equals(tagName)) {
			try {
				// A missing or non-numeric timestamp makes parseLong throw, and the current time
				// is used instead.
				_root.setTimestamp(Long.parseLong(attributes.get("timestamp")));
			}
			catch (Exception e) {
				_root.setTimestamp(System.currentTimeMillis());
			}
		}
		else if ("GROUP".equals(tagName)) {
			GroupImpl parent = (GroupImpl)_parents.getLast();
			// The id-based appendChild marks the new group selectable; a selectable attribute,
			// when present, overrides this, and only "1" means true.
			Group group = parent.appendChild(attributes.get("id"), attributes.get("name"));
			if (attributes.get("selectable") != null) {
				group.setSelectable("1".equals(attributes.get("selectable")));
			}
			_parents.add(group);
		}
	}

	public void endElement(String tag) {
		// Every closing tag pops one entry, including GROUPS, which pops the root pushed in
		// startDocument.
		_parents.removeLast();
	}

	public void text(String text) {
	}

}
