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

import java.util.Map;

/**
 * Editor of a {@link GenerateTask}: variables are edited as "name=value;name=value"; a check box
 * for each generated language and active template set of the host's project sets its generate flag.
 */
public class GenerateTaskDialog extends AbstractScheduleTaskDialog<GenerateTask> {

  private static final long serialVersionUID = 1L;

  public GenerateTaskDialog(final Host host, final GenerateTask task) {
    super(host, task, "Generate");
    addChoice("type", "Type", GenerateTask.Type.values(), task.getType());
    addChoice("generationSource", "Source", GenerationSource.values(), task.getGenerationSource());
    // The variables are shown as one line, for example "a=1;b=2".
    addEditor("variables", "Variables (name=value;...)", TEXT, toPairs(task.getVariables()));
    addEditor("startnodesDefinableByUser", "Start nodes definable by user", CHECK_BOX, task.getStartnodesDefinableByUser());
    addEditor("createMediaFiles", "Create media files", CHECK_BOX, task.getCreateMediaFiles());
    // Stays null if the stored URL creator is missing, so the choice starts without a selection.
    UrlCreatorSpecification specification = null;
    try {
      specification = task.getUrlCreatorSpecification();
    } catch (UrlCreatorNotFoundException e) {
      // the stored url creator is not installed: none is preselected
    }
    addChoice("urlCreatorSpecification", "URL creator", task.getAvailableUrlCreatorSpecifications().toArray(), specification);
    addEditor("urlPrefix", "URL prefix", TEXT, task.getUrlPrefix());
    addEditor("deleteDirectory", "Delete directory", CHECK_BOX, task.getDeleteDirectory());
    addEditor("cancelScheduleWhenNoChanges", "Cancel schedule when nothing changed", CHECK_BOX, task.getCancelScheduleWhenNoChanges());
    addChoice("successCondition", "Success condition", SuccessCondition.values(), task.getSuccessCondition());
    // Thresholds are edited as numbers and written back through getNumber.
    addNumber("errorThreshold", "Error threshold", task.getErrorThreshold());
    addNumber("warningThreshold", "Warning threshold", task.getWarningThreshold());
    addEditor("useAclDb", "Use ACL database", CHECK_BOX, task.useAclDb());
    addEditor("createGenerateTag", "Create generate tag", CHECK_BOX, task.getCreateGenerateTag());
    final Project project = host.getProject();
    // Needs a project on the host. One box per language that is generated and template set that is
    // active, named "<abbreviation>/<uid>". Flags of other combinations are never shown or
    // changed.
    for (Language language : project.getLanguages()) {
      if (language.shouldGenerate()) {
        for (TemplateSet templateSet : project.getTemplateSets()) {
          if (templateSet.isActive()) {
            addEditor(language.getAbbreviation() + "/" + templateSet.getUid(), "Generate " + language.getAbbreviation() + " / " + templateSet.getUid(),
                CHECK_BOX, task.getGenerateFlag(language, templateSet));
          }
        }
      }
    }
  }

  @Override
  protected void apply() {
    _task.setType((GenerateTask.Type) getValue("type"));
    _task.setGenerationSource((GenerationSource) getValue("generationSource"));
    final Map<String, String> variables = getPairs("variables");
    // Variables missing from the field are removed and the field's pairs are set. The task ends up
    // with exactly the pairs typed; a key typed twice keeps the value getPairs returns for it.
    for (Map.Entry<String, String> variable : _task.getVariables()) {
      if (!variables.containsKey(variable.getKey())) {
        _task.removeVariable(variable.getKey());
      }
    }
    for (Map.Entry<String, String> variable : variables.entrySet()) {
      _task.setVariable(variable.getKey(), variable.getValue());
    }
    _task.setStartnodesDefinableByUser(isChecked("startnodesDefinableByUser"));
    _task.setCreateMediaFiles(isChecked("createMediaFiles"));
    // With nothing selected, the stored URL creator is kept, even one that is not installed.
    if (getValue("urlCreatorSpecification") != null) {
      _task.setUrlCreatorSpecification((UrlCreatorSpecification) getValue("urlCreatorSpecification"));
    }
    _task.setUrlPrefix(getText("urlPrefix"));
    _task.setDeleteDirectory(isChecked("deleteDirectory"));
    _task.setCancelScheduleWhenNoChanges(isChecked("cancelScheduleWhenNoChanges"));
    _task.setSuccessCondition((SuccessCondition) getValue("successCondition"));
    _task.setErrorThreshold(getNumber("errorThreshold"));
    _task.setWarningThreshold(getNumber("warningThreshold"));
    _task.setUseAclDb(isChecked("useAclDb"));
    _task.setCreateGenerateTag(isChecked("createGenerateTag"));
    final Project project = _host.getProject();
    // Must visit the same languages and template sets as the constructor so that every box name
    // read here exists.
    for (Language language : project.getLanguages()) {
      if (language.shouldGenerate()) {
        for (TemplateSet templateSet : project.getTemplateSets()) {
          if (templateSet.isActive()) {
            _task.setGenerateFlag(language, templateSet, isChecked(language.getAbbreviation() + "/" + templateSet.getUid()));
          }
        }
      }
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
