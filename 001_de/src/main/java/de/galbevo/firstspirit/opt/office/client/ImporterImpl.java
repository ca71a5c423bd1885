/*
 * Connects the editor's paste and drop import to a server-side office import service. On each
 * clipboard or drop event the inner instance checks whether HTML or plain text is offered, then
 * asks the outer importer to pick a rule set, either by dialog or by default, and to load its
 * transformation rules. Those rules supply the XML mapping handed to the import super class and
 * the link templates used to turn pasted links and images into link nodes. Images become media in
 * a per-import folder under a shared base folder of the media store, and are downloaded first when
 * their source is an HTTP or HTTPS URL. The importer and its instance share the selected rules,
 * the cancel flag and the editor pane, so createInstance must run before any data event reaches
 * prepareImport.
 */
package de.galbevo.firstspirit.opt.office.client;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.HttpRequester;
import de.galbevo.common.io.HttpResponse;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.ServicesBroker;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDom;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDomTable;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.ImportEnabling;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.PreviewAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.ResolutionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.access.editor.swing.dom.JalneViaPane;
import de.galbevo.firstspirit.client.common.locale.LocalizableIOException;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ProgressBarFrame;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.NoSuchFormFieldException;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.opt.office.OfficeImportService;
import de.galbevo.firstspirit.opt.office.TransformationRules;

import jalnevia.EditorPane;
import jalnevia.ImportGUI;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.imp.ImportHandler;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.fluent.Request;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the per-form settings (allowed rule set names, whether import is enabled) and the rule set
 * chosen for the current import; the inner ImporterInstance reacts to the editor's data events and
 * calls back into it.
 */
public class ImporterImpl extends ImportGUI implements Importer
{
  /**
   * Passed as the logging category to every Logging call in the outer and inner classes.
   */
  private static final Class<?> LOGGER = ImporterImpl.class;
  /**
   * On a drop with several selectable rule sets, a rule set with this name is taken without
   * showing the selection dialog.
   */
  private static final String DEFAULT_RULESET_NAME = "Default";
  /**
   * Display name of the media folder that holds every import folder; its cleaned basename also
   * serves as the folder uid when looking it up and creating it.
   */
  private static final String IMPORT_BASE_FOLDER = "Office Import";
  /**
   * Starts every per-import folder name and is the initial import prefix; a prefix still equal to
   * this value is not appended a second time.
   */
  private static final String IMPORT_CURRENT_FOLDER_PREFIX = "import";
  /**
   * Filled lazily by getOfficeImportService; a lookup that finds nothing leaves it null, so the
   * next call looks again.
   */
  private OfficeImportService _service;
  private final SpecialistsBroker _broker;
  /**
   * Rule set names from the form's import ruleset property; an empty list means no restriction,
   * and a list holding only an empty string means all available rule sets.
   */
  private List<String> _importRuleSetList;
  /**
   * Set by lookupRuleset and kept until another rule set is looked up, so a later paste without a
   * new selection still uses it; read by getMapping and the link config getters.
   */
  private TransformationRules _selectedTransformationRules;
  private String[] _mimeTypes;
  /**
   * Created by createInstance; prepareImport calls setCurrentMapping on it, so it must exist
   * before any import is prepared.
   */
  private ImporterInstance _instance;
  /**
   * Set once in the constructor and never changed afterwards; it gates every import branch of the
   * instance.
   */
  private boolean _importEnabled;
  /**
   * Remembered from createInstance; used to check editability, to ask whether the data came from a
   * drop, and to find the owner frame for the dialog.
   */
  private EditorPane _editorPane;
  /**
   * Reset on each qualifying data event and set from the selection dialog only; currentMapping
   * reads it through isImportCanceled.
   */
  private boolean _importCanceled;

  /**
   * Creates the importer for the given form element.
   * @param broker Specialist broker.
   * @param form GomFormElement
   */
  public ImporterImpl(final SpecialistsBroker broker, final GomFormElement form)
  {
    _broker = broker;
    // The empty default must be set before initGomImportRuleset, which only replaces it when the
    // form carries a rule set property.
    _importRuleSetList = Collections.emptyList();
    initGomImportRuleset(form);
    // Runs after _broker is assigned because the license check asks the broker for the license
    // service.
    setImportEnabled(form);
  }

  private void setImportEnabled(final GomFormElement formElement)
  {
    // Forms that do not implement ImportEnabling keep the flag false; thanks to the short-circuit,
    // the license is only checked when the form enables import.
    if(formElement instanceof ImportEnabling)
      _importEnabled = ((ImportEnabling) formElement).isImportEnabled() && isImportLicensed();
  }

  private boolean isImportLicensed()
  {
    // Asks the license service for the "officeImport" feature; a missing license only logs an info
    // message and disables import.
    final LicenseService licenseService = getBroker().requireSpecialist(ServicesBroker.TYPE).getService(LicenseService.class);
    if(licenseService.isFeatureLicensed("officeImport"))
      return true;
    Logging.logInfo("Office-Import module license required to enableImport='yes' in JalneVia", LOGGER);
    return false;
  }

  @Override
  public Instance createInstance(final EditorPane e)
  {
    // Each call replaces the pane and the instance, and links the new instance back to this
    // importer so it can call prepareImport and isImportCanceled.
    _editorPane = e;
    _instance = new ImporterInstance(e.getEditor().getEngine());
    _instance.setImporter(this);
    return _instance;
  }

