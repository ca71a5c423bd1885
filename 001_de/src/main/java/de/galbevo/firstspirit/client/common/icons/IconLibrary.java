package de.galbevo.firstspirit.client.common.icons;

import de.galbevo.firstspirit.plaf.LookAndFeel;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the clients. Each icon is looked up by its name in the icon folder of the current look and feel
 * and in the fallback folder (see {@link DelayedImageIcon}); a name without an image file of its own shows the
 * blank placeholder of the fallback folder.
 */
@SuppressWarnings("StaticNonFinalField")
public final class IconLibrary {

  /**
   * The clients whose window icons the library hands out.
   */
  public enum Client {
    /**
     * The lower-cased constant name is part of each window icon file name ("site_architect",
     * "server_manager"). Renaming or adding a constant needs matching files under "window/".
     */
    SITE_ARCHITECT,
    SERVER_MANAGER
  }

  /** The placeholder image in the fallback folder. */
  private static final String PLACEHOLDER = "blank.png";

  /** The sizes of the window icons, smallest first. */
  private static final int[] WINDOW_ICON_SIZES = {16, 32, 48, 64, 128};

  /**
   * These two maps must stay declared above the icon constants. Static fields are set up in text
   * order, and every constant below calls getIcon. With ICONS still null, that call would throw,
   * and class initialization would fail with an ExceptionInInitializerError. ICONS holds one icon
   * per name for as long as the class is loaded, since nothing here removes entries. Keys are
   * case-sensitive, so "redo" and "REDO" are separate entries with separate icons.
   */
  private static final Map<String, ImageIcon> ICONS = new ConcurrentHashMap<String, ImageIcon>();
  /**
   * The key is the (background, foreground) pair as an immutable list, so a lookup hits only when
   * both elements are equal by their equals(). Passing the shared instances from getIcon is what
   * makes repeated calls match. Nothing here removes entries, so each distinct pair, and the icons
   * in it, stays referenced as long as the class is loaded.
   */
  private static final Map<List<Icon>, Icon> OVERLAYS = new ConcurrentHashMap<List<Icon>, Icon>();

  /**
   * Volatile so that a client set on one thread is seen by getWindowIconImages on another. It
   * stays SITE_ARCHITECT until setClient is called. Only the window icons depend on it; the icon
   * constants do not.
   */
  private static volatile Client _client = Client.SITE_ARCHITECT;

