/*
 * Holds a per-language link to a page reference, optionally in a remote project and optionally
 * pointing to a section, stored as REF, REMOTE and SECTION elements. parseValue resolves the
 * stored name through the broker, switching to the remote project's broker when REMOTE is set. It
 * keeps the raw name when the target cannot be loaded. adopt and copy move incoming values into
 * the existing per-language ElementReference instead of storing the caller's object. The form
 * supplies the section mode used by validation and the project constraints from which
 * collectModelReferences builds folder references.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.PageRefEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.editor.value.ElementReferenceImpl;
import de.galbevo.firstspirit.access.editor.value.EmptyNotAllowedException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPageRef;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;
import de.galbevo.firstspirit.store.access.templatestore.ProjectsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Default implementation of a {@link PageRefEditorValue}.
 */
public class PageRefEditorValueImpl extends AbstractEditorValue<ElementReference> implements PageRefEditorValue, ModelReferencingType {

	public PageRefEditorValueImpl() {
		setKey("REF");
	}

	@Override
	public Class<ElementReference> getValueType() {
		return ElementReference.class;
	}

	@Override
	protected ElementReference getEmpty(final Language language) {
		// Empty values are ElementReferenceImpl objects bound to the language, which the get
		// override's cast relies on.
		return new ElementReferenceImpl(language);
	}

	@Override
	public boolean isEmpty(ElementReference value) {
		// A reference object that is itself empty counts as empty, as well as null.
		return value == null || value.isEmpty();
	}

