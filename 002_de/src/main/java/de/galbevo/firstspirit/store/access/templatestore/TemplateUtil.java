package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.LogListener;
import de.galbevo.common.base.Logger.LogLevel;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceFactory;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TemplateBody;
import de.galbevo.firstspirit.access.store.templatestore.TemplateContentProvider;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.Method;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.parser.impl.DottedExpression;
import de.galbevo.firstspirit.parser.impl.NamedParameter;
import de.galbevo.firstspirit.parser.impl.functions.AbstractHeaderFunction;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.pagestore.PageImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collection of helper functions required in more than one place.
 *
 *
 */
public final class TemplateUtil
{
  /** Event logging. */
  private static final Class<?> LOGGER = TemplateUtil.class;

  /** No instance needed - utility class. */
  private TemplateUtil()
  {
    // do nothing
  }

  /**
   * Retrieves all external references contained in a template.
   *
   * @param source source of the template definition
   * @return set of external references
   */
  public static Set<ReferenceEntry> getTemplateReferences(final TemplateContentProvider source)
  {
    // Collects references from the template document of every template set, so an element
    // referenced by several sets is still added only once.
    final Set<ReferenceEntry> result = new HashSet<ReferenceEntry>();
    for (TemplateSet templateSet : source.getProject().getTemplateSets())
    {
      // A failure in one template set is logged at debug level only and skipped, so the other sets
      // are still scanned and the result may be partial.
      try
      {
        final TemplateElement node = source.getTemplateDocument(templateSet);
        TemplateUtil.addReferences(source.getStore().getUserService(), node, result);
      }
      catch (RuntimeException e)
      {
        if (Logging.isDebugEnabled(LOGGER))
        {
          Logging.logDebug("failed to calculate references for template " + source.getId() + " / " + templateSet + ": " + e, e, LOGGER);
        }
      }
    }
    return result;
  }

  /**
   * Scans the given template node and its children for potential references
   * to other store elements.
   *
   * @param userService the current user service
   * @param node   node to scan
   * @param refs   used as collection object for results
   */
  public static void addReferences(final UserService userService, final TemplateElement node, final Set<ReferenceEntry> refs)
  {
    // Passing false for createOnlyForGivenReleaseFlag makes every non-release reference found also
    // get a matching release reference.
    TemplateUtil.addReferences(userService, node, refs, false, false);
  }

  /**
   * Scans the given template node and its children for potential references
   * to other store elements.
   *
   * @param userService the current user service
   * @param node    node to scan
   * @param refs    used as collection object for results
   * @param release <code>true</code> if only release references should be calculated
   */
  public static void addReferences(final UserService userService, final TemplateElement node, final Set<ReferenceEntry> refs, final boolean release)
  {
    // Unlike the two-argument overload, only references carrying the given release flag are
    // created here.
    TemplateUtil.addReferences(userService, node, refs, release, true);
  }

  /**
   * Scans the given template node and its children for potential references
   * to other store elements.
   *
   * @param userService the current user service
   * @param node    node to scan
   * @param refs    used as collection object for results
   * @param release <code>true</code> if only release references should be calculated
   * @param createOnlyForGivenReleaseFlag if true, only create ReferenceEntries with the given release flag,
   *        else create additional ReferenceEntries with a release flag being the inverse of the given release flag
   */
  public static void addReferences(final UserService userService, final TemplateElement node, final Set<ReferenceEntry> refs, final boolean release,
    final boolean createOnlyForGivenReleaseFlag)
  {
    // Macros are inspected for constant parameters, but their children are still scanned by the
    // loop below.
    if (node instanceof Method)
    {
      TemplateUtil.addReferences(userService, (Method) node, refs, release, createOnlyForGivenReleaseFlag);
    }
    else if (node instanceof DottedExpression
        && "#global".equals(node.getChildAt(0).toString())
        && node.getChildAt(1).toString().startsWith("gca(\""))
    {
      // The first child of the gca(...) call is its argument, and only a constant argument yields
      // a uid that can be resolved without evaluation.
      final TemplateElement parameter = node.getChildAt(1).getChildAt(0);
      if (parameter instanceof Constant)
      {
        refs.add(ReferenceFactory.createReferenceEntry(userService, GCAPage.UID_TYPE, parameter.toString(), null, release));
        if (!createOnlyForGivenReleaseFlag)
        {
          // The extra reference is only added in the non-release case, because in release mode the
          // reference above already carries release=true.
          if (!release)
            refs.add(ReferenceFactory.createReferenceEntry(userService, GCAPage.UID_TYPE, parameter.toString(), null, true)); // create additional release reference
        }
      }
    }
    // search for header functions which can reference files
    else if (node instanceof AbstractHeaderFunction)
    {
      // Header functions report their own references and their children are not scanned, so
      // nothing below them is visited twice.
      final AbstractHeaderFunction abstractHeaderFunction = (AbstractHeaderFunction) node;
      refs.addAll(abstractHeaderFunction.getReferences(userService, release, createOnlyForGivenReleaseFlag));
      return;
    }

    // Recurses depth-first over all children, so nested expressions inside any node type are
    // reached as well.
    for (int i = 0; i < node.getChildCount(); i++)
    {
      TemplateUtil.addReferences(userService, node.getChildAt(i), refs, release, createOnlyForGivenReleaseFlag);
    }
  }