  @Override
  public void prepareImport() throws IOException
  {
    // Picks the rule set for the coming import and loads its rules. With exactly one selectable
    // rule set it is used silently; with several, a drop that offers "Default" uses that, and any
    // other case shows a modal dialog. For example, {Default, Word} dropped gives Default, while
    // the same set pasted opens the dialog.
    final OfficeImportService service = getOfficeImportService();
    try
    {
      // When the service is missing or not started, the current mapping is left as it was and only
      // a debug line is written.
      if(service != null && service.isStarted())
      {
        final Map<String, String> selectableRulesets = getSelectableRulesets();
        final String selection;
        if(selectableRulesets.size() > 1)
        {
          if(Logging.isDebugEnabled(LOGGER)) Logging.logDebug("There is more than one rule set to select from", LOGGER);
          // The pane is cast to JalneViaPane to learn whether the data came from a drag and drop
          // rather than the clipboard.
          if(((JalneViaPane) _editorPane).isDropImport() && selectableRulesets.containsKey(DEFAULT_RULESET_NAME))
          {
            selection = DEFAULT_RULESET_NAME;
          }
          else
          {
            final Frame ownerFrame = GuiUtil.getOwnerFrame(_editorPane);
            final ImporterDialog dialog = new ImporterDialog(ownerFrame, getBroker(), true, true, selectableRulesets);
            // The cancel flag is read here and later consulted by currentMapping(). It is reset on
            // every clipboard or drop event and only set here when the dialog is shown.
            _importCanceled = dialog.isSelectionCanceled();
            selection = dialog.getSelection();
          }
        }
        else
          selection = selectableRulesets.entrySet().iterator().next().getKey();
        if(Logging.isDebugEnabled(LOGGER)) Logging.logDebug("Ruleset selection=" + selection, LOGGER);
        // The selection is stored even when null or empty; currentMapping then decides between it
        // and the TEXT fallback.
        _instance.setCurrentMapping(selection);
        // A null or empty selection skips the lookup, so the rules from the previous import stay
        // selected.
        if(selection != null && !selection.isEmpty())
          lookupRuleset(selection);
      }
      else
        Logging.logDebug("Import-Service not started/installed.", LOGGER);
    }
    catch(RuntimeException e)
    {
      // RuntimeException typically when no Import-Service found, not started, not installed.
      _instance.setCurrentMapping(null);
      Logging.logDebug("Import-Service not started/installed -using TEXT import mapping.", e, LOGGER);
    }
  }

  public boolean isImportCanceled()
  {
    // Read by the instance's currentMapping after prepareImport has run for the same data event.
    return _importCanceled;
  }

  private void lookupRuleset(final String selection) throws IOException
  {
    // The rules are stored before the check, so a missing document still replaces the previous
    // selection before the localized exception naming the rule set is thrown.
    _selectedTransformationRules = getTransformationRules(selection);
    if(_selectedTransformationRules.getRulesetDocument() == null)
      throw new LocalizableIOException("fs-resource.fs.opt.office.client.ImporterImpl_NamedRulesetNotFound", Collections.singletonMap("rulesetname", selection));
  }

  private Map<String, String> getAvailableRulesets() throws IOException
  {
    // Returns the rule sets the service offers for the current project; their keys are the names
    // shown for selection and matched against the form's list.
    final long projectId = getProjectId();
    final OfficeImportService service = getOfficeImportService();
    assert service != null : "this should never happen. because method is unreachable if not import service found.";
    return service.getAvailableRulesets(projectId);
  }

  private Map<String, String> getSelectableRulesets() throws IOException
  {
    // Narrows the service's rule sets to those named by the form. For example, a form list
    // "Word,Excel" and available {Word, Html} give {Word}; a form property of "" splits into [""]
    // and keeps all available ones.
    final Map<String, String> availableRulesets = getAvailableRulesets();

    final List<String> gomRulesets = getGomImportRuleSetList();
    if(!gomRulesets.isEmpty())
    {
      Map<String, String> result = new HashMap<String, String>();
      // String.split on an empty property yields one empty element, which is the marker for
      // allowing every available rule set.
      if(gomRulesets.size() == 1 && gomRulesets.contains(""))
        result.putAll(availableRulesets);
      else
        for(Map.Entry<String, String> entry : availableRulesets.entrySet())
        {
          final String key = entry.getKey();
          if(gomRulesets.contains(key))
            result.put(key, entry.getValue());
        }

      if(result.isEmpty())
        result.put(getMessage("fs-resource.fs.opt.office.client.ImporterImpl_NoRulesetAvailable"), "");

      return result;
    }

    return availableRulesets;
  }

  private String getMessage(final String key, final String... args)
  {
    // Looks up a localized text through the localization agent, filling in the optional arguments.
    return getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(key, args);
  }

  @Override
  public TransformationRules getTransformationRules()
  {
    return _selectedTransformationRules;
  }

  private TransformationRules getTransformationRules(final String rulesetName) throws IOException
  {
    // Fetches the rules for one named rule set of the current project; callers only get here after
    // the service was found.
    final long projectId = getProjectId();
    final OfficeImportService service = getOfficeImportService();
    assert service != null : "this should never happen. because method is unreachable if not import service found.";
    return service.getTransformationRules(rulesetName, projectId);
  }

