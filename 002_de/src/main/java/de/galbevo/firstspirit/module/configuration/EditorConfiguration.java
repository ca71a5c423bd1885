package de.galbevo.firstspirit.module.configuration;

import de.galbevo.common.Mandatory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.common.text.Classname;

import java.util.EnumSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * The {@code EditorConfiguration}-Class encapsulates an editor configuration .
 *
 */
public class EditorConfiguration {

	/**
	 * A field stays null when its element is absent from the configuration.
	 */
	private Classname _valueClassName;
	private Classname _editorClassName;
	private Classname _gomClassName;
	private EnumSet<GomModule.Kind> _kindSet;

	/**
	 * Creates an editor configuration from a given data-source.
	 * @param configuration The data-source.
	 * @return The created editor configuration.
	 */
	public static EditorConfiguration from(final String configuration) {
		// A null configuration yields an instance with all fields null.
		final EditorConfiguration editorConfiguration = new EditorConfiguration();
		if (configuration != null) {

			final Element root = XmlUtilities.nparse(configuration).getDocumentElement();

			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Node type 1 is an element node, so text and comments between children are
				// skipped.
				if (Node.ELEMENT_NODE == node.getNodeType()) {
					final String name = node.getNodeName();
					// Tag names match case-insensitively, and a repeated tag overwrites the
					// earlier value.
					if ("value".equalsIgnoreCase(name)) {
						 editorConfiguration.setValueClassName(Classname.valueOf(node.getTextContent()));
					} else if ("gom".equalsIgnoreCase(name)) {
						 editorConfiguration.setGomClassName(Classname.valueOf(node.getTextContent()));
					} else if ("gui".equalsIgnoreCase(name)) {
						 editorConfiguration.setEditorClassName(Classname.valueOf(node.getTextContent()));
					} else if ("restrictions".equalsIgnoreCase(name)) {
						// The set is non-null even when empty, so restrictions() will not fall
						// back to the defaults once this tag is present.
						editorConfiguration.setKindSet(kindsFrom(node));
					}
				}
			}
		}
		return editorConfiguration;
	}

	/**
	 * Collects the kind children, skipping unknown names with a warning instead of failing the
	 * whole parse.
	 */
	private static EnumSet<GomModule.Kind> kindsFrom(final Node root) {
		final EnumSet<GomModule.Kind> kinds = EnumSet.noneOf(GomModule.Kind.class);
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (Node.ELEMENT_NODE == node.getNodeType() && "kind".equalsIgnoreCase(node.getNodeName())) {
				try {
					// valueOf is case-sensitive and does not trim the text, so surrounding
					// whitespace makes the name unknown.
					kinds.add(GomModule.Kind.valueOf(node.getTextContent()));
				} catch (IllegalArgumentException e) {
					Logging.logWarning("Unknown kind '" + node.getTextContent() + "' for editor restrictions!", e, EditorConfiguration.class);
				} catch (DOMException e) {
					Logging.logWarning("Failed reading kind for editor restrictions!", e, EditorConfiguration.class);
				}
			}
		}
		return kinds;
	}

	/**
	 * Returns the value class name.
	 * @return The value.
	 */
	public Classname getValueClassName() {
		return this._valueClassName;
	}

	/**
	 * Sets the value class name.
	 * @param valueClassName The value class name.
	 */
	public void setValueClassName(Classname valueClassName) {
		this._valueClassName = valueClassName;
	}

	/**
	 * Returns the editor class name.
	 * @return The editor class name.
	 */
	public Classname getEditorClassName() {
		return this._editorClassName;
	}

	/**
	 * Sets the editor class name.
	 * @param editorClassName The editor class name.
	 */
	public void setEditorClassName(Classname editorClassName) {
		this._editorClassName = editorClassName;
	}

	/**
	 * Returns the GOM class name.
	 * @return The GOM class name.
	 */
	@Mandatory
	public Classname getGomClassName() {
		return this._gomClassName;
	}

	/**
	 * Sets the GOM class name.
	 * @param gomClassName The GOM class name.
	 */
	public void setGomClassName(Classname gomClassName) {
		this._gomClassName = gomClassName;
	}

	/**
	 * Returns the "Type of editor" restrictions (the actual field).
	 * @return <code>EnumSet</code> if restrictions exist, <code>null</code> otherwise
	 */
	protected EnumSet<GomModule.Kind> getKindSet() {
		return this._kindSet;
	}

	/**
	 * Sets the "Type of editor" restrictions.
	 * @param kindSet kind set for restrictions (maybe null)
	 */
	protected void setKindSet(final EnumSet<GomModule.Kind> kindSet) {
		this._kindSet = kindSet;
	}

	/**
	 * Returns the "Type of editor" restrictions (non-<code>null</code>).
	 * @return <code>EnumSet</code> for restrictions when invoked for a component without restrictions ({@link #getKindSet()} == <code>null</code>)
	 *   <code>EnumSet</code> will contain DATA and CONTENT
	 */
	public EnumSet<GomModule.Kind> restrictions() {
		// A null set means no restrictions element was given; an explicitly empty set is returned
		// as it is.
		EnumSet<GomModule.Kind> restrictions = getKindSet();
		if (restrictions == null) {
			restrictions = EnumSet.of(GomModule.Kind.DATA, GomModule.Kind.CONTENT);
		}
		return restrictions;
	}
}
