package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;

import java.util.List;
import java.util.Map;

/**
 * Generate util functions.
 *
 */
public final class GenerateUtil {
  /**
   * The parameter name for the web edit flag.
   */
  public static final String WEBEDIT_FLAG = "WEBedit";
  private static final Class<?> LOGGER = GenerateUtil.class;

  private GenerateUtil() {}

  /**
   * 	Returns a FS-Project language with given parameter-Map.
   * 	Returns a default language if no language is given.
   *
   * 	@param parameters generation parameters
   * 	@param contextProject FS-Project to look for a language
   * 	@param generatorContext Context to use
   * 	@return {@link Language language}
   *
   */
  public static Language getLanguage(GenerationContext generatorContext, Project contextProject, Map<?, ?> parameters) {
    // A non-null "lang" value shadows "language" entirely, even when it cannot be resolved; the
    // second key is never tried as a fallback.
    Object language = getLanguage(parameters);

    // A String is taken as a language abbreviation of the target project; an unknown one is logged
    // and falls through to the default below.
    if (language instanceof String) {
      Language result = contextProject.getLanguage((String) language);
      if (result != null) {
        return result;
      }
      Logging.logWarning("invalid language '" + language + "' for project '" + contextProject.getName() + "' (id=" + contextProject.getId() + ')',
          LOGGER);
    } else if (language instanceof Language) {
      // A Language object may belong to another project, so it is re-resolved by abbreviation in
      // the target project rather than returned as is.
      Language result = contextProject.getLanguage(((Language) language).getAbbreviation());
      if (result != null) {
        return result;
      }
      Logging.logWarning("invalid language '" + language + "' for project '" + contextProject.getName() + "' (id=" + contextProject.getId() + ')',
          LOGGER);
    } else if (language != null) {
      // Any other type is only logged; the default language is used.
      Logging.logWarning("invalid language '" + language + "' (" + language.getClass() + ')', LOGGER);
    }

    // Same project as the generation: the current generation language is the default.
    if (contextProject.equals(generatorContext.getProject())) {
      return generatorContext.getLanguage();
    }
    // Different project: its language with the current abbreviation is used, else its master
    // language. For example, generating in "DE" against a project without "DE" yields that
    // project's master language.
    final Language localLanguage = generatorContext.getLanguage();
    final Language remoteLanguage = contextProject.getLanguage(localLanguage.getAbbreviation());
    return remoteLanguage != null ? remoteLanguage : contextProject.getMasterLanguage();
  }

  /**
   * Retrieves the language from the given parameters. The rules are:
   * <ol>
   *
   *   <li>if the "lang" parameter is present the return its value</li>
   *   <li>otherwise if "language" is present return its value</li>
   *   <li>otherwise return <code>null</code></li>
   *
   *</ol>
   * @param parameters generation parameters
   * @return an {@link Object object} of the language attribute
   */
  private static Object getLanguage(Map<?, ?> parameters) {
    // A null value under "lang" counts as absent, so "language" is read next.
    Object result = parameters.get("lang");
    return result != null ? result : parameters.get("language");
  }

  /**
   * 	Returns the template set the GenerationContext is pointing at. Remote parameter is supported.
   *
   * 	@param contextEx Context to get current/remote Template-Set from
   * 	@param parameters generation parameters
   * 	@return {@link TemplateSet TemplateSet}
   * 	@throws IllegalArgumentException if the remote tag was provided but it's value did not identify a valid project
   */
  public static TemplateSet getTemplateSet(final GenerationContext contextEx, final Map<?, ?> parameters) throws IllegalArgumentException {
    // Remote lookup is enabled by default.
    return getTemplateSet(contextEx, parameters, true);
  }

  /**
   * Returns the template set the GenerationContext is pointing at.
   *
   * @param contextEx Context to get current/remote Template-Set from
   * @param parameters generation parameters
   * @param supportRemote flag to consider the remote tag or not
   * @return {@link TemplateSet TemplateSet}
   * @throws IllegalArgumentException if the remote tag was provided but it's value did not identify a valid project
   */
  public static TemplateSet getTemplateSet(final GenerationContext contextEx, final Map<?, ?> parameters,
      final boolean supportRemote) throws IllegalArgumentException {

    // With supportRemote false, any "remote" parameter is ignored and the context project is used.
    final Object remote = supportRemote ? parameters.get("remote") : null;
    final TemplateSet templateSet;
    final Project project;
    // An empty string is treated the same as no remote parameter.
    if (remote == null || "".equals(remote)) {
      templateSet = contextEx.getTemplateSet();
      project = contextEx.getProject();
    } else {
      // The cast means a non-String "remote" value throws ClassCastException instead of
      // IllegalArgumentException.
      final UserService remoteContext = contextEx.getUserService().getRemoteUserService((String) remote);
      if (remoteContext != null) {
        project = remoteContext.getProject();
        // The default for a remote project is its first template set.
        templateSet = project.getTemplateSets().get(0);
      } else {
        throw new IllegalArgumentException("invalid remote project identifier: '" + remote + '\'');
      }
    }

    // "version" takes precedence over "templateSet"; when both are set, "templateSet" is never
    // read.
    final Object version = parameters.get("version");
    if (version != null) {
      // version number is provided => get 'the' template set
      try {
        final Integer index = Integer.parseInt(version.toString());
        final List<TemplateSet> templateSets = project.getTemplateSets();
        // An index out of range or unparsable is only logged, and the default template set
        // resolved above is returned.
        if (index < 0 || index >= templateSets.size()) {
          contextEx.logError("invalid template set index '" + version + '\'');
        } else {
          return templateSets.get(index);
        }
      } catch (final NumberFormatException e) {
        contextEx.logError("invalid value for attribute 'version': '" + version + '\'');
      }
    } else {
      // A non-String "templateSet" value throws ClassCastException.
      final String tsId = (String) parameters.get("templateSet");
      if (tsId != null) {
        for (final TemplateSet ts : project.getTemplateSets()) {
          if (tsId.equals(ts.getUid())) {
            return ts;
          }
        }
        // An unknown uid is logged and the default template set is returned.
        contextEx.logError("invalid value for attribute 'templateSet': '" + tsId + '\'');
      }
    }

    return templateSet;
  }