  private long getProjectId()
  {
    // The project id scopes both the rule set listing and the rules lookup on the service.
    return getBroker().requireSpecialist(ProjectAgent.TYPE).getId();
  }

  private OfficeImportService getOfficeImportService() throws ServiceNotFoundException
  {
    // Only a non-null service is cached; a failed lookup is retried on the next call.
    if(_service == null)
      _service = getService(OfficeImportService.class);
    return _service;
  }

  public <T> T getService(final Class<T> serviceClass)
  {
    try
    {
      // ServiceNotFoundException is turned into null; any other runtime failure propagates, which
      // prepareImport catches as a RuntimeException.
      return getBroker().requireSpecialist(ServicesBroker.TYPE).getService(serviceClass);
    }
    catch(ServiceNotFoundException ignore)
    {
      return null;
    }
  }

  public SpecialistsBroker getBroker()
  {
    return _broker;
  }

  /**
   * Return the importruleset list for the current GomDom, given in its editproperties.
   */
  private List<String> getGomImportRuleSetList()
  {
    return _importRuleSetList;
  }

  /**
   * Checks for importruleset in GomDom element an sets its internal importRulesetList.
   */
  private void initGomImportRuleset(final GomFormElement form)                      //NOSONAR complexity
  {
    // Only GomDom and GomDomTable carry the property; other forms, or a null property, keep the
    // empty list.
    String rulesets = null;
    if(form instanceof GomDom)
      rulesets = ((GomDom) form).getImportRuleset();
    else if(form instanceof GomDomTable)
      rulesets = ((GomDomTable) form).getImportRuleset();
    if(rulesets != null)
      _importRuleSetList = new ArrayList<String>(Arrays.asList(rulesets.split(",")));
  }

  /**
   * Provide the transformation rules for the import editor for the import super class to use.
   *
   * @param mapName    The current mapping name.
   * @param versionTag The "version" tag from the HTML content.
   * @return The mapping to be used or NULL if the one from the last import should be used.
   */
  protected Document getMapping(final String mapName, final String versionTag)
  {
    // The super class receives null when no rules are selected. If the rules' version equals the
    // HTML version tag (version 7 with tag "7") it also gets null and keeps the earlier mapping;
    // any other tag, such as "6" or a missing one, returns the rule set document.
    if(_selectedTransformationRules == null)
      return null;
    final long version = _selectedTransformationRules.getVersion();
    if(String.valueOf(version).equals(versionTag))
      return null;
    final Document mapping = _selectedTransformationRules.getRulesetDocument();
    // The whole rule set is serialized to XML only when debug logging is on.
    if(Logging.isDebugEnabled(LOGGER))
      Logging.logDebug("MAPPING: \n" + _selectedTransformationRules.loadXmlFromDoc(), LOGGER);
    return mapping;
  }

  /**
   * Returns a nodeID representing an external link connector.
   */
  private String getLinkConfigExternal()
  {
    // A null result makes createLink fail with an error dialog and an IllegalArgumentException.
    if(_selectedTransformationRules != null)
      return _selectedTransformationRules.getLinkConfigExternal();
    return null;
  }

  /**
   * Returns a nodeID representing an internal link connector.
   */
  private String getLinkConfigInternal()
  {
    // A null result makes createMediaLink fail with an error dialog and an
    // IllegalArgumentException.
    if(_selectedTransformationRules != null)
      return _selectedTransformationRules.getLinkConfigInternal();
    return null;
  }

  /**
   * Enum holding the known mime types from the HTML content.
   */
  public enum ImporterMimeTypes
  {
    TEXT_HTML("text/html"),
    TEXT_PLAIN("text/plain");

    private final String _mimeType;

    ImporterMimeTypes(final String mimeType)
    {
      _mimeType = mimeType;
    }

    /**
     * Returns the raw mime type string, which contains and dataAvailable compare against.
     */
    public String toString()
    {
      return _mimeType;
    }

    public static boolean contains(final String mimeType)
    {
      // Whole strings are compared exactly and case-sensitively, so a type with parameters such as
      // "text/html; charset=utf-8" does not match; a null argument throws NullPointerException.
      for(ImporterMimeTypes type : ImporterMimeTypes.values())
      {
        if(mimeType.equals(type.toString()))
          return true;
      }
      return false;
    }
  }

  /**
   * Convenience method to show a CMSDialog.
   *
   * @param message   The message to display in the top label.
   * @param type      The message type of the dialog.
   * @param throwable The exception probably handled displayed in the center of the dialog.
   */
  public static void showDialog(final String message, final CMSDialog.MessageType type, final Throwable throwable)
  {
    // Every dialog shown this way gets the fixed title "Import".
    CMSDialog.showDialog("Import", message, type, throwable);
  }

  /**
   * Instance class.
   */
  class ImporterInstance extends Instance
  {
    /**
     * Set through setImporter right after construction; used to prepare the import and to read the
     * cancel flag.
     */
    private Importer _importer;

