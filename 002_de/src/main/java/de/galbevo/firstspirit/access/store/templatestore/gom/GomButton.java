/*
 * Defines a form button that runs an Executable when clicked or when something is dropped on it.
 * Each handler is either a "script:" uid looked up in the template store or a "class:" name
 * resolved through the ModuleAgent. validate() checks the handler references, the icon and any
 * "#field." parameters against the project and form. At runtime params() builds the executable's
 * argument map from fixed texts and live form fields. The drop-type list becomes transfer types
 * and a transfer constraint, but only when an onDrop handler is set.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.Default;
import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.InheritAnnotations;
import de.galbevo.common.Mandatory;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ModuleAgent;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.base.store.StoreElementType;
import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.common.FsResourceImpl;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.generate.TransferConstraint;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Display button on form.
 * 
 * <p><b>Attributes:</b>
 * <ul>
 *   <li><code>icon</code><ul>
 *        <li><code>info</code> FS resource icon info</li>
 *        <li><code>question</code> FS resource icon question</li>
 *        <li><code>media:{uid}</code> media identified by uid</li>
 *        <li><code>fs:{enum-key}</code> FS resource icon</li>
 *       </ul></li>
 *  <li><code>style</code><ul>
 *        <li><code>button</code> L&F-Button</li>
 *        <li><code>link</code> link</li>
 *        <li><code>firstspirit</code> FirstSpirit-Icon (must be combined with a picture)</li>
 *      </ul></li>
 *  <li><code>alwaysEnabled</code> if <code>YES</code> this button won't be disabled when the form field is</li>
 * </ul>
 * 
 * <p><b>Elements:</b>
 * <ul>
 *   <li><code>PARAM</code> parameter for script, name value pair</li>
 * </ul>
 * 
 * <p><b>Parameter values:</b><br>
 * <ul>
 *   <li>script parameters and values are available in the method <code>execute</code> ({@link Executable#execute(java.util.Map)}</li>
 *   <li><code>#field.&lt;name&gt;</code> reference fo field with the given name</li>
 *   <li>any other value is passed as fixed value</li>
 * </ul>
 * 
 * @since 4.2.426
 */
@GomDoc(description = "Displays a label.", since = "4.2.426")
public class GomButton extends AbstractGomFormElement implements GomTransferReceiver, GomTransferHandling {
  private static final long serialVersionUID = 0;
  /**
   * Class passed as the category to every Logging call in this class.
   */
  private static final Class<?> LOGGER = GomButton.class;

  /**
   * Prefix marking a PARAM text as a form field reference, with the rest of the text as the field
   * name: '#field.st_text' names field 'st_text'. Texts without it are fixed values.
   */
  public static final String FIELD_PARAM = "#field.";
  /**
   * Icon prefix; the text after it is a media uid that validate() looks up in the media store.
   */
  public static final String PREFIX_MEDIA = "media:";
  /**
   * Icon prefix; the rest is upper-cased and must name a constant of FsResourceImpl.ICON.
   */
  public static final String PREFIX_FS = "fs:";
  /**
   * Handler prefix for onClick/onDrop; the text after it is a template store script uid.
   */
  public static final String PREFIX_SCRIPT = "script:";
  /**
   * Handler prefix for onClick/onDrop; the text after it is a class name resolved through the
   * ModuleAgent.
   */
  public static final String PREFIX_CLASS = "class:";
  public static final String TAG = "FS_BUTTON";

  @GomDoc(description = "Button style", since = "4.2.426")
  public enum ButtonStyle {
    @GomDoc(description = "Default L&F-Button style", since = "4.2.426") BUTTON,
    @GomDoc(description = "Link style", since = "4.2.426") LINK,
    @GomDoc(description = "Firstspirit style (must be combined with a transparent png or gif in size )", since = "4.2.426") FIRSTSPIRIT
  }

