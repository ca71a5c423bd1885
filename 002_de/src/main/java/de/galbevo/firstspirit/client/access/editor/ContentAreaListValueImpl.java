/*
 * Holds an editor value whose content is an ordered list of sections, each a template plus its
 * data, and converts that list to and from XML. parseValue restores the id counter from the LATEST
 * element and hands the SECTIONS element to parseSections, which builds each section through
 * parseSection; formatValue writes the list back and then the counter. Section ids that are
 * missing or negative are drawn from the shared counter _latestId, which parsing, formatting,
 * adopt and the inner list's create methods all advance. A parse failure is kept in
 * _sectionCorruptException until validate reports it or set clears it. Search matching, reference
 * collection, display values and index data all run over the same list.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.event.NotifyingList;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.editor.ContentAreaListValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentAreaList;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomNamedEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomVariableList;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

/**
 * Editor value for a content area list: the value is a SectionListImpl whose sections get ids from
 * this object's counter, and which is checked for corrupt input via validate.
 */
@Deprecated
public class ContentAreaListValueImpl extends AbstractEditorValue<SectionList> implements ContentAreaListValue, Validatable, ModelReferencingType
{
  /**
   * Key of the element holding the latest section id
   */
  private static final String LATEST_ID_KEY = "LATEST";

  /**
   * Attribute for id of Section
   */
  private static final String SECTION_ID = "sectionId";

  /**
   * Column names for list display, filled on first use by initDisplayNames from the form's
   * variables and never rebuilt afterwards.
   */
  private List<String> _displayNames;

  /**
   * Id of latest section
   */
  private final AtomicLong _latestId;

  /**
   * Failure from the last parseSections call; rethrown wrapped by validate and reset to null by
   * set.
   */
  private IOException _sectionCorruptException;

