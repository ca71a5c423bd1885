package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.module.GadgetComponent;
import de.galbevo.firstspirit.module.GadgetComponentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates a GOM element documentation annotated in the parametrized class.
 *
 */
public class GomElementDoc extends GomValueDoc {
	private final List<GomElementDoc> _pathElements;
	private final List<String> _path;
	private final List<GomAttributeDoc> _attributes;
	private final boolean _childless;
	private final boolean _mandatory;
	private boolean _terminal;
	private final Class<?> _realization;
	private final boolean _isFormElement;
	private final boolean _hasEmbeddedXml;
	private EnumSet<GomModule.Kind> _restrictions;
	private String _valueType;
	private String _contentType;
	private final SpecialistsBroker _specialistsBroker;
	private final String _condition;
	private final String _conditionAttribute;
	private boolean _dynamic;
	private Set<GomElementDoc> _loopingChildren;

	/**
	 * Instantiates a new element documentation.
	 *
	 * @param specialistsBroker
	 *            , not <code>null</code> to retrieve service components.
	 * @param tag
	 *            , not <code>null</code> the GOM tag.
	 * @param description
	 *            , nullable the documentation description
	 * @param since
	 *            , nullable the documentation since
	 * @param deprecated
	 *            , <code>true</code>, if the element is deprecated.
	 * @param mandatory
	 *            , <code>true</code> when the element is mandatory.
	 * @param pathElements
	 *            , nullable the path to the element inside the GOM document
	 * @param attributes
	 *            , nullable documentations of attributes.
	 * @param childless
	 *            , <code>true</code> when the element does not have child elements.
	 * @param condition
	 *            The expected value if this is a condtional element.
	 * @param conditionAttribute
	 *            - The attribute name of if this is a conditional element.
	 * @param realization
	 *            , nullable the class name of the Java realization.
	 */
	public GomElementDoc(final SpecialistsBroker specialistsBroker, final String tag, final String description, final String since, final boolean deprecated, final boolean mandatory,
			final List<GomElementDoc> pathElements, final List<GomAttributeDoc> attributes, final boolean childless, final String condition, final String conditionAttribute, final Class<?> realization) {
		super(tag, description, since, deprecated);
		_specialistsBroker = specialistsBroker;
		_condition = condition;
		_conditionAttribute = conditionAttribute;
		// A null path becomes an empty list, so the level is 0 for a top-level element.
		_pathElements = (pathElements == null ? new ArrayList<GomElementDoc>() : pathElements);
		_path = new ArrayList<String>();
		// The name list is copied once here; later changes to the path element list are not
		// reflected in getPath or getLevel.
		for (final GomElementDoc doc : getPathElements()) {
			_path.add(doc.getName());
		}
		_attributes = attributes;
		_childless = childless;
		_terminal = false;
		_mandatory = mandatory;
		_realization = realization;
		// The form-element flag decides whether the gadget component is consulted for restrictions
		// and value types.
		_isFormElement = _realization != null && GomFormElement.class.isAssignableFrom(_realization);
		_hasEmbeddedXml = _realization != null && GomEmbeddedXml.class.isAssignableFrom(_realization);
		_loopingChildren = new ConcurrentHashSet<GomElementDoc>();
		if (_isFormElement) {
			try {
				// The component is looked up by this element's tag name.
				final GadgetComponentService service = _specialistsBroker.requireSpecialist(ServicesBroker.TYPE).getService(GadgetComponentService.class);
				final GadgetComponent component = service.getComponent(getName());
				_restrictions = component.getRestrictions();
				final GadgetComponent.ValueType type = component.getValueType();
				if (type != null) {
					if (type.getType() != null) {
						_valueType = type.getType().getName();
					}
					if (type.isContainer() && type.getElementType() != null) {
						_contentType = type.getElementType().getName();
					}
				}
			} catch (final RuntimeException e) {
				// Runtime exceptions propagate unchanged; only checked exceptions are turned into
				// stored state below.
				throw e;
			} catch (final Exception e) {
				_valueType = null;
				// On a checked failure the value type stays null and the content type holds the
				// error message instead of a type name.
				_contentType = e.getMessage();
			}
		}
	}