  @GomDoc(description = "Predefined drop types", since = "4.2.426")
  public enum DropType {
    @GomDoc(description = "Drop type html text", since = "4.2.426") TEXT_HTML,
    @GomDoc(description = "Drop type plain text", since = "4.2.426") TEXT_PLAIN,
    @GomDoc(description = "Drop type all text", since = "4.2.465") TEXT_ALL,
    @GomDoc(description = "Drop type external file-based data", since = "4.2.426") EXTERNAL,
    @GomDoc(description = "Drop type arbitrary firstspirit node", since = "4.2.426") NODE,
    @GomDoc(description = "Drop type pagestore folder node", since = "4.2.426") PAGEFOLDER,
    @GomDoc(description = "Drop type page node", since = "4.2.426") PAGE,
    @GomDoc(description = "Drop type body node", since = "4.2.426") BODY,
    @GomDoc(description = "Drop type section node", since = "4.2.426") SECTION,
    @GomDoc(description = "Drop type sitestore folder node", since = "4.2.426") SITESTOREFOLDER,
    @GomDoc(description = "Drop type page reference node", since = "4.2.426") PAGEREF,
    @GomDoc(description = "Drop type document group node", since = "4.2.426") DOCGROUP,
    @GomDoc(description = "Drop type mediastore folder node", since = "4.2.426") MEDIAFOLDER,
    @GomDoc(description = "Drop type media node", since = "4.2.426") @Deprecated MEDIA,
    @GomDoc(description = "Drop type media node of type picture", since = "4.2.426") PICTURE,
    @GomDoc(description = "Drop type media node of type file", since = "4.2.426") FILE,
    @GomDoc(description = "Drop type dataset node", since = "4.2.426") DATASET
  }

  /**
   * Stays null unless set; alwaysEnabled() treats null like NO.
   */
  private YesNo _alwaysEnabled;
  /**
   * validate() requires at least one of the two handlers, and a null onDrop makes both transfer
   * methods return null.
   */
  private GomButtonScriptReference _onClick;
  private GomButtonScriptReference _onDrop;
  /**
   * Null means not set; getStyleNotNull() maps that to BUTTON.
   */
  private ButtonStyle _style;
  private String _icon;
  /**
   * Created lazily by getParams(); the other methods read the field directly and treat null as
   * having no parameters.
   */
  private GomParams _params;
  /**
   * Created lazily by getDropTypes(), so the transfer methods always get a list, possibly empty.
   */
  private GomDropTypes _dropTypes;

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  /**
   * <code>script:[script uid]</code> or <code>class:[full qualified class name]</code>
   * @return script reference
   */
  @GomDoc(description = "Script source for click handling, either 'script:[script uid]' or 'class:[full qualified class name]'", since = "4.2.426")
  public GomButtonScriptReference getOnClick() {
    return _onClick;
  }

  /**
   * @see #getOnClick()
   */
  public void setOnClick(final GomButtonScriptReference value) {
    this._onClick = value;
  }

  /**
   * <code>script:[script uid]</code> or <code>class:[full qualified class name]</code>
   * @return script reference
   */
  @GomDoc(description = "Script source for drop handling, either 'script:[script uid]' or 'class:[full qualified class name]'", since = "4.2.426")
  public GomButtonScriptReference getOnDrop() {
    return _onDrop;
  }

  /**
   * @see #getOnDrop()
   */
  public void setOnDrop(final GomButtonScriptReference value) {
    _onDrop = value;
  }

  /**
   * Button icon
   * @return icon key see {@link #PREFIX_MEDIA}, {@link #PREFIX_FS}, or "info", "question"
   */
  @GomDoc(description = "Icon, either 'info', 'question', or 'media:[uid]", since = "4.2.426")
  public String getIcon() {
    return _icon;
  }

  public void setIcon(final String value) {
    _icon = value;
  }

  /**
   * Button style
   * @return button, link, firstspirit
   * @see GomButton.ButtonStyle
   */
  @GomDoc(description = "Button style, default is 'button'", since = "4.2.426")
  @Default("button")
  public ButtonStyle getStyle() {
    return _style;
  }

  public void setStyle(final ButtonStyle value) {
    _style = value;
  }

  /**
   * Always enabled?
   * @return if <code>YES</code> this button won't be disabled when the form is
   */
  @GomDoc(description = "Is the button always enabled or is the form enabled state used", since = "4.2.426")
  @Default("NO")
  public YesNo getAlwaysEnabled() {
    return _alwaysEnabled;
  }

  /**
   * @see #getAlwaysEnabled()
   */
  public void setAlwaysEnabled(final YesNo value) {
    _alwaysEnabled = value;
  }