  /**
   * Default constructor.
   */
  public ContentAreaListValueImpl()
  {
    // The key matches the "SECTIONS" element name that parseValue looks up and formatValue writes.
    setKey("SECTIONS");
    // Starts at 0, so the first computeId returns 1 unless parseValue loads a stored LATEST value
    // first.
    _latestId = new AtomicLong();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<SectionList> getValueType()
  {
    return SectionList.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<?> getContentType()
  {
    return Section.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SectionList getEmpty(Language language)
  {
    return new SectionListImpl();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty(final SectionList value)
  {
    // The list's own isEmpty is only asked when the base check returns false.
    return super.isEmpty(value) || value.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SectionList parseValue(Language language, final HashMap<String, Element> attributes)
  {
    // Restoring the stored counter makes new ids continue after those already issued; a
    // non-numeric sectionId throws NumberFormatException, which is not caught here.
    final Element idContainer = attributes.get(LATEST_ID_KEY);
    if (idContainer != null)
    {
      _latestId.set(Long.parseLong(idContainer.getAttribute(SECTION_ID)));
    }
    final Element element = attributes.get("SECTIONS");

    return parseSections(language, element);
  }

  /**
   * A null element or one with no children gives an empty list. If the first child is itself a
   * SECTIONS element, parsing descends into it, so a doubly wrapped list is read the same as a
   * flat one; only the first child is checked for this.
   */
  protected SectionList parseSections(Language language, Element element)
  {
    if (element != null)
    {
      log_if_deprecated_fs31_data_format(Logger.LogLevel.WARN, element);

      // We ought to have a list of SECTION-Elements -> no first organizer needed!
      org.w3c.dom.Node child = element.getFirstChild();
      if (child == null)
      {
        return getEmpty(language);
      }
      else if ("SECTIONS".equals(child.getNodeName()))
      {
        return parseSections(language, (Element) child);
      }

      try
      {
        List<Section> sections = new ArrayList<Section>();
        while (child != null)
        {
          // Text and whitespace nodes between SECTION elements are skipped; every element child is
          // parsed as a section.
          if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
          {
            sections.add(parseSection((Element)child));
          }
          child = child.getNextSibling();
        }
        return new SectionListImpl(sections);
      }
      catch (final IOException e)
      {
        // One bad section discards the whole list: the method falls through to return an empty
        // list, and the stored exception makes validate fail later.
        Logging.logError("Failed parsing sections.", e, getClass());
        _sectionCorruptException = e;
      }
    }

    return getEmpty(language);
  }

  /**
   * Builds one section from a SECTION element. Without a name attribute the name is the form name,
   * an underscore and the id in hex, e.g. form "content" with id 26 gives "content_1a". A missing
   * template throws IOException, which parseSections turns into the corrupt state.
   */
  private Section<?> parseSection(final Element section) throws IOException
  {
    final long id = parseId(section);
    final String nameAttribute = section.getAttribute("name");
    final GomContentAreaList form = this.getForm();
    final String prefix = form.getName().toString() + '_';
    final String name = StringUtil.isEmpty(nameAttribute) ? prefix + Long.toHexString(id) : nameAttribute;

    final Template template;
    final String templateIdentifier;
    // The "template" attribute holds a section template uid, as written by appendSections;
    // otherwise "templateid" must hold a numeric template id, and a non-numeric value throws
    // NumberFormatException.
    if (section.hasAttribute("template"))
    {
      templateIdentifier = section.getAttribute("template");
      final TemplateStoreRoot templateStore =
        (TemplateStoreRoot) getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, this.isRelease());
      template = templateStore.getSectionTemplates().getTemplate(templateIdentifier);
    }
    else
    {
      templateIdentifier = section.getAttribute("templateid");
      final long templateId = Long.parseLong(templateIdentifier);
      final TemplateStoreRoot templateStore =
          (TemplateStoreRoot) getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE, this.isRelease());
      template = templateStore.getTemplateById(templateId);
    }

    if (template == null)
    {
      throw new IOException("Template not found: " + templateIdentifier);
    }
    final Data data;
    final DataBuilder dataBuilder = new DataBuilder(getBroker()).basedOn(template.getGomProvider()).
        forRelease(isRelease()).forMeta(isMeta()).forDefault(isDefault());
    // Only the first child node supplies the section data; a section with no children gets empty
    // TEMPLATECONTENT data.
    final org.w3c.dom.Node child = section.getFirstChild();
    if (child != null)
    {
      dataBuilder.from(child);
    } else {
      dataBuilder.from("<TEMPLATECONTENT/>");
    }
    data = dataBuilder.toData();

    final EditorSectionImpl editorSection = new EditorSectionImpl(getBroker(), data, name, template, new HashMap<>());
    editorSection.setId(id);
    return editorSection;
  }

  /**
   * computes the next id
   */
  long computeId()
  {
    // Atomically advances the counter and returns the new value, e.g. a counter of 5 becomes 6 and
    // 6 is returned.
    return _latestId.incrementAndGet();
  }

  /**
   * A stored non-negative id is used as is; a missing or negative id takes a fresh one from
   * computeId, which advances the counter.
   */
  private long parseId(final org.w3c.dom.Element section)
  {
    if (section.hasAttribute("id"))
    {
      final long id = Long.parseLong(section.getAttribute("id"));
      if (id >= 0)
      {
        return id;
      }
    }
    return computeId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String formatValue(Language language)
  {
    // Produces either "<SECTIONS/>" or a SECTIONS element wrapping each SECTION, always followed
    // by a LATEST element.
    SectionList sections = internalGet(language);
    StringBuilder builder = new StringBuilder();
    builder.append('<'); builder.append("SECTIONS");
    if (sections == null || sections.isEmpty()) {
      builder.append("/>");
    } else {
      builder.append('>');
      appendSections(builder, sections);
      builder.append("</");
      builder.append("SECTIONS");
      builder.append('>');
    }
    // The counter is written after appendSections because that call may issue new ids, and the
    // stored value must include them.
    builder.append("<LATEST sectionId=\"").append(_latestId).append("\"/>");
    return builder.toString();
  }

  /**
   * appends xml for the SectionList into builder.
   * @param builder builder to be appended
   * @param sections to be converted
   */
  protected void appendSections(StringBuilder builder, SectionList sections)
  {
    // Writes one SECTION element per section, with id, normalized name and template uid as
    // attributes and the section data XML as content.
    for(Section<?> section : sections)
    {
      builder.append("<SECTION id=\"");
      Long longID = section.getLongID();
      // A null or negative id is replaced by a fresh one only in the output; the section itself
      // keeps its old id, so each formatting run issues a new id for such a section.
      if (longID == null || longID.intValue() < 0)
      {
        longID = Long.valueOf(computeId());
      }
      builder.append(longID);
      builder.append("\" ");
      builder.append("name").append("=\"");
      builder.append(StringUtil.normalize(section.getName()));
      builder.append("\" ");
      builder.append("template").append("=\"");
      builder.append(section.getTemplate().getUid());
      builder.append("\">");

      try
      {
        builder.append(section.getData().toXml());
      }
      catch (Exception e)
      {
        Logging.logError("Failed to convert section data.", e, getClass());
      }

      builder.append("</SECTION>");
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean providesLanguageDependency()
  {
    return false;
  }

  @Override
  protected SectionList adopt(Language language, SectionList value) throws IllegalArgumentException
  {
    // Merges through the helper with the current value as target and the live counter _latestId,
    // whereas copy passes no language and a fresh counter starting at 0.
    return copyUnique(language, value, internalGet(language), _latestId);
  }

  @Override
  protected SectionList copy(final SectionList from, final SectionList to)
  {
    return copyUnique(null, from, to, new AtomicLong());
  }

  private SectionList copyUnique(final Language language, SectionList from, SectionList to, AtomicLong lastId)
  {
    return ListEditorValueImplUtil.copyUnique(this, language, from, to, lastId);
  }

  /**
   * returns {@link GomContentAreaList}
   * {@inheritDoc}
   */
  @Override
  public GomContentAreaList getForm()
  {
    // Throws ClassCastException if the base form is not a GomContentAreaList.
    return (GomContentAreaList) super.getForm();
  }

  @Override
  public void validate() throws SectionCorruptException
  {
    // Does nothing unless the last parse failed; the original IOException is wrapped as the cause.
    if (_sectionCorruptException != null)
    {
      throw new SectionCorruptException(_sectionCorruptException);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void set(Language language, SectionList value) throws InvalidValueException
  {
    //The set call overwrites the old value. Therefore the corrupt flag is cleared here.
    _sectionCorruptException = null;
    // The flag is cleared before the base call, so it stays cleared even if that call throws
    // InvalidValueException.
    super.set(language, value);
  }

  @Override
  public List<Difference> contrastWith(final Language language, final Object other)
  {
    // The cast requires the value to be this class's own list type; the assert is only checked
    // when assertions are enabled.
    final SectionListImpl sectionList = (SectionListImpl) get(language);
    assert sectionList != null;
    return sectionList.contrastWith(other);
  }

  /**
   * @see de.galbevo.firstspirit.access.editor.ListEditorValue#getValue(Language)
   *      Override getValue to return Value instead of a List<Section>
   */
  @Override
  @Deprecated
  public Object getValue(Language language)
  {
    // Returns only the concatenated SECTION elements, without the SECTIONS wrapper or LATEST
    // element, and may issue ids through appendSections.
    StringBuilder builder = new StringBuilder();
    appendSections(builder, get(language));
    return builder.toString();
  }

  @Override
  @Deprecated
  public SectionTemplate[] getAllowedTemplates()
  {
    Collection<SectionTemplate> allowedTemplates = getAllowedSectionTemplates();
    return allowedTemplates.toArray(new SectionTemplate[allowedTemplates.size()]);
  }

  @Override
  public Collection<SectionTemplate> getAllowedSectionTemplates()
  {
    // Allowed templates are derived from the form's configured sources.
    return ListEditorValueImplUtil.getAllowedSectionTemplates(getBroker(), getForm().getSources());
  }

  @Override
  public String[] getDisplayNames()
  {
    initDisplayNames();
    return _displayNames.toArray(new String[_displayNames.size()]);
  }

  @Override
  public String[] getDisplayValues(final Section section)
  {
    initDisplayNames();
    // With no variables configured, a single column holding the section name is returned.
    if(_displayNames.size() == 0)
    {
      return new String[] {section.getName()};
    }
    final String[] result = new String[_displayNames.size()];
    final Data data = section.getData();
    // The column name "template" shows the template name; any other name is read from the section
    // data in the master language, and a missing data value or null content becomes an empty
    // string.
    for(int i = 0; i < _displayNames.size(); i++)
    {
      final String name = _displayNames.get(i);
      String displayValue = null;
      if("template".equals(name))
      {
        displayValue = section.getTemplate().getName();
      }
      else
      {
        final DataValue dataValue = data.get(name);
        if(dataValue != null)
        {
          final Object value = dataValue.getEditor().get(getMasterLanguage());
          if(value != null)
          {
            displayValue = value.toString();
          }
        }
      }
      if(displayValue == null)
      {
        displayValue = "";
      }
      result[i] = displayValue;
    }
    return result;
  }

  /**
   * Builds the column list once from the trimmed names of the form's variables; later changes to
   * the form are not seen.
   */
  private void initDisplayNames()
  {
    if(_displayNames == null)
    {
      _displayNames = new ArrayList<String>();
      final GomVariableList variables = getForm().getVariables();
      for(final GomNamedEntry variable : variables)
      {
        _displayNames.add(variable.getName().trim());
      }
    }
  }

  @Override
  public List<Reference> findReferences()
  {
    // Reads the value under SOLE_LANGUAGE and returns one template reference per section followed
    // by that section's data references. Every section must be an EditorSectionImpl, or the cast
    // throws ClassCastException.
    final SectionList sections = internalGet(SOLE_LANGUAGE);
    if(sections == null || sections.isEmpty())
    {
      return Reference.EMPTY_REFERENCE_LIST;
    }

    final List<Reference> result = new ArrayList<Reference>();
    for(final Section<?> candidate : sections)
    {
      final EditorSectionImpl section = (EditorSectionImpl)candidate;
      final String templateName = section.getTemplateName();
      final StoreElementReference ref = new StoreElementReference(templateName, getMasterLanguage(), "internalLink");
      ref.setReferencedUidType(SectionTemplate.UID_TYPE);
      ref.setEditorValue(this);
      // The template reference is added before the lookup, so it is returned even when the
      // template is not found; in that case the section's data references are left out.
      result.add(ref);

      try
      {
        ref.setStoreElement(section.getTemplate());
        result.addAll(Arrays.asList(section.getData().getReferences()));
      }
      catch (ReferenceNotFoundException e)
      {
        if(Logging.isDebugEnabled(ContentAreaListValueImpl.class))
        {
          Logging.logDebug("template '" + templateName + "' not found", ContentAreaListValueImpl.class);
        }
      }

      // Retargeting this reference replaces the section's template; a target that is not a section
      // template is rejected with IllegalArgumentException.
      ref.addChangeSupport(new ReferenceChangeSupport() {
        @Override
        public void changeReference(Reference reference, IDProvider newTarget)
        {
          if(!(newTarget instanceof Template))
          {
            throw new IllegalArgumentException();
          }
          final Template template = (Template) newTarget;
          // only section templates may be referenced
          if(template.getType() != Template.SECTION_TEMPLATE)
          {
            throw new IllegalArgumentException();
          }
          section.setSectionTemplate(template);
        }
      });
    }

    return result;
  }

  /**
   * Does nothing; template references from findReferences carry their own change support.
   */
  @Override
  public void changeReference(final AbstractReference ref, final Object newTarget)
  {
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences()
  {
    // Returns one section-template model reference per source name of the form, or an empty list
    // when there is no form.
    final GomContentAreaList form = getForm();
    if(form == null)
    {
      return Collections.emptyList();
    }

    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    final LinkedList<Reference> references = new LinkedList<Reference>();
    for(final String source : form.sources())
    {
      final ModelElementReference reference =
        new ModelElementReference(source, SectionTemplate.UID_TYPE, "sectiontemplate", storeAgent);
      references.add(reference);
    }
    return references;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<HierarchicalMatch> getMatches(Language language, Request request)
  {
    // Searches each section's data values with a derived request and returns one HierarchicalMatch
    // per section that has hits. With an AND junction the clauses must all be matched somewhere in
    // the list, not within one section: with clauses A and B, section 0 matching A and section 1
    // matching B yields two matches, but if B matched nowhere the result is empty.
    final List<HierarchicalMatch> matches = new ArrayList<HierarchicalMatch>();

    final SectionList list = internalGet(language);
    if (list != null)
    {
      final Request childRequest = new Request();
      // The child request always uses OR so each data value reports any clause it matches; the AND
      // rule is applied afterwards over the whole list.
      childRequest.setJunction(Request.Junction.OR);
      childRequest.setCaseSensitive(request.isCaseSensitive());
      for (final PatternClause clause : request.getClauses())
      {
        // skip variable clauses from other editor values
        if (clause.getVariable() != null && !clause.getVariable().equals(getForm().name()))
        {
          continue;
        }
        childRequest.addClause(new PatternClause(clause.getPattern(), clause.getModifier()));
      }

      // Starts as all copied clauses; each clause found in any match is removed, leaving those
      // never matched.
      final HashSet<PatternClause> requiredClauses = new HashSet<PatternClause>(childRequest.getClauses());

      for (int index = 0; index < list.size(); index++)
      {
        final Section<?> section = list.get(index);
        final Data data = section.getData();
        final HashMap<String, List<? extends Match>> childMatches = new HashMap<String, List<? extends Match>>();
        final HashSet<PatternClause> childClauses = new HashSet<PatternClause>();

        for (DataValue dataValue : data)
        {
          final EditorValue<?> editor = dataValue.getEditor();
          if (editor != null)
          {
            final List<? extends Match> editorMatches = editor.getMatches(language, childRequest);
            if (!editorMatches.isEmpty())
            {
              childMatches.put(dataValue.getName(), editorMatches);
              for (final Match match : editorMatches)
              {
                requiredClauses.removeAll(match.getClauses());
                childClauses.addAll(match.getClauses());
              }
            }
          }
        }

        if (!childMatches.isEmpty())
        {
          // The match records the section's position, the clauses it matched and the hits keyed by
          // data value name.
          matches.add(new HierarchicalMatch(Integer.valueOf(index), childClauses, childMatches));
        }
      }

      // no match, if junction is "AND" and not all clauses could be found
      if (!requiredClauses.isEmpty() && request.getJunction() == Request.Junction.AND)
      {
        return Collections.emptyList();
      }
    }

    return matches;
  }

  /**
   * A special match implementation which may have sub-matches
   */
  public static class HierarchicalMatch extends Match
  {
    private static final long serialVersionUID = -215053645129207998L;

    /**
     * Holds the given map itself, keyed by data value name.
     */
    private final Map<String, List<? extends Match>> _childMatches;
    private final Integer _index;

    public HierarchicalMatch(Integer index, Set<PatternClause> childClauses, Map<String, List<? extends Match>> childMatches)
    {
      super(childClauses);
      _index = index;
      _childMatches = childMatches;
    }

    public Integer getIndex()
    {
      return _index;
    }

    public Map<String, List<? extends Match>> getChildMatches()
    {
      return _childMatches;
    }
  }

  @Override
  public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean recursive)
  {
    // Passes each section's form data to the indexer with the same language and recursion flag; a
    // null list adds nothing.
    final SectionList list = internalGet(language);
    if (list != null)
    {
      for (final Section<?> section : list)
      {
        indexer.appendFormData(section.getFormData(), language, recursive);
      }
    }
  }

  /**
   * Section list that listens to each EditorSectionImpl member and forwards its changes to this
   * list's listeners with the member's index. Its create methods take ids from the outer counter.
   */
  private final class SectionListImpl extends NotifyingList<Section> implements SectionList, ValueChangeListener
  {
    protected SectionListImpl()
    {
    }

    public SectionListImpl(final Collection<Section> members)
    {
      super(members);
    }

    public SectionListImpl(final List<Section> list)
    {
      super(list);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected void addedCallback(final Section element)
    {
      if(element instanceof EditorSectionImpl)
      {
        ((EditorSectionImpl) element).addChangeListener(this);
      }
      super.addedCallback(element);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void removedCallback(final Section element)
    {
      // A section added twice is only unregistered once no copy of it remains, so the remaining
      // copy keeps forwarding changes.
      if(element instanceof EditorSectionImpl && !this.contains(element))
      {
        ((EditorSectionImpl) element).removeChangeListener(this);
      }
    }

    @Override
    public Section create(final String sectionName, final SectionTemplate template)
    {
      // Passes a null id, so the new section always gets a fresh id from computeId.
      return create(sectionName, template, null);
    }

    @Override
    public Section create(final String sectionName, final Template template, final Long id)
    {
      // The new section starts with empty template content and is appended to this list, which
      // registers its change listener.
      final DataImpl data = new DataBuilder(getBroker())
              .from("<TEMPLATECONTENT/>")
              .basedOn(template.getGomProvider()).forRelease(isRelease())
              .forMeta(isMeta()).forDefault(isDefault()).toData();
      final EditorSectionImpl section = create(sectionName, template, id, data);
      add(section);
      return section;
    }

    private EditorSectionImpl create(final String sectionName, final Template template, final Long id, final Data data)
    {
      final EditorSectionImpl section = new EditorSectionImpl(getBroker(), data, sectionName, template, new HashMap<>());
      // A given non-negative id is kept; a null or negative id, e.g. -1, is replaced by computeId.
      section.setId(id != null && id.longValue() >= 0 ? id.longValue() : computeId());
      return section;
    }

    @Override
    public void createAll(final Iterable<? extends DataSheet> sheets)
    {
      final List<Section<?>> sections = new ArrayList<Section<?>>();
      for (final DataSheet sheet : sheets)
      {
        final Data data = sheet.getData();
        // Each sheet's data is copied through its XML so the new sections do not share Data
        // objects with the sheets; all sections are then added in one addAll call.
        final DataImpl clonedData = new DataBuilder(getBroker()).basedOn(data.getGomProvider()).from(data.toXml()).
            forRelease(data.isRelease()).forMeta(data.isMeta()).toData();
        sections.add(create(sheet.getName(), sheet.getTemplate(), sheet.getId(), clonedData));
      }
      super.addAll(sections);
    }

    @Override
    public void move(final int index, final Section section) throws NoSuchElementException
    {
      // The target index applies after removal: moving a to 2 in [a,b,c] removes it to give [b,c]
      // and inserts at 2, giving [b,c,a].
      final int oldIndex = indexOf(section);
      if (oldIndex == -1)
      {
        throw new NoSuchElementException("Section not found!");
      }
      remove(oldIndex);
      add(index, section);
    }

    @Override
    public Section fetch(final Long id)
    {
      // Linear search by id; returns null when no section matches, and a null id throws
      // NullPointerException.
      for (final Section<?> section : this)
      {
        if (id.equals(section.getLongID()))
        {
          return section;
        }
      }
      return null;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List<Pair<Section, Modification>> diff(final SectionList others)
    {
      // Turns each Difference from contrastWith into a pair of section and modification, keeping
      // its order.
      final List<Pair<Section, Modification>> differences = new ArrayList<Pair<Section, Modification>>();
      for (final Difference difference : contrastWith(others))
      {
        differences.add(Pair.create((Section) difference.getContrast(), difference.getModification()));
      }
      return differences;
    }

    /**
     * Compares this list with others by section id. A section missing from others is DELETED; one
     * at the same index with equal data is NONE, otherwise CHANGED. Sections only in others are
     * INSERTED at their index there, or appended if the result is still shorter. Example: this
     * [1,2] and others [2,3] give [1 DELETED, 3 INSERTED, 2 CHANGED]. If others is not a
     * SectionList, every section is DELETED.
     */
    private List<Difference> contrastWith(final Object others)
    {
      final Map<Long, Section<?>> otherSections = new HashMap<Long, Section<?>>();
      final Map<Long, Integer> otherIndexes = new HashMap<Long, Integer>();

      if (others instanceof SectionList)
      {
        int index = 0;
        for (final Section<?> section : (SectionList) others)
        {
          // For duplicate ids in others, the later section and index replace the earlier ones.
          otherSections.put(section.getLongID(), section);
          otherIndexes.put(section.getLongID(), index++);
        }
      }

      final List<Difference> differences = new ArrayList<Difference>();
      final Set<Long> ids = new HashSet<Long>();
      int index = 0;
      for (final Section<?> section : this)
      {
        final Long id = section.getLongID();
        ids.add(id);
        final Section<?> other = otherSections.get(id);
        Modification modification;
        if (other == null)
        {
          modification = Modification.DELETED;
        }
        else
        {
          // Present because a matching section was found for this id, so unboxing cannot fail
          // here.
          final int otherIndex = otherIndexes.get(id);
          modification = index == otherIndex && section.getData().equals(other.getData()) ? Modification.NONE : Modification.CHANGED;
        }
        differences.add(new Difference(section, modification));
        index++;
      }

      if (others instanceof SectionList)
      {
        for (final Section<?> section : (SectionList) others)
        {
          final Long id = section.getLongID();
          if (!ids.contains(id))
          {
            final int position = otherIndexes.get(id);
            final Difference difference = new Difference(section, Modification.INSERTED);
            if (differences.size() < position)
            {
              differences.add(difference);
            }
            else
            {
              differences.add(position, difference);
            }
          }
        }
      }

      return differences;
    }

    @Override
    public void valueChanged(final ValueChangeEvent event)
    {
      // Re-sends a member's change with its current index, or -1 if the source is no longer in the
      // list.
      getNotifier().notifyListeners(Integer.valueOf(indexOf(event.getSource())), event.getOldValue(), event.getNewValue());
    }
  }
}
