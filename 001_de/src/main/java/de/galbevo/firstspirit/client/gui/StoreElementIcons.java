package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.BinaryFunction;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.ProjectRoot;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.globalstore.UserProperties;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Allowed;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.StoreElements;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon repository for {@link StoreElement}s. This is the central location where plugins can look up an
 * appropriate {@link Icon} for any {@link StoreElement}.
 * 
 * @see StoreElement
 */
public final class StoreElementIcons {

  /**
   * Gets an associated {@link ImageIcon} for the given class.
   * 
   * @param clazz the class to map the icon to
   * 
   * @return the registered {@link ImageIcon}
   * 
   * @throws NoSuchElementException if {@code clazz} does not inherit from
   *         one of the registered {@link StoreElement} interfaces
   */
  public static ImageIcon getIcon(final Class<? extends StoreElement> clazz)
      throws NoSuchElementException {
    return getIcon(StoreElements.getFeatures(clazz));
  }

  /**
   * Gets an associated {@link ImageIcon} for the given class name.
   * 
   * @param simpleClassName the name of the class to map the icon to
   * @return the registered {@link ImageIcon}
   * @throws NoSuchElementException if {@code simpleClassName} does not inherit from
   *         one of the registered {@link StoreElement} interfaces
   */
  public static Icon getIcon(final String simpleClassName) throws NoSuchElementException {
    return getIcon(StoreElements.guessFeatures(simpleClassName));
  }

  /**
   * Gets an associated {@link ImageIcon} for the given instance. Depending on its
   * instance state, the icon may differ from the classwide default icon.
   * 
   * @param idProvider the instance to map the icon to
   * 
   * @return the registered {@link ImageIcon}
   * 
   * @throws NoSuchElementException if {@code idProvider}'s class does not inherit from
   *         one of the registered {@link StoreElement} interfaces
   */
  public static ImageIcon getIcon(final IDProvider idProvider) throws NoSuchElementException {
    if (idProvider != null) {
      // Instance checks run before the class lookup because state such as the secure folder, the
      // filtered flag or the start node changes the icon. Media is checked first and always goes
      // through file type icons.
      if (idProvider instanceof Media) {
        return getIcon((Media) idProvider);
      } else if (idProvider instanceof MediaFolder) {
        final String secureFolderUid = idProvider.getProject().getSecureMediaFolder();
        // Only the folder whose UID equals the project's secure media folder UID gets the secure
        // overlay. Other folders, and folders without a UID, fall through to the class icon.
        if (secureFolderUid != null
            && idProvider.hasUid()
            && secureFolderUid.equals(idProvider.getUid())) {
          return MEDIAFOLDER_SECURE_ICON;
        }
      } else if (idProvider instanceof Content2 && ((Content2) idProvider).isFiltered()) {
        return FILTERED_CONTENT2_ICON;
      } else if (idProvider instanceof PageRef && ((PageRef) idProvider).isStartNode()) {
        return PAGEREF_STARTNODE_ICON;
      } else if (idProvider instanceof PageRefFolder && ((PageRefFolder) idProvider).isStartNode()) {
        return PAGEREFFOLDER_STARTNODE_ICON;
      }
      // Falls back to the icon registered for the first matching StoreElement type that find
      // resolves for the instance.
      return StoreElements.find(idProvider, new BinaryFunction<ImageIcon, Class<? extends StoreElement>, StoreElements.Features>() {
        @Override
        public ImageIcon invoke(final Class<? extends StoreElement> elementClass, final StoreElements.Features features) {
          return getIcon(features);
        }
      });
    }
    // A null idProvider gives null instead of throwing.
    return null;
  }

  /**
   * Gets an associated {@link ImageIcon} for the given {@link Media}.
   * 
   * @param media the media
   * 
   * @return the registered {@link ImageIcon}
   */
  public static ImageIcon getIcon(final Media media) {
    if (media == null) {
      return null;
    }

    if (!media.isLanguageDependent()) {
      return getExtensionBasedIcon(media, null, true);
    } else {
      // Language-dependent media show the master language file's icon with a small language
      // overlay on top.
      final Language masterLanguage = media.getProject().getMasterLanguage();
      final ImageIcon imageIcon = getExtensionBasedIcon(media, masterLanguage, true);
      return getLanguageOverlayIcon(imageIcon, true);
    }
  }

