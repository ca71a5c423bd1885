/*
 * Drives installation of a feature archive into the current project from the client GUI.
 * installFeature passes _installFeature to GuiUtil.execute. That method asks whether the file
 * comes from the local disk or from a feature storage, and obtains a FeatureFile. It then has the
 * feature manager analyse the file, shows the analysis for confirmation, and asks for targets for
 * the unmapped layers. Finally it starts the install and reports success or the one install
 * exception. Any exception on that path is logged and shown in an error dialog. As a
 * SchemaImportConfigurator, the class also asks for one target layer whenever a schema is
 * configured.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SuffixFileFilter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.feature.FeatureMeta;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.InstallFeatureDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.PropertyDialog;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureInstallAgentImpl;
import de.galbevo.firstspirit.feature.FeatureInstallResult;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.feature.FeatureStorageIdentifier;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.FeatureAnalyseResultImpl;
import de.galbevo.firstspirit.store.access.feature.FeatureInstallResultImpl;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.feature.SchemaImportConfigurator;
import de.galbevo.firstspirit.store.access.templatestore.SchemaImpl;
import de.galbevo.firstspirit.transport.LayerMapper;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;

/**
 * Performs all actions necessary to install a FeatureFile.
 */
public class InstallFeatureAction implements SchemaImportConfigurator {
  /**
   * Passed as the context class to every Logging call in this class.
   */
  private static final Class<?> LOGGER = InstallFeatureAction.class;

  /**
   * Message of the IllegalArgumentException thrown when the schema layer dialog is cancelled, so
   * the caller of configure sees cancellation as a failure.
   */
  private static final String IMPORT_CANCELLED_MESSAGE = "Import cancelled!";

  private final SpecialistsBroker _broker;
  private final GuiHost _host;
  private final FeatureManager _featureManager;

  public InstallFeatureAction(final SpecialistsBroker broker, final GuiHost host, final FeatureManager featureManager) {
    _broker = broker;
    _host = host;
    _featureManager = featureManager;
  }

  /**
   * Public entry point; the caller does not run the dialogs and server calls itself, they run in
   * whatever GuiUtil.execute does with the Runnable.
   */
  public void installFeature() {
    GuiUtil.execute(new Runnable() {
      @Override
      public void run() {
        InstallFeatureAction.this._installFeature();
      }
    });
  }