  /**
   * Tries to extract referenced elements using constant parameters of the macro definition.
   *
   * @param userService the current user service
   * @param method the macro definition
   * @param refs the reference container
   * @param release <code>true</code> if only release references should be calculated
   * @param createOnlyForGivenReleaseFlag if true, only create ReferenceEntries with the given release flag,
   *        else create additional ReferenceEntries with a release flag being the inverse of the given release flag
   */
  private static void addReferences(final UserService userService, final Method method, final Set<ReferenceEntry> refs,
    final boolean release, final boolean createOnlyForGivenReleaseFlag)
  {
    for (int i = 0; i < method.getChildCount(); i++)
    {
      final TemplateElement node = method.getChildAt(i);
      if (node instanceof NamedParameter)
      {
        // Parameters given by expressions can only be resolved at render time and are therefore
        // ignored.
        if (((NamedParameter) node).getExpression() instanceof Constant)
        {
          final NamedParameter namedParameter = (NamedParameter) node;
          final String target = ((Constant) namedParameter.getExpression()).getValue().toString();
          final IDProvider.UidType type = getUidType(method, namedParameter.getName());
          if (type != null)
          {
            // The remote store comes from the macro's "remote" parameter and is shared by all
            // referencing parameters of the same macro.
            final String remote = getRemote(method.getParameter("remote"));
            refs.add(ReferenceFactory.createReferenceEntry(userService, type, target, remote, release));
            if (!createOnlyForGivenReleaseFlag)
            {
              if (!release)
                refs.add(ReferenceFactory.createReferenceEntry(userService, type, target, remote, true)); // create additional release reference
            }
          }
        }
      }
    }
  }

  /**
   * Converts the given macro parameter name to its corresponding {@link IDProvider.UidType}.
   *
   * @param method the macro method
   * @param name the macro parameter
   * @return UidType / <code>null</code>
   */
  private static IDProvider.UidType getUidType(final Method method, final String name)
  {
    // "template" means a format template for CMS_RENDER and a table template for CMS_REF, ref and
    // editorId, and any other macro falls through to the generic lookup.
    if ("template".equals(name))
    {
      final String methodName = method.getName();
      if ("CMS_RENDER".equals(methodName))
      {
        return FormatTemplate.UID_TYPE;
      }
      else if ("CMS_REF".equals(methodName) || "ref".equals(methodName) || "editorId".equals(methodName))
      {
        return TableTemplate.UID_TYPE;
      }
    }
    // Parameter names that ReferenceType does not know yield null, and the caller then skips them.
    final ReferenceType referenceType = ReferenceType.typeOf(name);
    return referenceType == null ? null : referenceType.getUidType();
  }

  /**
   * Extracts the name of the remote store from a macro parameter expression.
   *
   * @param expression parameter expression
   * @return store name  / <code>null</code>
   */
  private static String getRemote(final Expression expression)
  {
    // A remote name is taken only from a constant, and a missing or computed "remote" parameter
    // gives null.
    if (expression instanceof Constant)
    {
      return ((Constant) expression).getValue().toString();

    }
    return null;
  }