  @GomDoc(description = "Parameters for the executable", since = "4.2.426")
  public GomParams getParams() {
    // Lazy creation lets callers add entries to the returned list without a null check.
    if (_params == null) {
      _params = new GomParams();
    }
    return _params;
  }

  @GomDoc(description = "Allowed drop types", since = "4.2.426")
  public GomDropTypes getDropTypes() {
    if (_dropTypes == null) {
      _dropTypes = new GomDropTypes();
    }
    return _dropTypes;
  }

  /**
   * Does nothing, button is always allows to be empty
   * @return <code>YES</code>
   */
  @Override
  @InheritAnnotations
  @Deprecated
  public YesNo getAllowEmpty() {
    // Returns YES whatever was set, so the empty check never applies to a button.
    return YesNo.YES;
  }

  /**
   * Does nothing, button is always allows to be empty
   * @param allowEmpty ignored parameter
   */
  @Override
  @Deprecated
  public void setAllowEmpty(final YesNo allowEmpty) {
    // The argument is discarded and YES is passed to the parent instead, keeping the stored value
    // consistent with getAllowEmpty().
    super.setAllowEmpty(YesNo.YES);
  }

  @Override
  @HideJavaDoc
  public Relevancy getSearchRelevancy() {
    // Reported as NONE regardless of configuration.
    return Relevancy.NONE;
  }

