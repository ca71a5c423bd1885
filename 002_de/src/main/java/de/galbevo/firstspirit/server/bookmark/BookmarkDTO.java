package de.galbevo.firstspirit.server.bookmark;

import de.galbevo.firstspirit.server.export.IdContext;

import java.io.Serializable;

/**
 * Transfer-object of a bookmark; subclasses hold what the bookmark points to.
 */
public abstract class BookmarkDTO implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Every bookmark kind has a name. The target and its ids belong to the subclass, which adapts
   * them in onImport.
   */
  private String _name;

  public String getName()
  {
    return _name;
  }

  public void setName(final String name)
  {
    _name = name;
  }

  /**
   * Adapts the ids of this bookmark after a project import.
   */
  public abstract void onImport(IdContext context);
}
