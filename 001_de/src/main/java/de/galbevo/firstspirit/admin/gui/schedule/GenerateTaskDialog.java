package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.schedule.GenerateTask;
import de.galbevo.firstspirit.access.schedule.GenerateTask.GenerationSource;
import de.galbevo.firstspirit.access.schedule.GenerateTask.SuccessCondition;
import de.galbevo.firstspirit.common.UrlCreatorNotFoundException;
import de.galbevo.firstspirit.generate.UrlCreatorSpecification;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Editor of a {@link GenerateTask}: variables are edited as lines "name=value"; a check box for
 * each generated language and active template set of the host's project sets its generate flag.
 */
public class GenerateTaskDialog extends AbstractScheduleTaskDialog<GenerateTask> {

  private final JComboBox<GenerateTask.Type> _type;
  private final JComboBox<GenerationSource> _generationSource;
  private final JTextArea _variables;
  private final JCheckBox _startnodesDefinableByUser;
  private final JCheckBox _createMediaFiles;
  private final JComboBox<UrlCreatorSpecification> _urlCreatorSpecification;
  private final JTextField _urlPrefix;
  private final JCheckBox _deleteDirectory;
  private final JCheckBox _cancelScheduleWhenNoChanges;
  private final JComboBox<SuccessCondition> _successCondition;
  private final JSpinner _errorThreshold;
  private final JSpinner _warningThreshold;
  private final JCheckBox _useAclDb;
  private final JCheckBox _createGenerateTag;
  private final Map<JCheckBox, Object[]> _generateFlags = new LinkedHashMap<JCheckBox, Object[]>();

  public GenerateTaskDialog(final Host host, final GenerateTask task) {
    super(host, task, "Generate");
    _type = addField("type", "Type", comboBox(GenerateTask.Type.values(), task.getType()));
    _generationSource = addField("generationSource", "Source", comboBox(GenerationSource.values(), task.getGenerationSource()));
    _variables = addField("variables", "Variables (name=value)", textArea(toLines(task.getVariables())));
    _startnodesDefinableByUser = addField("startnodesDefinableByUser", "Start nodes definable by user", checkBox(task.getStartnodesDefinableByUser()));
    _createMediaFiles = addField("createMediaFiles", "Create media files", checkBox(task.getCreateMediaFiles()));
    final List<UrlCreatorSpecification> specifications = task.getAvailableUrlCreatorSpecifications();
    UrlCreatorSpecification specification = null;
    try {
      specification = task.getUrlCreatorSpecification();
    } catch (UrlCreatorNotFoundException e) {
      // the stored url creator is not installed: none is preselected
    }
    _urlCreatorSpecification = addField("urlCreatorSpecification", "URL creator",
        comboBox(specifications.toArray(new UrlCreatorSpecification[specifications.size()]), specification));
    _urlPrefix = addField("urlPrefix", "URL prefix", new JTextField(task.getUrlPrefix()));
    _deleteDirectory = addField("deleteDirectory", "Delete directory", checkBox(task.getDeleteDirectory()));
    _cancelScheduleWhenNoChanges = addField("cancelScheduleWhenNoChanges", "Cancel schedule when nothing changed", checkBox(task.getCancelScheduleWhenNoChanges()));
    _successCondition = addField("successCondition", "Success condition", comboBox(SuccessCondition.values(), task.getSuccessCondition()));
    _errorThreshold = addField("errorThreshold", "Error threshold", spinner(task.getErrorThreshold()));
    _warningThreshold = addField("warningThreshold", "Warning threshold", spinner(task.getWarningThreshold()));
    _useAclDb = addField("useAclDb", "Use ACL database", checkBox(task.useAclDb()));
    _createGenerateTag = addField("createGenerateTag", "Create generate tag", checkBox(task.getCreateGenerateTag()));
    final Project project = host.getProject();
    for (Language language : project.getLanguages()) {
      if (language.shouldGenerate()) {
        for (TemplateSet templateSet : project.getTemplateSets()) {
          if (templateSet.isActive()) {
            final JCheckBox flag = addField("generateFlag", "Generate " + language.getAbbreviation() + " / " + templateSet.getUid(),
                checkBox(task.getGenerateFlag(language, templateSet)));
            _generateFlags.put(flag, new Object[] {language, templateSet});
          }
        }
      }
    }
  }

  @Override
  protected void apply() {
    _task.setType(selected(_type));
    _task.setGenerationSource(selected(_generationSource));
    final Map<String, String> variables = fromLines(_variables);
    for (Map.Entry<String, String> variable : _task.getVariables()) {
      if (!variables.containsKey(variable.getKey())) {
        _task.removeVariable(variable.getKey());
      }
    }
    for (Map.Entry<String, String> variable : variables.entrySet()) {
      _task.setVariable(variable.getKey(), variable.getValue());
    }
    _task.setStartnodesDefinableByUser(_startnodesDefinableByUser.isSelected());
    _task.setCreateMediaFiles(_createMediaFiles.isSelected());
    if (selected(_urlCreatorSpecification) != null) {
      _task.setUrlCreatorSpecification(selected(_urlCreatorSpecification));
    }
    _task.setUrlPrefix(_urlPrefix.getText().trim());
    _task.setDeleteDirectory(_deleteDirectory.isSelected());
    _task.setCancelScheduleWhenNoChanges(_cancelScheduleWhenNoChanges.isSelected());
    _task.setSuccessCondition(selected(_successCondition));
    _task.setErrorThreshold(longValue(_errorThreshold));
    _task.setWarningThreshold(longValue(_warningThreshold));
    _task.setUseAclDb(_useAclDb.isSelected());
    _task.setCreateGenerateTag(_createGenerateTag.isSelected());
    for (Map.Entry<JCheckBox, Object[]> flag : _generateFlags.entrySet()) {
      _task.setGenerateFlag((Language) flag.getValue()[0], (TemplateSet) flag.getValue()[1], flag.getKey().isSelected());
    }
  }

  /**
   * Loaded by name from GenerateTaskFactoryImpl.
   */
  public static class GenerateTaskDialogFactory extends ScheduleTaskDialogFactory {
    public GenerateTaskDialogFactory(final GenerateTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new GenerateTaskDialog(host, (GenerateTask) getTask());
    }
  }
}
