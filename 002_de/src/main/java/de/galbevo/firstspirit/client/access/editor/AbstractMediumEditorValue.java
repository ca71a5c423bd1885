/*
 * Stores one media reference per language as REF, REMOTE and ALT tags. parseValue reads the tags
 * into a BinaryMedium, and formatValue writes them back. While parsing, the referenced media store
 * folder or medium is resolved through the editor's broker, or through the broker of the remote
 * project named by REMOTE. The same stored values feed reference tracking, search matching and
 * indexing, and collectModelReferences turns the form's project constraints into folder
 * references. For language-independent values, get hands out one wrapper per language; each
 * wrapper is refreshed from the stored medium on every access, and edits made to it are copied
 * back through a change listener.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.StringUtil;
import de.galbevo.common.UncheckedException;
import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.common.event.ValueChangeListener;
import de.galbevo.common.event.ValueChangeNotifier;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.MediumEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.ModelElementReference;
import de.galbevo.firstspirit.access.editor.reference.ModelReferencingType;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.search.AttributeMatch;
import de.galbevo.firstspirit.access.search.PatternClause;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFile;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.StoreElementAgent;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;
import de.galbevo.firstspirit.store.access.templatestore.ProjectsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The {@link AbstractMediumEditorValue} is an internal helper class for all classes which implement a media
 * like interface.
 * <p/>
 * This class implements all methods to parse and provide all necessary {@link de.galbevo.firstspirit.access.editor.value.BinaryMedium}
 * objects.
 * <p/>
 */
public abstract class AbstractMediumEditorValue<T extends BinaryMedium> extends AbstractEditorValue<T> implements MediumEditorValue<T>, ModelReferencingType {

  public AbstractMediumEditorValue() {
    // REF is the same tag parseValue reads the element name from and appendTags writes first.
    setKey("REF");
  }

  /**
   * Parses an element and its attributes into a {@link de.galbevo.firstspirit.access.editor.value.BinaryMedium}.
   */
  @Override
  protected T parseValue(final Language language, final HashMap<String, Element> attributes) {
    final String name = parseString(attributes.get("REF"));
    final String remote = parseString(attributes.get("REMOTE"));
    final String altText = parseString(attributes.get("ALT"));

    // An element with none of the three tags yields no value at all rather than an empty medium.
    if (StringUtil.isEmpty(name) && StringUtil.isEmpty(remote) && StringUtil.isEmpty(altText)) {
      return null;
    }

    final T binaryMedium = getEmpty(language);
    binaryMedium.setElementName(name);
    binaryMedium.setRemoteName(remote);
    binaryMedium.setAltText(altText);

    // Resolves the folder or medium according to the medium's type; this may throw
    // AccessDeniedException when the store refuses access.
    loadMediaStoreElement(this, binaryMedium);

    return binaryMedium;
  }

  @Override
  public GomFile getForm() {
    return (GomFile) super.getForm();
  }

  /**
   * Returns null for a missing, empty or non-numeric text: "12" gives 12, while "1x" gives null.
   */
  protected Integer parseInteger(final Element element) {
    final String s = parseString(element);
    if (s == null || s.length() == 0) {
      return null;
    }

    try {
      return Integer.valueOf(s);
    } catch (final NumberFormatException e) {
      return null;
    }
  }

  @Override
  protected final String formatValue(final Language language) {
    final T medium = internalGet(language);

    if (medium == null) {
      return null;
    }

    // For element name "x", empty alt text and no remote name, the result is
    // "<REF>x</REF><ALT/><REMOTE/>".
    final StringBuilder result = new StringBuilder();
    appendTags(result, medium);
    return result.toString();
  }

  /**
   * Appends all necessary tags to the string builder.
   * @param result The string builder to which the tags are appended
   * @param medium The {@link de.galbevo.firstspirit.access.editor.value.BinaryMedium} that has to be transformed into tags
   */
  protected void appendTags(final StringBuilder result, final T medium) {
    appendTag(result, "REF", medium.getElementName());
    final String altText = XmlUtilities.normalizeText(medium.getAltText());
    // Alt text is normalized first, and an empty result is written as an empty tag, the same as a
    // missing one.
    appendTag(result, "ALT", (altText != null && altText.length() > 0) ? altText : null);
    appendTag(result, "REMOTE", medium.getRemoteName());
  }

  /**
   * Adds a tag to the string builder.
   * @param builder The string builder to which the tag is appended
   * @param name    The name of the tag
   * @param value   The value of the tag
   */
  protected void appendTag(final StringBuilder builder, final String name, final Object value) {
    // A null value produces a self-closing tag such as "<ALT/>"; any other value is appended
    // through its string form between opening and closing tags.
    builder.append('<').append(name);
    if (value == null) {
      builder.append("/>");
    } else {
      builder.append('>').append(value).append("</").append(name).append('>');
    }
  }

