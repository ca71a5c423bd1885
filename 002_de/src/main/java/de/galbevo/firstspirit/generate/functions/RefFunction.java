package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.link.Reference;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.generate.AbstractGenerationContext;
import de.galbevo.firstspirit.generate.AbstractReference;
import de.galbevo.firstspirit.generate.ContentProducerReference;
import de.galbevo.firstspirit.generate.GenerateUtil;
import de.galbevo.firstspirit.generate.Linkable;
import de.galbevo.firstspirit.generate.UrlCreator;
import de.galbevo.firstspirit.parser.impl.MethodImpl;
import de.galbevo.firstspirit.parser.impl.NamedParameter;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Template method 'ref' to get references to different kinds of store elements.
 */
public class RefFunction extends MethodImpl
{
  public final static String NAME = "ref";


  /**
   * Constructs this Method.
   */
  public RefFunction()
  {
    super(NAME, -1, -1);
  }

  /**
   * {@inheritDoc}
   */
  public void addParameter(Expression param) throws ParsingError
  {
    // The first parameter is the target. A named first parameter must carry one of the seven
    // accepted target types as its name. A positional first parameter of any expression kind is
    // accepted as it is. Every parameter after the first must be named, for example
    // ref(media:"logo", abs:1).
    boolean empty = getParameters().isEmpty();

    // schon parameter der richtige typ ?
    if (empty && param instanceof NamedParameter)
    {
      // typ ueberpruefen
      NamedParameter np = (NamedParameter) param;
      String name = np.getName();
      if (!(ReferenceType.MEDIA.type().equals(name) || ReferenceType.PAGEREF.type().equals(name)
          || ReferenceType.DOCUMENTGROUP.type().equals(name) || ReferenceType.SCRIPT.type().equals(name)
          || ReferenceType.LINKTEMPLATE.type().equals(name) || ReferenceType.PAGEREFFOLDER.type().equals(name)
          || ReferenceType.MASTERTEMPLATE.type().equals(name)))
      {
        throw new ParsingError("invalid target type '" + name + '\'',
                               param.getSourceLine(), param.getSourceColumn());
      }
    }
    else if (!empty && !(param instanceof NamedParameter))
    {
      throw new ParsingError("invalid param '" + param + '\'',
                             param.getSourceLine(), param.getSourceColumn());
    }

    super.addParameter(param);
  }

  /**
   * {@inheritDoc}
   */
  public void checkSyntax() throws ParsingError
  {
    if (getParameters().isEmpty())
    {
      throw new ParsingError("missing target for 'ref(..)'", getSourceLine(), getSourceColumn());
    }
  }

  /**
   * {@inheritDoc}
   */
  public Object eval(Evaluator evaluator) throws Exception
  {
    // parameter auflisten
    final List<Expression> params = getParameters();
    // Only parameters after the first are collected, keyed by name and evaluated now. The first
    // parameter is resolved separately as the target. A repeated name keeps the last value.
    Map<String, Object> map = new HashMap<String, Object>(params.size());
    if (params.size() > 1)
    {
      for (Expression param : params.subList(1, params.size()))
      {
        if (param instanceof NamedParameter)
        {
          NamedParameter np = (NamedParameter) param;
          map.put(np.getName(), np.getExpression().eval(evaluator));
        }
      }
    }

    final Object target = getTarget((AbstractGenerationContext) evaluator, params.get(0), map);
    if (target == null)
    {
      // An unresolvable target renders as an empty string rather than failing the template.
      return "";
    }
    else
    {
      return resolveReference((AbstractGenerationContext) evaluator, target, map);
    }
  }

