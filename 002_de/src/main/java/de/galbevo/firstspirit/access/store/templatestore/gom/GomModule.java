/*
 * Serves as the root container of a template's form: a list of GOM elements that also indexes its
 * direct form elements by name and remembers nested editor providers, so editors can be found by
 * name through the whole tree. Every change to the list goes through add, set or remove. Each of
 * these calls update() to keep the name index, the provider list and the elements' specialists
 * broker in line. Adding a form element whose name is already present replaces the earlier one.
 * Validation checks each element tag against the module kind recursively and then hands on to the
 * checkable elements. The defaults methods fill form defaults from stored data.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.DepthFirstIterator;
import de.galbevo.common.GomDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsEmployer;
import de.galbevo.firstspirit.common.FilteredIterator;
import de.galbevo.firstspirit.common.text.Designator;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.DataUtil;
import de.galbevo.firstspirit.store.access.DataWrappingFormData;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @since 4.0
 */
@GomDoc(description = "Root GOM container.", since = "4.0")
public class GomModule extends AbstractList<GomElement> implements GomEditorProvider, GomCheckable, SpecialistsEmployer {
	private static final long serialVersionUID = 1L;
	/**
	 * The tag identifier.
	 */
	public static final String TAG = "CMS_MODULE";

	/**
	 * Template kinds a module can belong to; validateTags rejects tags whose restriction set does
	 * not contain the kind in use.
	 */
	public enum Kind {
		DATA,
		CONTENT,
		LINK,
		STYLE
	}

	private final List<GomElement> _list = new ArrayList<GomElement>();
	/**
	 * Direct form elements keyed by name, with at most one element per name, kept in step with
	 * _list by update().
	 */
	private final Map<String, GomFormElement> _editors = new HashMap<String, GomFormElement>();
	/**
	 * Nested providers in the order they were added, searched by findEditor after the module's own
	 * index.
	 */
	private final List<GomEditorProvider> _subProviders = new ArrayList<GomEditorProvider>();
	private String _tag;
	private String _uid;
	private GomIncludeConfiguration _includeConfiguration;
	/**
	 * Transient, so it is not serialized and must be set again after deserialization; it is passed
	 * on to every SpecialistsEmployer element.
	 */
	private transient SpecialistsBroker _specialistsBroker;


	public GomModule() {
		setGomElementTag(TAG);
	}