  @Override
  public void validate(final Context context) throws GomValidationError {
    // Parent checks run first; every check below throws on its first failure, so one call reports
    // at most one error.
    super.validate(context);

    // Either handler alone is enough; only a button with neither is rejected.
    if (_onClick == null && _onDrop == null) {
      throw new GomValidationError("The parameter 'onClick' or 'onDrop' must be set.", this, null);
    }

    // Both references go through the same check, which skips a null reference.
    checkScript(context, "onClick", _onClick);
    checkScript(context, "onDrop", _onDrop);

    if (_icon != null) {
      // Three icon forms are accepted: a media uid, an FS resource key, or the literal 'info' or
      // 'question'; anything else is rejected. A null icon is not checked.
      if (_icon.startsWith(PREFIX_MEDIA)) {
        final String mediaUid = _icon.substring(PREFIX_MEDIA.length());
        final Store mediastore = context.getUserService().getStore(Store.Type.MEDIASTORE, false);
        // Only existence is checked here; any media element with that uid passes.
        final StoreElement mediaElement = mediastore.getStoreElement(mediaUid, Media.UID_TYPE);
        if (null == mediaElement) {
          throw new GomValidationError("Invalid media uid '" + mediaUid + '\'', this, getAttributeValuePattern("icon", mediaUid));
        }
      } else if (_icon.startsWith(PREFIX_FS)) {
        final String fsKey = _icon.substring(PREFIX_FS.length());
        try {
          // Upper-casing with Locale.ENGLISH avoids locale-specific case rules, so 'fs:info' is
          // looked up as INFO under any default locale. valueOf throws IllegalArgumentException
          // for an unknown name, which becomes the validation error.
          FsResourceImpl.ICON.valueOf(fsKey.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
          throw new GomValidationError("Invalid fs-resource icon key '" + fsKey + "' - see FsResource.ICON for valid keys", this, getAttributeValuePattern("icon", fsKey));
        }
      } else if (!"info".equals(_icon) && !"question".equals(_icon)) {
        throw new GomValidationError("Unsupported value for 'icon', valid values are 'info', 'question', and 'media:[uid]'", this, getAttributeValuePattern("icon", _icon));
      }
    }

    // Only '#field.' parameters are checked: their field name must match an editor of the form
    // provider. Fixed values pass unchecked, and a null _params means nothing to check.
    if (_params != null) {
      for (GomParamImpl param : _params) {
        final String value = param.getText();
        if (value != null && value.startsWith(FIELD_PARAM)) {
          final String fieldName = value.substring(FIELD_PARAM.length());
          if (context.getProvider().findEditor(fieldName) == null) {
            // The location pattern captures the whole PARAM text between its tags, so the error
            // points at the element body rather than an attribute; the button name is added as
            // context.
            final GomValidationError error = new GomValidationError("Invalid field name '" + value + '\'', param, ".*>(" + Pattern.quote(value) + ")</");
            error.putContext("name", getName());
            throw error;
          }
        }
      }
    }
  }

  /**
   * Builds a regex locating an attribute assignment in the template source, with group 1 capturing
   * the value. For type 'onClick' and value 'script:x' it matches onClick="script:x" or onClick =
   * 'script:x', with spaces allowed around '='. Both parts are quoted, so regex characters in them
   * match literally.
   */
  private String getAttributeValuePattern(final String type, final String value) {
    return "\\b" + Pattern.quote(type) + " *= *[\"'](" + Pattern.quote(value) + ")[\"']";
  }

  /**
   * Validates one handler reference by prefix: a 'script:' uid must resolve to a Script in the
   * template store, and a 'class:' name must resolve to an Executable type. Any other form is
   * rejected, while a null reference passes.
   */
  private void checkScript(final Context context, final String type, final GomButtonScriptReference reference) {
    if (reference != null) {
      final String value = reference.toString();
      if (value.startsWith(PREFIX_SCRIPT)) {
        final String scriptUid = value.substring(PREFIX_SCRIPT.length());
        final Store templatestore = context.getUserService().getStore(Store.Type.TEMPLATESTORE, false);
        final StoreElement scriptElement = templatestore.getStoreElement(scriptUid, Script.UID_TYPE);
        // instanceof also rejects a null result, so a missing uid and an element of another kind
        // give the same error.
        if (!(scriptElement instanceof Script)) {
          throw new GomValidationError("Invalid script uid '" + scriptUid + '\'', this, getAttributeValuePattern(type, value));
        }
      } else if (value.startsWith(PREFIX_CLASS)) {
        final String className = value.substring(PREFIX_CLASS.length());
        final ModuleAgent moduleAgent = UserServiceDelegatingSpecialistsBroker.from(context.getUserService()).requireSpecialist(ModuleAgent.TYPE);
        try {
          // Only getTypeForName is consulted here, while resolveExecutable also falls back to the
          // module class loader when it returns null.
          Class<? extends Executable> exec = moduleAgent.getTypeForName(className, Executable.class);
          if (exec == null) {
            throw new GomValidationError("Executable '" + className + "' not found!", this, getAttributeValuePattern(type, value));
          }
        }
        // a class that cannot be linked is only logged, not reported as invalid
        catch (LinkageError linkageError) {
          Logging.logInfo("couldn't link class " + className + ": " + linkageError, LOGGER);
        }
      } else {
        throw new GomValidationError("The parameter '" + type + "' must be either set to 'script:[uid]' or 'class:[full qualified class name]'.", this, getAttributeValuePattern(type, value));
      }
    }
  }

  @Override
  public TransferConstraint getTransferConstraints(final SpecialistsBroker broker) {
    // Without a drop handler, and likewise with an empty drop list below, no constraint is built
    // and null is returned.
    if (getOnDrop() == null) {
      return null;
    }
    GomDropTypes types = getDropTypes();
    if (!types.isEmpty()) {
      TransferConstraint.TransferConstraintBuilder builder = TransferConstraint.builder();
      // Pictures and files start disallowed and are switched on only by MEDIA, PICTURE or FILE
      // entries, so a list without media types blocks both.
      builder.allowPictures(false);
      builder.allowFiles(false);
      for (DropMimeType type : types) {
        // MIME entries add nothing to the constraint; they only count in getTransferTypes.
        if (type instanceof GomDropType) {
          DropType dropType = ((GomDropType) type).getValue();
          switch (dropType) {
            // TEXT_HTML sets no flag, while TEXT_ALL and TEXT_PLAIN both enable plain text only.
            case TEXT_HTML:
              break;
            case TEXT_ALL:
            case TEXT_PLAIN:
              builder.allowTextPlain(true);
              break;
            case EXTERNAL:
              builder.allowUpload(true);
              break;
            // NODE accepts any element, so the partly built constraint is dropped and null is
            // returned at once, whatever entries follow.
            case NODE:
              return null;
            // Each store node entry adds its element type and its store type. For [PAGE, PICTURE]
            // the result allows PS_PAGE and MS_MEDIA in the PAGE and MEDIA stores, with pictures
            // enabled and files still disabled.
            case PAGEFOLDER:
              builder.addElementTypeAllow(StoreElementType.PS_FOLDER);
              builder.addStoreType(StoreType.PAGE);
              break;
            case PAGE:
              builder.addElementTypeAllow(StoreElementType.PS_PAGE);
              builder.addStoreType(StoreType.PAGE);
              break;
            case BODY:
              builder.addElementTypeAllow(StoreElementType.PS_BODY);
              builder.addStoreType(StoreType.PAGE);
              break;
            case SECTION:
              builder.addElementTypeAllow(StoreElementType.PS_SECTION);
              builder.addStoreType(StoreType.PAGE);
              break;
            case SITESTOREFOLDER:
              builder.addElementTypeAllow(StoreElementType.SS_FOLDER);
              builder.addStoreType(StoreType.SITE);
              break;
            case PAGEREF:
              builder.addElementTypeAllow(StoreElementType.SS_PAGE);
              builder.addStoreType(StoreType.SITE);
              break;
            case DOCGROUP:
              builder.addElementTypeAllow(StoreElementType.SS_GROUP);
              builder.addStoreType(StoreType.SITE);
              break;
            case MEDIAFOLDER:
              builder.addElementTypeAllow(StoreElementType.MS_FOLDER);
              builder.addStoreType(StoreType.MEDIA);
              break;
            case MEDIA:
              builder.addElementTypeAllow(StoreElementType.MS_MEDIA);
              builder.addStoreType(StoreType.MEDIA);
              builder.allowPictures(true);
              builder.allowFiles(true);
              break;
            // PICTURE and FILE share the MS_MEDIA element type and are told apart only by the
            // picture and file flags; MEDIA sets both.
            case PICTURE:
              builder.addElementTypeAllow(StoreElementType.MS_MEDIA);
              builder.addStoreType(StoreType.MEDIA);
              builder.allowPictures(true);
              break;
            case FILE:
              builder.addElementTypeAllow(StoreElementType.MS_MEDIA);
              builder.addStoreType(StoreType.MEDIA);
              builder.allowFiles(true);
              break;
            case DATASET:
              builder.addElementTypeAllow(StoreElementType.CS_DATASET);
              builder.addStoreType(StoreType.CONTENT);
              break;
          }
        }
      }
      return builder.create();
    }
    return null;
  }

  @Override
  public List<TransferType<?>> getTransferTypes(final SpecialistsBroker broker) {
    // Returns null with no drop handler or an empty list; otherwise a list with one TransferType
    // per entry that could be resolved.
    if (getOnDrop() == null) {
      return null;
    }
    GomDropTypes types = getDropTypes();
    if (!types.isEmpty()) {
      TransferAgent agent = broker.requireSpecialist(TransferAgent.TYPE);
      // MIME class names are loaded through the module's class loader when a ModuleAgent is
      // available; otherwise this class's own loader is used.
      ClassLoader loader = this.getClass().getClassLoader(); // default
      ModuleAgent moduleAgent = broker.requestSpecialist(ModuleAgent.TYPE);
      if (moduleAgent != null) {
        loader = moduleAgent.getClassLoader();
      } else {
        Logging.logDebug("ModuleAgent is <null>, using class loader " + loader, LOGGER);
      }
      List<TransferType<?>> result = new ArrayList<TransferType<?>>();
      for (DropMimeType type : types) {
        if (type instanceof GomDropMimeType) {
          try {
            final String mimeType = ((GomDropMimeType) type).getType();
            // A class that cannot be loaded, or a runtime failure in the agent, is logged and the
            // entry skipped, so the result can be shorter than the drop list or even empty.
            final Class<?> classname = loader.loadClass(((GomDropMimeType) type).getClassname());
            result.add(agent.getType(mimeType, classname));
          } catch (ClassNotFoundException e) {
            Logging.logWarning(e.toString(), e, LOGGER);
          } catch (RuntimeException e) {
            Logging.logError(e.toString(), e, LOGGER);
          }
        } else if (type instanceof GomDropType) {
          // Predefined types are mapped one to one through getTransferType.
          result.add(getTransferType(agent, ((GomDropType) type).getValue()));
        }
      }
      return result;
    }
    return null;
  }

  /**
   * Maps a predefined drop type to the agent's transfer type. Text and external types use
   * dedicated agent methods, PICTURE and FILE use getMediaType, and node types use getType with
   * their element interface; NODE uses the general IDProvider type.
   */
  public TransferType<?> getTransferType(final TransferAgent agent, final DropType value) {
    switch (value) {
      case TEXT_ALL:
        return agent.getAllTextsType();
      case TEXT_HTML:
        return agent.getHtmlTextType();
      case TEXT_PLAIN:
        return agent.getPlainTextType();
      case NODE:
        return agent.getType(IDProvider.class);
      case EXTERNAL:
        return agent.getExternalType();
      case PAGEFOLDER:
        return agent.getType(PageFolder.class);
      case PAGE:
        return agent.getType(Page.class);
      case BODY:
        return agent.getType(Body.class);
      case SECTION:
        return agent.getType(Section.class);
      case SITESTOREFOLDER:
        return agent.getType(PageRefFolder.class);
      case PAGEREF:
        return agent.getType(PageRef.class);
      case DOCGROUP:
        return agent.getType(DocumentGroup.class);
      case MEDIAFOLDER:
        return agent.getType(MediaFolder.class);
      case MEDIA:
        return agent.getType(Media.class);
      case PICTURE:
        return agent.getMediaType(Picture.class);
      case FILE:
        return agent.getMediaType(File.class);
      case DATASET:
        return agent.getType(Dataset.class);
    }
    // Every current constant has a case above, so this is reached only by a constant added without
    // one. It also lets the method compile, because Java does not treat this switch as exhaustive.
    throw new IllegalArgumentException(value.toString());
  }

  public boolean alwaysEnabled() {
    // A null setting counts as NO, matching the declared default.
    return YesNo.YES == _alwaysEnabled;
  }

  /**
   * Returns a map with name-value pairs of references parameters
   * <ul>
   *   <li>Key<br>
   *     Key for parameter is parameter name of 'param'
   *   </li>
   *   <li>Value<br>
   *     Text value from 'param' after the prefix
   *   </li>
   * </ul>
   *
   * @return name-value pairs of reference parameters
   */
  public Map<String, String> referencedFields() {
    final Map<String, String> fields = new HashMap<String, String>();
    if (_params != null) {
      for (GomParamImpl param : _params) {
        final String id = param.getText();
        // Only '#field.' texts are kept, with the prefix stripped: a PARAM named 'target' with
        // text '#field.st_link' gives target -> st_link. Null texts are skipped, and for a
        // repeated name the entry put last wins.
        if (id != null && id.startsWith(FIELD_PARAM)) {
          fields.put(param.getName(), id.substring(FIELD_PARAM.length()));
        }
      }
    }
    return fields;
  }

  /**
   * Returns a map with name-value pairs of parameters with fixed values
   * <ul>
   *   <li>Key<br>
   *     Key for parameter is parameter name of 'param'
   *   </li>
   *   <li>Value<br>
   *     Text value from 'param'
   *   </li>
   * </ul>
   *
   * @return name-value pairs of fixed parameters
   */
  public Map<String, String> fixedParameters() {
    final Map<String, String> parameters = new HashMap<String, String>();
    if (_params != null) {
      for (GomParamImpl param : _params) {
        final String text = param.getText();
        // The complement of referencedFields: every non-null text without the prefix, kept as
        // written. Together the two maps cover every param that has text.
        if (text != null && !text.startsWith(FIELD_PARAM)) {
          parameters.put(param.getName(), text);
        }
      }
    }
    return parameters;
  }

  /**
   * Builds the executable's argument map: fixed texts go in as Strings, and '#field.' references
   * as the FormField read from formdata in the given language, so the script sees the live field.
   * With null formdata the references are left out and only fixed values remain.
   */
  public Map<String, Object> params(final FormData formdata, final Language language) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    if (_params != null) {
      for (GomParamImpl param : _params) {
        final String value = param.getText();
        if (value != null) {
          if (value.startsWith(FIELD_PARAM)) {
            if (formdata != null) {
              final String fieldname = value.substring(FIELD_PARAM.length());
              try {
                final FormField<?> field = formdata.get(language, fieldname);
                result.put(param.getName(), field);
              } catch (NoSuchFormFieldException e) {
                // An unknown field name is logged and its parameter omitted, so the executable
                // gets no entry rather than a null value.
                Logging.logError("invalid value '" + value + "' for parameter '" + param.getName() + '\'', LOGGER);
              }
            }
          } else {
            result.put(param.getName(), value);
          }
        }
      }
    }
    return result;
  }

