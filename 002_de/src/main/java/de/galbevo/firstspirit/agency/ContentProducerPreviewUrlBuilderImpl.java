/*
 * Builds preview URLs for a content producer: callers may set a template set and page parameters,
 * then getUrl or getUrlObject takes the project, language, release state and template set from the
 * target and passes them to AccessImplUtil together with the mode flags and the collected
 * parameters. Builder methods return this, so calls can be chained. For a target whose connection
 * is remote, getUrl wraps the target URL in a jump redirect under the local preview base URL.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.agency.PreviewUrlAgent.ContentProducerPreviewUrlBuilder;
import de.galbevo.firstspirit.base.store.PreviewUrl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ContentProducerPreviewUrlBuilderImpl
    extends AbstractPreviewUrlBuilder<ContentProducerPreviewUrlBuilder>
    implements ContentProducerPreviewUrlBuilder
{
  /**
   * Query parameters gathered by pageParams and shared by every URL this instance builds; if a key
   * is given twice, the later value replaces the earlier one.
   */
  private final Map<String, String> _params = new HashMap<String, String>();

  /**
   * Stays null until templateSet is called, and then the project's first template set is used.
   */
  private TemplateSet _templateSet;

  ContentProducerPreviewUrlBuilderImpl(UserService userService)
    {
    super(userService);
    }

  private TemplateSet getTemplateSetToRender(Project project)
    {
    // The fallback list lookup runs on every call, even when a template set was set, because
    // orElse takes a value that has already been computed.
    return Optional.ofNullable(_templateSet).orElse(project.getTemplateSets().get(0));
    }

  @Override
  public ContentProducerPreviewUrlBuilder templateSet(TemplateSet templateSet)
    {
    this._templateSet = templateSet;
    return this;
    }

  @Override
  public ContentProducerPreviewUrlBuilder pageParams(PageParams pageParams)
    {
    final String previewSuffix = pageParams.getPreviewSuffix();
    // getPreviewSuffix must not return null, because isEmpty is called on it directly.
    if (!previewSuffix.isEmpty())
      {
      // The suffix is split at the first '=': "id=42=x" gives key "id" and value "42=x", and a
      // suffix without '=' adds nothing.
      final int splitPosition = previewSuffix.indexOf('=');
      if (splitPosition > -1)
        {
        final String key = previewSuffix.substring(0, splitPosition);
        final String value = previewSuffix.substring(splitPosition + 1);
        _params.put(key, value);
        }
      }
    return this;
    }

  @Override
  public String getUrl(ContentProducer target)
    {
    final Project targetProject = target.getProject();
    final UserService targetUserService = targetProject.getUserService();
    final Language targetLanguage = getLanguageToRender(targetProject);
    // Release or current mode comes from the target's store, not from the builder.
    final boolean targetReleaseMode = target.getStore().isRelease();
    final TemplateSet targetTemplateSet = getTemplateSetToRender(targetProject);
    final int modeFlags = getModeFlags();

    final boolean isTargetRemote = targetUserService.getConnection().isRemote();
    if (isTargetRemote)
      {
      // remote target: route the fully qualified target URL through the jump redirect of the local base URL
      final String baseUrl = AccessImplUtil.getPreviewBaseUrl(getUserService(), isFullQualifiedMode(), isWebeditMode());
      // The target URL is built with flags passed through asFullQualified, and it is then appended
      // to the local base URL as the url parameter of the jump redirect.
      final int targetModeFlags = asFullQualified(modeFlags);
      final String targetUrl = AccessImplUtil.getPreviewUrl(targetUserService, target, targetLanguage, targetTemplateSet, targetReleaseMode, targetModeFlags, _params);
      return baseUrl + "/jump?url=" + encodeUrl(targetUrl);
      }
    else
      {
      // A local target gets one call with the unchanged mode flags.
      return AccessImplUtil.getPreviewUrl(targetUserService, target, targetLanguage, targetTemplateSet, targetReleaseMode, modeFlags, _params);
      }
    }

  @Override
  public PreviewUrl getUrlObject(ContentProducer contentProducer)
    {
    final Project project = contentProducer.getProject();
    final UserService userService = project.getUserService();
    final Language languageToRender = getLanguageToRender(project);
    final boolean release = contentProducer.getStore().isRelease();
    final TemplateSet templateSet = getTemplateSetToRender(project);
    // Unlike getUrl, no remote jump redirect is built here.
    return AccessImplUtil.getPreviewUrlObject(userService, contentProducer, languageToRender, templateSet, release, getModeFlags(), _params);
    }

  @Override
  ContentProducerPreviewUrlBuilder self()
    {
    return this;
    }
}