  /**
   * Bestimmen des Ziels.
   *
   * @param gc the generation context
   * @param expr the target expression
   * @param params the named parameters of the call
   * @return the target, or null if it cannot be determined
   * @exception Exception if evaluation fails
   */
  private Object getTarget(AbstractGenerationContext gc,
                           Expression expr,
                           Map<String, Object> params) throws Exception
  {
    if (expr instanceof NamedParameter)
    {
      // target-uid ermitteln
      NamedParameter np = (NamedParameter) expr;
      String uid = (String) np.getExpression().eval(gc);

      // welcher store
      final String type = np.getName();
      final String postfix = gc.getResolvePostfix(params);
      if (ReferenceType.MEDIA.type().equals(type))
      {
        return gc.getMediaByUid(uid, postfix, params.get("remote"));
      }
      else if (ReferenceType.PAGEREF.type().equals(type))
      {
        return gc.getSitestoreLeafByUid(PageRef.UID_TYPE,
                                        uid,
                                        postfix,
                                        params.get("remote"));
      }
      else if (ReferenceType.DOCUMENTGROUP.type().equals(type))
      {
        IDProvider leaf = gc.getSitestoreLeafByUid(DocumentGroup.UID_TYPE,
                                                   uid,
                                                   postfix,
                                                   params.get("remote"));
        // A document group uid may resolve to some other site store leaf. That case is logged and
        // yields null, just like a missing element.
        if (leaf == null)
        {
          gc.logError("cannot find " + type + ":\"" + uid + '"');
          return null;
        }
        else if (!(leaf instanceof DocumentGroup))
        {
          gc.logError("invalid target for ref(): " + type + ":\"" + uid + '"');
          return null;
        }
        else
        {
          return leaf;
        }
      }
      else if (ReferenceType.SCRIPT.type().equals(type))
      {
        return gc.getUserService().getStore(Store.Type.TEMPLATESTORE,
          gc.isRelease()).getStoreElement(uid, Script.UID_TYPE);
      }
      else if (ReferenceType.PAGEREFFOLDER.type().equals(type))
      {
        return gc.getPagefolder(uid, params);
      }
      else if (ReferenceType.LINKTEMPLATE.type().equals(type))
      {
        return gc.getLinkTemplate(uid);
      }
      else if (ReferenceType.MASTERTEMPLATE.type().equals(type))
      {
        // check for "." -> tabletemplate
        if (uid.indexOf('.') != -1)
        {
          final IDProvider tableTemplate =
            gc.getUserService().getStore(Store.Type.TEMPLATESTORE,
              gc.isRelease()).getStoreElement(uid, TableTemplate.UID_TYPE);
          if (tableTemplate != null)
          {
            return tableTemplate;
          }
        }

        return gc.getUserService().getStore(Store.Type.TEMPLATESTORE,
          gc.isRelease()).getStoreElement(uid, MasterTemplate.UID_TYPE);
      }
      else
      {
        gc.logError("invalid target for ref(): " + type + ":\"" + uid + '"');
        return null;
      }
    }
    else if (expr instanceof Constant)
    {
      Object o = ((Constant) expr).getValue();
      if (o instanceof String)
      {
        // A constant string must carry its type prefix. The prefix is parsed by resolveFromString,
        // which throws IllegalArgumentException when the prefix is unknown or nothing is found.
        return resolveFromString(gc,
                                 (String) o,
                                 gc.getResolvePostfix(params),
                                 Objects.toStringOrNull(params.get("remote")));
      }
      else
      {
        gc.logError("invalid target for ref(): '" + expr + '\'');

        return null;
      }
    }
    else
    {
      // Any other expression is evaluated, and its value is classified later by type in
      // resolveReference.
      return expr.eval(gc);
    }
  }