    /**
     * A null value means no rule set mapping; currentMapping then normally returns the TEXT
     * fallback.
     */
    private String _currentMapping;
    /**
     * True only when the latest qualifying data event offered text/html or text/plain.
     */
    private boolean _isDataAvailable;
    /**
     * Created on the first picture of an import and reset on every data event, so all pictures of
     * one import share one folder.
     */
    private MediaFolder _importFolder;
    /**
     * Replaced whenever a title element with text is seen and not reset between imports, so a
     * title from an earlier import stays in use until another title arrives.
     */
    private String _importPrefix = IMPORT_CURRENT_FOLDER_PREFIX;

    private static final String DEFAULT_TEXT_WITHPARAGRAPH_MAPPING = "TEXT";
    private static final String MEDIAREF_LINK_ATTRIBUTE = "mediaref"; // is case sensitive in GOM/Xml
    /**
     * Node name of the element whose mediaref attribute is copied onto a newly created link.
     */
    private static final String CMS_LINK_IDENTIFIER = "CMS_LINK";

    /**
     * Ctor.
     */
    ImporterInstance(final EditorEngine e)
    {
      super(e);
    }

    @Override
    public boolean importData(final ImportHandler h, final Node dest, final Reader r)
    {
      // A modal, indeterminate progress dialog is created for each import and installed as
      // progress handler only when import is enabled and a mapping was chosen; otherwise the super
      // class runs with whatever handler it already has.
      if(_importEnabled && _currentMapping != null)
      {
        final Frame ownerFrame = GuiUtil.getActiveFrame();
        final ImporterProgressDialog dialog = new ImporterProgressDialog(ownerFrame, getMessage("de.galbevo.firstspirit.client_Import"), true, true, 0);
        GuiUtil.centerWindow(dialog, ownerFrame);
        setProgressHandler(dialog);
      }
      return super.importData(h, dest, r);
    }

    /**
     * Returns the current mapping to use.
     *
     * @return The mapping with the HTML tag conversion rules. ({@link #DEFAULT_TEXT_WITHPARAGRAPH_MAPPING} as default fallback or a rule set name.)
     */
    protected String currentMapping()
    {
      // Returns the chosen mapping only when import is enabled, data is available and either a
      // mapping exists or the dialog was canceled; a canceled dialog with no mapping therefore
      // yields null. Every other case, such as a disabled import or a null mapping without cancel,
      // yields TEXT.
      if(_importEnabled && (_importer.isImportCanceled() || _currentMapping != null) && _isDataAvailable)
        return _currentMapping;
      return DEFAULT_TEXT_WITHPARAGRAPH_MAPPING;
    }

    @Override
    public void dataAvailable(final Collection<String> mimeTypes)
    {
      // Nothing happens when import is disabled or the editor is read-only, and the mapping from
      // the previous event then stays as it was.
      if(_importEnabled && _editorPane.getEditor().isEditable())     //not for openimage etc
      {
        // Per-event state is reset first so that nothing left from an earlier paste or drop
        // decides this import.
        _isDataAvailable = false;
        _importCanceled = false;
        _importFolder = null; // importFolder has to be rebuilt for every import.
        for(String mimeType : mimeTypes)
        {
          if(ImporterMimeTypes.contains(mimeType))
            _isDataAvailable = true;
        } // else - no data available - do not show dialog

        // HTML wins over plain text when both are offered, and only HTML triggers rule set
        // selection and so possibly the dialog.
        if(_isDataAvailable && mimeTypes.contains(ImporterMimeTypes.TEXT_HTML.toString()))
        {
          try
          {
            _importer.prepareImport();
          }
          catch(IOException e)
          {
            // A failed rule set lookup clears the mapping so the import falls back to TEXT instead
            // of using the previous rule set.
            _instance.setCurrentMapping(null);
            Logging.logError("Could not load selectable rule set mappings - available mimeTypes: " + Arrays.toString(mimeTypes.toArray()), e, LOGGER);
          }
        }
        else if(_isDataAvailable && mimeTypes.contains(ImporterMimeTypes.TEXT_PLAIN.toString()))
        {
          _instance.setCurrentMapping(null); // no import mapping available -> format differently
        }
        else
        {
          // The mapping is cleared before IncompatibleFormatError is thrown for data with neither
          // supported type.
          _instance.setCurrentMapping(null);
          throw new IncompatibleFormatError("No compatible format found in clipboard!",
            "firstspirit.gui.client.explorer_HTMLPanel.importWordFormatError");
        }
      }
    }

    // ################ Implementation of ImportHandler (derived from EditorEngine Interface)

    public void elementFound(final Element e)
    {
      if(e != null)
      {
        // Records the text of the first child of a title element as the import prefix, later used
        // in the import folder name and as the picture name when the source attribute is null.
        final String tagType = e.getTagName();
        if("title".equals(tagType))
        {
          final Node child = e.getFirstChild();
          if(child != null)
          {
            final String nodeValue = child.getNodeValue();
            if(nodeValue != null)
              _importPrefix = nodeValue;
          }
        }
      }
    }

    public Element importObject(final Element element)
    {
      // Only link elements are converted; every other tag yields null. createLink returns either a
      // new link node or the element itself, and any mediaref found beside the link's content is
      // copied onto the result.
      final String tagType = element.getTagName();
      if("link".equals(tagType))
      {
        final Element linkNode = createLink(element);
        // now we check for mediaref
        final Node firstChild = element.getFirstChild();
        // Without children the search starts at the link element itself and walks its following
        // siblings.
        findDirectImageSiblings(firstChild == null ? element : firstChild, linkNode);
        if(linkNode == null)
          return element;
        // The new link node belongs to another document, so it is copied into the source element's
        // document before being returned.
        return (Element) element.getOwnerDocument().importNode(linkNode, true);
      }
      return null;
    }