  @Override
  protected T adopt(final Language language, final T value) throws IllegalArgumentException {
    if (value == null) {
      return null;
    }
    final T medium = internalGet(language);
    // Adopting the instance that is already stored returns it unchanged. Any other value is copied
    // into the stored medium, so that stored object keeps its identity, or into a fresh empty
    // medium when nothing is stored yet.
    if (value == medium) {
      return medium;
    }
    return copy(value, medium != null ? medium : getEmpty(language));
  }

  @Override
  protected abstract T getEmpty(final Language language);

  @Override
  public boolean isEmpty(final T medium) {
    return medium == null || medium.isEmpty();
  }

  /**
   * Moves all necessary attributes from {@code from} to {@code to} (or creates a new one, if {@code to} is {@code null}).
   * @return the copy of {@code from}
   */
  @Override
  protected T copy(final T from, T to) {
    if (from == null) {
      return null;
    }
    if (to == null) {
      to = getEmpty(from.getLanguage());
    }

    // The folder or medium is only transferred when the source has one resolved, so an unresolved
    // source leaves the target's previous folder or medium in place.
    final BinaryMedium.Type type = from.getType();
    if (type != null) {
      switch (type) {
        case FOLDER:
          final MediaFolder folder = from.getFolder();
          if (folder != null) {
            to.setFolder(folder);
          }
          break;
        case MEDIUM:
          final Media medium = from.getMedium();
          if (medium != null) {
            to.setMedium(medium);
          }
          break;
        default:
          break;
      }
    }
    // The name fields are always overwritten, including with null.
    to.setElementName(from.getElementName());
    to.setRemoteName(from.getRemoteName());
    to.setAltText(from.getAltText());

    return to;
  }

  // ***************************************************************
  // get
  // ***************************************************************
  @SuppressWarnings("TypeParameterHidesVisibleType")
  T superGet(final Language language) {
    // Gives the wrapper listener the stored value directly, bypassing the wrapping done by the
    // overridden get.
    return super.get(language);
  }

  @Override
  public T get(final Language language) {
    // Language-dependent values return the stored medium itself. Otherwise a per-language wrapper is returned
    // that is refreshed from the stored medium and writes its changes back to it.
    if (isLanguageDependent()) {
      return superGet(language);
    } else {
      return getWrapper(language);
    }
  }

  @Override
  protected List<Reference> findReferences(T value, Language language) {
    final List<Reference> result = new ArrayList<Reference>();

    // The value must be non-null here; an empty medium produces no reference.
    if (!value.isEmpty()) {
      final String remote = value.getRemoteName();

      StoreElementReference reference = new StoreElementReference(value.getElementName(), language, "internalLink");
      reference.setEditorValue(this);
      reference.setRemoteConfigurationName(remote);
      // The reference carries the remote configuration name and the resolved element, which can be
      // null if loading found nothing.
      reference.setStoreElement(value.getElement());
      result.add(reference);
    }

    return result;
  }

  @Override
  public void changeReference(AbstractReference ref, Object newTarget) {
    // we'll change the medium in the old object since the editor stuff will handle everything that has to be done.
    BinaryMedium medium = (BinaryMedium) internalGet(ref.getLanguage());
    if (medium != null) {
      // The remote name is set before the lookup below, so a String target is resolved through the
      // broker of the new remote project, or through the local one when the reference is not
      // remote.
      medium.setRemoteName(ref.isRemote() ? ref.getRemoteName() : null);
      Media targetMedium;
      if (newTarget instanceof Media) {
        targetMedium = (Media) newTarget;
      } else {
        // A String target is treated as a media store id; an id without MEDIA_REF_PREFIX resolves
        // to null, and that null is stored as the medium.
        targetMedium = loadMedium(this, (String) newTarget, medium.getRemoteName());
      }
      medium.setMedium(targetMedium);
    }
  }