	/**
	 * Creates a terminal doc.
	 *
	 * @return a shallow copy, being only usable within the {@link #toString()}
	 *         method.
	 */
	public GomElementDoc createTerminal() {
		// The realization is passed as null, so the copy is not a form element and skips the
		// gadget component lookup.
		final GomElementDoc doc = new GomElementDoc(_specialistsBroker, getName(), getDescription(), getSince(), isDeprecated(), isMandatory(), getPathElements(), getAttributes(), isChildless(),
				getCondition(), null, null);
		// Set after construction because the constructor always starts with a non-terminal
		// element.
		doc._terminal = true;
		return doc;
	}

	/**
	 * Returns the required value, if this is a conditional element.
	 * 
	 * @return Returns the condition required
	 * @since 4.2
	 */
	@ApiDoc(comment = "Returns the required value, if this is a conditional element.", since = "4.2")
	public String getCondition() {
		return _condition;
	}

	/**
	 * Returns the attribute name of required condition value, if this is a
	 * conditional element.
	 * 
	 * @return Returns the condition attribute
	 * 
	 * @since 5.0.100
	 */
	@ApiDoc(comment = "Returns the attribute name of required condition value, if this is a conditional element.", since = "5.0.100")
	public String getConditionAttribute() {
		return _conditionAttribute;
	}

	/**
	 * Provides a list of attribute documentations.
	 *
	 * @return the list of attribute docs.
	 */
	@ApiDoc(comment = "Returns a list of attribute documentations.", since = "4.0")
	public List<GomAttributeDoc> getAttributes() {
		return _attributes;
	}

	/**
	 * Calculates whether this element has child element.
	 *
	 * @return <code>true</code>, if this is a childless element.
	 */
	@ApiDoc(comment = "Indicates, whether this element has child elements.", since = "4.0")
	public boolean isChildless() {
		return _childless;
	}

	/**
	 * Retrieves the path as string elements based on the tagnames for the
	 * elements in the path.
	 *
	 * @return The list of string elements.
	 */
	@ApiDoc(comment = "Returns the list of parent element names reflecting the path up to this element.", since = "4.0")
	public List<String> getPath() {
		return _path;
	}

	/**
	 * Retrieves the path as documented elements.
	 *
	 * @return The list of documented elements.
	 */
	public List<GomElementDoc> getPathElements() {
		return _pathElements;
	}

	/**
	 * Retrieves the level of this element within the element definition hierarchy.
	 * Top level represents by zero.
	 *
	 * @return the number of parent elements.
	 */
	@ApiDoc(comment = "Returns the element's level, where 0 is the top most one.", since = "4.0")
	public int getLevel() {
		return _path.size();
	}

	/**
	 * Tests, whether this element indicates the termination of sub-elements in the
	 * form hierarchy.
	 *
	 * @return <code>true</code>, if this element marks the end of sub-elements.
	 */
	@ApiDoc(comment = "Indicates, whether this element marks the end of sub-elements.", since = "4.0")
	public boolean isTerminal() {
		return _terminal;
	}

	/**
	 * Tests, whether this element is terminal for the specified one.
	 *
	 * @param doc
	 *            Nullable, documentation to test this element for its terminal.
	 * @return <code>true</code> when this is the actually terminal to the given doc.
	 */
	@ApiDoc(comment = "Tests, whether this is the terminal for the given doc.", since = "4.0")
	public boolean isTerminalOf(final GomElementDoc doc) {
		// Compares name and the full path rather than using equals, which also compares terminal
		// flag and realization.
		return doc != null && getName().equals(doc.getName()) && getPathElements().equals(doc.getPathElements());
	}

	/**
	 * Adds a container element that refers to this element to loop inside the
	 * container for each element.
	 *
	 */
	public void addLoopingChild(final GomElementDoc containerdoc) {
		_loopingChildren.add(containerdoc);
	}

	public Set<GomElementDoc> getLoopingChildren() {
		// Returns a read-only view; the live concurrent set still reflects later additions.
		return Collections.unmodifiableSet(_loopingChildren);
	}

