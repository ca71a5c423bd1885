/*
 * Holds one link per language, read from and written to a LINK element whose first child is the
 * link's data node. Links set from outside are cloned through LinkFactory in adopt, so the stored
 * link is a separate object from the caller's. The stored links also supply references, index
 * data, text search matches and form validation. On save, they run the save hooks of each
 * language's link data.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.LinkEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.validation.FormValidatingType;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueRuntimeException;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.SaveHook;
import de.galbevo.firstspirit.access.store.SaveHooks;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLink;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.client.access.link.Links;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.forms.FormValidator;
import de.galbevo.firstspirit.forms.rules.ContainerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The editor value representation for links.
 *
 */
public class LinkEditorValueImpl extends AbstractLinkConfigAccessor<Link> implements LinkEditorValue, ModelReferencingType, FormValidatingType, SaveHook {
	private Document _valueOwner;

	public LinkEditorValueImpl() {
		setKey("LINK");
	}

	@Override
	public Class<Link> getValueType() {
		return Link.class;
	}

	@Override
	protected Link parseValue(final Language language, final HashMap<String, Element> attributes) {
	    final Element linkNode = attributes.get("LINK");
		log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, linkNode);

		// A missing or childless LINK element means no link. Otherwise only the first child is
		// used, deep-cloned so the link does not share the parsed node.
		if ((linkNode == null) || !linkNode.hasChildNodes()) {
			return null;
		}

		return LinkFactory.fromNode((Element) linkNode.getFirstChild().cloneNode(true), getBroker(), language, isRelease());
	}

	@Override
	protected String formatValue(final Language language) {
    final Link link = internalGet(language);
    // A null link is written as an empty LINK element, which parseValue reads back as null.
    if (link == null) {
			return "<LINK/>";
    }

		final StringBuilder builder = new StringBuilder("<LINK>");
		builder.append(XmlUtilities.getXML(link.getNode()));
		builder.append("</LINK>");

		return builder.toString();
	}

	@Override
	public GomLink getForm() {
    return (GomLink) super.getForm();
	}

	@Override
	public void setDomLink(final Language language, final Element linkElement) {
		// The checked InvalidValueException from set is rethrown unchecked, so callers of
		// setDomLink get a runtime exception.
		try {
      set(language, LinkFactory.fromNode(linkElement, getBroker(), language, isRelease()));
		} catch (InvalidValueException e) {
			throw new InvalidValueRuntimeException(e);
		}
	}

	@Override
	public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive) {
    final Link link = internalGet(language);
    if (link != null) {
      indexer.appendFormData(link.getFormData(), language, recursive);
		}
	}

	@Override
	protected List<Reference> findReferences(final Link type, final Language language) {
    if (type == null) {
      return Reference.EMPTY_REFERENCE_LIST;
    }

    final List<Reference> references = getReferences(type, language, isRelease());
    // Each reference gets a listener that sets the same link again for this language whenever the
    // referenced target changes. A failing set becomes a RuntimeException.
    for (final Reference reference : references) {
      ((AbstractReference) reference).addChangeSupport(new ReferenceChangeSupport() {
        @Override
        public void changeReference(final Reference reference, final IDProvider idProvider) {
          try {
            LinkEditorValueImpl.this.set(language, type);
          } catch (InvalidValueException e1) {
            throw new RuntimeException(e1);
          }
        }
      });
    }

    return references;
	}

  @Override
  public void changeReference(final AbstractReference ref, final Object newTarget) {
    // intentionally empty
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    final GomLink form = getForm();
    // Without a form there are no model references. Otherwise the template references of the
    // form's link editors are returned.
    if (form == null) {
      return Collections.emptyList();
    }

    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    return Links.collectTemplateReferences(form.linkEditors(), storeAgent, isRelease());
  }

	@Override
  public List<Match> getMatches(Language language, Request request) {
		Link link = internalGet(language);
		List<Match> matches = new ArrayList<Match>();
		if (link == null) {
			return matches;
		}

		final Set<PatternClause> clauses = request.getClauses();
		for (PatternClause clause : clauses) {
			final String clauseScope = clause.getVariable();
			// Clauses scoped to a variable other than this form's name are skipped; unscoped
			// clauses always apply.
			if ((clauseScope != null) && !clauseScope.equals(getForm().name())) {
				continue;
			}

			final Pattern pattern = request.toPattern(clause);
			boolean matched = false;
			String text = link.getText();
			// matches() requires the whole link text to fit the pattern, so a hit always spans the
			// full text; for example, text "Home" gives a match from 0 to 4.
			Matcher matcher = pattern.matcher(text);
			if (matcher.matches()) {
				matched = true;
				matches.add(new Match(clause, matcher.start(), matcher.end()));
			}
			// Under an AND junction, one unmatched applicable clause empties the whole result.
			// Under any other junction the matches found so far are kept.
			if (!matched && (request.getJunction() == Request.Junction.AND)) {
				return Collections.emptyList();
			}
		}

		return matches;
	}
	
	@Override
	protected Link adopt(final Language language, final Link value) throws IllegalArgumentException {
		if (value == null) {
			return null;
		}

    final Link oldValue = internalGet(language);
		// Setting the instance already stored keeps it as-is. Any other link is cloned in the
		// target language, so later changes to the caller's object do not reach this value.
		if (value == oldValue) {
			return oldValue;
		}

		return LinkFactory.cloneLink(value, getBroker(), language);
	}

	@Override
	protected Link copy(final Link from, final Link to) {
		// The target is ignored; the source is cloned in its own link language, not in a language
		// passed in.
		if (from == null) {
			return null;
		}

		return LinkFactory.cloneLink(from, getBroker(), from.getLinkLanguage());
	}
	
	/**
	 * {@inheritDoc}
	 */
  @Override
  public void onSave() {
    // When the feature switch is disabled, no save hooks run. Otherwise each non-null link's data
    // is passed to SaveHooks.
    if (TsFeatures.TS_215207.isDisabled()) {
      return;
    }

    // We don't store the link but the link's data, so the save hooks
    // of that data are triggered from here.
    EditorValues.internalGetAll(this).values().stream().filter(Objects::nonNull).map(Link::getData).forEach(SaveHooks::callSaveHooks);
  }

	@Override
	public void validateForm(final FormValidator validator, final Language language) {
    final Link value = internalGet(language);
    if (value != null) {
      try {
		// Validation uses the link's form data, with the form ensured by Links. If the form cannot
		// be found, a debug log is written and the validator is told the value is broken.
		validator.validate(Links.getFormDataEnsuringForm(value),
				ContainerType.CMS_INPUT_LINK, value.getTemplate(), null);
      } catch(Links.MissingFormException e) {
        Logging.logDebug(e.getMessage(), LinkEditorValueImpl.class);
        validator.reportBroken();
      }
		}
	}

	@Override
	@Deprecated
	public Object getValue(Language language) {
		Link link = get(language);

		// A missing link is returned as the empty string; otherwise the result is the link's
		// toString.
		return link == null ? "" : link.toString();
	}
}
