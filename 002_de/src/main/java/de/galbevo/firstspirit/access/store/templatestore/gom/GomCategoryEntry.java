package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.regex.Pattern;

/**
 * An entry for project categories.<br>
 * Categories can also be assigned to a set of {@link GomStoreFolderList sources}, whereas only the assigned ones are
 * available to the local project.
 */
public class GomCategoryEntry extends AbstractGomElement implements GomProjectEntry, GomCheckable
{
  private static final long serialVersionUID = 1L;

  /**
   * Pattern to check the referenceName of the element to be valid, conforming to [a-zA-Z0-9_-]+
   */
  public static final String REFERENCENAME_PATTERN = "[a-zA-Z0-9_-]+";

  /**
   * Compiled version of the reference name pattern.
   */
  public static final Pattern PATTERN = Pattern.compile(REFERENCENAME_PATTERN);

  /**
   * The XML tag representing {@code this} class.
   */
  public static final String TAG = "CATEGORY";

  private String _name;

  private GomStoreFolderList _sources;

  /**
   * Sets only the name. The sources list is created on first access to getSources.
   */
  public static GomCategoryEntry on(final String category) {
    final GomCategoryEntry entry = new GomCategoryEntry();
    entry.setName(category);
    return entry;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getDefaultTag()
  {
    return TAG;
  }

  @Override
  public ProjectConstraint asConstraint()
  {
    // Goes through getSources, so an entry without sources passes the map of an empty list rather
    // than null.
    return ProjectConstraint.with(ProjectConstraint.Type.CATEGORY, getName(), null, getSources().asMap());
  }

  /**
   * @return The name of the project category, which this {@link GomCategoryEntry defines} as a constraint.
   */
  @GomDoc(
      description = "The remote project category name.",
      since = "4.2"
  )
  @Mandatory
  public String getName()
  {
    return _name;
  }

  /**
   * @param name The project category name to which this {@link GomCategoryEntry defines} a constraint to.
   */
  public void setName(final String name)
  {
    _name = name;
  }

  /**
   * @return A set of Folders to which this category name defines a constraint (including sub-folders and store roots).
   */
  @GomDoc(
      description = "Restrict access to specific folders (including sub-folders and store roots). ",
      since = "4.2"
  )
  public GomStoreFolderList getSources()
  {
    // The getter creates and tags the list on first call. Reading it therefore changes the
    // element.
    if (_sources == null)
    {
      _sources = new GomStoreFolderList();
      _sources.setGomElementTag("SOURCES");
    }
    return _sources;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof GomCategoryEntry)
    {
      // Names are compared ignoring case. This requires getName() to be non-null here, otherwise a
      // NullPointerException is thrown.
      return getName().equalsIgnoreCase(((GomCategoryEntry)obj).getName());
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode()
  {
    return new HashCodeBuilder(37).
        append(getName()).
        toHashCode();

  }

  @Override
  public void verify() throws IllegalStateException
  {
    // The null check must come first because matching a null name would throw a
    // NullPointerException instead of the intended message.
    if(getName() == null)
    {
      throw new IllegalStateException("Must give the category name!");
    }
    // matches() requires the whole name to fit the pattern. "news-2" and "a_b" pass, while "" and
    // "my category" fail.
    if (!PATTERN.matcher(getName()).matches())
    {
      throw new IllegalStateException("Invalid category name: '" + getName() + "'!");
    }
  }

  /**
   * No heavy checks are needed; the name rules are all enforced in verify.
   */
  @Override
  public void validate(final GomCheckable.Context context) throws GomValidationError
  {
  }
}