	/**
	 * Indicates, whether this element is mandatory for its container.
	 * 
	 * @return <code>true</code>, when this element is mandatory.
	 */
	@ApiDoc(comment = "Indicates, whether this element is mandatory for its container.", since = "4.0")
	public boolean isMandatory() {
		return _mandatory;
	}

	/**
	 * Indicates, whether this element is a form element.
	 *
	 * @return <code>true</code>, when the element is aligned for a form elements.
	 */
	@ApiDoc(comment = "Indicates, whether this element is a form element documentation.", since = "4.0")
	public boolean isFormElement() {
		return _isFormElement;
	}

	/**
	 * Indicates, whether this element can have embedded Xml.
	 *
	 * @return <code>true</code>, when the element can have embedded Xml.
	 */
	public boolean hasEmbeddedXml() {
		return _hasEmbeddedXml;
	}

	/**
	 * Indicates, whether the form element is supported by the provided kind.
	 *
	 * @param kind
	 *            , nullable the module kind to be tested for.
	 * @return <code>true</code> when no restrictions are known or the kind is
	 *         among them.
	 */
	public boolean isKindSupported(final GomModule.Kind kind) {
		// A null restriction set means every kind is supported, including a null kind.
		return _restrictions == null || _restrictions.contains(kind);
	}

	/**
	 * Provides the class of the realization.
	 *
	 * @return the realization class.
	 */
	public Class<?> getRealization() {
		return _realization;
	}

	/**
	 * Provides the value type name of the related editor. If the element does not
	 * define an editor or retrieving the editor failed, returns null.
	 *
	 * @return the value type name.
	 */
	@ApiDoc(comment = "Provides the value type name of the related editor. If the element does not define an editor or retrieving the editor failed, returns null.", since = "4.0")
	public String getValueType() {
		return _valueType;
	}

	/**
	 * Provides the content type name of the related editor. If the element does not
	 * define an editor or the value type is a simple type, returns null. If
	 * retrieving the editor failed, contains the error message.
	 *
	 * @return the content type name
	 */
	@ApiDoc(comment = "Provides the content type name of the related editor. If the element does not define an editor or the value type is a simple type, returns null. If retrieving the editor failed, contains the error message.", since = "4.0")
	public String getContentType() {
		return _contentType;
	}

	public void beDynamic() {
		_dynamic = true;
	}

	public boolean isDynamic() {
		return _dynamic;
	}

	@Override
	public String toString() {
		if (isTerminal()) {
			// A terminal element prints only its END marker.
			return "END " + getName() + '\n';
		}
		final StringBuilder builder = new StringBuilder();
		if (!isChildless()) {
			builder.append("BEGIN ");
		}
		if (getCondition() != null) {
			// A conditional element is prefixed with its expected value between question marks.
			builder.append('?').append(getCondition()).append("? ");
		}
		if (isMandatory()) {
			builder.append("!! ");
		}
		builder.append(super.toString()).append('\n');
		if (isFormElement()) {
			builder.append(" \u0080 ").append(getValueType());
			if (getContentType() != null) {
				builder.append('<').append(getContentType()).append('>');
			}
			builder.append('\n');
		}
		if (getAttributes() != null) {
			for (final GomAttributeDoc attribute : getAttributes()) {
				builder.append(" - ").append(attribute.toString()).append('\n');
			}
		}
		// The set is concurrent, so iteration tolerates children added meanwhile, with no ordering
		// guarantee.
		if (!_loopingChildren.isEmpty()) {
			for (final GomElementDoc child : _loopingChildren) {
				builder.append(" @ ").append(child.getName()).append('\n');
			}
		}
		return builder.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof GomElementDoc) {
			final GomElementDoc doc = (GomElementDoc) obj;
			// Realizations are compared by identity; path, attributes and condition are ignored,
			// so same-named elements at different paths count as equal.
			return isTerminal() == doc.isTerminal() && _realization == doc._realization && getName().equals(doc.getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields compared in equals to stay consistent with it.
		return new HashCodeBuilder().append(isTerminal()).append(_realization).append(getName()).toHashCode();
	}
}
