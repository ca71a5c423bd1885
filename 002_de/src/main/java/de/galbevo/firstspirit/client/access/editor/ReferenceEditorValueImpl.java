/*
 * Keeps, per language, a reference to a store element made of UID, UID type, an optional remote
 * project name and an optional section name. parseValue accepts the current UID/UIDTYPE tags and
 * converts the legacy REF form through convertLegacyValue, while formatValue and appendTags only
 * write the current form. A remote name selects which broker loads or resolves the element. The
 * same value feeds indexing, search matching, reference collection and retargeting.
 * collectModelReferences instead derives folder references from the form's project constraints.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Filter;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.ReferenceEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.editor.value.TargetReferenceImpl;
import de.galbevo.firstspirit.access.editor.value.TargetReferenceUtil;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.SectionMode;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;
import de.galbevo.firstspirit.store.access.ValueValidationSupporting;
import de.galbevo.firstspirit.store.access.templatestore.ProjectsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * A reference editor value.
 */
public class ReferenceEditorValueImpl extends AbstractEditorValue<TargetReference> implements ReferenceEditorValue, ModelReferencingType {

  public ReferenceEditorValueImpl() {
    setKey("UID");
  }

  @Override
  public GomReference getForm() {
    return (GomReference) super.getForm();
  }

  @Override
  public TargetReference get(Language language) {
    return super.get(language); // simple proxy for the official api
  }

  @Override
  protected TargetReference parseValue(Language language, HashMap<String, Element> attributes) {
    // The value is either encoded as UID/UIDTYPE (optionally with REMOTE) or in the legacy REF form,
    // which has to be converted.

    String uid = parseString(attributes.get("UID"));
    String uidType = parseString(attributes.get("UIDTYPE"));
    String remoteRef = parseString(attributes.get("REMOTE"));
    String section = parseString(attributes.get("SECTION"));

    // a UID without UIDTYPE that parses as a reference is treated as a legacy REF attribute
    if (uid != null && uidType == null && ReferenceType.typeOf(uid) != null && !attributes.isEmpty()) {
      // The UID element is moved to REF and uid cleared, so the block below converts it like a
      // legacy value.
      uid = null;
      attributes.put("REF", attributes.get("UID"));
    }

    // Conversion replaces all four values with its result, so any key it did not produce, such as
    // SECTION when none was given, becomes null.
    if (uid == null && !attributes.isEmpty()) {
      // no UID but REF may be present -> we need to convert
      Map<String, String> legacyValues = convertLegacyValue(attributes);
      uid = legacyValues.get("UID");
      uidType = legacyValues.get("UIDTYPE");
      remoteRef = legacyValues.get("REMOTE");
      section = legacyValues.get("SECTION");
    }

    GomReference form = getForm();
    // In ONLY section mode the element part is ignored and only the section name can be set.
    boolean onlySections = form != null && (form.getSections() == SectionMode.ONLY);

    // The result is never null: with nothing usable it is an empty reference for the language.
    TargetReferenceImpl value = getEmpty(language);
    if (!onlySections && !StringUtil.isEmpty(uid) && !StringUtil.isEmpty(uidType)) {
      // uidType must be the name of a UidType constant; a blank UID or type, including the empty
      // strings the legacy conversion stores on failure, skips this block.
      IDProvider.UidType type = IDProvider.UidType.valueOf(uidType);
      value.setLazy(getBroker(remoteRef), uid, type, isRelease());
      value.setRemoteSymName(remoteRef);
    }
    if (!StringUtil.isEmpty(section)) {
      value.setSectionName(section);
      // If the section cannot be resolved, only its name stays set on the value.
      Section<?> s = TargetReferenceUtil.resolveSection(value);
      if (s != null) {
        value.setSection(s);
      }
    }
    return value;
  }