  /**
   * Wraps the target into the matching reference object.
   *
   * @param gc the generation context
   * @param target the target
   * @param params the named parameters of the call
   * @return Object
   * @exception Exception if the target cannot be resolved
   */
  private Object resolveReference(AbstractGenerationContext gc,
                                  Object target,
                                  Map<String, Object> params) throws Exception
  {
    final String remote;
    final Language language;
    IDProvider node;

    if (target == null)
    {
      gc.logWarning("empty target for ref()");
      return "";
    }
    else if (target instanceof IDProvider)
    {
      node = (IDProvider) target;
    }
    else if (target instanceof String)
    {
      final String refName = (String) target;
      node = resolveFromString(gc, refName, gc.getResolvePostfix(params),
        Objects.toStringOrNull(params.get("remote")));
    }
    else if (target instanceof Linkable)
    {
      return target;
    }
    else if (target instanceof BinaryMedium)
    {
      BinaryMedium binaryMedium = (BinaryMedium) target;
      if (binaryMedium.getMedium() == null)
      {
        if (binaryMedium.getElementName() == null)
        {
          gc.logError("no medium selected");
        }
        else
        {
          gc.logError("invalid reference " + binaryMedium.getElementName());
        }
        // A missing medium falls back to the context's broken-link medium. If there is none, the
        // result is an empty string.
        node = gc.getBrokenLinkMedia();
        if (node == null)
        {
          return "";
        }
      }
      else
      {
        node = binaryMedium.getMedium();
      }

      remote = binaryMedium.getRemoteName();
      language = binaryMedium.getLanguage();

      // The medium's own remote name and language go into a fresh map, and then the call
      // parameters are laid over them with putAll. So an explicit "remote" or "language" argument
      // to ref() wins over the medium's values. The caller's map is left as it was.
      if (remote != null || language != null)
      {
        // weitere parameter angegeben, kopie erzeugen
        HashMap<String, Object> newParams = new HashMap<String, Object>(params.size() + 2);
        if (remote != null)
        {
          newParams.put("remote", remote);
        }
        if (language != null)
        {
          newParams.put("language", language);
        }
        newParams.putAll(params);
        params = newParams;
      }
    }
    else if (target instanceof TargetReference)
    {
      TargetReference targetReference = (TargetReference) target;
      node = targetReference.get();
      if (node == null)
      {
        gc.logError("no target selected");
        return "";
      }
      else if (!params.containsKey("remote") && targetReference.getRemoteSymName() != null)
      {
        params.put("remote", targetReference.getRemoteSymName());
      }
    }
    else if (target instanceof ElementReference)
    {
      final ElementReference ref = (ElementReference) target;
      node = ref.get();
      if (node == null)
      {
        gc.logError("no target for ref");
        return "";
      }
      else
      {
        // A section name from the reference always overwrites any "section" argument. The remote
        // name is added only when none was given.
        if (ref.getSectionName() != null)
        {
          params.put("section", ref.getSectionName());
        }
        if (!params.containsKey("remote") && ref.getRemote() != null)
        {
          params.put("remote", ref.getRemote());
        }
      }
    }
    else
    {
      gc.logError("invalid target type for 'ref()': " + target + ", " + target.getClass());

      return "";
    }

    // suffix ermitteln
    String postfix = gc.getResolvePostfix(params);
    if (postfix.length() > 0)
    {
      final IDProvider newTarget = node.getStore().getStoreElement(node.getUid()
          + postfix, node.getUidType());
      if (newTarget != null)
      {
        node = newTarget;
      }
    }
    if (node instanceof Media)
    {
      return new MediaReference(gc, (Media) node, params);
    }
    else if (node instanceof Script || node instanceof LinkTemplate
        || node instanceof Template)
    {
      /*
       * Ein Script, Linktemplate oder Content - Template wird nicht
       * ausgewertet, sondern nur von anderen Aufrufen verwendet.
       */
      return node;
    }
    else if (node instanceof SiteStoreFolder)
    {
      return new SiteStoreFolderReference(gc, (SiteStoreFolder) node, params);
    }
    else
    {
      // Every other node is cast to ContentProducer. A node that is none of the kinds above would
      // throw ClassCastException here.
      return new ContentProducerReference(gc, (ContentProducer) node, params);
    }
  }