  @Override
  public boolean breaks() {
    // Breaks unless noBreak is explicitly YES; a null setting breaks.
    return YesNo.YES != getNoBreak();
  }

  public Executable getClickExecutable(final SpecialistsBroker broker) {
    // Both handlers share getExecutable; the label only names the handler in log messages.
    return getExecutable(broker, _onClick, "onClick");
  }

  public Executable getDropExecutable(final SpecialistsBroker broker) {
    return getExecutable(broker, _onDrop, "onDrop");
  }

  private Executable getExecutable(final SpecialistsBroker broker, final GomButtonScriptReference reference, final String type) {
    // load script handler class - project store or class resolver
    final String script = reference != null ? reference.toString() : null;
    // A null or empty reference yields null without logging.
    if (script != null && !script.isEmpty()) {
      if (script.startsWith(PREFIX_SCRIPT)) {
        // script store
        final String uid = script.substring(PREFIX_SCRIPT.length());
        final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
        final Store store = storeAgent.getStore(Store.Type.TEMPLATESTORE);
        final Script scriptNode = (Script) store.getStoreElement(uid, Script.UID_TYPE);
        if (scriptNode != null) {
          // The script is bound to the first template set the ProjectAgent returns.
          return scriptNode.getExecutable(broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets().get(0));
        } else {
          // After this warning, control leaves the if chain and also reaches the format warning
          // below, then returns null.
          Logging.logWarning(type + ": unknown script uid '" + uid + '\'', LOGGER);
        }
      } else if (script.startsWith(PREFIX_CLASS)) {
        try {
          return resolveExecutable(broker, script.substring(PREFIX_CLASS.length()), type);
        } catch (ResolveException e) {
          // Resolution failures are logged with their cause and turned into null, so callers only
          // need a null check.
          Logging.logWarning(e.getMessage(), e.getCause(), LOGGER);
          return null;
        }
      }
      Logging.logWarning(type + ": invalid parameter format': '" + script + '\'', LOGGER);
      return null;
    } else {
      return null;
    }
  }