  /**
   * Will try to convert the legacy form of the reference value, ie REF=REF => UID UIDTYPE. In case of remote references
   * the REMOTE element will be returned as well.
   *
   * @param attributes the mapping of the value attributes
   * @return the set of converted values
   */
  private Map<String, String> convertLegacyValue(final Map<String, Element> attributes) {
    Map<String, String> result = new HashMap<String, String>(attributes.size() + 1);
    String reference = null;
    String remoteRef = null;

    final Element refold = attributes.get("REF");
    // REMOTE is read only together with REF, so a REMOTE tag without REF is not carried into the
    // result.
    if (refold != null) {
      reference = parseString(attributes.get("REF"));
      remoteRef = parseString(attributes.get("REMOTE"));
    }

    // can carry section references as well
    String section = parseString(attributes.get("SECTION"));
    if (!StringUtil.isEmpty(section)) {
      // For example "#intro" becomes "intro", while a lone "#" becomes empty and is not stored.
      if (section.startsWith("#")) {
        // strip the leading '#'
        section = section.substring(1, section.length());
      }
      if (section.length() > 0) {
        result.put("SECTION", section);
      }
    }

    if (!StringUtil.isEmpty(reference)) {
      SpecialistsBroker b = getBroker();
      // When the remote project has no broker, b is null and neither UID nor UIDTYPE is put,
      // leaving them null for parseValue.
      if (remoteRef != null) {
        result.put("REMOTE", remoteRef);
        b = b.requireSpecialist(BrokerAgent.TYPE).getBroker(remoteRef);
      }
      if (b != null) {
        StoreElementAgent loader = b.requireSpecialist(StoreElementAgent.TYPE);
        Referenceable referencedElement = loader.loadReference(reference, isRelease());
        // If the element neither loads nor parses as a known reference type, empty strings are
        // stored, which parseValue treats as no element.
        String uid = "";
        String uidtype = "";
        if (referencedElement != null) {
          uid = referencedElement.getUid();
          uidtype = referencedElement.getUidType().name();
        }
        else {
          // Fallback when the element cannot be loaded: UID and type are derived from the
          // reference string itself.
          ReferenceType type = ReferenceType.typeOf(reference);

          if (type != null) {
            uid = type.strip(reference);
            uidtype = type.getUidType().name();
          }
        }
        result.put("UID", uid);
        result.put("UIDTYPE", uidtype);
      }
    }

    return result;
  }

  /**
   * Loads the element right away instead of lazily; returns null when no broker is available for
   * the remote name.
   */
  protected IDProvider parseValue(String ref, IDProvider.UidType uidType, String remoteRef) {
    SpecialistsBroker broker = getBroker(remoteRef);
    if (broker == null) {
      return null;
    }
    return broker.requireSpecialist(StoreElementAgent.TYPE).loadStoreElement(ref, uidType, isRelease());
  }

  private SpecialistsBroker getBroker(String remoteRef) {
    SpecialistsBroker b = getBroker();
    // A null or empty remote name selects the local broker; callers check the remote lookup's
    // result for null.
    if (StringUtil.isEmpty(remoteRef)) {
      return b;
    }
    return b.requireSpecialist(BrokerAgent.TYPE).getBroker(remoteRef);
  }

  @Override
  protected String formatValue(Language language) {
    TargetReference ref = internalGet(language);
    // No value for this language formats as null rather than an empty string.
    if (ref == null) {
      return null;
    }
    StringBuilder b = new StringBuilder();
    appendTags(b, ref);
    return b.toString();
  }

  /**
   * format the UID/UIDTYPE/REMOTE values of the {@link TargetReference}
   * @param b the builder to append to
   * @param ref the reference to format
   */
  protected void appendTags(final StringBuilder b, final TargetReference ref) {
    // use the actually delivered reference if available
    IDProvider reference = ref.get();
    String uid;
    IDProvider.UidType type;
    // A loaded element's UID and type take precedence over the ones stored in the reference.
    if (reference == null) {
      uid = ref.getUid();
      type = ref.getUidType();
    }
    else {
      uid = reference.getUid();
      type = reference.getUidType();
    }
    // UID, UIDTYPE and REMOTE are written only as a group; a local reference gets an empty REMOTE
    // tag, e.g. "<UID>x</UID><UIDTYPE>…</UIDTYPE><REMOTE/>".
    if (uid != null && type != null) {
      appendTag(b, "UID", uid);
      appendTag(b, "UIDTYPE", type);
      appendTag(b, "REMOTE", ref.getRemoteSymName());
    }
    // in case there is a section reference append that too
    if (!StringUtil.isEmpty(ref.getSectionName())) {
      appendTag(b, "SECTION", XmlUtilities.normalizeText(ref.getSectionName()));
    }
  }

  /**
   * Helper that appends a tag to a {@link StringBuilder}.
   *
   * @param r   the StringBuilder
   * @param key the key of the attribute
   * @param val the value of the attribute
   */
  protected void appendTag(StringBuilder r, String key, Object val) {
    r.append('<').append(key);
    // A null value yields a self-closing tag such as "<REMOTE/>"; other values are appended
    // through their toString.
    if (val == null) {
      r.append("/>");
    }
    else {
      r.append('>').append(val).append("</").append(key).append('>');
    }
  }

  @Override
  public Class<TargetReference> getValueType() {
    return TargetReference.class;
  }

