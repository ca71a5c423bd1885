package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.StringUtil;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.DataAccessException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.forms.rules.FailureHandler;
import de.galbevo.firstspirit.forms.rules.RuleParser;
import de.galbevo.firstspirit.forms.rules.RuleParsingContext;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AbstractAttributesMaintainer;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Maintainer of the ruleset definition.
 */
class RulesetDefinitionMaintainer extends AbstractAttributesMaintainer
{

  /**
   * The filename used to export the ruleset.
   */
  private static final String EXPORT_FILE_XML = "/ruleset.xml";

  /**
   * The property name for the ruleset.
   */
  private static final String EXTERNAL_ATTRIBUTE_XML = "rulesetXml";

  /**
   * Type to load/save content from the repository.
   */
  private Type _xmlType;


  /**
   * Constructor
   *
   * @param owner   to free the external attributes.
   * @param xmlType type to get the stored form.
   */
  RulesetDefinitionMaintainer(final DefaultStoreElement owner, final Type xmlType)
  {
    super(owner);
    _xmlType = xmlType;
  }

  /**
   * Validates and sets the ruleset of the template.
   *
   * @param ruleset to set.
   */
  public void set(String ruleset)
  {
    // Write access is checked before parsing, so a caller without the right never triggers rule
    // parsing.
    getOwner().checkAccess(Permission.CAN_CHANGE);
    // Parsing validates the ruleset before it is stored; an invalid ruleset is never put into the
    // attributes.
    RuleParser.parse(ruleset, RuleParsingContext.create(new FailureHandler.Adapter()));
    putExternalAttribute(EXTERNAL_ATTRIBUTE_XML, ruleset, true);
  }

  /**
   * ruleset of the template, an empty ruleset if no ruleset is defined.
   */
  public String get()
  {
    return get(false);
  }

  /**
   * Ensures that the ruleset is loaded
   */
  public void touch()
  {
    get(true);
  }

  /**
   * Loads and stores the ruleset, if not already set.
   *
   * @param sticky Set the property to be sticky.
   * @return The ruleset or an empty ruleset if no ruleset is defined.
   */
  private String get(boolean sticky)
  {
    // A cached value wins over the repository; the repository is read only when nothing is cached.
    String ruleset = (String) getExternalAttribute(EXTERNAL_ATTRIBUTE_XML, false);

    if (ruleset == null)
    {
      final RepositoryManager rm = getRepositoryManager();

      final Revision rev = getOwner().getRevision();
      // Without a revision there is nothing to read, and the empty ruleset below is used.
      if (rev != null)
      {
        try
        {
          ruleset = rm.getNearestContentString(getProjectId(), rev.getId(), _xmlType,
              getOwner().getLongID());
        }
        catch (IOException ex)
        {
          throw new DataAccessException(ex);
        }
      }

      // Any stored text exactly eight characters long, the length of "<RULES/>", is replaced by
      // the expanded empty ruleset, as is a missing one.
      if (ruleset == null || ruleset.length() == "<RULES/>".length())
      {
        ruleset = "<RULES>\n</RULES>";
      }
      // Caching here means later calls skip the repository; sticky marks the value for writing by
      // save.
      putExternalAttribute(EXTERNAL_ATTRIBUTE_XML, ruleset, sticky);
    }
    else if (sticky)
    {
      // A value already cached but not sticky is re-put as sticky so save writes it.
      putExternalAttribute(EXTERNAL_ATTRIBUTE_XML, ruleset, true);
    }

    return ruleset;
  }

  public void save(Revision rev) throws IOException
  {
    // Only a sticky ruleset is written; one that was never set or touched is left as it is in the
    // repository.
    if (isExternalAttributeSticky(EXTERNAL_ATTRIBUTE_XML)) // ignore if not loaded before
    {
      try
      {
        // The owner's revision is moved to the target revision before the file for that revision
        // is created.
        getOwner().setRevision(rev);
        final String ruleset = (String) getExternalAttribute(EXTERNAL_ATTRIBUTE_XML, true);

        final File file = getRepositoryManager().getCreateFile(getProjectId(),
            rev.getId(),
            _xmlType,
            getOwner().getLongID());
        getRepositoryManager().setContent(getProjectId(), file, ruleset);
      }
      catch (IOException e)
      {
        // IOExceptions pass through unchanged; all other failures are wrapped so callers see a
        // single IOException type.
        throw e;
      }
      catch (Exception e)
      {
        throw new AccessIOException("Unable to save template rules: " + e.getMessage(), e);
      }
    }
  }

  public void exportTo(ZipOutputStream out, String exportPath) throws IOException
  {
    // Uses get(), so an element without a ruleset exports the empty ruleset instead of omitting
    // the entry.
    final String ruleset = this.get();
    final ZipEntry childEntry = new ZipEntry(exportPath + EXPORT_FILE_XML);
    out.putNextEntry(childEntry);
    // Written as UTF-8 to match the encoding importFrom reads with.
    out.write(ruleset.getBytes("UTF-8"));
    out.closeEntry();
    out.flush();
  }

  public void importFrom(ZipFile in, String importPath) throws IOException
  {
    final ZipEntry childEntry = in.getEntry(importPath + EXPORT_FILE_XML);
    // An archive without a ruleset entry leaves the current ruleset untouched.
    if (childEntry != null)
    {
      InputStream is = in.getInputStream(childEntry);
      final String ruleset = StringUtil.readString(is, "UTF-8");

      // Goes through set, so imported rulesets need write access and must parse.
      this.set(ruleset);
    }
  }
}
