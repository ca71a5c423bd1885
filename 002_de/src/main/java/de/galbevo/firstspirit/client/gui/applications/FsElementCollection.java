package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.FsButtonIdentifier;
import de.galbevo.firstspirit.client.FsTemplateIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Collection of interactive FirstSpirit-Elements in a page-report
 *
 */
public class FsElementCollection {

	private final List<FsElementEntry> _elements = new ArrayList<FsElementEntry>();

	/**
	 * Add a new FirstSpirit-element to this collection.
	 *
	 * @param editorId FirstSpirit-element editor-id
	 * @param editorIdAttributes Editor-Element attributes
	 * @param buttonId FirstSpirit-element button-id
	 * @param templateId FirstSpirit-element template-id
	 * @param element associated DOM-element
	 */
	public void add(final String editorId, final String editorIdAttributes, final String buttonId,
	                final String templateId, final Element element) {
		_elements.add(new FsElementEntry(editorId, editorIdAttributes, buttonId, templateId, element));
	}

	/**
	 * Retrieve list of all registered FirstSpirit-Elements.
	 *
	 * @return element list
	 */
	public List<FsElementEntry> getAll() {
		// The caller gets a copy, so changes to the returned list do not affect this collection.
		return new ArrayList<FsElementEntry>(_elements);
	}

	/**
	 * Retrieve list of all registered FirstSpirit-Editor-Elements.
	 *
	 * @return element list
	 */
	public List<FsElementEntry> getEditors() {
		final ArrayList<FsElementEntry> entries = new ArrayList<FsElementEntry>();
		for (final FsElementEntry entry : _elements) {
			// An entry that has both an editor id and a button id counts as a button, never as an
			// editor.
			if (entry.hasEditorId() && !entry.hasButtonId()) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Retrieve list of all registered FirstSpirit-Button-Elements.
	 *
	 * @return element list
	 */
	public List<FsElementEntry> getButtons() {
		final ArrayList<FsElementEntry> entries = new ArrayList<FsElementEntry>();
		for (final FsElementEntry entry : _elements) {
			// Button entries may also carry an editor id.
			if (entry.hasButtonId()) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Retrieve list of all registered FirstSpirit-Template-Elements.
	 *
	 * @return element lists
	 */
	public List<FsElementEntry> getTemplates() {
		final ArrayList<FsElementEntry> entries = new ArrayList<>();
		for (final FsElementEntry entry : _elements) {
			// Template entries can overlap with editor and button entries, so one element may
			// appear in several lists.
			if (entry.hasTemplateId()) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Returns whether this collection is empty.
	 *
	 * @return true if empty
	 */
	public boolean isEmpty() {
		return _elements.isEmpty();
	}

	/**
	 * A single FirstSpirit-Element-Entry inside the DOM.
	 */
	public static class FsElementEntry {

		private final String _editorId;
		private final String _editorIdAttributes;
		private final String _buttonId;
		private final String _templateId;
		private final Element _element;

		/**
		 * Constructor
		 *
		 * @param editorId FirstSpirit-element editor-id
		 * @param editorIdAttributes FirstSpirit-editor attributes
		 * @param buttonId FirstSpirit-element button-id
		 * @param templatId FirstSpirit-element template-id
		 * @param element associated DOM-element
		 */
		public FsElementEntry(final String editorId, final String editorIdAttributes, final String buttonId,
		                      final String templatId, final Element element) {
			// Empty strings are normalised to null, so the has* checks treat "" the same as
			// absent.
			_editorId = editorId != null && editorId.length() > 0 ? editorId : null;
			_editorIdAttributes = editorIdAttributes != null && editorIdAttributes.length() > 0 ? editorIdAttributes : null;
			_buttonId = buttonId != null && buttonId.length() > 0 ? buttonId : null;
			_templateId = templatId != null && templatId.length() > 0 ? templatId : null;
			_element = element;
		}

		/**
		 * Retrieve Editor-Identifier.
		 *
		 * @return Editor-ID
		 */
		public EditorIdentifier getEditorIdentifier() {
			if (_editorId != null) {
				// Attributes may be null here. Attributes without an editor id are stored but
				// never exposed.
				return new EditorIdentifier(_editorId, _editorIdAttributes);
			}
			return null;
		}

		/**
		 * Retrieve if the DOM-Report holds an Editor-ID.
		 *
		 * @return true if there exists a Editor-ID
		 */
		public boolean hasEditorId() {
			return _editorId != null;
		}

		/**
		 * Retrieve Button-Identifier.
		 *
		 * @return Button-ID
		 */
		public FsButtonIdentifier getButtonIdentifier() {
			if (_buttonId != null) {
				return new FsButtonIdentifier(_buttonId);
			}
			return null;
		}

		/**
		 * Retrieve if the DOM-Report holds an Button-ID.
		 *
		 * @return true if there exists a Button-ID
		 */
		public boolean hasButtonId() {
			return _buttonId != null;
		}

		/**
		 * Retrieve Template-Identifier.
		 *
		 * @return Template-ID
		 */
		public FsTemplateIdentifier getTemplateIdentifier() {
			if (_templateId != null) {
				return new FsTemplateIdentifier(_templateId);
			}
			return null;
		}

		/**
		 * Retrieve if the DOM-Report holds an Template-ID.
		 *
		 * @return true if there exists a Template-ID
		 */
		public boolean hasTemplateId() {
			return _templateId != null;
		}

		/**
		 * Retrieve Dom-Element to the FirstSpirit-Element.
		 *
		 * @return associated DOM-Element
		 */
		public Element getElement() {
			return _element;
		}
	}
}