  /**
   * Resolve a arbitrary string.
   * 
   * @param gc the generation context
   * @param refName the reference string, prefixed with its type
   * @param postfix the postfix appended to the uid
   * @param remoteName the remote project name, or null for the local project
   * @return the referenced element
   * @throws IllegalArgumentException if the string does not contain a valid definition or if the
   * refered item cannot be found.
   */
  private IDProvider resolveFromString(AbstractGenerationContext gc, String refName,
                                       String postfix, String remoteName)
  {
    final String uid;
    final Store.Type store;
    final IDProvider.UidType uidType;

    // erstmal testen, ob ein typ angegeben ist
    if (ReferenceType.MEDIA.isTypeOf(refName))
    {
      // media
      uid = gc.getTargetName(refName.substring(6));
      uidType = Media.UID_TYPE;
      store = Store.Type.MEDIASTORE;
    }
    else if (ReferenceType.PAGEREF.isTypeOf(refName))
    {
      uid = gc.getTargetName(refName.substring(8));
      uidType = PageRef.UID_TYPE;
      store = Store.Type.SITESTORE;

    }
    else if (ReferenceType.DOCUMENTGROUP.isTypeOf(refName))
    {
      uid = gc.getTargetName(refName.substring(9));
      uidType = DocumentGroup.UID_TYPE;
      store = Store.Type.SITESTORE;

    }
    else if (ReferenceType.PAGEREFFOLDER.isTypeOf(refName))
    {
      uid = gc.getTargetName(refName.substring(11));
      uidType = PageRefFolder.UID_TYPE;
      store = Store.Type.SITESTORE;
    }
    else
    {
      throw new IllegalArgumentException("invalid ref target '" + refName + '\'');
    }

    // store uebersetzen und auslesen
    final UserService us =
        remoteName != null ? gc.getRemoteUserService(remoteName) : gc.getUserService();
    final Store st = us.getStore(store, gc.isRelease());
    // The element with the postfix appended is tried first. If it is missing and the postfix is
    // non-empty, the plain uid is tried next. For example, uid "home" with postfix "_en" looks up
    // "home_en" first and then "home".
    IDProvider node = st.getStoreElement(uid + postfix, uidType);

    // ggf. nicht mit postfix suchen
    if (node == null && postfix.length() > 0)
    {
      node = st.getStoreElement(uid, uidType);
    }

    if (node == null)
    {
      throw new IllegalArgumentException("ref target not found '" + refName + '\'');
    }
    else if (ReferenceType.DOCUMENTGROUP.isTypeOf(refName)
        && !(node instanceof DocumentGroup))
    {
      throw new IllegalArgumentException("ref target not found '" + refName + '\'');
    }
    return node;
  }


  /**
   * Wrapper for Media references.
   */
  public static final class MediaReference extends AbstractReference<Media> implements Reference<Media>
  {
    /**
     * This is the fallback metadata returned when no data exists for the requested language or
     * resolution. Its numbers are -1 and its texts null, so getWidth and the other getters return
     * -1 or null instead of failing.
     */
    private final static MediaMetaData EMPTY_MEDIA_META_DATA = new MediaMetaData(-1, -1, -1L, null, null, -1L, null, null);

    /**
     * Konstruiere die Referenz auf eine Media.
     * 
     * @param gc Der GenerationContext.
     * @param media Die Media zu der die Referenz angelegt werden soll.
     * @param params Parameter, die bei Kunstruktion uebergeben wurden.
     */
    MediaReference(AbstractGenerationContext gc, Media media, Map<String, Object> params)
    {
      super(gc, media, params);
    }

    /**
     * Get meta data of medium.
     */
    public MediaMetaData getMetaData() throws IOException
    {
      return getMetaData(GenerateUtil.getLanguage(_gc, this.getTarget().getProject(), _params));
    }

    /**
     * Get meta data of medium.
     * 
     * @param languageAbbreviation the abbreviation of the language
     */
    public MediaMetaData getMetaData(String languageAbbreviation) throws IOException
    {
      Language language = GenerateUtil.getLanguage(_gc, this.getTarget().getProject(),
          Collections.<String, Object> singletonMap("lang", languageAbbreviation));

      return getMetaData(language);
    }