  /**
   * Returns the base icon with a language overlay which must have the specified icon size.
   * 
   * @param baseIcon the base icon
   * @param small the needed icon size
   * 
   * @return icon with overlay
   */
  public static ImageIcon getLanguageOverlayIcon(final ImageIcon baseIcon, final boolean small) {
    // Lookup and insert happen under one lock, so concurrent callers for the same base icon never
    // build two overlays and never see different instances. The small flag is ignored on a cache
    // hit: the first caller's size choice stays.
    synchronized (OVERLAY_ICON_CACHE) {
      OverlayImageIcon overlayIcon = OVERLAY_ICON_CACHE.get(baseIcon);
      if (overlayIcon == null) {
        overlayIcon = new OverlayImageIcon(baseIcon,
            small
                ? IconLibrary.thumbnailFileTypeSmallLanguageOverlay
                : IconLibrary.thumbnailFileTypeBigLanguageOverlay);
        OVERLAY_ICON_CACHE.set(baseIcon, overlayIcon);
        return overlayIcon;
      }
      return overlayIcon;
    }
  }

  /**
   * Returns the base icon with a tiny language overlay. This method only works with small icons.
   * 
   * @param baseIcon the base icon
   * 
   * @return icon with overlay
   */
  public static ImageIcon getLanguageOverlayTinyIcon(final ImageIcon baseIcon) {
    // Uses the same cache as getLanguageOverlayIcon, so a base icon already cached there returns
    // that small or big overlay here, not the tiny one, and the reverse.
    synchronized (OVERLAY_ICON_CACHE) {
      OverlayImageIcon overlayIcon = OVERLAY_ICON_CACHE.get(baseIcon);
      if (overlayIcon == null) {
        overlayIcon = new OverlayImageIcon(baseIcon,
            IconLibrary.thumbnailFileTypeTinyLanguageOverlay);
        OVERLAY_ICON_CACHE.set(baseIcon, overlayIcon);
        return overlayIcon;
      }
      return overlayIcon;
    }
  }

  /**
   * Returns an icon to display on the media store (file type overlay).
   * 
   * @param media the media associated with the icon
   * @param language the language in case of 'media/values' scope
   * @param small specifies whether it must be a small thumbnail file type icon or not
   * @param subIcon subicon
   * 
   * @return file type icon
   */
  public static ImageIcon getFileTypeOverlayIcon(final Media media, final Language language, final boolean small,
                                                 final ImageIcon subIcon) {
    // The cache key is the revision plus the file for the given language; the small flag and
    // subIcon are not part of it. A later call with another size or sub icon for the same revision
    // and file gets the first icon built.
    final Pair<Revision, File> key = Pair.create(media.getRevision(), media.getFile(language));
    final Cache<Pair<Revision, File>, ImageIcon> iconCache =
        GuiUtil.getFileIconCache(LookUp.getNotNull(GuiHost.class));
    ImageIcon icon = iconCache.get(key);
    if (icon == null) {
      // subIcon is the background and the extension-based icon is drawn over it.
      icon = new TypeOverlayImageIcon(subIcon, getExtensionBasedIcon(media, language, small));
      iconCache.set(key, icon);
    }
    return icon;
  }

  /**
   * Returns the corresponding file type icon for the given media.
   * If the given type is notyet assigned to an icon, the 'unknown' icon will be returned.
   * 
   * @param media the element which should specify a file value ("media/values")
   * @param language the locale
   * @param small whether it should be a big or small icon
   * 
   * @return the file type icon
   */
  public static ImageIcon getExtensionBasedIcon(final Media media, final Language language, final boolean small) {
    // media type 1 denotes an image
    if (media.getType() == Media.PICTURE) {
      return small
          ? IconLibrary.thumbnailFileTypeSmallImage
          : IconLibrary.thumbnailFileTypeBigImage;
    } else if (media.getPermission().canRead()) {
      // The file, and so the extension, is read only when the user may read the media; otherwise
      // the unknown icon is shown.
      final File file = media.getFile(language);
      if (file != null) {
        // IconLibrary may return null for an extension it does not know, so this falls through to
        // the unknown icon.
        final ImageIcon icon = IconLibrary.getExtensionBasedIcon(file.getExtension(), small);
        if (icon != null) {
          return icon;
        }
      }
    }

    return small
        ? IconLibrary.thumbnailFileTypeSmallUnknown
        : IconLibrary.thumbnailFileTypeBigUnknown;
  }