  /**
   * Tries the ModuleAgent lookup first and falls back to the module class loader. asSubclass
   * throws ClassCastException when the loaded class is not an Executable. Each listed failure is
   * rewrapped as ResolveException carrying the handler label.
   */
  private Executable resolveExecutable(final SpecialistsBroker broker, final String classname, final String type) throws ResolveException {
    final ModuleAgent moduleAgent = broker.requireSpecialist(ModuleAgent.TYPE);
    try {
      Class<? extends Executable> clazz = moduleAgent.getTypeForName(classname, Executable.class);
      if (clazz == null) {
        clazz = moduleAgent.getClassLoader().loadClass(classname).asSubclass(Executable.class);
      }
      // A new instance is created on each call; Class.newInstance needs an accessible no-argument
      // constructor, otherwise InstantiationException or IllegalAccessException is raised and
      // rewrapped below.
      return clazz.newInstance();
    } catch (ClassCastException e) {
      throw new ResolveException(type + ": class '" + classname + "' doesn't implement " + Executable.class.getName(), e);
    } catch (ClassNotFoundException e) {
      throw new ResolveException(type + ": cannot load executable class '" + classname + "' - " + e, e);
    } catch (NoClassDefFoundError e) {
      throw new ResolveException(type + ": cannot load executable class '" + classname + "' - " + e, e);
    } catch (InstantiationException e) {
      throw new ResolveException(type + ": cannot instantiate executable class '" + classname + '\'', e);
    } catch (IllegalAccessException e) {
      throw new ResolveException(type + ": cannot instantiate executable class '" + classname + '\'', e);
    } catch (IllegalStateException e) {
      throw new ResolveException(type + ": cannot instantiate executable class '" + classname + '\'', e);
    }
  }

