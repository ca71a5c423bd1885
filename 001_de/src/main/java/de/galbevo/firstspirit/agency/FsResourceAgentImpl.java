/*
 * Maps each FsResource icon constant to an IconLibrary resource key and returns the matching icon
 * through a shared singleton. The IconResource enum pairs each constant with its key, from finds
 * the enum entry by a linear scan, and getIcon passes the resulting key to IconLibrary.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.FsResource;
import de.galbevo.firstspirit.common.FsResourceImpl;

import javax.swing.Icon;

public class FsResourceAgentImpl implements FsResourceAgent {

  /**
   * Each entry pairs one constant with one library key. ACTION and RIGHT share the same key, so
   * they yield the same icon.
   */
  static enum IconResource
  {
    NEW(FsResourceImpl.ICON.NEW, "contentstore_new"),
    NEW_COPY(FsResourceImpl.ICON.NEW_COPY, "contentstore_newcopy"),
    NEW_SECTION(FsResourceImpl.ICON.NEW_SECTION, "new_section"),
    EDIT(FsResourceImpl.ICON.EDIT, "edit"),
    SAVE(FsResourceImpl.ICON.SAVE, "contentstore_save"),
    CLEAR(FsResourceImpl.ICON.CLEAR, "clearField"),
    DELETE(FsResourceImpl.ICON.DELETE, "trash"),
    SELECT(FsResourceImpl.ICON.SELECT, "selectFile"),
    REFRESH(FsResourceImpl.ICON.REFRESH, "imp_wiz_refresh"),
    ACTION(FsResourceImpl.ICON.ACTION, "contentstore_right"),
    SEARCH(FsResourceImpl.ICON.SEARCH, "contentstore_search"),
    HELP(FsResourceImpl.ICON.HELP, "help"),
    USERS(FsResourceImpl.ICON.USERS, "groups"),
    MORE(FsResourceImpl.ICON.MORE, "show_more"),
    LESS(FsResourceImpl.ICON.LESS, "show_less"),
    PLUS(FsResourceImpl.ICON.PLUS, "contenstore_plus"),
    MINUS(FsResourceImpl.ICON.MINUS, "contenstore_minus"),
    UP(FsResourceImpl.ICON.UP, "up"),
    DOWN(FsResourceImpl.ICON.DOWN, "down"),
    LEFT(FsResourceImpl.ICON.LEFT, "contentstore_left"),
    LEFT_END(FsResourceImpl.ICON.LEFT_END, "contentstore_left2end"),
    RIGHT(FsResourceImpl.ICON.RIGHT, "contentstore_right"),
    RIGHT_END(FsResourceImpl.ICON.RIGHT_END, "contentstore_right2end"),
    ;

    private final FsResource.FsIcon.ICON _fsIcon;
    private final String _resourceKey;

    IconResource(final FsResource.FsIcon.ICON fsIcon, final String resourceKey)
    {
      _fsIcon = fsIcon;
      _resourceKey = resourceKey;
    }

    public String getResourceKey()
    {
      return _resourceKey;
    }

    /**
     * Returns the first entry whose constant equals the argument. A null or unmapped argument
     * matches no entry and leads to an IllegalArgumentException.
     */
    public static IconResource from(final FsResource.FsIcon.ICON iconResource)
    {
      for (final IconResource resource : values())
      {
        if (resource._fsIcon.equals(iconResource))
        {
          return resource;
        }
      }
      throw new IllegalArgumentException("no IconResource found for fsicon '" + iconResource + '\'');
    }
  }

  /**
   * Created eagerly when the class loads, and returned unchanged by get().
   */
  private static FsResourceAgentImpl INSTANCE = new FsResourceAgentImpl();

  public static FsResourceAgentImpl get()
  {
    return INSTANCE;
  }

  /**
   * An unmapped constant causes the IllegalArgumentException from from to propagate to the caller.
   */
  public Icon getIcon(final FsResource.FsIcon.ICON iconResource)
  {
    return IconLibrary.getIcon(IconResource.from(iconResource).getResourceKey());
  }
}