    /**
     * Get meta data of medium.
     * 
     * @param language the language
     */
    public MediaMetaData getMetaData(Language language) throws IOException
    {
      final Media medium = getTarget();
      // type 1: picture
      if (medium.getType() == Media.PICTURE)
      {
        final Resolution resolution = GenerateUtil.getResolution(_gc, medium.getProject(), _params);
        final Picture pic = medium.getPicture(language);
        MediaMetaData metaData = pic != null ? pic.getPictureMetaData(resolution) : null;
        if (metaData == null)
        {
          Logging.logWarning("no picture data for '" + medium.getUid() + "' (id="
              + medium.getId() + "), language '" + language.getAbbreviation() + "', resolution '"
              + resolution.getUid() + '\'', RefFunction.class);
        }
        else
        {
          return metaData;
        }
      }
      else
      {
        final File file = medium.getFile(language);
        if (file == null)
        {
          Logging.logWarning("no data for '" + medium.getUid() + "' (id=" + medium.getId()
              + "), language '" + language.getAbbreviation() + '\'', RefFunction.class);
        }
        else
        {
          final MimeType mimeType = file.getMimeType();
          return new MediaMetaData(-1, -1, file.getSize(), file.getExtension(), medium.getRevision(), file.getCrc(), mimeType,
                  file.getEncoding());
        }
      }
      return EMPTY_MEDIA_META_DATA;
    }

    /**
     * Get picture meta data of medium for the given resolution.
     *
     * @param resolution the resolution
     */
    public MediaMetaData getMetaData(Resolution resolution) throws IOException
    {
      final Media medium = getTarget();
      final Language language = GenerateUtil.getLanguage(_gc, medium.getProject(), _params);
      final Picture pic = medium.getPicture(language);
      // This overload reads the language from the stored parameters and the resolution from its
      // argument. A missing picture logs a warning and returns the empty metadata.
      if (pic == null)
      {
        Logging.logWarning("no picture data for '" + medium.getUid() + "' (id="
            + medium.getId() + "), language '" + language.getAbbreviation() + "', resolution '"
            + resolution.getUid() + '\'', RefFunction.class);
        return EMPTY_MEDIA_META_DATA;
      }
      final MediaMetaData metaData = pic.getPictureMetaData(resolution);
      return metaData != null ? metaData : EMPTY_MEDIA_META_DATA;
    }

    /**
     * Get description of medium.
     */
    public String getDescription()
    {
      final Media medium = getTarget();
      final Language language = GenerateUtil.getLanguage(_gc, medium.getProject(), _params);
      // type 1: picture
      if (medium.getType() == Media.PICTURE)
      {
        final Picture pic = medium.getPicture(language);
        if (pic != null)
        {
          return pic.getDescription();
        }
      }
      else
      {
        final File file = medium.getFile(language);
        if (file != null)
        {
          return file.getDescription();
        }
      }
      return null;
    }

    /**
     * Returns the width of the previously selected image, otherwise -1.
     */
    public int getWidth() throws IOException
    {
      return this.getMetaData().getWidth();
    }

    /**
     * Returns the height of the previously selected image, otherwise -1.
     */
    public int getHeight() throws IOException
    {
      return this.getMetaData().getHeight();
    }

    /**
     * Returns the file size of the medium.
     */
    public long getSize() throws IOException
    {
      return this.getMetaData().getSize();
    }

    /**
     * Returns the crc of the medium.
     */
    public long getCrc() throws IOException
    {
      return this.getMetaData().getCrc();
    }

    /**
     * Returns the extension of the medium.
     */
    public String getExtension() throws IOException
    {
      return this.getMetaData().getExtension();
    }