  @Override
  public void appendIndexData(final ValueIndexer indexer, final Language language, final boolean remote) {
    // UID, type name and section all go under "key", and the remote name under "remote"; empty
    // parts are left out.
    TargetReference ref = internalGet(language);
    if (ref != null) {
      if (!StringUtil.isEmpty(ref.getUid())) {
        indexer.append("key", ref.getUid());
      }
      if (ref.getUidType() != null) {
        indexer.append("key", ref.getUidType().name());
      }
      if (!StringUtil.isEmpty(ref.getSectionName())) {
        indexer.append("key", ref.getSectionName());
      }
      if (!StringUtil.isEmpty(ref.getRemoteSymName())) {
        indexer.append("remote", ref.getRemoteSymName());
      }
    }
  }

  @Override
  public List<? extends Match> getMatches(final Language language, final Request request) {
    final TargetReference ref = internalGet(language);
    final List<AttributeMatch> matches = new ArrayList<AttributeMatch>();
    if (ref != null) {
      // Matches from all applying clauses accumulate. A clause applies when it names no variable
      // or names this form. Under OR, clauses without matches are simply skipped. Under AND, a
      // single clause without a match discards matches already collected, e.g. two clauses where
      // only the first matches return an empty list.
      for (PatternClause clause : request.getClauses()) {
        String variable = clause.getVariable();
        if (variable == null || variable.equals(getForm().name())) {
          Pattern pattern = request.toPattern(clause);
          if (!findMatches(pattern, clause, ref, matches) && request.getJunction() == Request.Junction.AND) {
            // a clause without match fails the whole AND request
            return Collections.emptyList(); // -> EMPTY LIST EXIT
          }
        }
      }
    }
    return matches;
  }

  protected boolean findMatches(Pattern pattern, PatternClause clause, TargetReference ref, List<AttributeMatch> matches) {
    boolean hasMatches = false;
    // eventually add the found UID
    if (addMatch(pattern, clause, ref.getUid(), "UID", matches)) {
      hasMatches = true;
    }
    if (ref.getUidType() != null) {
      if (addMatch(pattern, clause, ref.getUidType().name(), "UIDTYPE", matches)) {
        hasMatches = true;
      }
    }
    return hasMatches;
  }

  @Override
  public TargetReference getValue(Language language) {
    return get(language);
  }

  @Override
  public TargetReferenceImpl getEmpty(Language language) {
    return new TargetReferenceImpl(language);
  }

  @Override
  public boolean isEmpty(TargetReference editorValue) {
    return editorValue == null || editorValue.isEmpty();
  }

  @Override
  protected TargetReference adopt(Language language, TargetReference editorValue) throws IllegalArgumentException {
    // Adopting null leaves the stored value untouched and returns null.
    if (editorValue == null) {
      return null;
    }
    TargetReference own = internalGet(language);
    // The same instance needs no copy; otherwise the values are copied into the stored value, or
    // into a new one when none exists yet.
    if (editorValue == own) {
      return own;
    }
    return copy(editorValue, own);
  }

  @Override
  protected TargetReference copy(TargetReference from, TargetReference to) {
    if (from == null) {
      return null;
    }
    // A new target takes the source's language, not the caller's.
    if (to == null) {
      to = getEmpty(from.getLanguage());
    }
    // a lazy reference needs a broker, which for remote references may not be available
    SpecialistsBroker b = getBroker(from.getRemoteSymName());
    // With a TargetReferenceImpl target and an available broker the source is handed to setLazy.
    // Otherwise the element is loaded now and UID and type are copied even if loading fails.
    if (to instanceof TargetReferenceImpl && b != null) {
      ((TargetReferenceImpl) to).setLazy(b, from, isRelease());
    }
    else {
      IDProvider element = parseValue(from.getUid(), from.getUidType(), from.getRemoteSymName());
      if (element != null) {
        to.resetTo(element, from.getRemoteSymName());
      }
      to.setUid(from.getUid());
      to.setUidType(from.getUidType());
    }
    // Remote name and section are copied in both branches.
    to.setRemoteSymName(from.getRemoteSymName());
    to.setSectionName(from.getSectionName());
    return to;
  }

  /**
   * for debugging
   * @return the xml of the data of this value
   */
  public String dumpDataXml() {
    return getDataValue().getData().toXml();
  }

  // Reference getting ------------------------------------------------

