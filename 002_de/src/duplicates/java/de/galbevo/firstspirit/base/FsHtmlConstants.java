package de.galbevo.firstspirit.base;

import com.google.common.annotations.GwtCompatible;

/**
 * Common {@code data-fs} constants for plain HTML attributes used by the Web Editor Service"s different modes.
 */
@GwtCompatible
public interface FsHtmlConstants {

  /** Prefix for HTML5 DATA attributes. */
  public String DATA_PREFIX = "data-";

  /**
   * The name of the JavaScript listener, not an HTML attribute, so it carries no data- prefix.
   */
  public String JS_INJECTION_LISTENER = "onBrowserInjection";

  /** HTML attribute used for identification of elements. */
  public String FS_ID = DATA_PREFIX + "fs-id";

  /** HTML attribute used to save element attributes when they are changed in the web editor. */
  public String FS_ATTRIBUTES = DATA_PREFIX + "fs-attrs";

  /**
   * HTML attribute used for project reference on a plain HTML source representation.
   */
  public String FS_PLAIN_TRANSFER_CONSTRAINT = DATA_PREFIX + "fs-transfer-constraint";

  /**
   * HTML attribute used for type reference on a plain HTML source representation.
   */
  public String FS_PLAIN_TRANSFER_TYPES = DATA_PREFIX + "fs-transfer-types";

  /**
   * HTML attribute used for type reference on a plain HTML source representation.
   */
  public String WE5_PLAIN_TYPE = DATA_PREFIX + "fs-type";

  /**
   * Editor type used for dynamic elements on a plain HTML source representation of: {@value}
   */
  public String WE5_PLAIN_TYPE_EDITOR = "GADGET";

  /**
   * HTML attribute used for the editor type on a plain HTML source representation.
   */
  public String WE5_PLAIN_EDITOR_TYPE = DATA_PREFIX + "fs-editor-type";

  /**
   * HTML attribute used the for editor template on a plain HTML source representation.
   */
  public String WE5_PLAIN_EDITOR_TEMPLATE = DATA_PREFIX + "fs-editor-template";

  /**
   * HTML attribute used the for editor name on a plain HTML source representation.
   */
  public String WE5_PLAIN_EDITOR_NAME = DATA_PREFIX + "fs-editor-name";

  /**
   * HTML attribute used the for the display store type of an element.
   */
  public String WE5_PLAIN_DISPLAY_STORE_TYPE = DATA_PREFIX + "fs-display-store";

  /**
   * HTML attribute used on a plain HTML source representation of actions to display them inline.
   */
  public String WE5_PLAIN_HAS_ACTIONS = DATA_PREFIX + "fs-has-actions";

  /**
   * HTML attribute used on a plain HTML source representation of page references/images to reference to the revision
   * timestamp.
   */
  public String WE5_PLAIN_REVISION = DATA_PREFIX + "fs-revision";

  /**
   * HTML attribute used on a plain HTML source representation of images to save information about the image like
   * resolution name and align.
   */
  public String WE5_PLAIN_META = DATA_PREFIX + "fs-meta";

  /**
   * HTML attribute signaling that the element is rendered with a {@code template.render} during release generation.
   */
  public String WE5_PLAIN_RELEASE = DATA_PREFIX + "fs-release";

  /**
   * HTML attribute signaling that the element should reload its preview when changed.
   */
  public String WE5_PLAIN_RELOAD_PREVIEW = DATA_PREFIX + "fs-reload-preview";

  /**
   * HTML attribute signaling that the element should reload itself completely when changed.
   */
  public String WE5_PLAIN_RELOAD_ELEMENT = DATA_PREFIX + "fs-reload-element";

  /**
   * HTML attribute used on a plain HTML source representation of an image to activate the cropping feature.
   */
  public String WE5_PLAIN_RESOLUTION = DATA_PREFIX + "fs-resolution";

  /**
   * HTML attribute used on a plain HTML source representation to deactivate inline editing.
   */
  public String WE5_PLAIN_INLINE_EDITABLE = DATA_PREFIX + "fs-inline-editable";

  /**
   * HTML attribute used for the enabling the element local sorting.
   */
  public String WE5_PLAIN_SORTING_GROUPS = DATA_PREFIX + "fs-sorting-group";

  /**
   * HTML attribute signaling that the element should not be initialized while in web edit preview.
   */
  public String WE5_PLAIN_HIDDEN = DATA_PREFIX + "fs-hidden";

  /**
   * HTML attribute used for invalid scoped plain elements.
   */
  public String WE5_PLAIN_INVALID_SCOPE = DATA_PREFIX + "fs-invalid-scope";

  /**
   * HTML attribute used to mark template links on a plain HTML source representation.
   */
  public String WE5_PLAIN_TEMPLATE = DATA_PREFIX + "fs-source-template";

  /**
   * HTML attribute used to mark external links on a plain HTML source representation.
   */
  public String WE5_PLAIN_EXTERNAL_SOURCE = DATA_PREFIX + "fs-external-source";

  /**
   * HTML attribute used to mark internal links on a plain HTML source representation.
   */
  public String WE5_PLAIN_EXTERNAL_REFERENCE = DATA_PREFIX + "fs-external-reference";