    /**
     * Returns the mime-type
     */
    public MimeType getMimeType() throws IOException
    {
      return this.getMetaData().getMimeType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String _getUrl(Map<String, Object> params) throws IOException
    {
      final Media media = this.getTarget();

      final Language language = GenerateUtil.getLanguage(_gc, media.getProject(), params);
      final Resolution resolution = GenerateUtil.getResolution(_gc, media.getProject(), params);
      final int mode = GenerateUtil.getAbs(params, _gc.getProject().generateAbsoluteLinks());
      final UrlCreator urlCreator = _gc.getUrlCreator(
          Objects.toStringOrNull(params.get("remote")));

      return urlCreator.getUrl(media, language, resolution, mode);
    }

    /**
     * Returne das Picture zum Media-Objekt in aktueller Sprache.
     */
    public Picture getPicture()
    {
      return getNode().getPicture(GenerateUtil.getLanguage(_gc, this.getTarget().getProject(), _params));
    }

    /**
     * Returne das Picture zum Media-Objekt in einer bestimmten Sprache.
     */
    public Picture getPicture(String language)
    {
      return getNode().getPicture(getTarget().getProject().getLanguage(language));
    }

    /**
     * Returns the width of the previously selected image, otherwise -1.
     */
    public int getWidth(String resolution) throws IOException
    {
      return this.getMetaData(GenerateUtil.getResolution(_gc, getProject(), resolution)).getWidth();
    }

    /**
     * Returns the height of the previously selected image, otherwise -1.
     */
    public int getHeight(String resolution) throws IOException
    {
      return this.getMetaData(GenerateUtil.getResolution(_gc, getProject(), resolution)).getHeight();
    }

    /**
     * Returns the extension of the medium.
     */
    public String getExtension(String resolution) throws IOException
    {
      return this.getMetaData(GenerateUtil.getResolution(_gc, getProject(), resolution)).getExtension();
    }

    /**
     * Returns the file size of the medium.
     */
    public long getSize(String resolution) throws IOException
    {
      return this.getMetaData(GenerateUtil.getResolution(_gc, getProject(), resolution)).getSize();
    }

    /**
     * This is narrowed to Media, so callers get the medium without a cast.
     */
    @Override
    final public Media getTarget()
    {
      return this.getNode();
    }
  }


  /**
   * Wrapper for SiteStore Folders. This reference only provides access to
   * the start node.
   * 
   * @since 4.2.34
   */
  public static final class SiteStoreFolderReference extends AbstractReference<SiteStoreFolder>
  {
    /**
     * Both fields are filled lazily on first use and then reused. A folder without a start node
     * leaves them null and is looked up again on each call.
     */
    private ContentProducer _startNode;
    private ContentProducerReference _ref;