  public ButtonStyle getStyleNotNull() {
    // Use this instead of getStyle() where a concrete style is needed; null maps to BUTTON as in
    // the declared default.
    if (_style == null) return ButtonStyle.BUTTON;
    return _style;
  }

  /**
   * PARAMS list; the mapping below makes each PARAM child parse as a GomParamImpl, whose name and
   * text drive validate() and the parameter maps.
   */
  public static final class GomParams extends AbstractGomList<GomParamImpl> {
    private static final long serialVersionUID = 0;
    private static final String ENTRY_TAG = "PARAM";

    @Override
    protected String getDefaultTag() {
      return "PARAMS";
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
      Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
      mappings.put(ENTRY_TAG, GomParamImpl.class);
      return mappings;
    }
  }

  /**
   * Marker type shared by both DROPTYPES entry kinds, so one list can hold MIME and TYPE entries.
   */
  public interface DropMimeType extends GomElement {
  }

  /**
   * DROPTYPES list; its add overrides expand the deprecated MEDIA into FILE and PICTURE, so MEDIA
   * itself is never stored through them.
   */
  public static final class GomDropTypes extends AbstractGomList<DropMimeType> {
    private static final long serialVersionUID = 0;

    @Override
    protected String getDefaultTag() {
      return "DROPTYPES";
    }

