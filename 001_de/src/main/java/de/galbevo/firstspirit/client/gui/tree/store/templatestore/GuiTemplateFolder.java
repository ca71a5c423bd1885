/*
 * Wraps a template folder as a tree node. getSubRoot climbs past TemplateFolder ancestors to the
 * first non-folder element. When that element is LinkTemplates, the node uses link-specific dialog
 * titles, action texts, icons and drop rules. The template type reported by the container selects
 * the transferable class and the accepted drop classes. createChild asks for a name in a dialog,
 * then refuses creation inside a locked package, and only then creates the template.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.TemplateContainer;
import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.client.dialog.NamingNodeComponent;
import de.galbevo.firstspirit.client.dialog.NamingNodeDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.wizard.drop.flavors.CMSDropTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.PageTemplateFolderTransferable;
import de.galbevo.firstspirit.client.wizard.drop.flavors.SectionTemplateFolderTransferable;
import de.galbevo.firstspirit.service.ppool.gui.PackageHelper;

import java.util.Map;

/**
 * {@link GuiStoreElement} for a {@link TemplateFolder}
 */
public class GuiTemplateFolder extends AbstractGuiTemplateFolder
{

  /**
   * Link-template folders use this transferable class, which points at the private
   * DropTransferable subclass so their drags can be told apart from other folder drags.
   */
  public static final Class<? extends CMSDropTransferable> LINK_FOLDER_TRANSFERABLE_CLASS = DropTransferable.class;

  public GuiTemplateFolder(final StoreElement element, final javax.swing.Icon icon, final String helpKey)
  {
    super(element, icon, helpKey);
  }

  // provides type of templates contained in this folder
  Class<?> getTemplateType()
  {
    final TemplateContainer<?> te = (TemplateContainer<?>) getStoreElement();
    // With no element, Template.class is returned. It equals none of the page, section or link
    // classes, so both transferable methods then return null.
    return (te != null) ? te.getTemplateType() : Template.class;
  }

  @Override
  public TemplateContainer getStoreElement()
  {
    // The cast assumes the wrapped element is a TemplateContainer. Callers in this class use it
    // without further checks.
    return (TemplateContainer) super.getStoreElement();
  }

  @Override
  public StoreElement createChild() throws LockException, ElementDeletedException
  {
    final TemplateContainer folder = getStoreElement();

    final String title;
      final StoreElement subRoot = getSubRoot();
      // The title depends on the subtree: link-template wording under LinkTemplates, generic
      // template wording otherwise. getProperty makes the same choice.
      if (subRoot instanceof LinkTemplates)
      {
        title = getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.LinkTemplates_CreateLinkType");
      }
      else
      {
        title = getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateTemplateMsg");
      }
    //create Dialog for adding new template
    NamingNodeDialog dialog = new NamingNodeDialog(getHost(), title);

    // A cancelled dialog creates nothing and returns null.
    if (!dialog.getResult()) return null; // canceled
    NamingNodeComponent.NamingResultProperties resultProps = dialog.getResultProperties();

    // The package lock is checked only after the dialog closes. A blocked creation therefore shows
    // an error after the name was entered, and returns null.
    if (PackageHelper.elementIsPartOfLockedPackage(folder, getBroker()))
    {
      PackageHelper.displayCouldNotBeCreatedErrorDialog(getBroker());
      return null;
    }

    // The template is created from the dialog's uid suggestion and its language-to-display-name
    // map, with true as the third argument.
    return folder.createTemplate(resultProps.getUidSuggestion(), resultProps.getLanguage2displayNameMapping(), true);
  }

  private StoreElement getSubRoot()
  {
    StoreElement subRoot = getStoreElement();
    // Example: a folder nested in two folders below LinkTemplates climbs three parents and returns
    // LinkTemplates. If a parent is null, the loop stops and null is returned.
    while (subRoot instanceof TemplateFolder)
    {
      subRoot = subRoot.getParent();
    }

    return subRoot;
  }

  @Override
  public GuiStoreElement createFolder(final String uidSuggestion, final Map<Language, String> lang2displayName) throws LockException, ElementDeletedException
  {
    // The new store folder is wrapped as a tree node before it is returned.
    final TemplateFolder newFolder = getStoreElement().createTemplateFolder(uidSuggestion, lang2displayName);
    return getGuiStoreElement(newFolder);
  }