  /**
   * Returns the corresponding file type icon for the given media type.
   * If the given type is notyet assigned to an icon, the 'unknown' icon will be returned.
   * 
   * @param mediaType the type which should specify a file value ("media/values")
   * @param small whether it should be a big or small icon
   * @param extension the media file extension
   * 
   * @return the file type icon
   */
  public static ImageIcon getExtensionBasedIcon(final int mediaType, final boolean small, String extension) {
    // media type 1 denotes an image
    if (mediaType == Media.PICTURE) {
      return small
          ? IconLibrary.thumbnailFileTypeSmallImage
          : IconLibrary.thumbnailFileTypeBigImage;
    } else {
      final ImageIcon icon = IconLibrary.getExtensionBasedIcon(extension, small);
      if (icon != null) {
        return icon;
      }
    }
    return small
        ? IconLibrary.thumbnailFileTypeSmallUnknown
        : IconLibrary.thumbnailFileTypeBigUnknown;
  }

  /**
   * Returns a tiny file type icon for the given media.
   * 
   * @param media the element which should specifiy a file value ("media/values")
   * @param language the locale
   * 
   * @return tiny file type icon or null
   */
  public static ImageIcon getExtensionBasedTinyIcon(final Media media, final Language language) {
    // Returns null when the media is unreadable, has no file for the language, or IconLibrary has
    // no tiny icon for the extension.
    if (media.getPermission().canRead()) {
      final File file = media.getFile(language);
      if (file != null) {
        return IconLibrary.getExtensionBasedTinyIcon(file.getExtension());
      }
    }
    return null;
  }

  /**
   * Gets an associated {@link Icon} for the given instance. The returned icon is a less complicated
   * version of the classwide default icon if such exists.
   * 
   * @param idProvider the instance to map the icon to
   * @return the registered {@link ImageIcon}
   * @throws NoSuchElementException if {@code idProvider}'s class does not inherit from
   *         one of the registered {@link StoreElement} interfaces
   * 
   * @see #getSimpleIcon(Class)
   */
  public static Icon getSimpleIcon(final IDProvider idProvider) throws NoSuchElementException {
    // Unlike getIcon(IDProvider), this throws on null, and only the filtered content state gets
    // its own simple icon.
    if (idProvider instanceof Content2 && ((Content2) idProvider).isFiltered()) {
      return FILTERED_CONTENT2_ICON_SIMPLE;
    }
    return getSimpleIcon(idProvider.getClass());
  }

  /**
   * Gets an associated {@link Icon} for the given class. The returned icon is a less complicated
   * version of the classwide default icon if such exists.
   * 
   * @param clazz the class to map the icon to
   * @return the registered {@link Icon} or {@code null}
   * @throws NoSuchElementException if {@code clazz} does not inherit from
   *         one of the registered {@link StoreElement} interfaces
   */
  public static Icon getSimpleIcon(final Class<? extends StoreElement> clazz)
      throws NoSuchElementException {
    // Returns null when the type was registered without a simple icon.
    return (Icon) StoreElements.getFeatures(clazz).get(SIMPLE_ICON);
  }

  /**
   * Gets an associated {@link Icon} for the given class name. The returned icon is a less
   * complicated version of the classwide default icon if such exists.
   * 
   * @param simpleClassName the name of the class to map the icon to
   * @return the registered {@link Icon}
   * @throws NoSuchElementException if {@code simpleClassName} does not inherit from
   *         one of the registered {@link StoreElement} interfaces
   * @see #getSimpleIcon(Class)
   */
  public static Icon getSimpleIcon(final String simpleClassName) throws NoSuchElementException {
    return (Icon) StoreElements.guessFeatures(simpleClassName).get(SIMPLE_ICON);
  }

  /**
   * Null when StoreElements knows the type but register never ran for it or failed.
   */
  public static ImageIcon getIcon(final StoreElements.Features features) {
    return (ImageIcon) features.get(StoreElementIcons.class);
  }

  private StoreElementIcons() {
    // nothing to do
  }

  /**
   * Private identity key for the simple icon in the shared Features map. Plain objects compare by
   * identity, so no other code can read or overwrite this entry by accident.
   */
  private static final Object SIMPLE_ICON = new Object();