	@Override
	protected ElementReference adopt(final Language language, ElementReference value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}
		// Passing the stored object itself returns it unchanged; any other value is copied into
		// the stored instance for the language, so the caller's object is never kept.
		final ElementReference reference = internalGet(language);
		if (value == reference) {
			return reference;
		} else {
			return copy(value, reference);
		}
	}

	@Override
	protected ElementReference copy(final ElementReference from, ElementReference to) {
		if (from == null) {
			return null;
		}
		// When there is no target object, a new empty reference is created for the source's
		// language.
		if (to == null) {
			to = getEmpty(from.getLanguage());
		}
		final Referenceable referenceable = from.get();
		to.set(referenceable);
		// The textual reference name is copied only when no target was resolved, so an unresolved
		// reference keeps its name; remote and section are copied in every case.
		if (referenceable == null) {
			to.setReferenceName(from.getReferenceName());
		}
		to.setRemote(from.getRemote());
		to.setSectionName(from.getSectionName());
		return to;
	}

	@Override
	protected ElementReference parseValue(final Language language, final HashMap<String, Element> attributes) {
		final String reference = parseString(attributes.get("REF"));
		final String remote = parseString(attributes.get("REMOTE"));
		// The element is resolved from the REF name and the REMOTE configuration; when it cannot
		// be loaded, the raw REF text is kept as the reference name so it is not lost.
		final Referenceable element = parseValue(reference, remote);
		final String sectionName = parseString(attributes.get("SECTION"));
		final ElementReference elementReference =
		new ElementReferenceImpl(language, element, remote, sectionName);
		if (element == null) {
			elementReference.setReferenceName(reference);
		}
		return elementReference;
	}

	protected Referenceable parseValue(String reference, final String remote) {
		SpecialistsBroker broker = getBroker();
		// A remote configuration name switches to that project's broker. If no broker is found, or
		// there is no reference name, the result is null; otherwise isRelease is passed through to
		// the load.
		if (remote != null) {
			broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(remote);
		}
		if (broker != null && reference != null) {
			return broker.requireSpecialist(StoreElementAgent.TYPE).loadReference(reference, isRelease());
		}
		return null;
	}

	@Override
	protected String formatValue(final Language language) {
		// Each element is written only when its value is present, and an empty reference name
		// omits REF; the section name gets a '#' prefix. A null reference yields an empty string.
		final StringBuilder formatted = new StringBuilder();
		final ElementReference reference = internalGet(language);
		if (reference != null) {
			if (!StringUtil.isEmpty(reference.getReferenceName())) {
				formatted.append("<REF>").append(reference.getReferenceName()).append("</REF>");
			}
			final String remote = reference.getRemote();
			if (remote != null) {
				formatted.append("<REMOTE>").append(remote).append("</REMOTE>");
			}
			final String sectionName = reference.getSectionName();
			if (sectionName != null) {
				formatted.append("<SECTION>#").append(sectionName).append("</SECTION>");
			}
		}
		return formatted.toString();
	}

	@Override
	public GomPageRef getForm() {
		return (GomPageRef) super.getForm();
	}

	private boolean isIncomplete(ElementReference value) {
		// Without a form every value counts as incomplete. In SECTION mode the section name must
		// be set; in any other mode the reference must not be empty.
		if (getForm() == null) {
			return true;
		}
		switch (getForm().sections()) {
			case SECTION:
				return StringUtil.isEmpty(value.getSectionName());
			default:
				return value.isEmpty();
		}
	}

	@Override
	public void validate(final Language language, final ElementReference value) throws InvalidValueException {
		// The check applies only when the field disallows empty values; a null or incomplete value
		// then raises EmptyNotAllowedException.
		if (!allowsEmpty() && (value == null || isIncomplete(value))) {
			throw new EmptyNotAllowedException(this);
		}
	}

	protected PageRef loadPageRef(String value) throws IOException {
		// The page reference prefix is stripped first, and a null result returns null. A uid that
		// resolves to something other than a PageRef also gives null.
		value = ReferenceType.PAGEREF.strip(value);
		if (value != null) {
			final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
			final SiteStoreRoot siteStore = (SiteStoreRoot) storeAgent.getStore(Store.Type.SITESTORE, false);
			final IDProvider storeElement = siteStore.getStoreElement(value, IDProvider.UidType.SITESTORE_LEAF);
			return storeElement instanceof PageRef ? (PageRef) storeElement : null;
		} else {
			return null;
		}
	}

	@Override
	public ElementReferenceImpl get(Language language) {
		// getEmpty and parseValue create values as ElementReferenceImpl, and this cast relies on
		// that.
		return (ElementReferenceImpl) super.get(language);
	}

	@Override
	public List<AttributeMatch> getMatches(Language language, Request request) {
		// Matching uses the page reference's file name and, when the page has a specification for
		// the language, its keywords, name, sitemap label and URL.
		PageRef ref = get(language).getPageRef();
		List<AttributeMatch> matches = new ArrayList<AttributeMatch>();
		if (ref != null) {
			String filename = ref.getFilename();
			PageLangSpec spec = ref.getPageLangSpec(language);
			for (final PatternClause clause : request.getClauses()) {
				if (clause.getVariable() == null || clause.getVariable().equals(getForm().name())) {
					final Pattern pattern = request.toPattern(clause);
					boolean match = false;
					// Every attribute is tried without short-circuiting, so each match that
					// addMatch accepts is recorded, and the clause counts as matched if any call
					// returns true. Under an AND junction one unmatched applicable clause empties
					// the whole result.
					if (addMatch(pattern, clause, filename, "filename", matches)) {
						match = true;
					}
					if (spec != null) {
						if (addMatch(pattern, clause, spec.getKeywords(), "keywords", matches)) {
							match = true;
						}
						if (addMatch(pattern, clause, spec.getName(), "name", matches)) {
							match = true;
						}
						if (addMatch(pattern, clause, spec.getSiteMapLabel(), "sitemapLabel", matches)) {
							match = true;
						}
						if (addMatch(pattern, clause, spec.getUrl(), "url", matches)) {
							match = true;
						}
					}
					if (!match && request.getJunction() == Request.Junction.AND) {
						return Collections.emptyList();
					}
				}
			}
		}
		return matches;
	}

	@Override
	protected List<Reference> findReferences(ElementReference value, Language language) {
		// An empty reference reports nothing. Otherwise one internalLink store reference carries
		// the name, the resolved element, this editor value and the remote configuration.
		if (value.isEmpty()) {
			return Collections.emptyList();
		}
		final StoreElementReference ref = new StoreElementReference(value.getReferenceName(), language, "internalLink");
		ref.setEditorValue(this);
		ref.setStoreElement(value.get());
		ref.setRemoteConfigurationName(value.getRemote());
		return Collections.<Reference>singletonList(ref);
	}

	@Override
	public void changeReference(final AbstractReference ref, final Object newTarget) {
		final ElementReference reference = internalGet(ref.getLanguage());
		// Empty references are left as they are. A String target is loaded through the store
		// element agent using the current release flag; only the target changes, while remote and
		// section name stay.
		if (reference.isEmpty()) {
			return;
		}
		final Referenceable referenceable;
		if (newTarget instanceof Referenceable) {
			referenceable = (Referenceable) newTarget;
		} else if (newTarget instanceof String) {
			referenceable = getBroker().requireSpecialist(StoreElementAgent.TYPE).loadReference((String) newTarget, isRelease());
		} else {
			throw new IllegalArgumentException("Cannot change to reference '" + newTarget + "'!");
		}
		reference.set(referenceable);
	}

	@Override
	public Iterable<? extends Reference> collectModelReferences() {
		final GomPageRef pageRef = getForm();
		if (pageRef == null) {
			return Collections.emptyList();
		} else {
			final LinkedList<Reference> references = new LinkedList<Reference>();
			// Accepts only remote project configurations that use remote media; ProjectsHelper
			// applies it together with the form's project constraints.
			final Filter<RemoteProjectConfiguration> isFilter = new Filter<RemoteProjectConfiguration>() {
				@Override
				public boolean accept(RemoteProjectConfiguration configuration) {
					return configuration.useRemoteMedia();
				}
			};
			final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
			final ProjectsHelper projectsHelper = new ProjectsHelper(getBroker(), pageRef.projectConstraints(), isFilter);
			final List<ProjectConstraint> projects = projectsHelper.getProjects();
			for (final ProjectConstraint project : projects) {
				final String uploadFolder = project.getUploadFolder();
				// The upload folder becomes a media folder reference, tagged with the project's
				// name as remote configuration when the project is not local.
				if (uploadFolder != null) {
					final ModelElementReference reference =
					new ModelElementReference(uploadFolder, MediaFolder.UID_TYPE,
					"internalLink",
					storeAgent);
					if (!project.isLocal()) {
						reference.setRemoteConfigurationName(project.getName());
					}
					references.add(reference);
				}
				final Map<String, List<String>> sources = project.getSources();
				// Sources are grouped by store type name, and a source equal to the upload folder
				// is skipped so that folder is not referenced twice. Media store sources map to
				// media folders and site store sources to page reference folders; any other store
				// type gets a null uid type.
				for (final Map.Entry<String, List<String>> entry : sources.entrySet()) {
					final Store.Type storeType = Store.Type.forName(entry.getKey());
					for (final String source : entry.getValue()) {
						if (!source.equals(uploadFolder)) {
							final IDProvider.UidType uidType;
							switch (storeType) {
								case MEDIASTORE:
									uidType = MediaFolder.UID_TYPE;
									break;
								case SITESTORE:
									uidType = PageRefFolder.UID_TYPE;
									break;
								default:
									uidType = null;
									break;
							}
							final ModelElementReference reference =
							new ModelElementReference(source, uidType,
							"internalLink",
							storeAgent);
							if (!project.isLocal()) {
								reference.setRemoteConfigurationName(project.getName());
							}
							references.add(reference);
						}
					}
				}
			}
			return references;
		}
	}

	@Override
	@Deprecated
	public Object getValue(Language language) {
		// Returns the target's reference name, or null when no target is resolved.
		final Referenceable referenceable = get(language).get();
		return referenceable == null ? null : referenceable.getReferenceName();
	}

  @Override
  public void appendIndexData(ValueIndexer indexer, final Language language, final boolean recursive) {
    final ElementReference reference = internalGet(language);
    if (reference != null) {
      // The reference name is indexed under value; the section is added only when it is non-empty.
      indexer.append("value", reference.getReferenceName());
      final String sectionName = reference.getSectionName();
      if (!StringUtil.isEmpty(sectionName)) {
        indexer.append("section", sectionName);
      }
    }
  }
}
