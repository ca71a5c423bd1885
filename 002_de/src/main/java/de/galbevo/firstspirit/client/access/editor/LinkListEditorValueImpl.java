/*
 * Keeps a list of links for each language as an editor value and moves it to and from XML. Parsing
 * reads a LINKS element and a LATEST element whose linkId attribute restores the id counter. Any
 * parsed or formatted link without a localId gets the next counter value, and that one counter is
 * shared by every language of this value. formatValue writes the links and then the LATEST
 * element, so the next parse resumes after the ids handed out so far. diff pairs links by these
 * localIds, while findReferences, getMatches and appendIndexData each walk the list stored for one
 * language.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logger;
import de.galbevo.common.event.NotifyingList;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.IndexingEditorValue;
import de.galbevo.firstspirit.access.editor.LinkListEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueRuntimeException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLinkList;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.link.LinkFactory;
import de.galbevo.firstspirit.client.access.link.Links;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LinkListEditorValueImpl extends AbstractLinkConfigAccessor<List<Link>> implements LinkListEditorValue, ModelReferencingType, IndexingEditorValue {

	/**
	 * Name of the XML element that carries the id counter; formatValue writes it after LINKS and
	 * parseValue reads it back.
	 */
	public static final String LATEST_ID_KEY = "LATEST";
	public static final String LINK_ID = "linkId";
	/**
	 * One counter per instance, used for every language; it starts at 0, so the first id computed
	 * is 1.
	 */
	private AtomicLong _latestId;
	public static final String LOCAL_ID = "localId";
	
	public LinkListEditorValueImpl() {
		setKey("LINKS");
		_latestId = new AtomicLong();
	}

	@Override
	public Class<List<Link>> getValueType() {
		// The raw cast is needed because List.class cannot be typed as Class<List<Link>> directly.
		return (Class<List<Link>>)(Class) List.class;
	}

	@Override
	public Class<?> getContentType() {
		return Link.class;
	}

	@Override
	protected List<Link> copy(List<Link> from, List<Link> to) {
		if (to == null) {
			to = getEmpty(null);
		}
		else {
			to.clear();
		}
		if (from != null) {
			for (Link l : from) {
				to.add(LinkFactory.cloneLink(l, getBroker(), l.getLinkLanguage()));
			}
		}
		return to;
	}

	@Override
	protected List<Link> getEmpty(final Language language) {
		// The language is ignored, so every language gets the same kind of list.
		return new NotifyingList<Link>();
	}

	@Override
	public boolean isEmpty(List<Link> value) {
		return super.isEmpty(value) || value.isEmpty();
	}

	@Override
	protected List<Link> adopt(final Language language, final List<Link> values) throws IllegalArgumentException {
		if (values == null) {
			return null;
		}

		List<Link> links = internalGet(language);
		if (values.equals(links)) {
			return links;
		}

		if (links == null) {
			links = getEmpty(language);
		}
		links.clear();
		for (Link l : values) {
			links.add(LinkFactory.cloneLink(l, getBroker(), language));
		}
		return links;
	}

    @Override
    protected List<Link> parseValue(Language language, HashMap<String, Element> attributes) {
        final Element idContainer = attributes.get(LATEST_ID_KEY);
        // Restores the counter so ids created after parsing continue from the stored value; a
        // non-numeric linkId makes parseLong throw NumberFormatException.
        if(idContainer != null) {
            _latestId.set(Long.parseLong(idContainer.getAttribute(LINK_ID)));
        }
        final Element element = attributes.get("LINKS");
        if(element != null && "ATTR".equals(element.getNodeName())) { // workaround for old, false definitions
            log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, element);
            // For an ATTR element the links are read from its first child instead of from the
            // element itself.
            return parseLinks((Element)element.getFirstChild(), language);
        }
        return parseLinks(element, language);
    }
	
	/**
	 * Builds the list from the element children of the given element. Text nodes and any child
	 * that LinkFactory cannot turn into a link are skipped, and a null element gives an empty
	 * list. Links without a localId get ids in document order: with the counter at 3, two such
	 * links get 4 and 5.
	 */
	protected List<Link> parseLinks(Element element, Language language) {
		final List<Link> links = new NotifyingList<Link>();
		if (element == null) {
			return links;
		}
		for (Node s = element.getFirstChild(); s != null; s = s.getNextSibling()) {
			if (s.getNodeType() == Node.ELEMENT_NODE) {
				final Link link = LinkFactory.fromNode((Element)s, getBroker(), language, isRelease());
                if(link != null) {
                    if(!link.isSet(LOCAL_ID)) {
                        link.setAttribute(LOCAL_ID, String.valueOf(computeId()));
                    }
                    links.add(link);
                }
			}
		}
		return links;
	}

    long computeId() {
        // The atomic increment gives each caller a distinct value, even when calls run at the same
        // time.
        return _latestId.incrementAndGet();
    }

	@Override
	protected String formatValue(Language language) {
		final List<Link> links = internalGet(language);

        List<String> linkXmls = new ArrayList<String>();
		if (links != null) {
			for (Link l : links) {
                if(l != null) {
                    if(!l.isSet(LOCAL_ID)) {
                        l.setAttribute(LOCAL_ID, String.valueOf(computeId()));
                    }
					linkXmls.add(XmlUtilities.getXML(l.getNode(), false, false));
				}
			}
        }

		// A null or empty list gives a bare LINKS element with no LATEST entry, so a later parse
		// leaves the counter where it is.
		if (linkXmls.isEmpty()) {
			return "<" + "LINKS/>";
		}
		final StringBuilder b = new StringBuilder("<" + "LINKS");
		b.append('>');
        for(String linkXml : linkXmls) {
            b.append(linkXml);
        }
		b.append("</").append("LINKS").append('>');
        // Written after the loop, so the value includes ids assigned there; for example, three new
        // links with the counter at 0 give linkId="3".
        b.append("<" + LATEST_ID_KEY + " " + LINK_ID + "=\"").append(_latestId).append("\"/>");
		return b.toString();
	}

	@Override
	public GomLinkList getForm() {
		return (GomLinkList)super.getForm();
	}

	@Override
	protected List<Link> convertIfPossible(Language language, Object value) throws IllegalArgumentException {
		// Any List is accepted without checking its elements; other values go to the base
		// conversion.
		if (value instanceof List) {
			return (List<Link>) value;
		}
		return super.convertIfPossible(language, value);
	}

	@Override
	public void appendIndexData(ValueIndexer indexer, Language language, boolean recursive) {
		final List<Link> links = internalGet(language);
		if (links != null) {
			for (Link link : links) {
				// Each link's form data is handed to the indexer under the same language and
				// recursion flag.
				indexer.appendFormData(link.getFormData(), language, recursive);
			}
		}
	}

	@Override
	protected List<Reference> findReferences(List<Link> value, Language language) {
		final List<Reference> result = new ArrayList<Reference>();
		if (value != null) {
			for (int i=0;i < value.size();++i) {
				final int linkIndex = i;
				List<Reference> linkReferences = getReferences(value.get(i), language, isRelease());
				for (Reference r : linkReferences) {
					((AbstractReference)r).addChangeSupport(new ReferenceChangeSupport() {
						@Override
						public void changeReference(Reference ref, IDProvider newTarget) {
							List<Link> links = internalGet(language);
							if (links == null || linkIndex >= links.size()) {
								throw new IllegalStateException("Link " + linkIndex + " has been deleted");
							}
							try {
								set(language, links);
							} catch (InvalidValueException e) {
								throw new InvalidValueRuntimeException(e);
							}
						}
					});
				}
				result.addAll(linkReferences);
			}
		}
		return result;
	}

	@Override
	public void changeReference(final AbstractReference ref, final Object newTarget) {
		// intentionally empty
	}

	@Override
	public Iterable<? extends Reference> collectModelReferences() {

		GomLinkList form = getForm();

		if (form == null) {
			return Collections.emptyList();
		}

		final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
		return Links.collectTemplateReferences(form.linkEditors(), storeAgent, isRelease());
	}

	private Integer toInteger(String input) {
		try {
			return Integer.valueOf(input);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public List<LinkMatch> getMatches(final Language language, final Request request) {

		final List<Link> linkList = internalGet(language);
		final Set<PatternClause> clauses = request.getClauses();
		List<LinkMatch> matches = new ArrayList<LinkMatch>();

		if (linkList != null) {

			for (PatternClause clause : clauses) {

				if (clause.getVariable() != null && !clause.getVariable().equals(getForm().name())) {

					continue;
				}

				boolean clauseHasMatch = false;

				for (int i = 0; i < linkList.size(); i++) {
					String linkText = linkList.get(i).getText();
					Pattern pattern = request.toPattern(clause);
					Matcher matcher = pattern.matcher(linkText);
					if (matcher.matches()) {
						matches.add(new LinkMatch(clause, matcher.start(), matcher.end(), i));
						clauseHasMatch = true;
					}
				}

				if (!clauseHasMatch && request.getJunction() == Request.Junction.AND) {

					return Collections.emptyList();
				}
			}

		}

		return matches;
	}

	/**
	 * A Match that also carries the index of the matched link in the list for its language.
	 */
	public static class LinkMatch extends Match {

		public LinkMatch(PatternClause clause, int begin, int end, int id) {
			super(clause, begin, end);
			_id = id;
		}

		private final int _id;

		private static final long serialVersionUID = 3523016974278720775L;

		public int getId() {
			return _id;
		}
	}

	@Override
	public List<Difference> contrastWith(Language language, Object value) throws IllegalArgumentException {
		final List<Link> newValue = new ArrayList<Link>();
		if (value instanceof List) {
			for (Object item : (List)value) {
				if (item instanceof Link) {
					newValue.add((Link)item);
				}
			}
		}
		return diff(language, newValue);
	}

	/**
	 * Pairs the links of the current value with those of otherValue by localId; when localIds
	 * repeat in otherValue, the last one wins. A current link is DELETED when no partner exists,
	 * NONE when the partner sits at the same index and is equal, and CHANGED otherwise. Links
	 * found only in otherValue are then inserted as INSERTED at their index there, or appended
	 * when the result is shorter. Example: current [a,b] and other [b,c] give [a DELETED, c
	 * INSERTED, b CHANGED].
	 */
	public List<Difference> diff(final Language language, List<Link> otherValue) {
		Map<String,Link> otherMap = new HashMap<String, Link>();
		Map<String,Integer> otherIndexes = new HashMap<String, Integer>();
		int otherIndex = 0;
		for (Link item : otherValue) {
			String key = (String)item.get(LOCAL_ID);
			otherMap.put(key, item);
			otherIndexes.put(key, otherIndex++);
		}

		List<Difference> result = new ArrayList<Difference>();
		int index = 0;
		Set<String> sourceKeys = new HashSet<String>();

		List<Link> value_ = get(language);
		assert value_ != null;

		for (Link item : value_) {
			String key = (String)item.get(LOCAL_ID);
			sourceKeys.add(key);
			Link otherItem = otherMap.get(key);
			Modification modi;
			if (otherItem == null) {
				modi = Modification.DELETED;
			}
			else {
				int otherIdx = otherIndexes.get(key);
				modi = index == otherIdx && item.equals(otherItem) ? Modification.NONE : Modification.CHANGED;
			}
			result.add(new Difference(item, modi));
			++index;
		}
		for (Link item : otherValue) {
			String key = (String)item.get(LOCAL_ID);
			if (!sourceKeys.contains(key)) {
				int pos = otherIndexes.get(key);
				Difference diff = new Difference(item, Modification.INSERTED);
				if (result.size() < pos) {
					result.add(diff);
				}
				else {
					result.add(pos, diff);
				}
			}
		}

		return result;
	}

	@Deprecated
	@SuppressWarnings("unchecked")
	@Override
	public Object getValue(Language language) {
		final StringBuilder result = new StringBuilder();
		result.append("<CMS_LINKLIST>");
		List<Link> list = get(language);
		for (Link link : list) {
			if(link !=null) {
				result.append(XmlUtilities.getXML(link.getNode(), false, false));
			}
		}
		result.append("</CMS_LINKLIST>");
		return result.toString();
	}
}