  @Override
  public Class getTransferableRepresentationClass()
  {
    if (getTemplateType() == PageTemplate.class)
    {
      return PageTemplateFolderTransferable.class;
    }
    else if (getTemplateType() == SectionTemplate.class)
    {
      return SectionTemplateFolderTransferable.class;
    }
    else if (getTemplateType() == LinkTemplate.class)
    {
      return LINK_FOLDER_TRANSFERABLE_CLASS;
    }
    else
    {
      return null;
    }
  }

  @Override
  public Class[] getAllowedTransferableClasses()
  {
    final Class<?> templateType = getTemplateType();
    if (templateType == PageTemplate.class)
    {
      return GuiPageTemplates.ALLOWED_TRANSFERABLE_CLASSES;
    }
    else if (templateType == SectionTemplate.class)
    {
      return GuiSectionTemplates.ALLOWED_TRANSFERABLE_CLASSES;
    }
    else if (templateType == LinkTemplate.class)
    {
      // Link folders accept their own transferable class and single link templates.
      return new Class[]{getTransferableRepresentationClass(), GuiLinkTemplate.TRANSFERABLE_CLASS};
    }
    else
    {
      return null;
    }
  }

  @Override
  public Object getProperty(final String name)
  {
    // The text and the tooltip of the new-leaf action use the same string.
    if ("ACTION_NEW_LEAF_TEXT".equals(name) || "ACTION_NEW_LEAF_TOOLTIP".equals(name))
    {
      final StoreElement subRoot = getSubRoot();
      if (subRoot instanceof LinkTemplates)
      {
        return getHost().getResourceBundle().getString("fs-resource.fs.client.gui.tree.store.templatestore.LinkTemplates_CreateLinkType");
      }
      else
      {
        return getHost().getResourceBundle().getString("de.galbevo.firstspirit.client_CreateTemplateMsg");
      }
    }
    else if ("ACTION_NEW_LEAF_ICON".equals(name))
    {
      final StoreElement subRoot = getSubRoot();
      if (subRoot instanceof LinkTemplates)
      {
        return de.galbevo.firstspirit.client.common.icons.IconLibrary.TEMPLATESTORE_LINKTEMPLATE;
      }
      else
      {
        return de.galbevo.firstspirit.client.common.icons.IconLibrary.TEMPLATESTORE_PAGETEMPLATE;
      }
    }
    // Every other property name is resolved by the superclass.
    return super.getProperty(name);
  }

  @Override
  protected boolean isMoveDropAllowed(final GuiStoreElement draggedElement)
  {
    if (getSubRoot() instanceof LinkTemplates)
    {
      // In a link subtree, a link template may always be moved here. A folder may be moved only if
      // it also belongs to a link subtree and the inherited check allows the move.
      return (draggedElement instanceof GuiLinkTemplate)
          || ((draggedElement instanceof GuiTemplateFolder)
          && ((GuiTemplateFolder) draggedElement).getSubRoot() instanceof LinkTemplates && super.isMoveDropAllowed(draggedElement));
    }
    else
    {
      return super.isMoveDropAllowed(draggedElement);
    }
  }

  @Override
  protected boolean isCopyDropAllowed(final GuiStoreElement draggedElement)
  {
    if (getSubRoot() instanceof LinkTemplates)
    {
      // For copying in a link subtree, the inherited check is not consulted: link templates and
      // link-subtree folders are accepted outright.
      return (draggedElement instanceof GuiLinkTemplate)
          || ((draggedElement instanceof GuiTemplateFolder) && ((GuiTemplateFolder) draggedElement).getSubRoot() instanceof LinkTemplates);
    }
    else
    {
      return super.isMoveDropAllowed(draggedElement);
    }
  }

  /**
   * Dummy subclass of {@link CMSDropTransferable} for recognizable drag and drop and easier
   * mapping in {@link GuiTemplateFolder#getTransferableRepresentationClass()}. This class may be
   * unused in if method is not overloaded.
   */
  private static class DropTransferable extends CMSDropTransferable
  {
    private static final long serialVersionUID = 0L;
  }
}