  @Override
  protected List<Reference> findReferences(TargetReference value, Language language) {
    final String uid = value.getUid();
    // A reference without UID yields no references at all.
    if (uid == null) {
      return Collections.emptyList();
    }
    final IDProvider.UidType uidType = value.getUidType();
    final String remote = value.getRemoteSymName();
    final StoreElementReference ref = new StoreElementReference(uid, language, "internalLink");
    ref.setReferencedUidType(uidType);
    ref.setEditorValue(this);
    ref.setRemoteConfigurationName(remote);
    IDProvider element = value.get();
    // When no element is attached yet, it is looked up in the store of its UID type, remotely if a
    // remote name is set. If no broker is found, the reference is still returned, with a null
    // element.
    if (element == null && uid != null && uidType != null) {
      // load the element from the (possibly remote) store
      SpecialistsBroker broker = getBroker();
      if (remote != null) {
        broker = broker.requireSpecialist(BrokerAgent.TYPE).getBroker(remote);
      }
      if (broker != null) {
        Store store = broker.requireSpecialist(StoreAgent.TYPE).getStore(uidType.getStoreType(), isRelease());
        element = store.getStoreElement(uid, uidType);
      }
    }
    ref.setStoreElement(element);
    return Collections.<Reference>singletonList(ref);
  }

  @Override
  public void changeReference(AbstractReference ref, Object newTarget) {
    TargetReference val = internalGet(ref.getLanguage());
    // No value for the reference's language means nothing is changed.
    if (val != null) {
      String remote = ref.isRemote() ? ref.getRemoteName() : null;
      IDProvider elem;
      // An IDProvider target is used as is; otherwise the element is loaded from the reference
      // string through the broker returned by getBroker().
      if (newTarget instanceof IDProvider) {
        elem = (IDProvider)newTarget;
      }
      else {
        elem = getBroker().requireSpecialist(StoreElementAgent.TYPE).loadReference(ref.getReferenceString(), isRelease());
      }
      val.resetTo(elem, remote);
    }
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    GomReference reference = getForm();
    // Without a form there are no project constraints and so no model references.
    if (reference == null) {
      return Collections.emptyList();
    }
    // only remote projects configured to use remote media are considered
    Filter<RemoteProjectConfiguration> filter = new Filter<RemoteProjectConfiguration>() {
      @Override
      public boolean accept(RemoteProjectConfiguration config) {
        return config.useRemoteMedia();
      }
    };

    final List<Reference> indices = new LinkedList<Reference>();
    // get all the model element references
    final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    ProjectsHelper projects = new ProjectsHelper(getBroker(), reference.projectConstraints(), filter);

    for (ProjectConstraint pc : projects.getProjects()) {
      // The upload folder is added first as a media folder and skipped among the sources below, so
      // it appears once; non-local projects carry their name as the remote configuration.
      final String uploadDir = pc.getUploadFolder();
      if (uploadDir != null) {
        final ModelElementReference mediaFolder = new ModelElementReference(uploadDir, MediaFolder.UID_TYPE, "internalLink", storeAgent);
        if (!pc.isLocal()) {
          mediaFolder.setRemoteConfigurationName(pc.getName());
        }
        indices.add(mediaFolder);
      }
      for (Map.Entry<String, List<String>> source : pc.getSources().entrySet()) {
        final Store.Type pis = Store.Type.forName(source.getKey());
        for (String id : source.getValue()) {
          // do not list the upload folder twice in the references list
          if (id.equals(uploadDir)) {
            continue;
          }
          IDProvider.UidType uidType;
          // Only media, site and page store sources map to a folder type. For any other store, the
          // continue inside the switch moves on to the next id of the inner loop.
          switch (pis) {
            case MEDIASTORE: uidType = MediaFolder.UID_TYPE; break;
            case SITESTORE: uidType = PageRefFolder.UID_TYPE; break;
            case PAGESTORE: uidType = PageFolder.UID_TYPE; break;
            default: continue;
          }
          ModelElementReference sourceFolder = new ModelElementReference(id, uidType, "internalLink", storeAgent);
          if (!pc.isLocal()) {
            sourceFolder.setRemoteConfigurationName(pc.getName());
          }
          indices.add(sourceFolder);
        }
      }
    }
    return indices;
  }

  @Override
  public Object getProperty(TargetReference target, String property, Language language) throws ValueValidationSupporting.PropertiesNotSupportedException,
                                                                                               ValueValidationSupporting.UnsupportedPropertyException {
    // The property name is matched case-insensitively and answered here only when the form allows
    // sections; a missing form or section mode NO falls through to the base class.
    if ("section".equalsIgnoreCase(property)) {
      final GomReference reference = getForm();
      if (reference != null && reference.sections() != SectionMode.NO) {
        return target == null ? null : target.getSectionName();
      }
    }
    return super.getProperty(target, property, language);
  }

}