  /**
   * Aligns the bodies of every page using this template with the template's body list: it creates
   * missing bodies, copies the hidden flag and removes empty bodies that are no longer defined.
   */
  public static void syncBodies(final PageTemplate template, final LogListener log)
  {
    final List<Page> pagesToProcess = new ArrayList<Page>();

    // collect pages using the given page template
    for (ReferenceEntry referenceEntry : template.getIncomingReferences())
    {
      // Only non-release incoming references are used, so each page appears at most once per
      // reference and is edited in its current state.
      if (referenceEntry.getRelease() == false)
      {
        final Object refObject = referenceEntry.getReferencedObject();
        if (refObject instanceof Page)
        {
          pagesToProcess.add((Page) refObject);
        }
      }
    }

    if (pagesToProcess.isEmpty())
    {
      log.onLogEvent(LOGGER, LogLevel.INFO, "no usages found of template '" + template.getUid() + " ID(" + template.getId() + ")' - process canceled", null);
      return;
    }
    else
    {
      log.onLogEvent(LOGGER, LogLevel.INFO, "found " + pagesToProcess.size() + " pages which uses template '" + template.getUid() + " ID(" + template.getId() + ")'", null);
    }

    for (int i = 0 ; i < pagesToProcess.size(); i++)
    {
      final Page page = pagesToProcess.get(i);
      final String pageString = '\'' + page.getUid() + " ID(" + page.getId() + ")'";
      log.onLogEvent(LOGGER, LogLevel.INFO, "processing (" + (i + 1) + " of " + pagesToProcess.size() +") - page:" + pageString + "...", null);

      // now check if bodies are the same
      boolean needToChangePage = false;
      // Planning is done without locking, and the page is locked and modified only when at least
      // one change was found.
      final Set<TemplateBody> bodiesToCreate = new HashSet<TemplateBody>();
      final Set<TemplateBody> bodiesToChangeHidden = new HashSet<TemplateBody>();

      // first check which bodies has to be created or changed
      for (TemplateBody templateBody : template.getBodies())
      {
        final Body existingBody = page.getBodyByName(templateBody.getName());
        if (existingBody == null)
        {
          log.onLogEvent(LOGGER, LogLevel.INFO, "found missing body '" + templateBody.getName() + '\'', null);
          bodiesToCreate.add(templateBody);
          needToChangePage = true;
        }
        else if (existingBody.isHidden() != templateBody.isHidden())
        {
          log.onLogEvent(LOGGER, LogLevel.INFO, "hidden attribute of body " + getBodyString(existingBody) + " changed" +
            " - old:hidden=" + existingBody.isHidden() + " - new:hidden=" + templateBody.isHidden(), null);
          bodiesToChangeHidden.add(templateBody);
          needToChangePage = true;
        }
      }

      // then check which bodies on the page are no longer defined in the template
      final Set<Body> bodiesToRemove = new HashSet<Body>();
      for (Body body : page.getChildren(Body.class))
      {
        boolean removeBody = true;
        for (TemplateBody templateBody : template.getBodies())
        {
          if (templateBody.getName().equals(body.getName()))
          {
            removeBody = false;
            break;
          }
        }

        if (removeBody)
        {
          // Bodies that still hold sections are kept, so removing a body from the template never
          // deletes content.
          final int sectionSize = body.getChildren(Section.class, false).toList().size();
          if (sectionSize == 0)
          {
            log.onLogEvent(LOGGER, LogLevel.INFO, "body " + getBodyString(body) + " is no longer defined in template - will be removed", null);
            bodiesToRemove.add(body);
            needToChangePage = true;
          }
          else
          {
            log.onLogEvent(LOGGER, LogLevel.INFO, "body " + getBodyString(body) + " has still '" + sectionSize + "' sections - body will be retained", null);
          }
        }
      }

      if (needToChangePage)
      {
        // The lock state is recorded so that a lock already held before the call is kept, and only
        // a lock taken here is released.
        final boolean wasLocked = page.isLocked();
        ((AbstractStoreElement) page).requestPrivilegedAccess();
        try
        {
          // page has to be locked to process changes
          if (!wasLocked)
          {
            // Lock and privileged access must be in place before createBody, setHidden and delete,
            // and otherwise a LockException aborts this page only.
            page.setLock(true);
          }

          // create missing bodies
          for (TemplateBody templateBody : bodiesToCreate)
          {
            log.onLogEvent(LOGGER, LogLevel.INFO, "creating body '" + templateBody.getName() + "'...", null);
            ((PageImpl) page).createBody(templateBody);
          }

          // change bodies hidden state
          for (TemplateBody templateBody : bodiesToChangeHidden)
          {
            // The body is looked up again after locking instead of reusing the instance read
            // before the lock.
            final Body body = page.getBodyByName(templateBody.getName());
            log.onLogEvent(LOGGER, LogLevel.INFO, "changing hidden attribute of body " + getBodyString(body) + " from 'hidden=" + body.isHidden() + "' to 'hidden=" + templateBody.isHidden() + "'...", null);
            body.setHidden(templateBody.isHidden());
          }

          // delete bodies no longer defined in the template
          for (Body body : bodiesToRemove)
          {
            log.onLogEvent(LOGGER, LogLevel.INFO, "removing body " + getBodyString(body) + "...", null);
            body.delete();
          }

          // finally save page
          log.onLogEvent(LOGGER, LogLevel.INFO, "processing of page " + pageString + " finished", null);
          // Saving happens only once all changes have succeeded, and an exception before this
          // point leaves the page unsaved.
          page.save("sync bodies");
        }
        catch (LockException e)
        {
          log.onLogEvent(LOGGER, LogLevel.ERROR, "could not lock page " + pageString + " - locked by " + e.getUserLoginName(), null);
        }
        catch (ElementDeletedException e)
        {
          log.onLogEvent(LOGGER, LogLevel.ERROR, "could not edit page " + pageString + " - page already deleted on the server", null);
        }
        finally
        {
          ((AbstractStoreElement) page).returnPrivilegedAccess();

          // Unlocking comes after privileged access is returned, and any failure is swallowed so
          // the remaining pages are still processed.
          try
          {
            if (!wasLocked)
            {
              page.setLock(false);
            }
          }
          catch (Exception ignored)
          {
            // unlocking is best effort - failures are ignored
          }
        }
      }
      else
      {
        log.onLogEvent(LOGGER, LogLevel.INFO, "no changes necessary for page " + pageString, null);
      }

      log.onLogEvent(LOGGER, LogLevel.INFO, "=======================", null);
    }

    log.onLogEvent(LOGGER, LogLevel.INFO, "\nbody sync finished", null);
  }

  private static String getBodyString(Body body)
  {
    return '\'' + body.getName() + " ID(" + body.getId() + ")'";
  }
}