  @Override
  public Iterable<? extends Reference> collectModelReferences() {
    GomFile form = getForm();
    // Without a form there are no project constraints, so there are no model references.
    if (form == null) {
      return Collections.emptyList();
    }

    LinkedList<Reference> references = new LinkedList<Reference>();

    // Only remote project configurations that use remote media are included among the projects.
    Filter<RemoteProjectConfiguration> remoteCondition = new Filter<RemoteProjectConfiguration>() {
      @Override
      public boolean accept(RemoteProjectConfiguration configuration) {
        return configuration.useRemoteMedia();
      }
    };

    StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
    final ProjectsHelper projectsHelper = new ProjectsHelper(getBroker(), form.projectConstraints(), remoteCondition);
    List<ProjectConstraint> projects = projectsHelper.getProjects();
    for (ProjectConstraint project : projects) {
      // Each project contributes its upload folder, if it has one, plus every source folder that
      // differs from it. For example, upload "up" and sources {x: ["up", "f"]} yield references to
      // "up" and "f"; repeats among the source lists are not filtered.
      String uploadFolder = project.getUploadFolder();
      if (uploadFolder != null) {
        ModelElementReference reference = new ModelElementReference(uploadFolder, MediaFolder.UID_TYPE, "internalLink", storeAgent);
        // Local projects get no remote configuration name, so their folders are looked up in the
        // current project.
        if (!project.isLocal()) {
          reference.setRemoteConfigurationName(project.getName());
        }
        references.add(reference);
      }

      Map<String, List<String>> sources = project.getSources();
      for (Map.Entry<String, List<String>> entry : sources.entrySet()) {
        for (String folder : entry.getValue()) {
          if (!folder.equals(uploadFolder)) {
            ModelElementReference reference = new ModelElementReference(folder, MediaFolder.UID_TYPE, "internalLink", storeAgent);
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

  @Override
  public List<AttributeMatch> getMatches(final Language language, final Request request) {
    final T medium = internalGet(language);

    final List<AttributeMatch> matches = new ArrayList<AttributeMatch>();

    if (medium != null) {
      // -> search for attribute matches
      for (final PatternClause clause : request.getClauses()) {
        // Only clauses without a variable, or with one equal to the form's name, are checked
        // against this medium.
        if (clause.getVariable() == null || clause.getVariable().equals(getForm().name())) {
          final Pattern pattern = request.toPattern(clause);
          // compare with medium
          if (!findMatches(pattern, clause, medium, matches) &&
              request.getJunction() == Request.Junction.AND) {
            // Under an AND junction, a checked clause without a match discards every match found
            // so far; under other junctions, matches simply accumulate.
            return Collections.emptyList();
          }
        }
      }
    }
    return matches;
  }

  /**
   * Compares the name of the medium and its alt text with the pattern and returns an
   * eventually occurring match.
   *
   * @param pattern        the pattern from the actual clause
   * @param clause         the actual clause
   * @param medium The medium to search for pattern
   * @param matches        the list of matches
   * @return {@code true} if there was a match found
   */
  protected boolean findMatches(
          final Pattern pattern,
          final PatternClause clause,
          final T medium,
          final List<AttributeMatch> matches) {
    boolean match = false;

    // Both fields are tested without short-circuiting, so the element name and the alt text can
    // each add their own match for the same clause.
    if (addMatch(pattern, clause, medium.getElementName(), "medium", matches)) {
      match = true;
    }

    if (addMatch(pattern, clause, medium.getAltText(), "alt", matches)) {
      match = true;
    }

    return match;
  }

  /**
   * Holds one listener per language. Entries are created on first access and are not removed in
   * the shown code.
   */
  final HashMap<Language, MediumValueListener> _wrappers = new HashMap<Language, MediumValueListener>();

  private T getWrapper(final Language language) {
    MediumValueListener listener = _wrappers.get(language);
    if (listener == null) {
      // The wrapper starts as a new empty medium, which the listener's constructor casts to
      // ValueChangeNotifier; getEmpty must therefore return a notifier.
      listener = new MediumValueListener(language, getEmpty(language));
      _wrappers.put(language, listener);
    }
    return listener.getWrapper();
  }

  private final class MediumValueListener implements ValueChangeListener {

    private final T _wrapper;
    private final Language _language;
    /**
     * While this flag is set, valueChanged ignores events, so change events the wrapper raises
     * while refresh copies the stored value into it are not written back.
     */
    private final AtomicBoolean _refreshing;

    /**
     * The listener registers itself on the wrapper here, so every later change to the wrapper
     * reaches valueChanged.
     */
    MediumValueListener(final Language language, final T wrapper) {
      _wrapper = wrapper;
      _language = language;
      _refreshing = new AtomicBoolean();

      ((ValueChangeNotifier) wrapper).addChangeListener(this);
    }

    public T getWrapper() {
      // Every access refreshes the wrapper first, so the caller sees the current stored value for
      // that language.
      refresh();
      return _wrapper;
    }

    @Override
    public void valueChanged(final ValueChangeEvent event) {
      if (!_refreshing.get()) {
        // Edits made to the wrapper are copied into the stored medium for the same language.
        copy(_wrapper, superGet(_language));
      }
    }

    public void refresh() {
      _refreshing.set(true);
      copy(superGet(_language), _wrapper);
      _refreshing.set(false);
    }

  }


  // helper methods

  protected static Media loadMedium(AbstractEditorValue<?> editorValue, String mediaStoreId, String remote) {
    // For an id made of MEDIA_REF_PREFIX followed by "logo", the media store leaf with uid "logo"
    // is loaded; a null id or one without the prefix gives null.
    if (mediaStoreId != null && mediaStoreId.startsWith(BinaryMedium.MEDIA_REF_PREFIX)) {
      return (Media) loadMediaStoreElement(editorValue,
              mediaStoreId.substring(BinaryMedium.MEDIA_REF_PREFIX.length()), IDProvider.UidType.MEDIASTORE_LEAF, remote);
    }
    return null;
  }

  protected static void loadMediaStoreElement(AbstractEditorValue<?> editorValue, BinaryMedium medium) throws AccessDeniedException {
    String name = medium.getElementName();
    String remote = medium.getRemoteName();

    // A medium without a type has nothing to resolve.
    if (medium.getType() == null) {
      return;
    }
    switch (medium.getType()) {
      case FOLDER:
        // The prefix length is cut off the name without checking it, so the name must be non-null
        // and start with the prefix that matches its type.
        MediaFolder folder = (MediaFolder) loadMediaStoreElement(editorValue,
                name.substring(BinaryMedium.MEDIA_FOLDER_REF_PREFIX.length()), IDProvider.UidType.MEDIASTORE_FOLDER, remote);
        if (folder != null) {
          // An element that is not found leaves the medium's current folder, or medium in the
          // MEDIUM case, unchanged.
          medium.setFolder(folder);
        }
        break;
      case MEDIUM:
        Media aMedium = (Media) loadMediaStoreElement(editorValue,
                name.substring(BinaryMedium.MEDIA_REF_PREFIX.length()), IDProvider.UidType.MEDIASTORE_LEAF, remote);
        if (aMedium != null) {
          medium.setMedium(aMedium);
        }
        break;
      default:
        break;
    }
  }

  private static IDProvider loadMediaStoreElement(final AbstractEditorValue<?> editorValue, final String uid, final IDProvider.UidType uidType, final String remote) throws AccessDeniedException {
    SpecialistsBroker broker = editorValue.getBroker();

    // A non-empty remote name switches the lookup to that project's broker; if no broker is found
    // for that name, nothing is loaded.
    if (!StringUtil.isEmpty(remote)) {
      broker = editorValue.getBroker().requireSpecialist(BrokerAgent.TYPE).getBroker(remote);
      if (broker == null) {
        return null;
      }
    }

    final StoreElementAgent agent = broker.requireSpecialist(StoreElementAgent.TYPE);
    try {
      // The editor value's release flag is passed through to the load.
      return agent.loadStoreElement(uid, uidType, editorValue.isRelease());
    } catch (final de.galbevo.firstspirit.store.access.AccessDeniedException e) {
      // The store's checked denial is rethrown as this class's unchecked exception, with a message
      // key and the original exception's cause.
      throw new AbstractMediumEditorValue.AccessDeniedException("fs-resource.fs.client.access.editor_AccessingMediumDenied", e.getCause());
    }
  }

  /**
   * Being unchecked, it can pass through parseValue and changeReference, which do not declare it.
   */
  public static class AccessDeniedException extends UncheckedException {
    public AccessDeniedException(final String messageTitleKey, final Throwable cause) {
      super(cause, messageTitleKey);
    }
  }

  /**
   * Returns the element name (the REF value) of the medium.
   *
   * @param language The language whose value is returned
   * @return The element name of the medium for the given language
   */
  @Override
  @Deprecated
  public Object getValue(Language language) {
    // Relies on get returning a non-null medium for the language.
    return get(language).getElementName();
  }

  @Override
  public void appendIndexData(ValueIndexer indexer, Language language, boolean recursive) {
    // append the "value" (REF-Attribute-Value) for indexing
    T medium = internalGet(language);
    if (medium != null) {
      // The element name is always indexed when a medium exists. The remote name and the comment
      // are added only when they are non-empty.
      indexer.append("value", Objects.toString(medium.getElementName()));
      String remoteName = medium.getRemoteName();
      if (!StringUtil.isEmpty(remoteName)) {
        indexer.append("remote", remoteName);
      }
      if (!StringUtil.isEmpty(medium.getComment())) {
        indexer.append("comment", medium.getComment());
      }
    }
  }

}