	/**
	 * @param specialistsBroker the broker handed to the module and its elements
	 * @param elements the initial elements
	 *
	 * @return a new module containing the given elements
	 */
	public static GomModule with(final SpecialistsBroker specialistsBroker, final GomElement... elements) {
		// The broker is set before the elements are added because each add hands the module's
		// current broker to the element through update().
		final GomModule module = new GomModule();
		module.setSpecialistsBroker(specialistsBroker);
		// Each element is added through add(int, E), so the name index is filled and a later
		// element with an already used name replaces the earlier one.
		module.addAll(Arrays.asList(elements));
		return module;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see SpecialistsEmployer#setSpecialistsBroker(SpecialistsBroker)
	 */
	@Override
	public final void setSpecialistsBroker(final SpecialistsBroker specialistsBroker) {
		// Only the elements already in the list are updated here; elements added later receive the
		// broker through update().
		_specialistsBroker = specialistsBroker;
		for (final GomElement element : this) {
			if (element instanceof SpecialistsEmployer) {
				((SpecialistsEmployer) element).setSpecialistsBroker(_specialistsBroker);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.AbstractList#get(int)
	 */
	@Override
	public GomElement get(final int index) {
		return _list.get(index);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.AbstractCollection#size()
	 */
	@Override
	public int size() {
		return _list.size();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.AbstractList#set(int, java.lang.Object)
	 */
	@Override
	public GomElement set(final int index, final GomElement element) {
		// Registers the new element first; indexOf then finds the position of a different element
		// that held the same name, or -1 if update() reported none.
		final int oldIndex = indexOf(update(element, true));
		final GomElement replacedElement = _list.set(index, element);
		// Setting the same instance again must not unregister it, since that would drop it from
		// the name index and the provider list.
		if (replacedElement != element) {
			update(replacedElement, false);
		}
		// Example: for [A, B, C] with A named x, set(2, A2) with A2 also named x stores A2 over C,
		// unregisters C, then removes A at index 0, leaving [B, A2].
		if (oldIndex >= 0 && oldIndex != index) {
			// remove() also drops the old element from the indexes; the entry just stored for a
			// shared name stays.
			remove(oldIndex);
		}
		return replacedElement;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.AbstractList#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, final GomElement element) {
		// Registering first reveals an earlier element with the same name, which is then removed
		// so the list keeps one element per name.
		final GomFormElement oldFormElement = update(element, true);
		if (oldFormElement != null) {
			final int oldIndex = indexOf(oldFormElement);
			remove(oldFormElement);
			// Removing an element before the target position shifts later ones down by one. Adding
			// A2 named x at 2 to [A, B], where A is named x, removes A at 0, moves the index to 1
			// and gives [B, A2].
			if (oldIndex < index) {
				--index;
			}
		}
		_list.add(index, element);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.AbstractList#remove(int)
	 */
	@Override
	public GomElement remove(final int index) {
		// remove(Object) and iterator removal in AbstractList also end here, so those paths update
		// the name index and provider list too.
		final GomElement element = _list.remove(index);
		update(element, false);
		return element;
	}

	/**
	 * @param element the added or removed element
	 * @param add {@code true} if the element is added
	 *
	 * @return The replaced element, if applicable
	 *
	 * @throws IllegalStateException if a form element has no name
	 */
	protected GomFormElement update(final GomElement element, final boolean add) throws IllegalStateException {
		// Handing over the broker on add lets elements added after setSpecialistsBroker use the
		// same broker as the module.
		if (add && element instanceof SpecialistsEmployer) {
			((SpecialistsEmployer) element).setSpecialistsBroker(getSpecialistsBroker());
		}

		GomFormElement replacedFormElement = null;
		if (element instanceof GomFormElement) {
			final GomFormElement formElement = (GomFormElement) element;
			if (add) {
				final Designator name = formElement.getName();
				if (name == null) {
					throw new IllegalStateException("Form elements must be named!");
				}

				// Re-adding the same instance leaves the map alone and reports no replacement.
				// Otherwise the new element takes the name, and the previous holder, if any, is
				// returned for the caller to remove.
				final GomFormElement oldFormElement = _editors.get(name.toString());
				if (oldFormElement != formElement) {
					_editors.put(formElement.name(), formElement);
					replacedFormElement = oldFormElement;
				}
			} else if (_editors.get(formElement.name()) == formElement) {
				// Reached only when the name entry still points to this element, so removing a
				// replaced element does not erase its successor's entry.
				_editors.remove(formElement.name());
			}
		}

		if (element instanceof GomEditorProvider) {
			final GomEditorProvider provider = (GomEditorProvider) element;
			if (add) {
				// The contains check keeps each provider listed once when the same instance is
				// added again.
				if (!_subProviders.contains(provider)) {
					_subProviders.add(provider);
				}
			} else {
				_subProviders.remove(provider);
			}
		}
		return replacedFormElement;
	}

	/**
	 * @return the specialistsBroker
	 */
	public SpecialistsBroker getSpecialistsBroker() {
		return _specialistsBroker;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomElement#getGomElementTag()
	 */
	@Override
	public String getGomElementTag() {
		return _tag;
	}

	/**
	 * @param name
	 * 
	 * @see GomElement#setGomElementTag(java.lang.String)
	 */
	@Override
	public void setGomElementTag(final String name) {
		_tag = name;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomElement#hasRepresentation()
	 */
	@Override
	public boolean hasRepresentation() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see GomElement#getUid()
	 */
	@Override
	public String getUid() {
		return _uid;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see GomElement#setUid(String)
	 */
	@Override
	public void setUid(final String uid) {
		_uid = uid;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see GomElement#getIncludeConfiguration()
	 */
	@Override
	public GomIncludeConfiguration getIncludeConfiguration() {
		return _includeConfiguration;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see GomElement#setIncludeConfiguration(GomIncludeConfiguration)
	 */
	@Override
	public void setIncludeConfiguration(final GomIncludeConfiguration includeConfiguration) {
		_includeConfiguration = includeConfiguration;
	}

	@Deprecated
	private void validate() throws IllegalStateException {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomCheckable#verify()
	 */
	@Override
	public void verify() throws IllegalStateException {
		validate();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomCheckable#validate(Context)
	 */
	@Override
	public void validate(final Context context) throws GomValidationError {
		// validate self and pass on to subelements:
		final IDProvider element = context.getElement();
		// The context element decides the kind; elements that cannot report one are checked as
		// DATA templates.
		final Kind kind = element instanceof GomModuleKindProvider ? ((GomModuleKindProvider) element).getKind() : Kind.DATA;
		validateTags(this, kind);

		final Iterator<GomElement> it = iterator();
		while (it.hasNext()) {
			final GomElement gomElement = it.next();
			if (gomElement instanceof GomCheckable) {
				((GomCheckable) gomElement).validate(context);
			}
		}
	}

	/**
	 * @param gomProvider the provider whose elements are checked recursively
	 * @param kind the module kind the tags must be allowed for
	 *
	 * @throws GomValidationError if a tag is not allowed for the given kind
	 */
	protected void validateTags(final GomEditorProvider gomProvider, final Kind kind) throws GomValidationError {
		for (final GomElement element : gomProvider) {
			final String tag = element.getGomElementTag();
			// The allowed kinds come from GomUtil through the broker. A missing set only logs a
			// warning, while a set without the current kind aborts validation, naming the
			// offending element.
			final EnumSet<Kind> restriction = GomUtil.getGomElementRestriction(tag, getSpecialistsBroker());
			if (restriction == null) {
				Logging.logWarning("No restriction given for '" + tag + "'! Implying no restriction.", GomModule.class);
			} else if (!restriction.contains(kind)) {
				throw new GomValidationError("Tag '" + tag + "' not allowed in this kind of template!", element, null);
			}
			// Descends into nested providers so that tags at every depth are checked against the
			// same kind.
			if (element instanceof GomEditorProvider) {
				validateTags((GomEditorProvider) element, kind);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider#findEditor(String)
	 */
	@Override
	public GomFormElement findEditor(final String name) {
		// A null name finds nothing. The module's own index wins over nested providers, which are
		// asked in insertion order, and the first hit is returned.
		if (name != null) {
			final GomFormElement formElement = _editors.get(name);
			if (formElement != null) {
				return formElement;
			}

			for (final GomEditorProvider subProvider : _subProviders) {
				final GomFormElement subFormElement = subProvider.findEditor(name);
				if (subFormElement != null) {
					return subFormElement;
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider#appendEditorNames(java.util.List)
	 */
	@Override
	public List<String> appendEditorNames(List<String> names) {
		// A null list is replaced by a new one; otherwise names are appended to the caller's list,
		// and that same list is returned.
		if (names == null) {
			names = new ArrayList<String>();
		}

		// Depth-first order: each form name comes before the names inside a following nested
		// provider, so [a, group{b, c}, d] gives a, b, c, d, plus the group's own name before b if
		// it is also a form element.
		for (final GomElement element : this) {
			if (element instanceof GomFormElement) {
				final GomFormElement form = (GomFormElement) element;
				names.add(form.name());
			}
			if (element instanceof GomEditorProvider) {
				final GomEditorProvider provider = (GomEditorProvider) element;
				provider.appendEditorNames(names);
			}
		}
		return names;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomEditorProvider#forms()
	 */
	@Override
	public Iterable<GomFormElement> forms() {
		return new Iterable<GomFormElement>() {
			@Override
			public Iterator<GomFormElement> iterator() {
				// Walks all elements depth first, including those inside nested providers, and
				// yields only the form elements; each call builds a new iterator.
				return FilteredIterator.create(new GomElementIterator(GomModule.this.iterator()), GomFormElement.class);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomEditorProvider#setDefaults(Data)
	 */
	@Override
	public void setDefaults(final Data data) {
		// A null data resets every default to null; otherwise the data is wrapped so nested
		// providers receive it as form data.
		if (data == null) {
			setDefaults(null, null);
		} else {
			setDefaults(new DataWrappingFormData(data), data);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomEditorProvider#setFormDefaults(FormData)
	 */
	@Override
	public void setFormDefaults(final FormData formData) {
		if (formData instanceof DataWrappingFormData) {
			setDefaults(formData, ((DataWrappingFormData) formData).getData());
		} else if (formData == null) {
			setDefaults(null, null);
		} else {
			// Form data of any other kind is copied into a fresh data object built from this
			// module, for every language the LanguageAgent reports, so defaults can be read by
			// name. This branch needs a broker to be set.
			final DataImpl data = new DataBuilder(_specialistsBroker).basedOn(this).toData();
			DataUtil.copy(formData, data, this, _specialistsBroker.requireSpecialist(LanguageAgent.TYPE).getLanguages());
			setDefaults(new DataWrappingFormData(data), data);
		}
	}

	/**
	 * @param formData the form data passed on to nested providers
	 * @param data the data the default values are taken from
	 */
	private void setDefaults(final FormData formData, final Data data) {
		for (final GomElement element : this) {
			if (element instanceof GomFormElement) {
				final GomFormElement form = (GomFormElement) element;
				// Defaults are cleared first, so a form with no value in data ends up with no
				// default rather than a stale one.
				form.setDefaultValue(null);
				if (data != null) {
					final DataValue value = data.get(form.name());
					if (value != null) {
						final EditorValue<?> editor = value.getEditor();
						if (editor != null) {
							form.setDefaultValue(editor);
						}
					}
				}
			}

			// Nested providers receive the form data rather than the data and resolve their own
			// defaults from it.
			if (element instanceof GomEditorProvider) {
				((GomEditorProvider) element).setFormDefaults(formData);
			}
		}
	}

	private static class GomElementIterator extends DepthFirstIterator<GomElement> {
		GomElementIterator(final Iterator<GomElement> iterator) {
			super(iterator);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see de.galbevo.common.DepthFirstIterator#getChildIterator(java.lang.Object)
		 */
		@Override
		protected Iterator<GomElement> getChildIterator(final GomElement next) {
			// Only editor providers are descended into; any other element returns null as its
			// child iterator.
			if (next instanceof GomEditorProvider) {
				final GomEditorProvider provider = (GomEditorProvider) next;
				return provider.iterator();
			}
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.AbstractCollection#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o) {
		// Identity equality replaces AbstractList's element-wise comparison, so two modules with
		// the same elements stay distinct; hashCode below matches it.
		return this == o;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.AbstractList#hashCode()
	 */
	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see GomElement#getGomElementMappings()
	 */
	@Override
	public Map<String, Class<? extends GomElement>> getGomElementMappings() {
		// Tag-to-class mappings are looked up through GomUtil with the current broker rather than
		// stored in the module.
		return GomUtil.getGomElementMappings(getSpecialistsBroker());
	}
}