    private Node findDirectImageSiblings(Node element, Element linkNode)
    {
      // Walks the sibling chain recursively until the first CMS_LINK node; only that node's
      // mediaref is copied, and the walk stops there even when it has no attributes.
      if(CMS_LINK_IDENTIFIER.equals(element.getNodeName()))
      {
        if(element.hasAttributes())
        {
          final Node mediaRefNode = element.getAttributes().getNamedItem(MEDIAREF_LINK_ATTRIBUTE);
          // When createLink fell back to returning the source element, the attribute is set on
          // that element itself.
          if(mediaRefNode != null && linkNode != null)
            linkNode.setAttribute(MEDIAREF_LINK_ATTRIBUTE, mediaRefNode.getNodeValue());
        }
      }
      else
      {
        final Node nextSibling = element.getNextSibling();
        if(null != nextSibling)
          return findDirectImageSiblings(nextSibling, linkNode);
      }
      return null;
    }

    public Element importMedia(final Element e, final String mimetype, final InputStream data)
    {
      // Converts an img element and its data into a media link; non-img tags, missing data, a
      // failed picture import or a hidden link template all return the original element unchanged.
      final String tagType = e.getTagName();
      final String srcAttr = e.getAttribute("src");
      Element linkNode = null;
      if("img".equals(tagType))
      {
        if(data == null)
        {
          Logging.logDebug("InputStream shouldn't be null.", LOGGER);
          return e;
        }
        try
        {
          // The src attribute, or the import prefix when it is null, serves as both the media name
          // and the source URI for the upload.
          linkNode = importPicture(data, mimetype, srcAttr == null ? _importPrefix : srcAttr);
        }
        catch(IOException ex)
        {
          // Only IOExceptions are caught here; runtime failures such as an unsupported URI scheme
          // or a missing link template propagate to the caller.
          Logging.logDebug("Picture import failed.", ex, LOGGER);
        }
      }
      if(Logging.isDebugEnabled(LOGGER))
        Logging.logDebug("Import: " + domElementToString(linkNode), LOGGER);
      if(linkNode == null)
        return e;
      return (Element) e.getOwnerDocument().importNode(linkNode, true);
    }

    private Element importPicture(final InputStream in, final String mimeType, final String filename) throws IOException
    {
      // The extension is the mime subtype, so "image/png" gives "png".
      final String extension = getFileExtension(mimeType);
      try
      {
        if(_importFolder == null)
        {
          // The base folder is found or created, then one folder for this import is made beneath
          // it and reused for later pictures of the same import.
          _importFolder = createMediaFolder(createBaseFolderIfAbsent(), _importPrefix);
        }
        final Media media = createMedia(filename, filename, extension, in);
        final Element element = createMediaLink(media);
        return element;
      }
      catch(LockException | ElementDeletedException e)
      {
        // Lock and deletion failures of store elements are wrapped so they pass through
        // importMedia as runtime failures.
        throw new RuntimeException(e);
      }
    }

    private MediaFolder createBaseFolderIfAbsent() throws LockException, ElementDeletedException
    {
      // Looks up the base folder by its cleaned uid in the media store; when absent it is created
      // under the store root with its display name in the master language.
      final Store store = getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.MEDIASTORE, false);
      final IDProvider storeElement = store.getStoreElement(FilenameCleaner.makeBasename(IMPORT_BASE_FOLDER), IDProvider.UidType.MEDIASTORE_FOLDER);
      if(storeElement != null)
        return (MediaFolder) storeElement;

      final LanguageAgent languageAgent = getBroker().requireSpecialist(LanguageAgent.TYPE);
      final Map<Language, String> lang2displayMap = Collections.singletonMap(languageAgent.getMasterLanguage(), IMPORT_BASE_FOLDER);
      // The media store root is cast to MediaFolder so it can create the base folder directly.
      return ((MediaFolder) store).createMediaFolder(FilenameCleaner.makeBasename(IMPORT_BASE_FOLDER), lang2displayMap, true);
    }