  private void _installFeature() {
    try {
      FeatureFile featureFile = null;
      OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
      LocalizationAgent locAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
      final RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);
      // The two answers are later matched by reference against the one perform returns, so these
      // objects must be kept.
      RequestOperation.Answer local = requestOperation.addAnswer(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.InstallFeatureAction_Local"));
      RequestOperation.Answer storage = requestOperation.addAnswer(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.InstallFeatureAction_Storage"));

      RequestOperation.Answer requestResult = requestOperation.perform(
          locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.InstallFeatureAction_LocalOrStorageMessage")
      );

      long projectId = _host.getProject().getId();

      // If perform returns neither answer, featureFile stays null and the method leaves at the
      // null check below.
      if (requestResult == local) {
        featureFile = uploadLocalFeatureFile();
      } else if (requestResult == storage) {
        final ChooseStorageFeatureDialog chooseStorageFeatureDialog = new ChooseStorageFeatureDialog(_host.getMasterFrame(), _broker);
        Pair<FeatureStorageIdentifier, FeatureMeta> result = chooseStorageFeatureDialog.getResult();
        if (result != null) {
          // The lookup uses the chosen storage identifier and the meta's UUID; a miss is only
          // logged and then ends the run without a dialog.
          featureFile = _featureManager.getFeature(projectId, result.getValue().getUuid(), result.getKey());
          if (featureFile == null) {
            Logging.logWarning("no feature file found for feature meta '" + result.getValue().getUuid() + "' in storage '" + result.getKey().getIdentifier() + '\'', LOGGER);
          }
        }
      }
      // Common exit for every path that yielded no file: no answer chosen, the file chooser not
      // approved, no storage entry picked, or a storage lookup miss.
      if (featureFile == null) {
        return;
      }


      // The session id from this connection is passed to both the analysis and the install call.
      ServerConnection connection = (ServerConnection) _host.getConnection();
      // Cast to the implementation type because its mapped and unmapped layer accessors feed the
      // layer mapping below.
      FeatureAnalyseResultImpl analyseResult = (FeatureAnalyseResultImpl) _featureManager.startFeatureAnalyse(projectId, connection.getSessionId(), featureFile).getResult();

      final InstallFeatureDialog installFeatureDialog = new InstallFeatureDialog(_host, analyseResult);
      // Declining the confirmation dialog stops before any layer dialog or install.
      if (!installFeatureDialog.getResult()) {
        return;
      }

      // Null means the mapping dialog was cancelled while layers were unmapped; nothing is
      // installed and no message is shown. Example: unmapped [A, B], both set to Main, gives
      // {A=Main, B=Main}. putAll then adds the analysis's own mappings and overwrites any equal
      // key.
      Map<String, String> layerMapping = showLayerMapping(_host, analyseResult.getUnmappedLayers());
      if (layerMapping != null) {
        layerMapping.putAll(analyseResult.getMappedLayers());
        // The name map is wrapped in the install agent's legacy delegating mapper before it is
        // passed to the install.
        LayerMapper layerMapper = new FeatureInstallAgentImpl.LegacyDelegatingFeatureTransportLayerMapper(
            LayerMapper.LayerNameBasedLayerMapper.from(layerMapping), true);
        ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> installHandle = _featureManager.startFeatureInstall(projectId, connection.getSessionId(), featureFile,
            layerMapper);
        FeatureInstallResultImpl result = (FeatureInstallResultImpl) installHandle.getResult();
        // Only one failing element is reported, taken from the result's single install exception.
        if (!result.hasInstallException()) {
          CMSDialog.showInfoDialog(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_InstallUpdateDone"));
        } else {
          StringBuilder sb = new StringBuilder(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_InstallUpdateError"));
          sb.append("<ul>");
          final Pair<Exception, ElementReference> exception = result.getInstallException();
          // In the pair the key is the exception and the value is the element reference supplying
          // id and uid.
          Logging.logError("Update error for element " + exception.getValue().getId() + " '" + exception.getValue().getUid() + "' - " + exception.getKey(), exception.getKey(), LOGGER);
          sb.append("<li>").append(exception.getValue().getUid()).append(" (").append(exception.getValue().getId()).append("), ").append(exception.getKey());
          CMSDialog.showErrorDialog(sb.toString());
        }
      }
    } catch (Exception e) {
      // The broad catch covers server, I/O and cast failures alike; the user sees only the
      // exception message.
      Logging.logWarning("unable to install feature file - " + e, e, LOGGER);
      CMSDialog.showErrorDialog("Unable to install feature file: " + e.getMessage());
    }
  }


  /**
   * Returns null when the chooser is not approved. Otherwise it reads the feature parameters from
   * the chosen zip. If the manager already has a feature file with those parameters it is reused;
   * only when none exists is the file streamed up as a new one.
   */
  private FeatureFile uploadLocalFeatureFile() throws IOException {
    FeatureFile featureFile = null;
    JFileChooser fc = CMSFileChooser.create();
    fc.setDialogTitle(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_InstallUpdate"));
    fc.setFileFilter(new SuffixFileFilter("zip", "ZIP-File", true));
    int result = fc.showOpenDialog(_host.getMasterFrame());
    if (result == JFileChooser.APPROVE_OPTION) {
      long projectId = _host.getProject().getId();
      File file = fc.getSelectedFile();
      // The zip is opened only to read the parameters and is closed in the finally block before
      // the same file is reopened as a plain stream for upload.
      ZipFile updateFile = new ZipFile(file);
      final FeatureParameters parameters;
      try {
        parameters = FeatureUtil.getFeatureParameters(_host.getProject(), updateFile);
      } finally {
        IoUtil.safeClose(updateFile);
      }
      featureFile = _featureManager.getFeatureFile(projectId, parameters);
      if (featureFile == null) {
        InputStream in = null;
        try {
          in = new FileInputStream(file);
          featureFile = _featureManager.uploadFeatureFile(projectId, in);
        } finally {
          IoUtil.safeClose(in);
        }
      }
    }
    return featureFile;
  }

  @Override
  public void configure(SchemaImpl schema) {
    // Passing false means no data checkbox is added, so only the layer is asked for.
    showLayerMapping(_host, schema, false);
  }

  /**
   * Offers all project layers in one drop-down and stores the chosen layer on the schema. With
   * allowDataImport a checkbox preset to "1" is added, and a value of "1" selects SCHEMA_DATA, any
   * other SCHEMA.
   */
  public static void showLayerMapping(final GuiHost host, final SchemaImpl schema, final boolean allowDataImport) {
    final PropertyDialog dlg = new PropertyDialog(host.getMasterFrame(),
        host.getResourceBundle().getString("de.galbevo.firstspirit.client_ChooseLayerMsg"));
    PropertyDialog.InputComponent editor = dlg.addEditor("layer",
        host.getResourceBundle().getString("de.galbevo.firstspirit.client_ExportimportMenu.Layer"),
        PropertyDialog.DROP_DOWN);
    List<String> layers = host.getProject().getLayers();
    String[] layerNames = layers.toArray(new String[layers.size()]);
    editor.init(layerNames);
    editor.setProperty("empty", "false");
    if (allowDataImport) {
      editor = dlg.addEditor("data",
          host.getResourceBundle().getString("de.galbevo.firstspirit.client_ExportimportMenu.DataModeMsg2", schema.getName()),
          PropertyDialog.CHECK_BOX);
      editor.setValue("1");
    }
    if (dlg.getResult()) {
      String layer = dlg.getValue("layer").toString();
      schema.setLayer(layer);
      if ("1".equals(dlg.getValue("data"))) {
        schema.setExportImportMode(SchemaImpl.ExportImportMode.SCHEMA_DATA);
      } else {
        schema.setExportImportMode(SchemaImpl.ExportImportMode.SCHEMA);
      }
    } else {
      // The method returns void, so cancellation can only be signalled by this exception; callers
      // must expect it.
      throw new IllegalArgumentException(IMPORT_CANCELLED_MESSAGE);
    }
  }


  /**
   * Builds one drop-down per unmapped layer, keyed layer0, layer1 and so on in list order. It
   * returns a map from each unmapped name to the project layer chosen for it, or null when the
   * dialog is cancelled. Example: unmapped [X] with Work chosen gives {X=Work}.
   */
  public static Map<String, String> showLayerMapping(final GuiHost host, final List<String> unmappedLayers) {
    List<String> layers = host.getProject().getLayers();
    String[] layerNames = layers.toArray(new String[layers.size()]);
    final PropertyDialog dlg = new PropertyDialog(host.getMasterFrame(),
        host.getResourceBundle().getString("de.galbevo.firstspirit.client_ChooseLayerMsg"));
    for (int i = 0; i < unmappedLayers.size(); i++) {
      PropertyDialog.InputComponent editor = dlg.addEditor("layer" + i,
          host.getResourceBundle().getString("de.galbevo.firstspirit.client_ExportimportMenu.Layer") + " (" + unmappedLayers.get(i) + ')',
          PropertyDialog.DROP_DOWN);
      editor.init(layerNames);
      editor.setProperty("empty", "false");
    }
    // Because of the order of the && operands, an empty list never shows the dialog and yields an
    // empty map.
    if (!unmappedLayers.isEmpty() && !dlg.getResult()) {
      return null;
    } else {
      Map<String, String> result = new HashMap<String, String>();
      for (int i = 0; i < unmappedLayers.size(); i++) {
        // The key index i matches the loop that created the editors, which ties each value to its
        // unmapped layer name.
        String layer = dlg.getValue("layer" + i).toString();
        result.put(unmappedLayers.get(i), layer);
      }
      return result;
    }
  }
}
