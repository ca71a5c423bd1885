package de.galbevo.firstspirit.webedit.server;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;

import java.util.Map;

/**
 * Creates new sections in any client context when it is executed.
 * <p>
 * Use the provided convenience methods to write custom plugin items that create new sections.
 */
public interface NewSectionOperation {

  /**
   * These keys are compile-time constants and are inlined into callers, so a changed value only
   * reaches code compiled afterwards.
   */
  String PARAM_PAGE = "page";
  /**
   * Only the body is mandatory. Without a template, or with a language the body does not allow,
   * perform falls back to a selection dialog.
   */
  String PARAM_BODY = "body";
  /**
   * Setting a reload language is advised so that the user sees the new section once it has been
   * created.
   */
  String PARAM_RELOAD = "reload";
  /**
   * Drop data makes the user choose between keeping old content and merging. Its commodities get
   * the container's aux data as parent.
   */
  String PARAM_DROPDATA = "dropdata";
  /**
   * perform returns only a temporary session section that is not yet stored, or null when creation
   * fails or the user selects no template.
   */
  String PARAM_STORE = "store";

  /**
   * Type of this {@link NewSectionOperation}.
   */
  OperationType<NewSectionOperation> TYPE = new OperationType<NewSectionOperation>() {};

  /**
   * Mandatory - Sets the {@link Body} in which the new {@link Section} will be created.
   *
   * @param body
   *          to be filled with the new section
   *
   * @return this operation
   */
  NewSectionOperation body(Body body);

  /**
   * Optional - Sets an explicit {@link SectionTemplate} for the {@link Section} to be created. If not set a dialog will be opened to let the user choose a section template to be used.
   *
   * @param template
   *          the template to use for this new section
   *
   * @return this operation
   */
  NewSectionOperation template(SectionTemplate template);

  /**
   * Optional - Sets the id of the language in which the new section should be created initially. You should always set this optional property to let the user
   * be able to see the created section after it is created. If this language is not allowed in the Body a dialog will be opened to select the language in
   * which you want to create the new section. The same is true, if this property is not set at all.
   *
   * @param languageId
   *          selected language for this operation
   *
   * @return this operation
   */
  NewSectionOperation reloadAfterCreation(String languageId);

  /**
   * Optional - Sets this {@link CommodityContainer} in order to get a custom-merge from the user. Set this optional property if you want to implement drag&drop scenarios
   * to a section within a cell. The user will be asked to choose to keep the old content or to merge to the new one. All content elements in the commodity container
   * will have #getAuxData from the commodity container as parent.
   *
   * @param dropData
   *          the commodity container that holds all commodities which will be contained in the new section
   *
   * @return this operation
   */
  NewSectionOperation dropData(CommodityContainer dropData);

  /**
   * Optional - Filters the template list in the template selection dialog with the given filter. Only matching SectionTemplates will be presented in the
   * dialog (if a template selection dialog is shown at all).
   *
   * @param templateFilter
   *          the filter with which only matching SectionTemplates will be presented in the new section dialog
   *
   * @return this operation
   */
  NewSectionOperation filterAvailableTemplates(Filter<SectionTemplate> templateFilter);

  /**
   * Optional - Delegates this map to the new section's script invocation context.
   *
   * @param delegationContext
   *          the context map to delegate to the new section's script invocation context.
   *
   * @return this operation
   */
  NewSectionOperation delegateContext(Map<String, Object> delegationContext);

  /**
   * Optional - if not set, a dialog will appear, asking the user which language s/he prefers.
   *
   * @param language
   *          the language to preselect
   *
   * @return this operation
   */
  NewSectionOperation preselectedLanguage(Language language);

  /**
   * Creates a new instance of {@link Section} in the session and optionally fills it with given {@link CommodityContainer}.
   *
   * @return the created section (only a temporary session instance; not stored in the database yet). Returns null if the section could not be created (invalid template gid, user did not select one, ...).
   */
  Section perform();

}
