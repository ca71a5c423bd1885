/*
 * Manages three pieces of a store element's form setup: the form definition, the form defaults and
 * the ruleset definition. Each piece is kept by its own maintainer object, and the constructor
 * wires those maintainers together. The form setters check CAN_CHANGE first, and they turn off
 * defaults validation and updating while an import or export flag is set. The release-state calls
 * parse once and cache their result in the external attribute map. The release defaults are cached
 * under "rD" and the release GUI provider under "rGP".
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomModuleKindProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomParser;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomValidationError;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.DataXMLParser;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.ExternalAttributeMap;
import de.galbevo.firstspirit.store.access.io.ExternalExportHook;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.Map;

public abstract class AbstractGomSourceProvider extends DefaultStoreElement implements ExtendedGomSourceProvider, GomModuleKindProvider, ExternalExportHook {
  /**
   * Keys in the external attribute map that hold the cached release-state GUI provider and
   * release-state defaults. getGomProvider(true) and getDefaults(true) read these entries and fill
   * them on a miss.
   */
  static final String EXTERNAL_ATTRIBUTE_RELEASE_GUI_PROVIDER = "rGP";
  static final String EXTERNAL_ATTRIBUTE_RELEASE_DEFAULT_DATA = "rD";
  /**
   * Created by the first getGuiParser call and reused after that.
   */
  private GomParser _guiParser;
  /**
   * Set through setImporting and setExporting. While either flag is true, setGomSource,
   * setGomProvider and getGomProvider pass false for their validate/update argument.
   */
  private boolean _importingData;
  private boolean _exportingData;
  private final FormDefinitionMaintainer _formDefinitionMaintainer; // the form definition aka source gom
  private final FormDefaultsMaintainer _formDefaultsMaintainer; // the form defaults aka data (in XML representation)
  private final RulesetDefinitionMaintainer _rulesetDefinitionMaintainer; // the ruleset definition aka source gom


  AbstractGomSourceProvider(final Store store,
                                    final DefaultStoreElement parent,
                                    final Map<String, String> attributes,
                                    final Type guiXmlType,
                                    final Type guiDefaultsXmlType,
                                    final Type rulesetXmlType) {
    super(store, parent, attributes);

    // The defaults maintainer needs the definition maintainer, and the definition maintainer needs
    // the defaults maintainer. So the definition maintainer is built first, then the defaults
    // maintainer, then the back-reference is set by setDefaultsMaintainer.
    _formDefinitionMaintainer = new FormDefinitionMaintainer(this, guiXmlType);
    _formDefaultsMaintainer = new FormDefaultsMaintainer(this, guiDefaultsXmlType, _formDefinitionMaintainer);
    _formDefinitionMaintainer.setDefaultsMaintainer(_formDefaultsMaintainer);
    _rulesetDefinitionMaintainer = new RulesetDefinitionMaintainer(this, rulesetXmlType);
  }

  FormDefaultsMaintainer getFormDefaultsMaintainer() {
    return _formDefaultsMaintainer;
  }

  RulesetDefinitionMaintainer getRulesetDefinitionMaintainer() {
    return _rulesetDefinitionMaintainer;
  }

  public void setRulesetDefinition(final String definition) {
    _rulesetDefinitionMaintainer.set(definition);
  }

  public String getRulesetDefinition() {
    return _rulesetDefinitionMaintainer.get();
  }

  protected boolean isImportingData() {
    return _importingData;
  }

  public boolean isExportingData() {
    return _exportingData;
  }

  @Override
  public void setImporting(final boolean importingData) {
    _importingData = importingData;
  }

  @Override
  public void setExporting(final boolean exporting) {
    _exportingData = exporting;
  }

  @Override
  public Data getDefaults(final boolean release) throws ParsingError {

    if (release) {
      // On the first release call the defaults XML is parsed and the result is cached. Later
      // release calls return the same Data object for as long as the "rD" entry stays in the map.
      final ExternalAttributeMap externalAttributes = getExternalAttributeMap();
      Data data = (Data) externalAttributes.get(EXTERNAL_ATTRIBUTE_RELEASE_DEFAULT_DATA);

      if (data == null) {
        // The form provider passed to the parser comes from getGomProvider(), so its release flag
        // follows the store rather than this call's argument.
        data = DataXMLParser.parseDataXML(this, getDefaultsXml(), getUserService(), getGomProvider(), release, false, true);
        externalAttributes.put(EXTERNAL_ATTRIBUTE_RELEASE_DEFAULT_DATA, data, false);
      }

      return data;
    } else {
      // Non-release defaults skip the cache and come straight from the defaults maintainer.
      return getDefaults();
    }
  }
  FormDefinitionMaintainer getFormDefinitionMaintainer() {
    return _formDefinitionMaintainer;
  }


  @Override
  public String getGomSource() {
    return _formDefinitionMaintainer.getDefinition();
  }

  @Override
  public void setGomSource(final String xml) {
    // The permission check runs before the maintainer is touched.
    checkAccess(Permission.CAN_CHANGE);

    // defaults are neither validated nor updated while importing or exporting
    final boolean validateAndUpdateDefaults = !isImportingData() && !isExportingData();
    _formDefinitionMaintainer.setDefinition(xml, validateAndUpdateDefaults);
  }

  /**
   * Translates the option set into the three boolean arguments of the maintainer. An empty set
   * passes false for VALIDATE, UPDATE and RELEASE alike.
   */
  public GomEditorProvider getFormDefinition(final EnumSet<FormDefinitionProvider.Option> options) throws ParsingError, GomValidationError {
    return _formDefinitionMaintainer.get(
        options.contains(FormDefinitionProvider.Option.VALIDATE),
        options.contains(FormDefinitionProvider.Option.UPDATE),
        options.contains(FormDefinitionProvider.Option.RELEASE)
    );
  }


  @Override
  public void setGomProvider(final GomEditorProvider gomProvider) throws ParsingError, GomValidationError {
    checkAccess(Permission.CAN_CHANGE);

    final boolean validateAndUpdateDefaults = !isImportingData() && !isExportingData();

    _formDefinitionMaintainer.set(gomProvider, validateAndUpdateDefaults);
  }


  @Override
  public GomEditorProvider getGomProvider() throws ParsingError {
    final boolean updateDefaults = !isImportingData() && !isExportingData();
    // This path never requests validation. Its release flag comes from the store, not from a
    // parameter.
    return _formDefinitionMaintainer.get(false, updateDefaults, getStore().isRelease());
  }

  @Override
  public final GomEditorProvider getGomProvider(final boolean release) throws ParsingError, GomValidationError {
    GomEditorProvider gomEditorProvider;

    // On a cache miss in the release state, the current source is parsed into a module. The
    // release defaults are attached, the uid is copied when one exists, and the module is cached
    // under "rGP" so later release calls skip the parsing.
    if (release) {
      final ExternalAttributeMap externalAttributes = getExternalAttributeMap();
      gomEditorProvider = (GomModule) externalAttributes.get(EXTERNAL_ATTRIBUTE_RELEASE_GUI_PROVIDER);

      if (gomEditorProvider == null) {
        final String source = getGomSource();
        gomEditorProvider = getGuiParser().parseModule(source);
        ((GomModule) gomEditorProvider).setDefaults(getDefaults(true));
        if (hasUid()) {
          ((GomModule) gomEditorProvider).setUid(getUid());
        }
        externalAttributes.put(EXTERNAL_ATTRIBUTE_RELEASE_GUI_PROVIDER, gomEditorProvider, false);
      }

    } else {
      // The non-release branch delegates to getGomProvider(), which passes false for validation.
      gomEditorProvider = getGomProvider();
    }

    return gomEditorProvider;
  }

  final GomParser getGuiParser() {
    if (_guiParser == null) {
      _guiParser = new GomParser(getUserService());
    }

    return _guiParser;
  }

  @Override
  public Data getDefaults() throws ParsingError {
    return _formDefaultsMaintainer.get();
  }

  @Override
  public void setDefaults(final Data data) {
    _formDefaultsMaintainer.set(data);
  }

  @Override
  public FormData getFormDefaults() {
    return _formDefaultsMaintainer.getFormData();
  }

  @Override
  public void setFormDefaults(final FormData formData) {
    _formDefaultsMaintainer.setFormData(formData);
  }

  String getDefaultsXml() {
    return _formDefaultsMaintainer.getDefinition();
  }

  /**
   * Goes to the maintainer's importFrom, not to set, so defaults that are imported take a
   * different route from setDefaults.
   */
  public void importDefaultsXml(final String defaultsXml) {
    _formDefaultsMaintainer.importFrom(defaultsXml);
  }
}