    @Override
    public void add(final int index, final DropMimeType element) {
      // A MEDIA entry is replaced by two new entries, and the passed element itself is discarded.
      if (element instanceof GomDropType && ((GomDropType) element).getValue() == DropType.MEDIA) {
        // both inserted at the same index, so FILE ends up before PICTURE
        super.add(index, GomDropType.on(DropType.PICTURE));
        super.add(index, GomDropType.on(DropType.FILE));
      } else {
        super.add(index, element);
      }
    }

    @Override
    public boolean add(final DropMimeType dropMimeType) {
      if (dropMimeType instanceof GomDropType && ((GomDropType) dropMimeType).getValue() == DropType.MEDIA) {
        // Appended in the order PICTURE, FILE, the reverse of the indexed add. The method returns
        // true even though two entries were added in place of the one passed.
        super.add(GomDropType.on(DropType.PICTURE));
        super.add(GomDropType.on(DropType.FILE));
      } else {
        super.add(dropMimeType);
      }
      return true;
    }

    @Override
    public Map<String, Class<? extends GomElement>> getGomElementMappings() {
      // MIME children parse as GomDropMimeType and TYPE children as GomDropType, the two entry
      // kinds the transfer methods tell apart.
      Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
      mappings.put(GomDropMimeType.TAG, GomDropMimeType.class);
      mappings.put(GomDropType.TAG, GomDropType.class);
      return mappings;
    }
  }

  /**
   * Custom drop entry pairing a MIME type with a class name. getTransferTypes loads the class and
   * asks the TransferAgent for the matching type, while getTransferConstraints ignores it.
   */
  public static class GomDropMimeType extends AbstractGomElement implements DropMimeType {
    private static final long serialVersionUID = 0;
    static final String TAG = "MIME";

    private String _type;
    private String _classname;

    @Override
    protected String getDefaultTag() {
      return TAG;
    }

    @GomDoc(description = "transferable class", since = "4.2.426")
    @Mandatory
    public String getClassname() {
      return _classname;
    }

    public void setClassname(final String value) {
      _classname = value;
    }

    @GomDoc(description = "mime type, e.g. \"video/mpeg\"", since = "4.2.426")
    @Mandatory
    public String getType() {
      return _type;
    }

    public void setType(final String value) {
      _type = value;
    }

    /**
     * Same value as getType().
     */
    public String getMimeType() {
      return _type;
    }
  }

  /**
   * Drop entry holding one predefined DropType.
   */
  public static class GomDropType extends AbstractGomElement implements DropMimeType {
    private static final long serialVersionUID = 0;
    static final String TAG = "TYPE";

    /**
     * Factory the list's add overrides use to create the FILE and PICTURE entries.
     */
    static GomDropType on(DropType type) {
      GomDropType dropType = new GomDropType();
      dropType.setValue(type);
      return dropType;
    }

    private DropType _value;

    @Override
    protected String getDefaultTag() {
      return TAG;
    }

    @GomDoc(description = "predefined drop type", since = "4.2.426")
    @Mandatory
    public DropType getValue() {
      return _value;
    }

    public void setValue(final DropType value) {
      _value = value;
    }
  }

  /**
   * Checked wrapper for class resolution failures; getExecutable logs its message and cause and
   * returns null.
   */
  public static class ResolveException extends Exception {
    private static final long serialVersionUID = 0;

    public ResolveException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }

}