  /**
   * 	Returns the resolution the GenerationContext is pointing at.
   *
   * @param generationContext Context to get Resolution from
   * @param project Project to get resolution from
   * @param parameters generation parameters
   * @return {@link Resolution Resolution}
   */
  public static Resolution getResolution(GenerationContext generationContext, Project project, Map<?, ?> parameters) {
    // "res" wins over "resolution" whenever it is non-null.
    final Object res = (parameters.get("res") != null) ? parameters.get("res")
        : parameters.get("resolution");

    if (res instanceof String) {
      return getResolution(generationContext, project, (String) res);
    } else if (res instanceof Resolution) {
      return (Resolution) res;
    } else if (res != null) {
      Logging.logError("invalid resolution '" + res + "' (" + res.getClass() + ")" + " in '" + generationContext.getTopStackElement() + '\'', LOGGER);
    }
    // A null project falls back to the generation context's project; this applies to missing and
    // invalid values alike.
    return (project == null) ? generationContext.getProject().getOriginalResolution() : project.getOriginalResolution();
  }

  /**
   * 	Gets the resolution by a given resolution name.
   *
   * 	@param generationContext Context to get resolution from
   * 	@param project Project to look for resolution
   * 	@param resName Name of the resolution
   * 	@return {@link Resolution Resolution}
   *
   */
  public static Resolution getResolution(GenerationContext generationContext, Project project, String resName) {
    // Resolution uids are compared case-sensitively, and a null resName would throw when equals is
    // called.
    final Project myProject = (project == null) ? generationContext.getProject() : project;
    for (final Resolution r : myProject.getResolutions()) {
      if (r.getUid().equals(resName)) {
        return r;
      }
    }

    Logging.logError("invalid resolution '" + resName + "' for project '" + myProject.getName() + "' in '" + generationContext.getTopStackElement()
        + '\'', LOGGER);
    // The fallback always uses the context project's original resolution, not that of the given
    // project.
    return generationContext.getProject().getOriginalResolution();
  }

  /**
   * Retrieves the interpretation of the "abs" attribute of the global tag.
   *
   * @param parameters the parameters
   * @param preferAbsoluteUrl the value that is returned if the <code>abs</code> parameter is not set
   * @return the mode to use. {@link UrlCreator.Mode#ABSOLUTE_URL} or {@link UrlCreator.Mode#RELATIVE_URL}, depending on
   *         <code>preferAbsoluteUrl</code>, if parameter is missing or data type is illegal.
   */
  public static int getAbs(final Map<String, Object> parameters, final boolean preferAbsoluteUrl) {
    // Only Number values are accepted and passed through as int without a range check; strings
    // such as "1" are rejected with a warning.
    Object attribute = parameters.get("abs");
    if (attribute instanceof Number) {
      return ((Number) attribute).intValue();
    }
    if (attribute != null) {
      Logging.logWarning("invalid value for parameter 'abs': \"" + attribute + '"', LOGGER);
    }
    if (preferAbsoluteUrl) {
      // The return value is the enum ordinal, so reordering UrlCreator.Mode changes this result.
      return UrlCreator.Mode.ABSOLUTE_URL.ordinal();
    }
    return UrlCreator.Mode.RELATIVE_URL.ordinal();
  }

  /**
   * <p>Returns whether a file should be rendered for web editing or not.</p>
   * <p><b>This is an internal method. Don't use it in generator scripts as its behaviour may change without notice.</b></p>
   *
   * @param parameters the generation parameters
   * @return <code>true</code> if a file should be rendered for webedit
   */
  public static boolean isWebedit(final Map<String, ?> parameters) {
    // Only the String "1" enables webedit; Integer 1 or "true" do not.
    return "1".equals(parameters.get(WEBEDIT_FLAG));
  }

}