  /**
   * The first access to IconLibrary runs these initializers, creating a PlaceholderIcon for every
   * name below. They are the same instances getIcon later returns for those names, shared by every
   * caller. Changing one, for example with setImage, therefore changes it everywhere it is shown.
   */
  public static final ImageIcon ARROW_LEFT = getIcon("ARROW_LEFT");
  public static final ImageIcon ARROW_LEFT2END = getIcon("ARROW_LEFT2END");
  public static final ImageIcon ARROW_RIGHT = getIcon("ARROW_RIGHT");
  public static final ImageIcon ARROW_RIGHT2END = getIcon("ARROW_RIGHT2END");
  public static final ImageIcon CONTENTSTORE_CONTENT = getIcon("CONTENTSTORE_CONTENT");
  public static final ImageIcon CONTENTSTORE_CONTENT_FILTERED = getIcon("CONTENTSTORE_CONTENT_FILTERED");
  public static final ImageIcon CONTENTSTORE_CONTENT_SIMPLE = getIcon("CONTENTSTORE_CONTENT_SIMPLE");
  public static final ImageIcon CONTENTSTORE_CONTENT_SIMPLE_FILTERED = getIcon("CONTENTSTORE_CONTENT_SIMPLE_FILTERED");
  public static final ImageIcon CONTENTSTORE_DATASET = getIcon("CONTENTSTORE_DATASET");
  public static final ImageIcon CONTENTSTORE_DATASET_SIMPLE = getIcon("CONTENTSTORE_DATASET_SIMPLE");
  public static final ImageIcon CONTENTSTORE_FOLDER = getIcon("CONTENTSTORE_FOLDER");
  public static final ImageIcon CONTENTSTORE_FOLDER_SIMPLE = getIcon("CONTENTSTORE_FOLDER_SIMPLE");
  public static final ImageIcon CONTENTSTORE_MESSAGE = getIcon("CONTENTSTORE_MESSAGE");
  public static final ImageIcon CONTENTSTORE_ROOT = getIcon("CONTENTSTORE_ROOT");
  public static final ImageIcon CONTENTSTORE_ROOT_SIMPLE = getIcon("CONTENTSTORE_ROOT_SIMPLE");
  public static final ImageIcon CONTENTSTORE_UNDO = getIcon("CONTENTSTORE_UNDO");
  public static final ImageIcon CST_edit_off = getIcon("CST_edit_off");
  public static final ImageIcon CST_new_copy_normal = getIcon("CST_new_copy_normal");
  public static final ImageIcon CST_new_normal = getIcon("CST_new_normal");
  public static final ImageIcon CST_save_normal = getIcon("CST_save_normal");
  public static final ImageIcon CST_search_normal = getIcon("CST_search_normal");
  public static final ImageIcon CST_viewpreviewpage_normal = getIcon("CST_viewpreviewpage_normal");
  public static final ImageIcon DOWN = getIcon("DOWN");
  public static final ImageIcon DOWNLOAd_RESOLUTION = getIcon("DOWNLOAd_RESOLUTION");
  public static final ImageIcon EDIT = getIcon("EDIT");
  public static final ImageIcon EDIT_RESOLUTION = getIcon("EDIT_RESOLUTION");
  public static final ImageIcon EMPTY1_over = getIcon("EMPTY1_over");
  public static final ImageIcon EMPTY1_pressed = getIcon("EMPTY1_pressed");
  public static final ImageIcon EMPTY2_over = getIcon("EMPTY2_over");
  public static final ImageIcon EMPTY2_pressed = getIcon("EMPTY2_pressed");
  public static final ImageIcon EMPTY3_over = getIcon("EMPTY3_over");
  public static final ImageIcon EMPTY3_pressed = getIcon("EMPTY3_pressed");
  public static final ImageIcon EMPTY_over = getIcon("EMPTY_over");
  public static final ImageIcon EMPTY_pressed = getIcon("EMPTY_pressed");
  public static final ImageIcon ErrorIcon = getIcon("ErrorIcon");
  public static final ImageIcon FSlogoConnection = getIcon("FSlogoConnection");
  public static final ImageIcon GLOBALSTORE_BODY = getIcon("GLOBALSTORE_BODY");
  public static final ImageIcon GLOBALSTORE_CONTENT_AREA = getIcon("GLOBALSTORE_CONTENT_AREA");
  public static final ImageIcon GLOBALSTORE_FOLDER = getIcon("GLOBALSTORE_FOLDER");
  public static final ImageIcon GLOBALSTORE_FOLDER_SIMPLE = getIcon("GLOBALSTORE_FOLDER_SIMPLE");
  public static final ImageIcon GLOBALSTORE_LEAF = getIcon("GLOBALSTORE_LEAF");
  public static final ImageIcon GLOBALSTORE_MESSAGE = getIcon("GLOBALSTORE_MESSAGE");
  public static final ImageIcon GLOBALSTORE_NEW = getIcon("GLOBALSTORE_NEW");
  public static final ImageIcon GLOBALSTORE_PAGE = getIcon("GLOBALSTORE_PAGE");
  public static final ImageIcon GLOBALSTORE_PROJECT_PROPERTIES = getIcon("GLOBALSTORE_PROJECT_PROPERTIES");
  public static final ImageIcon GLOBALSTORE_ROOT = getIcon("GLOBALSTORE_ROOT");
  public static final ImageIcon GLOBALSTORE_ROOT_SIMPLE = getIcon("GLOBALSTORE_ROOT_SIMPLE");
  public static final ImageIcon GLOBALSTORE_SECTION = getIcon("GLOBALSTORE_SECTION");
  public static final ImageIcon GLOBALSTORE_SECTION_SIMPLE = getIcon("GLOBALSTORE_SECTION_SIMPLE");
  public static final ImageIcon GLOBALSTORE_TRASH = getIcon("GLOBALSTORE_TRASH");
  public static final ImageIcon GLOBALSTORE_URL_PROPERTIES = getIcon("GLOBALSTORE_URL_PROPERTIES");
  public static final ImageIcon GLOBALSTORE_USER_PROPERTIES = getIcon("GLOBALSTORE_USER_PROPERTIES");
  public static final ImageIcon HEADLINE_CONTENTSTORE_LEFT = getIcon("HEADLINE_CONTENTSTORE_LEFT");
  public static final ImageIcon HEADLINE_CONTENTSTORE_RIGHT = getIcon("HEADLINE_CONTENTSTORE_RIGHT");
  public static final ImageIcon HEADLINE_GLOBALSTORE_LEFT = getIcon("HEADLINE_GLOBALSTORE_LEFT");
  public static final ImageIcon HEADLINE_GLOBALSTORE_RIGHT = getIcon("HEADLINE_GLOBALSTORE_RIGHT");
  public static final ImageIcon HEADLINE_MEDIASTORE_LEFT = getIcon("HEADLINE_MEDIASTORE_LEFT");
  public static final ImageIcon HEADLINE_MEDIASTORE_RIGHT = getIcon("HEADLINE_MEDIASTORE_RIGHT");
  public static final ImageIcon HEADLINE_PAGESTORE_LEFT = getIcon("HEADLINE_PAGESTORE_LEFT");
  public static final ImageIcon HEADLINE_PAGESTORE_RIGHT = getIcon("HEADLINE_PAGESTORE_RIGHT");
  public static final ImageIcon HEADLINE_SITESTORE_LEFT = getIcon("HEADLINE_SITESTORE_LEFT");
  public static final ImageIcon HEADLINE_SITESTORE_RIGHT = getIcon("HEADLINE_SITESTORE_RIGHT");
  public static final ImageIcon HEADLINE_TEMPLATESTORE_LEFT = getIcon("HEADLINE_TEMPLATESTORE_LEFT");
  public static final ImageIcon HEADLINE_TEMPLATESTORE_RIGHT = getIcon("HEADLINE_TEMPLATESTORE_RIGHT");
  public static final ImageIcon HTML_importmedia_normal = getIcon("HTML_importmedia_normal");
  public static final ImageIcon HTML_link_normal = getIcon("HTML_link_normal");
  public static final ImageIcon HTML_list_normal = getIcon("HTML_list_normal");
  public static final ImageIcon HTML_toggleBorder = getIcon("HTML_toggleBorder");
  public static final ImageIcon HTML_wordImport_normal = getIcon("HTML_wordImport_normal");
  public static final ImageIcon HTML_wrap_normal = getIcon("HTML_wrap_normal");
  public static final ImageIcon InfoIcon = getIcon("InfoIcon");
  public static final ImageIcon JALNEVIA_markAnchorEnd = getIcon("JALNEVIA_markAnchorEnd");
  public static final ImageIcon JALNEVIA_markAnchorStart = getIcon("JALNEVIA_markAnchorStart");
  public static final ImageIcon JALNEVIA_markBoldEnd = getIcon("JALNEVIA_markBoldEnd");
  public static final ImageIcon JALNEVIA_markBoldStart = getIcon("JALNEVIA_markBoldStart");
  public static final ImageIcon JALNEVIA_markEnd = getIcon("JALNEVIA_markEnd");
  public static final ImageIcon JALNEVIA_markItalicEnd = getIcon("JALNEVIA_markItalicEnd");
  public static final ImageIcon JALNEVIA_markItalicStart = getIcon("JALNEVIA_markItalicStart");
  public static final ImageIcon JALNEVIA_markStart = getIcon("JALNEVIA_markStart");
  public static final ImageIcon LINK_add_normal = getIcon("LINK_add_normal");
  public static final ImageIcon LINK_delete_normal = getIcon("LINK_delete_normal");
  public static final ImageIcon MEDIASTORE_FILE = getIcon("MEDIASTORE_FILE");
  public static final ImageIcon MEDIASTORE_FILE_LANGUAGE = getIcon("MEDIASTORE_FILE_LANGUAGE");
  public static final ImageIcon MEDIASTORE_FOLDER = getIcon("MEDIASTORE_FOLDER");
  public static final ImageIcon MEDIASTORE_FOLDER_SIMPLE = getIcon("MEDIASTORE_FOLDER_SIMPLE");
  public static final ImageIcon MEDIASTORE_LEAF = getIcon("MEDIASTORE_LEAF");
  public static final ImageIcon MEDIASTORE_MESSAGE = getIcon("MEDIASTORE_MESSAGE");
  public static final ImageIcon MEDIASTORE_PICTURE = getIcon("MEDIASTORE_PICTURE");
  public static final ImageIcon MEDIASTORE_PICTURE_LANGUAGE = getIcon("MEDIASTORE_PICTURE_LANGUAGE");
  public static final ImageIcon MEDIASTORE_PICTURE_SIMPLE = getIcon("MEDIASTORE_PICTURE_SIMPLE");
  public static final ImageIcon MEDIASTORE_ROOT = getIcon("MEDIASTORE_ROOT");
  public static final ImageIcon MEDIASTORE_ROOT_SIMPLE = getIcon("MEDIASTORE_ROOT_SIMPLE");
  public static final ImageIcon MEDIASTORE_SECURE_FOLDER_OVERLAY = getIcon("MEDIASTORE_SECURE_FOLDER_OVERLAY");
  public static final ImageIcon MEDIASTORE_TRIANGLE_PREVIEW_ENABLED = getIcon("MEDIASTORE_TRIANGLE_PREVIEW_ENABLED");
  public static final ImageIcon MEDIASTORE_TRIANGLE_PREVIEW_HOVER = getIcon("MEDIASTORE_TRIANGLE_PREVIEW_HOVER");
  public static final ImageIcon MERGE = getIcon("MERGE");
  public static final ImageIcon MORE = getIcon("MORE");
  public static final ImageIcon MonthButtonLIcon = getIcon("MonthButtonLIcon");
  public static final ImageIcon MonthButtonRIcon = getIcon("MonthButtonRIcon");
  public static final ImageIcon NEW = getIcon("NEW");
  public static final ImageIcon OptionIcon = getIcon("OptionIcon");
  public static final ImageIcon PAGESTORE_BODY = getIcon("PAGESTORE_BODY");
  public static final ImageIcon PAGESTORE_BODY_SIMPLE = getIcon("PAGESTORE_BODY_SIMPLE");
  public static final ImageIcon PAGESTORE_CONTENT_SECTION = getIcon("PAGESTORE_CONTENT_SECTION");
  public static final ImageIcon PAGESTORE_CONTENT_SECTION_SIMPLE = getIcon("PAGESTORE_CONTENT_SECTION_SIMPLE");
  public static final ImageIcon PAGESTORE_FOLDER = getIcon("PAGESTORE_FOLDER");
  public static final ImageIcon PAGESTORE_FOLDER_SIMPLE = getIcon("PAGESTORE_FOLDER_SIMPLE");
  public static final ImageIcon PAGESTORE_LEAF = getIcon("PAGESTORE_LEAF");
  public static final ImageIcon PAGESTORE_MESSAGE = getIcon("PAGESTORE_MESSAGE");
  public static final ImageIcon PAGESTORE_PAGE = getIcon("PAGESTORE_PAGE");
  public static final ImageIcon PAGESTORE_ROOT = getIcon("PAGESTORE_ROOT");
  public static final ImageIcon PAGESTORE_ROOT_SIMPLE = getIcon("PAGESTORE_ROOT_SIMPLE");
  public static final ImageIcon PAGESTORE_SECTION = getIcon("PAGESTORE_SECTION");
  public static final ImageIcon PAGESTORE_SECTION_REFERENCE = getIcon("PAGESTORE_SECTION_REFERENCE");
  public static final ImageIcon PAGESTORE_SECTION_REFERENCE_SIMPLE = getIcon("PAGESTORE_SECTION_REFERENCE_SIMPLE");
  public static final ImageIcon PAGESTORE_SECTION_SIMPLE = getIcon("PAGESTORE_SECTION_SIMPLE");
  public static final ImageIcon PREVIEW_RESOLUTION = getIcon("PREVIEW_RESOLUTION");
  public static final ImageIcon REDO = getIcon("REDO");
  public static final ImageIcon RENAME = getIcon("RENAME");
  public static final ImageIcon REPLY = getIcon("REPLY");
  public static final ImageIcon SITESTORE_DOCUMENT_GROUP = getIcon("SITESTORE_DOCUMENT_GROUP");
  public static final ImageIcon SITESTORE_FOLDER = getIcon("SITESTORE_FOLDER");
  public static final ImageIcon SITESTORE_FOLDER_SIMPLE = getIcon("SITESTORE_FOLDER_SIMPLE");
  public static final ImageIcon SITESTORE_LEAF = getIcon("SITESTORE_LEAF");
  public static final ImageIcon SITESTORE_MESSAGE = getIcon("SITESTORE_MESSAGE");
  public static final ImageIcon SITESTORE_PAGEREF = getIcon("SITESTORE_PAGEREF");
  public static final ImageIcon SITESTORE_ROOT = getIcon("SITESTORE_ROOT");
  public static final ImageIcon SITESTORE_ROOT_SIMPLE = getIcon("SITESTORE_ROOT_SIMPLE");
  public static final ImageIcon SITESTORE_STARTNODE_OVERLAY = getIcon("SITESTORE_STARTNODE_OVERLAY");
  public static final ImageIcon SITESTORE_addGroup_normal = getIcon("SITESTORE_addGroup_normal");
  public static final ImageIcon SITESTORE_removeGroup_normal = getIcon("SITESTORE_removeGroup_normal");
  public static final ImageIcon TABLE_columnin_normal = getIcon("TABLE_columnin_normal");
  public static final ImageIcon TABLE_columnout_normal = getIcon("TABLE_columnout_normal");
  public static final ImageIcon TABLE_delete = getIcon("TABLE_delete");
  public static final ImageIcon TABLE_insert = getIcon("TABLE_insert");
  public static final ImageIcon TABLE_merge = getIcon("TABLE_merge");
  public static final ImageIcon TABLE_rowin_normal = getIcon("TABLE_rowin_normal");
  public static final ImageIcon TABLE_rowout_normal = getIcon("TABLE_rowout_normal");
  public static final ImageIcon TABLE_splitcells_normal = getIcon("TABLE_splitcells_normal");
  public static final ImageIcon TEMPLATESTORE_ALLOWED_TEMPLATE = getIcon("TEMPLATESTORE_ALLOWED_TEMPLATE");
  public static final ImageIcon TEMPLATESTORE_BODY = getIcon("TEMPLATESTORE_BODY");
  public static final ImageIcon TEMPLATESTORE_FOLDER = getIcon("TEMPLATESTORE_FOLDER");
  public static final ImageIcon TEMPLATESTORE_FOLDER_SIMPLE = getIcon("TEMPLATESTORE_FOLDER_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_FORMATTEMPLATE = getIcon("TEMPLATESTORE_FORMATTEMPLATE");
  public static final ImageIcon TEMPLATESTORE_FORMATTEMPLATE_ROOT = getIcon("TEMPLATESTORE_FORMATTEMPLATE_ROOT");
  public static final ImageIcon TEMPLATESTORE_FORMATTEMPLATE_SIMPLE = getIcon("TEMPLATESTORE_FORMATTEMPLATE_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_LEAF = getIcon("TEMPLATESTORE_LEAF");
  public static final ImageIcon TEMPLATESTORE_LINK = getIcon("TEMPLATESTORE_LINK");
  public static final ImageIcon TEMPLATESTORE_LINKTEMPLATE = getIcon("TEMPLATESTORE_LINKTEMPLATE");
  public static final ImageIcon TEMPLATESTORE_LINKTEMPLATE_ROOT = getIcon("TEMPLATESTORE_LINKTEMPLATE_ROOT");
  public static final ImageIcon TEMPLATESTORE_LINKTEMPLATE_SIMPLE = getIcon("TEMPLATESTORE_LINKTEMPLATE_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_LINK_SIMPLE = getIcon("TEMPLATESTORE_LINK_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_MESSAGE = getIcon("TEMPLATESTORE_MESSAGE");
  public static final ImageIcon TEMPLATESTORE_PAGETEMPLATE = getIcon("TEMPLATESTORE_PAGETEMPLATE");
  public static final ImageIcon TEMPLATESTORE_PAGETEMPLATE_ROOT = getIcon("TEMPLATESTORE_PAGETEMPLATE_ROOT");
  public static final ImageIcon TEMPLATESTORE_QUERY = getIcon("TEMPLATESTORE_QUERY");
  public static final ImageIcon TEMPLATESTORE_ROOT = getIcon("TEMPLATESTORE_ROOT");
  public static final ImageIcon TEMPLATESTORE_ROOT_SIMPLE = getIcon("TEMPLATESTORE_ROOT_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_SCHEMA = getIcon("TEMPLATESTORE_SCHEMA");
  public static final ImageIcon TEMPLATESTORE_SCHEMA_ROOT = getIcon("TEMPLATESTORE_SCHEMA_ROOT");
  public static final ImageIcon TEMPLATESTORE_SCHEMA_SIMPLE = getIcon("TEMPLATESTORE_SCHEMA_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_SCRIPT = getIcon("TEMPLATESTORE_SCRIPT");
  public static final ImageIcon TEMPLATESTORE_SCRIPT_ROOT = getIcon("TEMPLATESTORE_SCRIPT_ROOT");
  public static final ImageIcon TEMPLATESTORE_SCRIPT_SIMPLE = getIcon("TEMPLATESTORE_SCRIPT_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_SECTIONTEMPLATE = getIcon("TEMPLATESTORE_SECTIONTEMPLATE");
  public static final ImageIcon TEMPLATESTORE_SECTIONTEMPLATE_ROOT = getIcon("TEMPLATESTORE_SECTIONTEMPLATE_ROOT");
  public static final ImageIcon TEMPLATESTORE_SECTIONTEMPLATE_SIMPLE = getIcon("TEMPLATESTORE_SECTIONTEMPLATE_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_STYLETEMPLATE = getIcon("TEMPLATESTORE_STYLETEMPLATE");
  public static final ImageIcon TEMPLATESTORE_TABLEFORMATTEMPLATE = getIcon("TEMPLATESTORE_TABLEFORMATTEMPLATE");
  public static final ImageIcon TEMPLATESTORE_TABLETEMPLATE = getIcon("TEMPLATESTORE_TABLETEMPLATE");
  public static final ImageIcon TEMPLATESTORE_TABLETEMPLATE_SIMPLE = getIcon("TEMPLATESTORE_TABLETEMPLATE_SIMPLE");
  public static final ImageIcon TEMPLATESTORE_WORKFLOW_SIMPLE = getIcon("TEMPLATESTORE_WORKFLOW_SIMPLE");
  public static final ImageIcon TRASH = getIcon("TRASH");
  public static final ImageIcon TabSpiritIcon = getIcon("TabSpiritIcon");
  public static final ImageIcon Toolbar_Collapse_MouseOver = getIcon("Toolbar_Collapse_MouseOver");
  public static final ImageIcon Toolbar_Collapse_Pressed = getIcon("Toolbar_Collapse_Pressed");
  public static final ImageIcon Toolbar_Edit_Selected = getIcon("Toolbar_Edit_Selected");
  public static final ImageIcon Toolbar_Expand_MouseOver = getIcon("Toolbar_Expand_MouseOver");
  public static final ImageIcon Toolbar_Expand_Normal = getIcon("Toolbar_Expand_Normal");
  public static final ImageIcon Toolbar_Expand_Pressed = getIcon("Toolbar_Expand_Pressed");
  public static final ImageIcon Toolbar_More_Disabled = getIcon("Toolbar_More_Disabled");
  public static final ImageIcon Toolbar_More_Disabled_MouseOver = getIcon("Toolbar_More_Disabled_MouseOver");
  public static final ImageIcon Toolbar_More_MouseOver = getIcon("Toolbar_More_MouseOver");
  public static final ImageIcon Toolbar_More_Normal = getIcon("Toolbar_More_Normal");
  public static final ImageIcon Toolbar_More_Pressed = getIcon("Toolbar_More_Pressed");
  public static final ImageIcon Toolbar_Refresh_MouseOver = getIcon("Toolbar_Refresh_MouseOver");
  public static final ImageIcon Toolbar_Refresh_Normal = getIcon("Toolbar_Refresh_Normal");
  public static final ImageIcon UNDO = getIcon("UNDO");
  public static final ImageIcon UP = getIcon("UP");
  public static final ImageIcon WarningIcon = getIcon("WarningIcon");
  public static final ImageIcon activity = getIcon("activity");
  public static final ImageIcon arrowCollapse = getIcon("arrowCollapse");
  public static final ImageIcon arrowCollapseActive = getIcon("arrowCollapseActive");
  public static final ImageIcon arrowExpand = getIcon("arrowExpand");
  public static final ImageIcon arrowExpandActive = getIcon("arrowExpandActive");
  public static final ImageIcon assimilateValueSmall = getIcon("assimilateValueSmall");
  public static final ImageIcon breadcrumbMinus = getIcon("breadcrumbMinus");
  public static final ImageIcon breadcrumbOverlayLock = getIcon("breadcrumbOverlayLock");
  public static final ImageIcon breadcrumbOverlayWriteLock = getIcon("breadcrumbOverlayWriteLock");
  public static final ImageIcon breadcrumbPlus = getIcon("breadcrumbPlus");
  public static final ImageIcon changeEncoding = getIcon("changeEncoding");
  public static final ImageIcon checkValidityIcon = getIcon("checkValidityIcon");
  public static final ImageIcon chrome = getIcon("chrome");
  public static final ImageIcon circle = getIcon("circle");
  public static final ImageIcon clearField = getIcon("clearField");
  public static final ImageIcon clearFieldSmall = getIcon("clearFieldSmall");
  public static final ImageIcon clientStartupProgressbarBounce = getIcon("clientStartupProgressbarBounce");
  public static final ImageIcon clientStartupProgressbarFrame = getIcon("clientStartupProgressbarFrame");
  public static final ImageIcon clientStartupProgressbarProgress = getIcon("clientStartupProgressbarProgress");
  public static final ImageIcon clipboard = getIcon("clipboard");
  public static final ImageIcon collapseAll = getIcon("collapseAll");
  public static final ImageIcon compareVersions = getIcon("compareVersions");
  public static final ImageIcon copy = getIcon("copy");
  public static final ImageIcon copyAndAdd = getIcon("copyAndAdd");
  public static final ImageIcon copySmallIcon = getIcon("copySmallIcon");
  public static final ImageIcon copyToClipboard = getIcon("copyToClipboard");
  public static final ImageIcon createColumnIcon = getIcon("createColumnIcon");
  public static final ImageIcon createFkeyIcon = getIcon("createFkeyIcon");
  public static final ImageIcon createTableIcon = getIcon("createTableIcon");
  public static final ImageIcon cut = getIcon("cut");
  public static final ImageIcon cutSmallIcon = getIcon("cutSmallIcon");
  public static final ImageIcon dateIcon = getIcon("dateIcon");
  public static final ImageIcon dateIcon_grey = getIcon("dateIcon_grey");
  public static final ImageIcon defaultValue = getIcon("defaultValue");
  public static final ImageIcon defaultValueSmall = getIcon("defaultValueSmall");
  public static final ImageIcon deleteSmallIcon = getIcon("deleteSmallIcon");
  public static final ImageIcon deselectAll = getIcon("deselectAll");
  public static final ImageIcon diffMoreDisabled = getIcon("diffMoreDisabled");
  public static final ImageIcon diffMoreEnabled = getIcon("diffMoreEnabled");
  public static final ImageIcon diffMoreHover = getIcon("diffMoreHover");
  public static final ImageIcon diffMorePressed = getIcon("diffMorePressed");
  public static final ImageIcon diffOverlayChanged = getIcon("diffOverlayChanged");
  public static final ImageIcon diffOverlayChangedSmall = getIcon("diffOverlayChangedSmall");
  public static final ImageIcon diffOverlayDeleted = getIcon("diffOverlayDeleted");
  public static final ImageIcon diffOverlayError = getIcon("diffOverlayError");
  public static final ImageIcon diffOverlayNew = getIcon("diffOverlayNew");
  public static final ImageIcon dropTargetDecorator = getIcon("dropTargetDecorator");
  public static final ImageIcon entitiesNodeContentTransport = getIcon("entitiesNodeContentTransport");
  public static final ImageIcon entitiesSourceNodeContentTransport = getIcon("entitiesSourceNodeContentTransport");
  public static final ImageIcon error = getIcon("error");
  public static final ImageIcon expandAll = getIcon("expandAll");
  public static final ImageIcon exportFile = getIcon("exportFile");
  public static final ImageIcon firstSPIRIT = getIcon("firstSPIRIT");
  public static final ImageIcon flipHorizontal = getIcon("flipHorizontal");
  public static final ImageIcon flipVertical = getIcon("flipVertical");
  public static final ImageIcon fullSize = getIcon("fullSize");
  public static final ImageIcon generateResolution = getIcon("generateResolution");
  public static final ImageIcon generatedResolution = getIcon("generatedResolution");
  public static final ImageIcon goTo = getIcon("goTo");
  public static final ImageIcon goToDataSet = getIcon("goToDataSet");
  public static final ImageIcon goToMediaStore = getIcon("goToMediaStore");
  public static final ImageIcon go_to_tiny = getIcon("go_to_tiny");
  public static final ImageIcon googleDocs = getIcon("googleDocs");
  public static final ImageIcon helpIcon = getIcon("helpIcon");
  public static final ImageIcon helpOverlayIcon = getIcon("helpOverlayIcon");
  public static final ImageIcon homepageButton = getIcon("homepageButton");
  public static final ImageIcon homepageButtonHover = getIcon("homepageButtonHover");
  public static final ImageIcon homepageButtonPressed = getIcon("homepageButtonPressed");
  public static final ImageIcon homepageClose = getIcon("homepageClose");
  public static final ImageIcon homepageGripGrey = getIcon("homepageGripGrey");
  public static final ImageIcon homepageIconTop = getIcon("homepageIconTop");
  public static final ImageIcon homepageLogo = getIcon("homepageLogo");
  public static final ImageIcon homepageLogoSmall = getIcon("homepageLogoSmall");
  public static final ImageIcon homepageLogoTiling = getIcon("homepageLogoTiling");
  public static final ImageIcon homepageReportActions = getIcon("homepageReportActions");
  public static final ImageIcon homepageReportActionsScriptIcon = getIcon("homepageReportActionsScriptIcon");
  public static final ImageIcon homepageReportEdited = getIcon("homepageReportEdited");
  public static final ImageIcon homepageReportHistory = getIcon("homepageReportHistory");
  public static final ImageIcon homepageReportTasks = getIcon("homepageReportTasks");
  public static final ImageIcon homepageSettings = getIcon("homepageSettings");
  public static final ImageIcon imageMapEmpty = getIcon("imageMapEmpty");
  public static final ImageIcon indexGadgetLocked = getIcon("indexGadgetLocked");
  public static final ImageIcon indexGadgetUnlocked = getIcon("indexGadgetUnlocked");
  public static final ImageIcon inplaceInfoIcon = getIcon("inplaceInfoIcon");
  public static final ImageIcon jxbrowserTemplateInspectionIndention = getIcon("jxbrowserTemplateInspectionIndention");
  public static final ImageIcon layoutIcon = getIcon("layoutIcon");
  public static final ImageIcon listsGadgetsDropReplace = getIcon("listsGadgetsDropReplace");
  public static final ImageIcon listsGadgetsEntryContentStore = getIcon("listsGadgetsEntryContentStore");
  public static final ImageIcon listsGadgetsEntryGlobalStore = getIcon("listsGadgetsEntryGlobalStore");
  public static final ImageIcon listsGadgetsEntryMediaStore = getIcon("listsGadgetsEntryMediaStore");
  public static final ImageIcon listsGadgetsEntryPageStore = getIcon("listsGadgetsEntryPageStore");
  public static final ImageIcon listsGadgetsEntrySiteStore = getIcon("listsGadgetsEntrySiteStore");
  public static final ImageIcon listsGadgetsEntryTemplateStore = getIcon("listsGadgetsEntryTemplateStore");
  public static final ImageIcon loadLayoutIcon = getIcon("loadLayoutIcon");
  public static final ImageIcon loaderProgress = getIcon("loaderProgress");
  public static final ImageIcon loaderProgress24x24 = getIcon("loaderProgress24x24");
  public static final ImageIcon loaderProgressSmallGrey = getIcon("loaderProgressSmallGrey");
  public static final ImageIcon loaderProgressSmallGrey_disabled = getIcon("loaderProgressSmallGrey_disabled");
  public static final ImageIcon loaderProgressSmallTabs = getIcon("loaderProgressSmallTabs");
  public static final ImageIcon loadingIndicator16x16Animation = getIcon("loadingIndicator16x16Animation");
  public static final ImageIcon loadingIndicator16x16Background = getIcon("loadingIndicator16x16Background");
  public static final ImageIcon loadingIndicator24x24Animation = getIcon("loadingIndicator24x24Animation");
  public static final ImageIcon loadingIndicator24x24Background = getIcon("loadingIndicator24x24Background");
  public static final ImageIcon loadingIndicator32x32Animation = getIcon("loadingIndicator32x32Animation");
  public static final ImageIcon loadingIndicator32x32Background = getIcon("loadingIndicator32x32Background");
  public static final ImageIcon mainTabButton_active = getIcon("mainTabButton_active");
  public static final ImageIcon mainTabButton_activeRightEnd = getIcon("mainTabButton_activeRightEnd");
  public static final ImageIcon mainTabButton_inactive = getIcon("mainTabButton_inactive");
  public static final ImageIcon mainTabButton_inactiveLeftEnd = getIcon("mainTabButton_inactiveLeftEnd");
  public static final ImageIcon mainTabButton_inactiveRightEnd = getIcon("mainTabButton_inactiveRightEnd");
  public static final ImageIcon mediaStoreExportFile = getIcon("mediaStoreExportFile");
  public static final ImageIcon metaStateIcon = getIcon("metaStateIcon");
  public static final ImageIcon minusSmall = getIcon("minusSmall");
  public static final ImageIcon moduleTrustedOverlay = getIcon("moduleTrustedOverlay");
  public static final ImageIcon navigationCardActive = getIcon("navigationCardActive");
  public static final ImageIcon navigationCardActiveShadow = getIcon("navigationCardActiveShadow");
  public static final ImageIcon navigationCardContentStore = getIcon("navigationCardContentStore");
  public static final ImageIcon navigationCardContentStoreActive = getIcon("navigationCardContentStoreActive");
  public static final ImageIcon navigationCardGlobalStore = getIcon("navigationCardGlobalStore");
  public static final ImageIcon navigationCardGlobalStoreActive = getIcon("navigationCardGlobalStoreActive");
  public static final ImageIcon navigationCardMediaStore = getIcon("navigationCardMediaStore");
  public static final ImageIcon navigationCardMediaStoreActive = getIcon("navigationCardMediaStoreActive");
  public static final ImageIcon navigationCardPackages = getIcon("navigationCardPackages");
  public static final ImageIcon navigationCardPackagesActive = getIcon("navigationCardPackagesActive");
  public static final ImageIcon navigationCardPageStore = getIcon("navigationCardPageStore");
  public static final ImageIcon navigationCardPageStoreActive = getIcon("navigationCardPageStoreActive");
  public static final ImageIcon navigationCardReport = getIcon("navigationCardReport");
  public static final ImageIcon navigationCardReportActions = getIcon("navigationCardReportActions");
  public static final ImageIcon navigationCardReportActive = getIcon("navigationCardReportActive");
  public static final ImageIcon navigationCardReportResultsActive = getIcon("navigationCardReportResultsActive");
  public static final ImageIcon navigationCardReportSnippetDefault = getIcon("navigationCardReportSnippetDefault");
  public static final ImageIcon navigationCardSearch = getIcon("navigationCardSearch");
  public static final ImageIcon navigationCardSearchActive = getIcon("navigationCardSearchActive");
  public static final ImageIcon navigationCardSearchResultsActive = getIcon("navigationCardSearchResultsActive");
  public static final ImageIcon navigationCardSearchSettingsActive = getIcon("navigationCardSearchSettingsActive");
  public static final ImageIcon navigationCardSiteStore = getIcon("navigationCardSiteStore");
  public static final ImageIcon navigationCardSiteStoreActive = getIcon("navigationCardSiteStoreActive");
  public static final ImageIcon navigationCardTemplateStore = getIcon("navigationCardTemplateStore");
  public static final ImageIcon navigationCardTemplateStoreActive = getIcon("navigationCardTemplateStoreActive");
  public static final ImageIcon navigationCardTransport = getIcon("navigationCardTransport");
  public static final ImageIcon navigationCardTransportActive = getIcon("navigationCardTransportActive");
  public static final ImageIcon navigationCardUserDefinedActions = getIcon("navigationCardUserDefinedActions");
  public static final ImageIcon navigationCardUserDefinedActionsActive = getIcon("navigationCardUserDefinedActionsActive");
  public static final ImageIcon navigationCardUserDefinedBookmarks = getIcon("navigationCardUserDefinedBookmarks");
  public static final ImageIcon navigationCardUserDefinedBookmarksActive = getIcon("navigationCardUserDefinedBookmarksActive");
  public static final ImageIcon navigationCardUserDefinedClipboard = getIcon("navigationCardUserDefinedClipboard");
  public static final ImageIcon navigationCardUserDefinedClipboardActive = getIcon("navigationCardUserDefinedClipboardActive");
  public static final ImageIcon navigationCardUserDefinedHistory = getIcon("navigationCardUserDefinedHistory");
  public static final ImageIcon navigationCardUserDefinedHistoryActive = getIcon("navigationCardUserDefinedHistoryActive");
  public static final ImageIcon navigationCardUserDefinedTasks = getIcon("navigationCardUserDefinedTasks");
  public static final ImageIcon navigationCardUserDefinedTasksActive = getIcon("navigationCardUserDefinedTasksActive");
  public static final ImageIcon navigationGroupExplore = getIcon("navigationGroupExplore");
  public static final ImageIcon navigationGroupExploreActive = getIcon("navigationGroupExploreActive");
  public static final ImageIcon navigationGroupOrganizeActive = getIcon("navigationGroupOrganizeActive");
  public static final ImageIcon navigationGroupOrganizeHeader = getIcon("navigationGroupOrganizeHeader");
  public static final ImageIcon navigationGroupShare = getIcon("navigationGroupShare");
  public static final ImageIcon navigationGroupShareActive = getIcon("navigationGroupShareActive");
  public static final ImageIcon ok = getIcon("ok");
  public static final ImageIcon ok_flag = getIcon("ok_flag");
  public static final ImageIcon open_feature_graph = getIcon("open_feature_graph");
  public static final ImageIcon open_feature_graph_active = getIcon("open_feature_graph_active");
  public static final ImageIcon open_in_new_windowSmall = getIcon("open_in_new_windowSmall");
  public static final ImageIcon panelMore = getIcon("panelMore");
  public static final ImageIcon paste = getIcon("paste");
  public static final ImageIcon pasteSmallIcon = getIcon("pasteSmallIcon");
  public static final ImageIcon permAllowed = getIcon("permAllowed");
  public static final ImageIcon permAllowedGray = getIcon("permAllowedGray");
  public static final ImageIcon permError = getIcon("permError");
  public static final ImageIcon permNotAllowed = getIcon("permNotAllowed");
  public static final ImageIcon permNotAllowedGray = getIcon("permNotAllowedGray");
  public static final ImageIcon permStateIcon = getIcon("permStateIcon");
  public static final ImageIcon pictureApplicationZoom1To1 = getIcon("pictureApplicationZoom1To1");
  public static final ImageIcon pictureApplicationZoomFitting = getIcon("pictureApplicationZoomFitting");
  public static final ImageIcon pictureApplicationZoomFittingActive = getIcon("pictureApplicationZoomFittingActive");
  public static final ImageIcon pictureApplicationZoomIn = getIcon("pictureApplicationZoomIn");
  public static final ImageIcon pictureApplicationZoomOut = getIcon("pictureApplicationZoomOut");
  public static final ImageIcon pictureEnhancedEdit = getIcon("pictureEnhancedEdit");
  public static final ImageIcon pinTab = getIcon("pinTab");
  public static final ImageIcon plusSmall = getIcon("plusSmall");
  public static final ImageIcon poly = getIcon("poly");
  public static final ImageIcon popupActivity = getIcon("popupActivity");
  public static final ImageIcon popupCreateColumnIcon = getIcon("popupCreateColumnIcon");
  public static final ImageIcon popupCreateFkeyIcon = getIcon("popupCreateFkeyIcon");
  public static final ImageIcon popupCreateTableIcon = getIcon("popupCreateTableIcon");
  public static final ImageIcon popupLayoutIcon = getIcon("popupLayoutIcon");
  public static final ImageIcon popupLoadLayoutIcon = getIcon("popupLoadLayoutIcon");
  public static final ImageIcon popupMenuIconBackground = getIcon("popupMenuIconBackground");
  public static final ImageIcon popupPrint = getIcon("popupPrint");
  public static final ImageIcon popupProperties = getIcon("popupProperties");
  public static final ImageIcon popupRemoveColumnIcon = getIcon("popupRemoveColumnIcon");
  public static final ImageIcon popupState = getIcon("popupState");
  public static final ImageIcon popupTransition = getIcon("popupTransition");
  public static final ImageIcon popupZoomInIcon = getIcon("popupZoomInIcon");
  public static final ImageIcon popupZoomOneToOneIcon = getIcon("popupZoomOneToOneIcon");
  public static final ImageIcon popupZoomOutIcon = getIcon("popupZoomOutIcon");
  public static final ImageIcon ppoolStateIcon = getIcon("ppoolStateIcon");
  public static final ImageIcon print = getIcon("print");
  public static final ImageIcon properties = getIcon("properties");
  public static final ImageIcon rect = getIcon("rect");
  public static final ImageIcon redo = getIcon("redo");
  public static final ImageIcon redoSmallIcon = getIcon("redoSmallIcon");
  public static final ImageIcon refreshIcon = getIcon("refreshIcon");
  public static final ImageIcon registerCardTitleGrabber = getIcon("registerCardTitleGrabber");
  public static final ImageIcon removeColumnIcon = getIcon("removeColumnIcon");
  public static final ImageIcon removeElementIcon = getIcon("removeElementIcon");
  public static final ImageIcon remove_tiny = getIcon("remove_tiny");
  public static final ImageIcon remove_tiny_hover = getIcon("remove_tiny_hover");
  public static final ImageIcon renameSmallIcon = getIcon("renameSmallIcon");
  public static final ImageIcon rootIcon = getIcon("rootIcon");
  public static final ImageIcon rotateLeft = getIcon("rotateLeft");
  public static final ImageIcon rotateRight = getIcon("rotateRight");
  public static final ImageIcon save = getIcon("save");
  public static final ImageIcon scrollDown = getIcon("scrollDown");
  public static final ImageIcon scrollUp = getIcon("scrollUp");
  public static final ImageIcon searchFolderUp = getIcon("searchFolderUp");
  public static final ImageIcon searchListView = getIcon("searchListView");
  public static final ImageIcon searchSortOrderAsc = getIcon("searchSortOrderAsc");
  public static final ImageIcon searchSortOrderDesc = getIcon("searchSortOrderDesc");
  public static final ImageIcon searchThumbnailView = getIcon("searchThumbnailView");
  public static final ImageIcon searchTiny = getIcon("searchTiny");
  public static final ImageIcon selectAll = getIcon("selectAll");
  public static final ImageIcon selectFile = getIcon("selectFile");
  public static final ImageIcon selectFile_small = getIcon("selectFile_small");
  public static final ImageIcon showLess = getIcon("showLess");
  public static final ImageIcon showMore = getIcon("showMore");
  public static final ImageIcon splashArrowCollapse = getIcon("splashArrowCollapse");
  public static final ImageIcon splashArrowExpand = getIcon("splashArrowExpand");
  public static final ImageIcon splashCopyToClipboard = getIcon("splashCopyToClipboard");
  public static final ImageIcon splashCopyToClipboardSuccess = getIcon("splashCopyToClipboardSuccess");
  public static final ImageIcon state = getIcon("state");
  public static final ImageIcon statusBarElementNotReleased = getIcon("statusBarElementNotReleased");
  public static final ImageIcon statusBarElementReleased = getIcon("statusBarElementReleased");
  public static final ImageIcon statusBarMessage = getIcon("statusBarMessage");
  public static final ImageIcon statusBarMessageRead = getIcon("statusBarMessageRead");
  public static final ImageIcon statusBarMessageReply = getIcon("statusBarMessageReply");
  public static final ImageIcon statusBarMessageReplyHover = getIcon("statusBarMessageReplyHover");
  public static final ImageIcon statusBarPageTemplate = getIcon("statusBarPageTemplate");
  public static final ImageIcon statusBarSectionTemplate = getIcon("statusBarSectionTemplate");
  public static final ImageIcon statusBarTableTemplate = getIcon("statusBarTableTemplate");
  public static final ImageIcon statusBarUser = getIcon("statusBarUser");
  public static final ImageIcon statusBarValidity = getIcon("statusBarValidity");
  public static final ImageIcon statusBarVersion = getIcon("statusBarVersion");
  public static final ImageIcon statusBarWaring = getIcon("statusBarWaring");
  public static final ImageIcon statusBarWaring_disabled = getIcon("statusBarWaring_disabled");
  public static final ImageIcon statusBarWorkflowRunning = getIcon("statusBarWorkflowRunning");
  public static final StoreTypedIconProvider subTabButton_active = new StoreTypedIconProvider("subTabButton_active");
  public static final StoreTypedIconProvider subTabButton_activeRightEnd = new StoreTypedIconProvider("subTabButton_activeRightEnd");
  public static final ImageIcon subTabButton_checkBox = getIcon("subTabButton_checkBox");
  public static final ImageIcon subTabButton_checkBoxDisabled = getIcon("subTabButton_checkBoxDisabled");
  public static final ImageIcon subTabButton_checkBoxDisabledSelected = getIcon("subTabButton_checkBoxDisabledSelected");
  public static final ImageIcon subTabButton_checkBoxSelected = getIcon("subTabButton_checkBoxSelected");
  public static final ImageIcon subTabButton_inactive = getIcon("subTabButton_inactive");
  public static final ImageIcon subTabButton_inactiveLeftEnd = getIcon("subTabButton_inactiveLeftEnd");
  public static final ImageIcon subTabButton_inactiveRightEnd = getIcon("subTabButton_inactiveRightEnd");
  public static final ImageIcon switchIcon = getIcon("switchIcon");
  public static final ImageIcon tabCloseActive = getIcon("tabCloseActive");
  public static final ImageIcon tabCloseActiveHover = getIcon("tabCloseActiveHover");
  public static final ImageIcon tabCloseInactive = getIcon("tabCloseInactive");
  public static final ImageIcon tabCloseInactiveHover = getIcon("tabCloseInactiveHover");
  public static final ImageIcon tabDrowArrow = getIcon("tabDrowArrow");
  public static final ImageIcon tabPinned = getIcon("tabPinned");
  public static final ImageIcon tabScrollArrowLeft = getIcon("tabScrollArrowLeft");
  public static final ImageIcon tabScrollArrowRight = getIcon("tabScrollArrowRight");
  public static final ImageIcon tabSynchronizeHover = getIcon("tabSynchronizeHover");
  public static final ImageIcon tabSynchronized = getIcon("tabSynchronized");
  public static final ImageIcon tabTemporal = getIcon("tabTemporal");
  public static final ImageIcon tableCellMore = getIcon("tableCellMore");
  public static final ImageIcon tablistArrow = getIcon("tablistArrow");
  public static final ImageIcon thumbnailDocumentGroup = getIcon("thumbnailDocumentGroup");
  public static final ImageIcon thumbnailFileTypeBigImage = getIcon("thumbnailFileTypeBigImage");
  public static final ImageIcon thumbnailFileTypeBigLanguageOverlay = getIcon("thumbnailFileTypeBigLanguageOverlay");
  public static final ImageIcon thumbnailFileTypeBigUnknown = getIcon("thumbnailFileTypeBigUnknown");
  public static final ImageIcon thumbnailFileTypeSmallImage = getIcon("thumbnailFileTypeSmallImage");
  public static final ImageIcon thumbnailFileTypeSmallLanguageOverlay = getIcon("thumbnailFileTypeSmallLanguageOverlay");
  public static final ImageIcon thumbnailFileTypeSmallUnknown = getIcon("thumbnailFileTypeSmallUnknown");
  public static final ImageIcon thumbnailFileTypeTinyLanguageOverlay = getIcon("thumbnailFileTypeTinyLanguageOverlay");
  public static final ImageIcon thumbnailPageRef = getIcon("thumbnailPageRef");
  public static final ImageIcon thumbnailPageRefStartNode = getIcon("thumbnailPageRefStartNode");
  public static final ImageIcon thumbnailUNKNOWN = getIcon("thumbnailUNKNOWN");
  public static final ImageIcon toggleCollapse = getIcon("toggleCollapse");
  public static final ImageIcon toggleCollapse_blackberry = getIcon("toggleCollapse_blackberry");
  public static final ImageIcon toggleExpand = getIcon("toggleExpand");
  public static final ImageIcon transition = getIcon("transition");
  /**
   * These are built directly instead of through getIcon. A freshly created TYPE_INT_ARGB image is
   * fully transparent, needs no file and looks the same in every look and feel. Neither is an
   * entry in ICONS, so getIcon("transparent1x1") returns a placeholder icon, not this one.
   */
  public static final ImageIcon transparent19x19 = new ImageIcon(new BufferedImage(19, 19, BufferedImage.TYPE_INT_ARGB));
  public static final ImageIcon transparent1x1 = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
  public static final ImageIcon trash = getIcon("trash");
  public static final ImageIcon trashHover = getIcon("trashHover");
  public static final ImageIcon treeOverlayLock = getIcon("treeOverlayLock");
  public static final ImageIcon treeOverlayLockChanged = getIcon("treeOverlayLockChanged");
  public static final ImageIcon treeOverlayLockChangedPassive = getIcon("treeOverlayLockChangedPassive");
  public static final ImageIcon undo = getIcon("undo");
  public static final ImageIcon undoSmallIcon = getIcon("undoSmallIcon");
  public static final ImageIcon uploadPicture = getIcon("uploadPicture");
  public static final ImageIcon uploadedPicture = getIcon("uploadedPicture");
  public static final ImageIcon usersIcon = getIcon("usersIcon");
  public static final ImageIcon usersIconSmall = getIcon("usersIconSmall");
  public static final ImageIcon valueStateError = getIcon("valueStateError");
  public static final ImageIcon valueStateWarn = getIcon("valueStateWarn");
  public static final ImageIcon viewsContentStoreContent = getIcon("viewsContentStoreContent");
  public static final ImageIcon viewsContentStoreContentFiltered = getIcon("viewsContentStoreContentFiltered");
  public static final ImageIcon viewsContentStoreHideSettings = getIcon("viewsContentStoreHideSettings");
  public static final ImageIcon viewsContentStoreNext = getIcon("viewsContentStoreNext");
  public static final ImageIcon viewsContentStoreNextHover = getIcon("viewsContentStoreNextHover");
  public static final ImageIcon viewsContentStoreNextPressed = getIcon("viewsContentStoreNextPressed");
  public static final ImageIcon viewsContentStorePrevious = getIcon("viewsContentStorePrevious");
  public static final ImageIcon viewsContentStorePreviousHover = getIcon("viewsContentStorePreviousHover");
  public static final ImageIcon viewsContentStorePreviousPressed = getIcon("viewsContentStorePreviousPressed");
  public static final ImageIcon viewsContentStoreShowSettings = getIcon("viewsContentStoreShowSettings");
  public static final ImageIcon viewsTabIconFormDefinition = getIcon("viewsTabIconFormDefinition");
  public static final ImageIcon viewsTabIconMapping = getIcon("viewsTabIconMapping");
  public static final ImageIcon viewsTabIconMenuOrder = getIcon("viewsTabIconMenuOrder");
  public static final ImageIcon viewsTabIconPageGroups = getIcon("viewsTabIconPageGroups");
  public static final ImageIcon viewsTabIconProperties = getIcon("viewsTabIconProperties");
  public static final ImageIcon viewsTabIconRulesetDefinition = getIcon("viewsTabIconRulesetDefinition");
  public static final ImageIcon viewsTabIconSnippetDefinition = getIcon("viewsTabIconSnippetDefinition");
  public static final ImageIcon viewsTabIconWorkflowDesigner = getIcon("viewsTabIconWorkflowDesigner");
  public static final ImageIcon warning = getIcon("warning");
  public static final ImageIcon wizCancelIcon = getIcon("wizCancelIcon");
  public static final ImageIcon wizTitleIcon = getIcon("wizTitleIcon");
  public static final ImageIcon workflowCloseIcon = getIcon("workflowCloseIcon");
  public static final ImageIcon workflowEditIcon = getIcon("workflowEditIcon");
  public static final ImageIcon workflowIcon = getIcon("workflowIcon");
  public static final ImageIcon workflowRootIcon = getIcon("workflowRootIcon");
  public static final ImageIcon workflowSearchIcon = getIcon("workflowSearchIcon");
  public static final ImageIcon workflowStopSearchIcon = getIcon("workflowStopSearchIcon");
  public static final ImageIcon worldmap = getIcon("worldmap");
  public static final ImageIcon worldmap_grey = getIcon("worldmap_grey");
  public static final ImageIcon zoomInIcon = getIcon("zoomInIcon");
  public static final ImageIcon zoomOneToOneIcon = getIcon("zoomOneToOneIcon");
  public static final ImageIcon zoomOutIcon = getIcon("zoomOutIcon");

  private IconLibrary() {
  }

  /**
   * Returns the icon with the given name (a path relative to the icon folders, without extension).
   */
  public static ImageIcon getIcon(final String name) {
    // ConcurrentHashMap rejects null keys, so getIcon(null) throws NullPointerException here. The
    // plain get first avoids building a throwaway icon on every call for a name already present.
    ImageIcon icon = ICONS.get(name);
    if (icon == null) {
      icon = new PlaceholderIcon(name);
      // Two threads can both miss the get above and each build an icon. putIfAbsent keeps the
      // first one stored and the other is dropped, so every caller ends up holding the same
      // instance for a name.
      final ImageIcon known = ICONS.putIfAbsent(name, icon);
      if (known != null) {
        icon = known;
      }
    }
    // Never null: either the stored value or the new placeholder icon is returned, and
    // ConcurrentHashMap holds no null values. A name without any image file still gets an icon,
    // which shows the blank placeholder.
    return icon;
  }

  /**
   * Returns the icon combining the background with the foreground laid over it; the same pair gives the same icon.
   */
  public static Icon getCachedOverlay(final Icon background, final Icon foreground) {
    // List.of rejects null elements, so a null background or foreground throws
    // NullPointerException here. Order counts: (a, b) and (b, a) are different keys and give
    // different icons.
    final List<Icon> key = List.of(background, foreground);
    Icon overlay = OVERLAYS.get(key);
    if (overlay == null) {
      // As in getIcon, a racing thread may build a second OverlayIcon for the same pair. Only the
      // first one stored is returned to anyone.
      overlay = new OverlayIcon(background, foreground);
      final Icon known = OVERLAYS.putIfAbsent(key, overlay);
      if (known != null) {
        overlay = known;
      }
    }
    return overlay;
  }

  /**
   * Returns the file type icon for the given extension or {@code null} if there is no icon for it.
   */
  public static ImageIcon getExtensionBasedIcon(final String extension, final boolean small) {
    // true picks the "small" variant, false the "big" one. The "tiny" variant is only reachable
    // through getExtensionBasedTinyIcon.
    return getFileTypeIcon(extension, small ? "small" : "big");
  }

  /**
   * Returns the tiny file type icon for the given extension or {@code null} if there is no icon for it.
   */
  public static ImageIcon getExtensionBasedTinyIcon(final String extension) {
    return getFileTypeIcon(extension, "tiny");
  }

  private static ImageIcon getFileTypeIcon(final String extension, final String size) {
    // Null and empty extensions return null before any lookup, the same result as an extension
    // without an icon file.
    if (extension == null || extension.isEmpty()) {
      return null;
    }
    // For example, ("PDF", true) gives "filetypes/pdf_small", checked as
    // "<folder>/filetypes/pdf_small.png". Locale.ENGLISH keeps the lowercasing independent of the
    // default locale. Under a Turkish locale, "GIF" would lowercase to a dotless ı and miss the
    // file.
    final String name = "filetypes/" + extension.toLowerCase(Locale.ENGLISH) + "_" + size;
    // The look-and-feel folder is tried before the fallback folder, and one hit in either is
    // enough. The image itself is then resolved by getIcon under the same name.
    for (final String folder : new String[]{LookAndFeel.getCurrentLookAndFeel().getIconFolder(), LookAndFeel.getFallbackIconFolder()}) {
      // getIcon never returns null and hands out the blank placeholder for any name, so the file's
      // existence is checked here first. This check is the only way a caller gets null for an
      // unknown extension. It runs on every call and uses the look and feel current at that
      // moment, not the one in place when the icon was first cached.
      if (IconLibrary.class.getResource(folder + "/" + name + ".png") != null) {
        return getIcon(name);
      }
    }
    // Reached when neither folder has a file for the extension, so callers must handle null.
    return null;
  }

  /**
   * Sets the client whose window icons {@link #getWindowIconImages()} returns.
   */
  public static void setClient(final Client client) {
    // A null client is stored as is and makes getWindowIconImages throw NullPointerException at
    // _client.name(). The change only affects later calls; lists already returned keep their
    // images.
    _client = client;
  }

  /**
   * Returns the window icons of the current client in all sizes, smallest first.
   */
  public static List<Image> getWindowIconImages() {
    // One image per entry of WINDOW_ICON_SIZES, in that order: 16, 32, 48, 64 and 128, so five
    // images per call. A new list is built on each call, so callers may change it.
    final List<Image> images = new ArrayList<Image>(WINDOW_ICON_SIZES.length);
    for (final int size : WINDOW_ICON_SIZES) {
      // For example, SERVER_MANAGER at size 32 gives "window/server_manager_32". Renaming a Client
      // constant changes these file names. A size without an image file still adds an element,
      // which shows the blank placeholder, so the list always has exactly one entry per size.
      images.add(getIcon("window/" + _client.name().toLowerCase(Locale.ENGLISH) + "_" + size).getImage());
    }
    return images;
  }

  /**
   * Takes the blank placeholder where no image file stands under the icon's own name.
   */
  private static final class PlaceholderIcon extends DelayedImageIcon {
    /**
     * ImageIcon is Serializable. A fixed value keeps the serialized form stable when the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept to tell lookups of the icon's own name apart from lookups under any other name that
     * loadIcon is asked for.
     */
    private final String _iconName;

    PlaceholderIcon(final String name) {
      super(name);
      _iconName = name;
    }

    /**
     * The real lookup runs first, and the placeholder is tried only when it fails, through the
     * short-circuit ||. Only a lookup of the icon's own name in the fallback folder may fall back
     * to PLACEHOLDER. Lookups under any other name, or in the look-and-feel folder, return just
     * the real result. This way the blank image cannot hide a file that a later lookup would still
     * find.
     */
    @Override
    boolean loadIcon(final String folder, final String name) {
      // the plain name in the fallback folder is the last lookup made
      return super.loadIcon(folder, name)
          || (name.equals(_iconName) && folder.equals(LookAndFeel.getFallbackIconFolder()) && super.loadIcon(folder, PLACEHOLDER));
    }
  }
}