  /**
   * Shared by getLanguageOverlayIcon and getLanguageOverlayTinyIcon and keyed only by the base
   * icon, so whichever of them runs first for a given base icon fixes the overlay variant that
   * both return afterwards. All access is guarded by synchronizing on this cache object.
   */
  private static final Cache<ImageIcon, OverlayImageIcon> OVERLAY_ICON_CACHE = Cache.Factory.<ImageIcon, OverlayImageIcon>create(true);
  private static final OverlayImageIcon FILTERED_CONTENT2_ICON =
      new OverlayImageIcon(IconLibrary.CONTENTSTORE_CONTENT, IconLibrary.CONTENTSTORE_CONTENT_FILTERED);
  private static final OverlayImageIcon FILTERED_CONTENT2_ICON_SIMPLE =
      new OverlayImageIcon(IconLibrary.CONTENTSTORE_CONTENT_SIMPLE, IconLibrary.CONTENTSTORE_CONTENT_SIMPLE_FILTERED);
  private static final OverlayImageIcon PAGEREF_STARTNODE_ICON =
      new OverlayImageIcon(IconLibrary.SITESTORE_PAGEREF, IconLibrary.SITESTORE_STARTNODE_OVERLAY);
  private static final OverlayImageIcon PAGEREFFOLDER_STARTNODE_ICON =
      new OverlayImageIcon(IconLibrary.SITESTORE_FOLDER, IconLibrary.SITESTORE_STARTNODE_OVERLAY);
  private static final OverlayImageIcon MEDIAFOLDER_SECURE_ICON =
      new OverlayImageIcon(IconLibrary.MEDIASTORE_FOLDER, IconLibrary.MEDIASTORE_SECURE_FOLDER_OVERLAY);

  static {
    // Runs once when the class loads, so every static getter sees a filled registry. The overlay
    // constants above are declared first and are set before this runs.
    registerIcons();
  }