    /**
     * Create an instance of this SiteStoreFolderReference
     * 
     * @param gc The GenerationContext
     * @param pagefolder The referenced SiteStoreFolder.
     * @param params The ref() parameters that were provided during construction of this reference
     */
    public SiteStoreFolderReference(AbstractGenerationContext gc, SiteStoreFolder pagefolder,
                                    Map<String, Object> params)
    {
      super(gc, pagefolder, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @ApiDoc(comment = "Start node link.", since = "4.2.34")
    public String getUrl() throws IOException
    {
      // Unlike getStartNodeUrl, this asks the context for the folder target that matches the
      // parameters, which is not necessarily the start node. It works on a copy, so the stored
      // parameters are never changed.
      return _getUrl(new HashMap<String, Object>(getParams()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @ApiDoc(comment = "Start node link.", since = "4.2.34")
    public String getUrl(Map<String, Object> params) throws IOException
    {
      // The call parameters override the stored ones, key by key.
      HashMap<String, Object> map = new HashMap<String, Object>(getParams());
      map.putAll(params);

      return _getUrl(map);
    }

    /**
     * Retrieves the url of the target of this folder that matches the given parameters.
     * 
     * @param params The parameters.
     * @return The url or an empty string.
     * @throws IOException if the url cannot be generated for some reason.
     * @since 4.2.34
     */
    private String _getUrl(HashMap<String, Object> params) throws IOException
    {
      ContentProducer cp = this._gc.getTargetForPagefolder(this.getNode(), params);
      if (cp == null)
      {
        this._gc.logError("no matching target found for url");
        return "";
      }

      // Checked exceptions other than IOException are wrapped in RuntimeException, so the method
      // can keep its IOException-only signature.
      try
      {
        return this._gc.resolveReference(Collections.singletonList(cp), params);
      }
      catch (IOException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    /**
     * #getStartNodeUrl returns the url of the start node.
     * 
     * @return the StartNodeUrl, or an empty string if the url could not be resolved.
     * @throws IOException if the url cannot be generated for some reason.
     * @since 4.2.34
     */
    @ApiDoc(comment = "Returns the url of the start node.", since = "4.2.34")
    public String getStartNodeUrl() throws IOException
    {
      // This goes through the superclass URL handling, which ends in the _getUrl(Map) override
      // below and so points at the start node.
      return super.getUrl();
    }

    /**
     * #getStartNodeUrl returns the url of the start node.
     * 
     * @return the StartNodeUrl, or an empty string if the url could not be resolved.
     * @param params optional parameters
     * @throws IOException if the url cannot be generated for some reason.
     * @since 4.2.34
     */
    @ApiDoc(comment = "Returns the url of the start node.", since = "4.2.34")
    public String getStartNodeUrl(final Map<String, Object> params) throws IOException
    {
      return super.getUrl(params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String _getUrl(Map<String, Object> params) throws IOException
    {
      final ContentProducerReference ref = this.getRef();
      if (ref == null)
      {
        return "";
      }

      // If the folder has no start node, getRef() returns null. The URL is then an empty string.
      return ref.getUrl(params);
    }

    /**
     * #getExtension is currently unsupported for site store folders therefore it
     * throws an UnsupportedOperationException.
     * 
     * @throws UnsupportedOperationException
     * @since 4.2.34
     */
    @Override
    @ApiDoc(comment = "Not (yet) supported for site store folders.", since = "4.2.34")
    public String getExtension()
    {
      throw new UnsupportedOperationException("'url' not supported for site store folder");
    }

    /**
     * #getStartNode get the start node of this folder or null of no start node is defined for this folder.
     * 
     * @return the start node
     * @since 4.2.34
     */
    @ApiDoc(comment = "Get the start node of this folder - may return 'null' if no start node is defined for this folder.",
        since = "4.2.34")
    public ContentProducer getStartNode()
    {
      if (this._startNode == null)
      {
        StartNode sn = this.getNode().findStartNode();
        if (sn == null)
        {
          this._gc.logError("cannot find start node in pagefolder '" + this.getNode().getUid() + '\'');

          return null;
        }

        // The cast assumes every start node is also a ContentProducer.
        this._startNode = (ContentProducer) sn;
      }

      return this._startNode;
    }

    /**
     * #getStartNodeId get the start node id of this folder or null of no start node is defined for this folder.
     * 
     * @return the start node id as long of null if there is no start node for this folder
     * @since 4.2.34
     */
    @ApiDoc(comment = "Get the id of the start node of this folder - may return 'null' if no start node is defined for this folder.",
        since = "4.2.34")
    public Long getStartNodeId()
    {
      final ContentProducer startNode = getStartNode();
      return startNode != null ? startNode.getLongID() : null;
    }

    /**
     * Returns a ContentProducerReference to the start node of this pagefolder.
     * 
     * @return The ContentProducerReference.
     */
    private ContentProducerReference getRef()
    {
      if (this._ref == null)
      {
        final ContentProducer leaf = this.getStartNode();
        if (leaf == null)
        {
          return null;
        }

        this._ref = new ContentProducerReference(_gc, leaf, this._params);
      }

      return this._ref;
    }

    /**
     * Retrieves the url of the start node of this folder.
     * 
     * @return The url, or the string representation of the superclass on error.
     */
    @Override
    public String toString()
    {
      try
      {
        // toString renders the start node URL. If an IOException occurs, it falls back to the
        // superclass representation.
        return this.getStartNodeUrl();
      }
      catch (IOException e)
      {
        return super.toString();
      }
    }
  }
}
