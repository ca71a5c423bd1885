package de.galbevo.firstspirit.base;

import com.google.common.annotations.GwtCompatible;

/**
 * General HTML constants holding DOM attribute names supplied by the editor.
 */
@GwtCompatible
public interface FsHtmlConstants
{
  // Javascript Constants

  /**
   * Prefix of data-* attributes.
   */
  public static final String DATA_PREFIX = "data-";
  /**
   * JavaScript injection bridge.
   */
  public static final String JS_INJECTION_LISTENER = "onBrowserInjection";

  // general

  /**
   * FirstSpirit internal unique identifier, present on each FirstSpirit
   * element within a template. The value is equal to the corresponding couple
   * identifier.
   * <p>
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String FS_ID = DATA_PREFIX + "fs-id";

  /**
   * FirstSpirit internal metadata for certain elements within a template
   * (e.g. hybridlinks store target page couple id).
   * <p>
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String FS_ATTRIBUTES = DATA_PREFIX + "fs-attrs";

  /**
   * Represents a constraint which needs to be set to a DOM node before
   * transferring it.
   * <p>
   * <p>
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String FS_PLAIN_TRANSFER_CONSTRAINT = DATA_PREFIX + "fs-transfer-constraint";

  /**
   * Represents a comma, separated list of transfer types, which a node will accept to be drop on.
   * <p>
   * <p>
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String FS_PLAIN_TRANSFER_TYPES = DATA_PREFIX + "fs-transfer-types";

  // WYSIWYG 5 constants

  /**
   * Holds the type of the element in a WYSIWYG5 tree.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_TYPE = DATA_PREFIX + "fs-type";

  /**
   * Is basically a type of all (even inner) GADGETs inside the WYSIWYG5 representation format.
   */
  public static final String WE5_PLAIN_TYPE_EDITOR = "GADGET";

  /**
   * Holds the type of a Editor, e.g. in combination with
   * I:layoutTemplate this gives all needed information to know which
   * Editor to use.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_EDITOR_TYPE = DATA_PREFIX + "fs-editor-type";


  /**
   * Holds the name of a Template, in combination with
   * I:layoutTemplate this gives all needed information to know which
   * Editor to use.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_EDITOR_TEMPLATE = DATA_PREFIX + "fs-editor-template";

  /**
   * Holds the name of a Form, in combination with
   * I:layoutTemplate this gives all needed information to know which
   * Editor to use.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_EDITOR_NAME = DATA_PREFIX + "fs-editor-name";


  /**
   * Holds the type of the display store the element comes from.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_DISPLAY_STORE_TYPE = DATA_PREFIX + "fs-display-store";

  /**
   * Holds the flag if this element has any actions available.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_HAS_ACTIONS = DATA_PREFIX + "fs-has-actions";

  /**
   * Holds the revision of this element.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_REVISION = DATA_PREFIX + "fs-revision";

  /**
   * This attribute contains the serialized list of all meta data which is needed to create an input keeper.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_META = DATA_PREFIX + "fs-meta";
  /**
   * to release already used resources
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_RELEASE = DATA_PREFIX + "fs-release";

  /**
   * Signals that the editor process of the specified FS-ID is finished
   * and the editor should reload the preview.
   */
  public static final String WE5_PLAIN_RELOAD_PREVIEW = DATA_PREFIX + "fs-reload-preview";

  /**
   * Signalizes that a FirstSpirit Element inside the tree is reloaded.
   */
  public static final String WE5_PLAIN_RELOAD_ELEMENT = DATA_PREFIX + "fs-reload-element";

  /**
   * Holds resolution from parent.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_RESOLUTION = DATA_PREFIX + "fs-resolution";

  /**
   * States if this element is inline editable.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_INLINE_EDITABLE = DATA_PREFIX + "fs-inline-editable";

  /**
   * Is <code>true</code> when this element is a Form within Clip and has
   * specified parameter to support groups of inputKeepers.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_SORTING_GROUPS = DATA_PREFIX + "fs-sorting-group";

  /**
   * Is {@code true} when this element is hidden within clip.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_HIDDEN = DATA_PREFIX + "fs-hidden";

  /**
   * Is {@code true} when this element is marked as invalid scope element.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_INVALID_SCOPE = DATA_PREFIX + "fs-invalid-scope";

  /**
   * Persists the given id in case of to be evaluated as template data.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_TEMPLATE = DATA_PREFIX + "fs-source-template";

  /**
   * Persists the given id in case of to be evaluated as external data.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_EXTERNAL_SOURCE = DATA_PREFIX + "fs-external-source";

  /**
   * Persists the given id in case of to be evaluated as external reference data.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_EXTERNAL_REFERENCE = DATA_PREFIX + "fs-external-reference";

  /**
   * Persists the given id in case of to be evaluated as internal data association elements.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_DATA_ASSOCIATION_INTERNAL = DATA_PREFIX + "fs-data-association-internal";

  /**
   * Persists the given id in case of to be evaluated as data association elements.
   * <strong>DO NOT CHANGE OR REMOVE!</strong>
   */
  public static final String WE5_PLAIN_DATA_ASSOCIATION = DATA_PREFIX + "fs-data-association";