    private MediaFolder createMediaFolder(final MediaFolder parent, final String suffix) throws LockException, ElementDeletedException
    {
      // Builds the name import-<yyMMddHH_mm>-<login>-<suffix>. With the suffix still "import" the
      // name ends in a hyphen; with a title "Report" it ends in "-Report".
      MediaFolder folder = parent;
      if(folder == null)
        folder = (MediaFolder) getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.MEDIASTORE, false);
      final StringBuilder folderName = new StringBuilder(IMPORT_CURRENT_FOLDER_PREFIX);
      folderName.append('-');
      folderName.append(getDateTime());
      folderName.append('-');
      folderName.append(getBroker().requireSpecialist(UserAgent.TYPE).getUser().getLoginName());
      folderName.append('-');
      if(!IMPORT_CURRENT_FOLDER_PREFIX.equals(suffix))
        folderName.append(suffix);
      return folder.createMediaFolder(folderName.toString(), true);
    }

    private Media createMedia(final String name, final String filename, final String fileExtension, final InputStream in) throws LockException, ElementDeletedException, IOException
    {
      // Creates the media in the import folder, named after the source's last path segment without
      // extension (".../img/photo.jpg" gives "photo" before cleaning), then locks it, stores the
      // picture in the original resolution of the master language and saves and unlocks it.
      Media media = null;
      InputStream inputStream = in;                                                           // NOSONAR
      try
      {
        media = _importFolder.createMedia(getFilenameWithoutExtension(name), FilenameCleaner.makeBasename(getFilenameWithoutExtension(filename)), 1, false, true);
        media.setLock(true, false);
        final Language masterLanguage = getMasterLanguage();
        final ResolutionAgent resolutionAgent = getBroker().requireSpecialist(ResolutionAgent.TYPE);
        final Resolution orgResolution = resolutionAgent.getOriginalResolution();
        final Picture mediaContent = (Picture) media.getMediaContent(masterLanguage);
        final PictureResolution resolution = mediaContent.getPictureResolution(orgResolution);

        // Only http, https and file URIs are accepted; a bare name without a scheme, such as
        // "image001.png", reaches the IllegalArgumentException branch.
        final URI uri = new URI(filename).normalize();
        final File srcFile;
        if("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
        {
          // download the resource via HTTP
          final HttpRequester requester = HttpRequester.Builder.basic().
            setUserAgent(VersionManager.getFullVersion()).
            setConnectTimeout(15000).
            setSocketTimeout(15000).
            addAutoAuth(filename).
            setCookieSpec("default").
            setRetryHandler(new StandardHttpRequestRetryHandler(2, false)).
            setRedirectsEnabled(true).build();

          // use last part of url as filename
          final String shortFilename = filename.substring(filename.lastIndexOf('/') + 1);
          // The downloaded content is written to a temp file named after the last path segment of
          // the URL, which then provides both the size and the data to upload.
          srcFile = FileUtilities.createTempFile(FilenameCleaner.makeFilename(shortFilename));
          // The download stream is closed as soon as the copy into the temp file finishes.
          try(InputStream download = downloadResource(requester, filename))
          {
            Files.copy(download, srcFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
          // The stream passed in is replaced by one over the downloaded file, whose length also
          // supplies the size.
          inputStream = new FileInputStream(srcFile);
        }
        else if("file".equals(uri.getScheme()))
        {
          if(OsUtil.isMacOSX() && uri.getAuthority() != null)
            srcFile = new File(new URI(uri.toString().replace(uri.getAuthority(), "")));
          else
            srcFile = new File(uri);
        }
        else
          throw new IllegalArgumentException("Scheme (scheme=" + uri.getScheme() + ") not supported. uri=" + uri.normalize());

        // File.length returns 0 for a file that does not exist, and that size is passed on to
        // setPicture.
        final long fileSize = srcFile.length();
        // For file URIs, the stream passed to importMedia is uploaded and srcFile only provides
        // the size. For HTTP, a stream over the downloaded temp file replaces it.
        mediaContent.setPicture(orgResolution, fileSize, inputStream, fileExtension);
        resolution.setExtension(fileExtension);
        // The size is logged in whole kilobytes by integer division, so 1500 bytes prints as 1kb.
        Logging.logInfo("uploading picture '" + filename + "' (" + fileSize / 1024 + "kb)...", LOGGER);
      }
      catch(URISyntaxException e)
      {
        // A malformed source only logs an error; the media created so far is still saved and
        // returned.
        Logging.logError("File path does not have a valid URISyntax.", e, LOGGER);
      }
      finally
      {
        // Runs after success or failure alike, so any created media is saved with a message naming
        // the file and then unlocked.
        if(media != null)
        {
          media.save("picture upload (" + filename + '.' + fileExtension + ')');
          media.setLock(false, false);
        }
      }
      return media;
    }

    private Language getMasterLanguage()
    {
      return getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage();
    }

    /**
     * Downloads a resource from a URL, using a preview url, if absoluteUrl starts with the property. In this case, appends the login ticket.
     *
     * @param requester   preview requester (automated authentication)
     * @param absoluteUrl url to download
     * @return inputStream
     * @throws IOException if downloading fails
     * @see de.galbevo.firstspirit.agency.PreviewAgent#appendLoginTicket(String)
     * @see de.galbevo.firstspirit.agency.PreviewAgent#getPreviewBaseUrl(boolean)
     */
    public InputStream downloadResource(final HttpRequester requester, final String absoluteUrl) throws IOException
    {
      // Compares the URL with the preview base URL case-insensitively; only preview URLs get the
      // login value appended, and both paths return the body wrapped together with the requester
      // in a DownloadInputStream.
      final PreviewAgent previewAgent = getBroker().requireSpecialist(PreviewAgent.TYPE);
      if(absoluteUrl.toLowerCase(Locale.ENGLISH).startsWith(previewAgent.getPreviewBaseUrl(true).toLowerCase(Locale.ENGLISH)))
      {
        final String url = previewAgent.appendLoginTicket(absoluteUrl);
        // log the URL without the login ticket
        Logging.logDebug("Using URL resource download URL=" + absoluteUrl, LOGGER);
        final HttpResponse response = requester.execute(Request.Get(url));
        checkHttpState(absoluteUrl, response);
        return new DownloadInputStream(requester, response.contentToStream());

      }

      Logging.logDebug("Using URL resource download URL=" + absoluteUrl, LOGGER);
      // Outside the preview base URL the URL is requested unchanged.
      final HttpResponse response = requester.execute(Request.Get(absoluteUrl));
      checkHttpState(absoluteUrl, response);
      return new DownloadInputStream(requester, response.contentToStream());
    }

    private void checkHttpState(final String url, final HttpResponse response) throws IOException
    {
      // Returns normally only for an OK status; otherwise it builds a message from status code,
      // reason phrase, headers, URL and the trimmed body, closes the response and throws an
      // IOException.
      if(!response.isStatusOk())
      {
        final StringBuilder message = new StringBuilder();
        message.append("Unexpected HTTP state: (").append(response.getStatusCode()).append(") ").append(response.getStatusCode()).append(", ").append(response.getReasonPhrase()).append(", ").append(StringUtil.toStringWithDelimiter(" / ", response.getAllHeaders())).append(" - ").append(url);
        final String body = response.contentToString();
        if(!body.isEmpty())
        {
          message.append('\n').append(body.trim());
        }
        IoUtil.safeClose(response);
        throw new IOException(message.toString());
      }
    }

    private Element createMediaLink(final Media media)
    {
      // Builds a link to the media from the internal link template. A missing config or template
      // shows an error dialog and throws; a hidden template or a form without a mediaref field
      // yields null, so importMedia keeps the original img element.
      final TemplateStoreRoot templateStore = (TemplateStoreRoot) getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
      final String linkConfig = getLinkConfigInternal();
      if(linkConfig == null)
      {
        final String s = getMessage("fs-resource.fs.opt.office.client.ImporterImpl_NoLinkTemplateFound");
        final IllegalArgumentException ex = new IllegalArgumentException(s);
        showDialog(s, CMSDialog.MessageType.ERROR, ex);
        throw ex;
      }
      final LinkTemplate linkTemplate = templateStore.getLinkTemplates().getTemplate(linkConfig);
      if(linkTemplate == null)
      {
        final String s = getMessage("fs-resource.fs.opt.office.client.ImporterImpl_NoLinkTemplateFound", linkConfig);
        final IllegalArgumentException ex = new IllegalArgumentException(s);
        showDialog(s, CMSDialog.MessageType.ERROR, ex);
        throw ex;
      }
      if(!linkTemplate.isHidden())
      {
        final Link link = linkTemplate.createLink(getMasterLanguage());
        final FormData formData = link.getFormData();
        try
        {
          final FormField<?> field = formData.get(EditorValue.SOLE_LANGUAGE, MEDIAREF_LINK_ATTRIBUTE);
          final Class<?> type = field.getType();
          // The field's declared type decides the value: a String field gets the media's reference
          // name, a TargetReference field a reference to the media, and any other type is left
          // unset.
          if(String.class.isAssignableFrom(type))
            field.set(media.getReferenceName());
          else if(TargetReference.class.isAssignableFrom(type))
            field.set(TargetReference.TargetReferences.newInstance(EditorValue.SOLE_LANGUAGE, media, null));
        }
        catch(NoSuchFormFieldException e)
        {
          return null;
        }
        catch(InappropriateValueException e)
        {
          // the value is expected to be valid, so this is only logged.
          Logging.logDebug("The given object is no valid value.", e, LOGGER);
        }
        link.setFormData(formData);
        return link.getNode();
      }
      return null;
    }

    private String getDateTime()
    {
      // Eleven-character stamp from two-digit year to minute in the JVM's default time zone;
      // SimpleDateFormat is created per call.
      final DateFormat dateFormat = new SimpleDateFormat("yyMMddHH_mm");
      final Date date = new Date();
      return dateFormat.format(date);
    }

    private String getFileExtension(final String mimeType)
    {
      // The part after the first slash is the extension, so "image/svg+xml" gives "svg+xml"; a
      // value without a slash logs an error and throws IllegalArgumentException.
      final String[] result = mimeType.split("/");
      if(result.length > 1)
        return result[1];
      Logging.logError("File extension could not determinded from mime type (" + mimeType + ')', LOGGER);
      throw new IllegalArgumentException("File extension could not determinded from mime type (" + mimeType + ')');
    }

    private String getFilename(final String srcAttr)
    {
      // Returns the text after the last slash, or the whole value when there is none; "a/b/c.png"
      // gives "c.png".
      final int index = srcAttr.lastIndexOf('/');
      return index < 0 ? srcAttr : srcAttr.substring(index + 1, srcAttr.length());
    }

    private String getFilenameWithoutExtension(final String srcAttr)
    {
      // The extension is stripped before cleaning, so "a/photo.jpg" is cleaned as "photo".
      final String s = getFilename(srcAttr);
      return FilenameCleaner.makeClean(FileUtilities.stripExtension(s));
    }

    private Element createLink(final Element element)
    {
      // Builds an external link from the element's target attribute, using the first child's text
      // as link text or the target when there is none. A missing config or template shows an error
      // dialog and throws; a hidden template or a form without a "ref" field returns the element
      // unchanged.
      final String target = element.getAttribute("target").trim();
      final String text;
      if(element.getFirstChild() != null && element.getFirstChild().getTextContent() != null)
        text = element.getFirstChild().getTextContent().trim();
      else
        text = target;
      final TemplateStoreRoot templateStore = (TemplateStoreRoot) getBroker().requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.TEMPLATESTORE);
      final String linkConfig = getLinkConfigExternal();
      if(linkConfig == null)
      {
        final String s = getMessage("fs-resource.fs.opt.office.client.ImporterImpl_NoLinkTemplateFound");
        final RuntimeException ex = new IllegalArgumentException(s);
        showDialog(s, CMSDialog.MessageType.ERROR, ex);
        throw ex;
      }
      final LinkTemplate linkTemplate = templateStore.getLinkTemplates().getTemplate(linkConfig);
      if(linkTemplate == null)
      {
        final String s = getMessage("fs-resource.fs.opt.office.client.ImporterImpl_NoLinkTemplateFound", linkConfig);
        final RuntimeException ex = new IllegalArgumentException(s);
        showDialog(s, CMSDialog.MessageType.ERROR, ex);
        throw ex;
      }
      if(!linkTemplate.isHidden())
      {
        final Link link = linkTemplate.createLink(getMasterLanguage());
        link.setText(text);
        final FormData formData = link.getFormData();
        try
        {
          final FormField<?> field = formData.get(EditorValue.SOLE_LANGUAGE, "ref");
          field.set(target);
        }
        catch(InappropriateValueException e)
        {
          // the value is expected to be valid, so this is only logged.
          Logging.logDebug("The given object is no valid value.", e, LOGGER);
        }
        catch(NoSuchFormFieldException e)
        {
          // form has no reference field
          return element;
        }
        link.setFormData(formData);
        if(Logging.isDebugEnabled(LOGGER))
          Logging.logDebug(domElementToString(link.getNode()), LOGGER);
        return link.getNode();
      }
      return element;
    }

    private String domElementToString(final Element element)
    {
      // Serializes the element as indented XML without declaration; transformation failures are
      // swallowed, leaving whatever was written so far.
      final TransformerFactory tf = TransformerFactory.newInstance();
      StringWriter sw = null;
      try
      {
        final Transformer trans = tf.newTransformer();
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.setOutputProperty(OutputKeys.STANDALONE, "yes");
        trans.setOutputProperty(OutputKeys.METHOD, "xml");
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        sw = new StringWriter();
        trans.transform(new DOMSource(element), new StreamResult(sw));
      }
      catch(IllegalArgumentException ignore)
      {
        // This handler also catches an IllegalArgumentException from transform, not only from
        // setting output properties.
        Logging.logWarning("Setting output property to document failed. no problem. may be an empty document.", ImporterImpl.class);
      }
      catch(TransformerException ignore)
      {
        // nothing to do here
      }
      assert sw != null;
      return sw.toString();
    }

    /**
     * Set the importer context.
     */
    public void setImporter(final Importer importer)
    {
      _importer = importer;
    }

    /**
     * Set the import XSLT mapping to use.
     *
     * @param mapping The name of the mapping or {@code null} if the next mapping should be retrieved from the server.
     */
    public void setCurrentMapping(final String mapping)
    {
      // Called by prepareImport and dataAvailable on every qualifying event; currentMapping reads
      // the value.
      _currentMapping = mapping;
    }
  }

  /**
   * Indeterminate progress window that runs one import at a time: begin and end switch the running
   * flag under a lock, waitFor shows the window during a run, and progress reports the stage text.
   */
  static class ImporterProgressDialog extends ProgressBarFrame implements ImportGUI.BackgroundProgressHandler
  {
    /**
     * Guards _running so that begin, end and waitFor see one consistent state.
     */
    private final Object _lock = new Object();
    private boolean _running;
    private boolean _canceled;

    ImporterProgressDialog(final Frame owner, final String title, final boolean showInfoText, final boolean modal, final int delay)
    {
      super(owner, title, showInfoText, modal, delay);
      setStringPainted(false);
      setIndeterminate(true);
    }

    /**
     * Returns false without changes when a run is already active; otherwise marks the run started
     * and clears the cancel flag.
     */
    public boolean begin()
    {
      synchronized(_lock)
      {
        if(_running)
          return false;
        _running = true;
      }
      _canceled = false;
      return true;
    }

    /**
     * Returns at once when no run is active; otherwise clears the flag and returns without waiting
     * for the window to close.
     */
    public void end()
    {
      synchronized(_lock)
      {
        if(!_running)
          return;
        _running = false;
      }
      // dispose window from another thread
      final Thread delayedDisposeThread = new Thread(new Runnable()
      {
        public void run()
        {
          // Hiding and disposing are queued on the Swing event thread, which owns the window.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              setVisible(false);
              dispose();
            }
          });
          // Sets the helper thread's own interrupt flag just before its run method returns.
          Thread.currentThread().interrupt();
        }
      });
      delayedDisposeThread.setName("delayedDisposeThread");
      delayedDisposeThread.setDaemon(true);
      delayedDisposeThread.start();
    }

    /**
     * Shows the window only while a run is active; after end has cleared the flag the call does
     * nothing.
     */
    public void waitFor()
    {
      synchronized(_lock)
      {
        if(!_running)
          return;
      }
      setVisible(true);
    }

    /**
     * The numeric progress is ignored because the bar is indeterminate; the return value tells the
     * caller whether to go on.
     */
    public boolean progress(final String stage, final int progress)
    {
      setText(stage);
      return !_canceled;
    }
  }
}