  /**
   * HTML attribute used to give elements saving data and its type on a plain HTML source representation.
   */
  public String WE5_PLAIN_DATA_ASSOCIATION_INTERNAL = DATA_PREFIX + "fs-data-association-internal";

  /**
   * HTML attribute used to give elements saving data and its type on a plain HTML source representation.
   */
  public String WE5_PLAIN_DATA_ASSOCIATION = DATA_PREFIX + "fs-data-association";

  /** HTML attribute used for the button ID. */
  public String FS_BUTTON_ID = DATA_PREFIX + "fs-button-id";

  /** HTML attribute used for the template ID. */
  public String FS_TEMPLATE_ID = DATA_PREFIX + "fs-template-id";

  /**
   * HTML attribute used to mark droppable elements or templates.
   */
  public String DROP = "drop";

  /**
   * HTML attribute used to store data on droppable elements.
   */
  public String DROPDATA = "dropdata";

  /**
   * Data property containing context information (URLs) about element types that A tag is expecting.
   */
  public String DOM_CONTEXT_ID = DATA_PREFIX + "context-id";

  /**
   * This value is built on DATA_PREFIX, so it reads "data-list-attributes", without the "fs-" part
   * that the FS_ and WE5_PLAIN_ attributes use.
   */
  public String DOM_LIST_ATTRIBUTES = DATA_PREFIX + "list-attributes";

  /**
   * Data attribute containing link id information.
   */
  public String DOM_LINK_ID = DATA_PREFIX + "link-id";

  /**
   * Data attribute indicating that this link is a template link.
   */
  public String DOM_LINK_TEMPLATE = DATA_PREFIX + "link-template";

  /**
   * Data attribute indicating that this link is invalid.
   */
  public String DOM_LINK_INVALID = DATA_PREFIX + "link-invalid";

  /**
   * Data attribute indicating that this link has already been handled by copy and paste.
   */
  public String DOM_LINK_COPY = DATA_PREFIX + "link-copy";

  /**
   * Data attribute containing the relative name of table cell/row format template for newly inserted tables.
   */
  public String DOM_TABLE_FORMATTEMPLATE = DATA_PREFIX + "table-formattemplate";

  /**
   * Data attribute containing the attribute declarations of a table cell.
   */
  public String DOM_TABLE_CELL_ATTRIBUTES = DATA_PREFIX + "table-cell-attributes";

  /**
   * Column span attribute of a table cell.
   */
  public String DOM_TABLE_CELL_COLSPAN = "colspan";

  /**
   * Row span attribute of a table cell.
   */
  public String DOM_TABLE_CELL_ROWSPAN = "rowspan";

  /**
   * Alignment attribute of a table cell.
   */
  public String DOM_TABLE_CELL_ALIGN = "align";

  /**
   * Text color attribute of a table cell.
   */
  public String DOM_TABLE_CELL_COLOR = "color";

  /**
   * Background color attribute of a table cell.
   */
  public String DOM_TABLE_CELL_BGCOLOR = "bgcolor";

  /**
   * Identifier for the parameter containing the current projectID.
   */
  public String WE5_PARAMETER_PROJECT = "project";

  /**
   * Identifier for the parameter containing the current store type.
   */
  public String WE5_PARAMETER_STORE = "store";

  /**
   * Identifier for the parameter containing the current elementID.
   */
  public String WE5_PARAMETER_ELEMENT = "element";

  /**
   * Identifier for the parameter containing the current entityID.
   */
  public String WE5_PARAMETER_ENTITY = "entity";

  /**
   * Identifier for the parameter containing the current languageID.
   */
  public String WE5_PARAMETER_LANGUAGE = "language";

  /**
   * Identifier for the parameter containing the current locale.
   */
  public String WE5_PARAMETER_LOCALE = "locale";

  /**
   * Identifier for the parameter containing the current elementID.
   */
  public String WE5_PARAMETER_FS_ID = "fs-id";

  /**
   * Identifier for the parameter containing the current element attributes.
   */
  public String WE5_PARAMETER_FS_ATTRIBUTES = "fs-attributes";

  /**
   * Identifier for the parameter containing the workflow for the current entity.
   */
  public String WE5_PARAMETER_WORKFLOW = "workflow";

  /**
   * Written out in full rather than built on DATA_PREFIX; it must stay in step with the prefix if
   * that ever changes.
   */
  public String WE5_UI_ELEMENT_NAME = "data-fs-element-name";

  /**
   * Written out literally like WE5_UI_ELEMENT_NAME, so it does not follow a change to DATA_PREFIX.
   */
  public String WE5_UI_ELEMENT_TYPE = "data-fs-element-type";

  /**
   * These toolbar and sidebar names are plain labels, not attributes; they are compared as exact
   * strings, so case matters.
   */
  public String WE5_UI_TOOLBAR_NAME_CONTENT = "Content";

  public String WE5_UI_TOOLBAR_MEDIA = "Media";

  public String WE5_UI_TOOLBAR_ACTIONS = "Actions";

  public String WE5_UI_TOOLBAR_ACTIONS_GLOBAL = "GlobalActions";

  public String WE5_UI_SIDEBAR_LOGOUT = "Logout";

  /**
   * A plain marker value compared as a string, not an attribute name.
   */
  public String WE5_HIT_MARKER_SITESTORE = "sitestore";
}