  private static void registerIcons() {
    register(ProjectRoot.class, IconLibrary.rootIcon, IconLibrary.rootIcon);

    register(PageStoreRoot.class, IconLibrary.PAGESTORE_ROOT, IconLibrary.PAGESTORE_ROOT_SIMPLE);
    register(PageFolder.class, IconLibrary.PAGESTORE_FOLDER, IconLibrary.PAGESTORE_FOLDER_SIMPLE);
    register(Page.class, IconLibrary.PAGESTORE_PAGE, IconLibrary.PAGESTORE_LEAF);
    register(Body.class, IconLibrary.PAGESTORE_BODY, IconLibrary.PAGESTORE_BODY_SIMPLE);
    register(Section.class, IconLibrary.PAGESTORE_SECTION, IconLibrary.PAGESTORE_SECTION_SIMPLE);
    register(Content2Section.class, IconLibrary.PAGESTORE_CONTENT_SECTION, IconLibrary.PAGESTORE_CONTENT_SECTION_SIMPLE);
    register(SectionReference.class, IconLibrary.PAGESTORE_SECTION_REFERENCE, IconLibrary.PAGESTORE_SECTION_REFERENCE_SIMPLE);

    register(ContentStoreRoot.class, IconLibrary.CONTENTSTORE_ROOT, IconLibrary.CONTENTSTORE_ROOT_SIMPLE);
    register(ContentFolder.class, IconLibrary.CONTENTSTORE_FOLDER, IconLibrary.CONTENTSTORE_FOLDER_SIMPLE);
    register(Content2.class, IconLibrary.CONTENTSTORE_CONTENT, IconLibrary.CONTENTSTORE_CONTENT_SIMPLE);
    register(Dataset.class, IconLibrary.CONTENTSTORE_DATASET, IconLibrary.CONTENTSTORE_DATASET_SIMPLE);

    register(MediaStoreRoot.class, IconLibrary.MEDIASTORE_ROOT, IconLibrary.MEDIASTORE_ROOT_SIMPLE);
    register(MediaFolder.class, IconLibrary.MEDIASTORE_FOLDER, IconLibrary.MEDIASTORE_FOLDER_SIMPLE);
    // Media gets the media store root icon as its main icon, but getIcon(IDProvider) and
    // getIcon(Media) route Media through the file type icons, so this entry only shows up through
    // the class and name lookups.
    register(Media.class, IconLibrary.MEDIASTORE_ROOT, IconLibrary.MEDIASTORE_PICTURE_SIMPLE);
    register(File.class, IconLibrary.MEDIASTORE_FILE, IconLibrary.MEDIASTORE_LEAF);
    register(Picture.class, IconLibrary.MEDIASTORE_PICTURE, IconLibrary.MEDIASTORE_PICTURE_SIMPLE);

    register(SiteStoreRoot.class, IconLibrary.SITESTORE_ROOT, IconLibrary.SITESTORE_ROOT_SIMPLE);
    register(PageRefFolder.class, IconLibrary.SITESTORE_FOLDER, IconLibrary.SITESTORE_FOLDER_SIMPLE);
    register(PageRef.class, IconLibrary.SITESTORE_PAGEREF, IconLibrary.SITESTORE_LEAF);
    register(DocumentGroup.class, IconLibrary.SITESTORE_DOCUMENT_GROUP, IconLibrary.SITESTORE_LEAF);

    register(TemplateStoreRoot.class, IconLibrary.TEMPLATESTORE_ROOT, IconLibrary.TEMPLATESTORE_ROOT_SIMPLE);
    register(PageTemplate.class, IconLibrary.TEMPLATESTORE_PAGETEMPLATE, IconLibrary.TEMPLATESTORE_LEAF);
    register(PageTemplates.class, IconLibrary.TEMPLATESTORE_PAGETEMPLATE_ROOT, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(SectionTemplate.class, IconLibrary.TEMPLATESTORE_SECTIONTEMPLATE, IconLibrary.TEMPLATESTORE_SECTIONTEMPLATE_SIMPLE);
    register(SectionTemplates.class, IconLibrary.TEMPLATESTORE_SECTIONTEMPLATE_ROOT, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(TemplateFolder.class, IconLibrary.TEMPLATESTORE_FOLDER, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(Allowed.class, IconLibrary.TEMPLATESTORE_ALLOWED_TEMPLATE, IconLibrary.TEMPLATESTORE_SECTIONTEMPLATE_SIMPLE);

    register(FormatTemplates.class, IconLibrary.TEMPLATESTORE_FORMATTEMPLATE_ROOT, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(FormatTemplateFolder.class, IconLibrary.TEMPLATESTORE_FOLDER, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(FormatTemplate.class, IconLibrary.TEMPLATESTORE_FORMATTEMPLATE, IconLibrary.TEMPLATESTORE_FORMATTEMPLATE_SIMPLE);
    register(TableFormatTemplate.class, IconLibrary.TEMPLATESTORE_TABLEFORMATTEMPLATE, IconLibrary.TEMPLATESTORE_LEAF);
    register(StyleTemplate.class, IconLibrary.TEMPLATESTORE_STYLETEMPLATE, IconLibrary.TEMPLATESTORE_LEAF);

    register(LinkTemplates.class, IconLibrary.TEMPLATESTORE_LINKTEMPLATE_ROOT, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(LinkTemplateFolder.class, IconLibrary.TEMPLATESTORE_LINK, IconLibrary.TEMPLATESTORE_LINK_SIMPLE);
    register(LinkTemplate.class, IconLibrary.TEMPLATESTORE_LINKTEMPLATE, IconLibrary.TEMPLATESTORE_LINKTEMPLATE_SIMPLE);

    register(Scripts.class, IconLibrary.TEMPLATESTORE_SCRIPT_ROOT, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(ScriptFolder.class, IconLibrary.TEMPLATESTORE_FOLDER, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(Script.class, IconLibrary.TEMPLATESTORE_SCRIPT, IconLibrary.TEMPLATESTORE_SCRIPT_SIMPLE);

    register(Schemes.class, IconLibrary.TEMPLATESTORE_SCHEMA_ROOT, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(SchemaFolder.class, IconLibrary.TEMPLATESTORE_FOLDER, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(Schema.class, IconLibrary.TEMPLATESTORE_SCHEMA, IconLibrary.TEMPLATESTORE_SCHEMA_SIMPLE);
    register(TableTemplate.class, IconLibrary.TEMPLATESTORE_TABLETEMPLATE, IconLibrary.TEMPLATESTORE_TABLETEMPLATE_SIMPLE);

    register(Query.class, IconLibrary.TEMPLATESTORE_QUERY, IconLibrary.TEMPLATESTORE_LEAF);

    register(Workflows.class, IconLibrary.workflowRootIcon, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(WorkflowFolder.class, IconLibrary.TEMPLATESTORE_FOLDER, IconLibrary.TEMPLATESTORE_FOLDER_SIMPLE);
    register(Workflow.class, IconLibrary.workflowIcon, IconLibrary.TEMPLATESTORE_WORKFLOW_SIMPLE);

    register(GlobalStoreRoot.class, IconLibrary.GLOBALSTORE_ROOT, IconLibrary.GLOBALSTORE_ROOT_SIMPLE);
    register(GlobalContentArea.class, IconLibrary.GLOBALSTORE_CONTENT_AREA, IconLibrary.GLOBALSTORE_FOLDER_SIMPLE);
    register(GCAFolder.class, IconLibrary.GLOBALSTORE_FOLDER, IconLibrary.GLOBALSTORE_FOLDER_SIMPLE);
    register(GCAPage.class, IconLibrary.GLOBALSTORE_PAGE, IconLibrary.GLOBALSTORE_LEAF);
    register(GCABody.class, IconLibrary.GLOBALSTORE_BODY, IconLibrary.GLOBALSTORE_LEAF);
    register(GCASection.class, IconLibrary.GLOBALSTORE_SECTION, IconLibrary.GLOBALSTORE_SECTION_SIMPLE);
    register(ProjectProperties.class, IconLibrary.GLOBALSTORE_PROJECT_PROPERTIES, IconLibrary.GLOBALSTORE_LEAF);
    register(UserProperties.class, IconLibrary.GLOBALSTORE_USER_PROPERTIES, IconLibrary.GLOBALSTORE_LEAF);
    register(URLProperties.class, IconLibrary.GLOBALSTORE_URL_PROPERTIES, IconLibrary.GLOBALSTORE_LEAF);
  }

  private static void register(final Class<? extends StoreElement> clazz, final ImageIcon icon, final ImageIcon simpleIcon) {
    try {
      final StoreElements.Features features = StoreElements.getFeatures(clazz);
      // The class object itself is the key for the main icon, matching the lookup in
      // getIcon(Features).
      features.put(StoreElementIcons.class, icon);
      // A null simple icon leaves any entry already stored under SIMPLE_ICON as it is.
      if (simpleIcon != null) {
        features.put(SIMPLE_ICON, simpleIcon);
      }
    } catch (NoSuchElementException e) {
      Logging.logDebug("Could not register icon for '" + clazz.getName() + "': " + e.getMessage(), e, StoreElementIcons.class);
    }
  }

  /**
   * ImageIcon subclass that draws a cached composition of two icons. The parent ImageIcon has no
   * image of its own, so size and painting are delegated to the composed icon.
   */
  private static class OverlayImageIcon extends ImageIcon {
    private static final long serialVersionUID = -2664338901006530286L;

    /**
     * Transient, so after deserialization this is null and painting or sizing would throw.
     */
    private final transient Icon _icon;

    OverlayImageIcon(final Icon background, final Icon foreground) {
      _icon = IconLibrary.getCachedOverlay(background, foreground);
    }

    @Override
    public synchronized void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      _icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
      return _icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
      return _icon.getIconHeight();
    }

    @Override
    public Image getImage() {
      // The image is built lazily from the composed icon and stored with setImage, so later calls
      // reuse it.
      if (super.getImage() == null) {
        setImage(ImageUtil.iconToImage(_icon));
      }
      return super.getImage();
    }
  }

  /**
   * Same delegation as OverlayImageIcon, but the fallback image is built by painting into a
   * screen-compatible buffer.
   */
  private static class TypeOverlayImageIcon extends ImageIcon {
    private static final long serialVersionUID = 1L;
    private final transient Icon _icon;

    /**
     * Threadsafe composition of a background icon and an overlay icon.
     * 
     * @param background the background icon
     * @param foreground the overlay icon
     */
    TypeOverlayImageIcon(final Icon background, final Icon foreground) {
      _icon = IconLibrary.getCachedOverlay(background, foreground);
    }

    @Override
    public synchronized void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      _icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
      return _icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
      return _icon.getIconHeight();
    }

    @Override
    public Image getImage() {
      // The image painted below is never passed to setImage, so each call with no parent image
      // paints a new buffer.
      Image image = super.getImage();
      if (image == null) {
        final int w = getIconWidth();
        final int h = getIconHeight();
        // Needs a local screen device; in a headless environment getDefaultScreenDevice throws
        // HeadlessException.
        final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final GraphicsDevice gd = ge.getDefaultScreenDevice();
        final GraphicsConfiguration gc = gd.getDefaultConfiguration();
        // createCompatibleImage with only width and height gives an opaque image, so transparent
        // areas of the icon end up filled in the result.
        final BufferedImage bufferedImage = gc.createCompatibleImage(w, h);
        final Graphics2D g = bufferedImage.createGraphics();
        // The component is null, so the composed icon must be able to paint without one.
        paintIcon(null, g, 0, 0);
        g.dispose();
        image = bufferedImage;
      }
      return image;
    }
  }

}