  /**
   * Holds the fs-source id of a button.
   */
  public static final String FS_BUTTON_ID = DATA_PREFIX + "fs-button-id";

  /**
   * Holds the template id as a data-* attribute; the value is "data-fs-template-id", built from
   * the shared prefix like the other FirstSpirit attributes.
   */
  public static final String FS_TEMPLATE_ID = DATA_PREFIX + "fs-template-id";

  // Browser Transfer events
  public static final String DROP = "drop";
  /**
   * Both names are plain strings without the data- prefix, so they match event names rather than
   * DOM attributes; "drop" and "dropdata" must stay distinct.
   */
  public static final String DROPDATA = "dropdata";

  // form controls

  /**
   * Defines the context ID of the FirstSpirit InputKeeper.
   */
  public static final String DOM_CONTEXT_ID = DATA_PREFIX + "context-id";

  /**
   * Carries list attributes of a form control; the value is "data-list-attributes", without the
   * "fs-" part used by the editor attributes above.
   */
  public static final String DOM_LIST_ATTRIBUTES = DATA_PREFIX + "list-attributes";

  // Links

  /**
   * Defines the link ID of the FirstSpirit InputKeeper.
   */
  public static final String DOM_LINK_ID = DATA_PREFIX + "link-id";

  /**
   * Defines the link template of the FirstSpirit InputKeeper.
   */
  public static final String DOM_LINK_TEMPLATE = DATA_PREFIX + "link-template";

  /**
   * If set to "true" the FirstSpirit link is invalid.
   */
  public static final String DOM_LINK_INVALID = DATA_PREFIX + "link-invalid";

  /**
   * Defines the link copy of the FirstSpirit InputKeeper.
   * If set to "true", the link copy is activated.
   */
  public static final String DOM_LINK_COPY = DATA_PREFIX + "link-copy";

  // Tables, Table Cells

  /**
   * Points to the Formattemplate beyond a Table Element.
   */
  public static final String DOM_TABLE_FORMATTEMPLATE = DATA_PREFIX + "table-formattemplate";

  /**
   * Points to the Cell-Attributes beyond a Table Element.
   */
  public static final String DOM_TABLE_CELL_ATTRIBUTES = DATA_PREFIX + "table-cell-attributes";

  /**
   * The table cell constants from here on are plain HTML attribute names, not data-* attributes,
   * so they are read and written as standard cell attributes.
   */
  public static final String DOM_TABLE_CELL_COLSPAN = "colspan";

  /**
   * Standard HTML row span attribute of a table cell.
   */
  public static final String DOM_TABLE_CELL_ROWSPAN = "rowspan";

  /**
   * Standard HTML horizontal alignment attribute of a table cell.
   */
  public static final String DOM_TABLE_CELL_ALIGN = "align";

  /**
   * Standard HTML vertical alignment attribute of a table cell.
   */
  public static final String DOM_TABLE_CELL_VALIGN = "valign";

  /**
   * Plain attribute name "color" for a table cell, without the data- prefix.
   */
  public static final String DOM_TABLE_CELL_COLOR = "color";

  /**
   * Standard HTML background colour attribute of a table cell.
   */
  public static final String DOM_TABLE_CELL_BGCOLOR = "bgcolor";

  // general preview stuff

  /**
   * Defines the project in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_PROJECT = "project";

  /**
   * Defines the store in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_STORE = "store";

  /**
   * Defines the element in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_ELEMENT = "element";

  /**
   * Defines the entity in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_ENTITY = "entity";

  /**
   * Defines the language in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_LANGUAGE = "language";

  /**
   * Defines the locale in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_LOCALE = "locale";

  /**
   * Defines the fsId in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_FS_ID = "fs-id";

  /**
   * Defines the fsAttr in the document base URL of the preview.
   */
  public static final String WE5_PARAMETER_FS_ATTRIBUTES = "fs-attributes";

  /**
   * Used to notify the browser that a state based decision is required.
   */
  public static final String WE5_PARAMETER_WORKFLOW = "workflow";

  /**
   * The name of an element within WE5 UI.
   */
  public static final String WE5_UI_ELEMENT_NAME = DATA_PREFIX + "fs-element-name";

  /**
   * The type of an element within WE5 UI.
   */
  public static final String WE5_UI_ELEMENT_TYPE = DATA_PREFIX + "fs-element-type";

  // E5 UI specific elements

  public static final String WE5_UI_TOOLBAR_NAME_CONTENT = "Content";

  // new media toolbar
  public static final String WE5_UI_TOOLBAR_MEDIA = "Media";

  // new actions toolbar
  public static final String WE5_UI_TOOLBAR_ACTIONS = "Actions";

  // new global actions toolbar
  public static final String WE5_UI_TOOLBAR_ACTIONS_GLOBAL = "GlobalActions";

  /**
   * Name of the logout entry in the sidebar, in the same plain naming style as the toolbar names
   * above.
   */
  public static final String WE5_UI_SIDEBAR_LOGOUT = "Logout";

  /**
   * Hit marker value for the site store; a plain lower case string, not a data-* attribute.
   */
  public static final String WE5_HIT_MARKER_SITESTORE = "sitestore";

}
