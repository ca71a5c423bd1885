/*
 * Builds preview URLs for media objects. The optional resolution set through resolution() is kept
 * in builder state and read when getUrl runs, along with the language and mode flags held by the
 * base builder. getUrl takes the language, the release or current store, and the resolution from
 * the target's project, then asks AccessImplUtil for the URL. When the target's connection is
 * remote, that URL is wrapped in a jump link on this builder's own preview base URL.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.util.Optional;

/**
 * Preview URL builder for medias.
 */
public class MediaPreviewUrlBuilderImpl extends AbstractPreviewUrlBuilder<PreviewUrlAgent.MediaPreviewUrlBuilder> implements PreviewUrlAgent.MediaPreviewUrlBuilder {

	/**
	 * Null until resolution() is called; getResolutionToRender then falls back to the project's
	 * original resolution.
	 */
	private Resolution _resolution;

	MediaPreviewUrlBuilderImpl(final UserService userService) {
		super(userService);
	}

	/**
	 * @see de.galbevo.firstspirit.agency.PreviewUrlAgent.MediaPreviewUrlBuilder#resolution(de.galbevo.firstspirit.access.project.Resolution)
	 */
	@Override
	public PreviewUrlAgent.MediaPreviewUrlBuilder resolution(final Resolution resolution) {
		_resolution = resolution;

		// Returning this lets resolution() be chained before getUrl.
		return this;
	}

	/**
	 * @see de.galbevo.firstspirit.agency.PreviewUrlAgent.MediaPreviewUrlBuilder#getUrl(de.galbevo.firstspirit.access.store.mediastore.Media)
	 */
	@Override
	public String getUrl(Media target) {
		final Project targetProject = target.getProject();
		final UserService targetUserService = targetProject.getUserService();
		final Language targetLanguage = getLanguageToRender(targetProject);
		// Release mode follows the store the media lives in, not any builder setting.
		final boolean targetReleaseMode = target.getStore().isRelease();
		final Resolution targetResolution = getResolutionToRender(targetProject);
		final int modeFlags = getModeFlags();
		final boolean isTargetRemote = targetUserService.getConnection().isRemote();

		// For remote targets, the inner URL is built with the target project's user service and
		// with the flags passed through asFullQualified. It is then URL-encoded and appended as
		// the url parameter of baseUrl + "/jump".
		if (isTargetRemote) {
			final String baseUrl = AccessImplUtil.getPreviewBaseUrl(getUserService(), isFullQualifiedMode(), isWebeditMode());
			final int targetModeFlags = asFullQualified(modeFlags);

			String targetUrl = AccessImplUtil.getPreviewUrl(targetUserService, target, targetLanguage, targetReleaseMode, targetModeFlags, null, targetResolution);

			return baseUrl + "/jump?url=" + encodeUrl(targetUrl);
		}

		return AccessImplUtil.getPreviewUrl(targetUserService, target, targetLanguage, targetReleaseMode, modeFlags, null, targetResolution);
	}

	private Resolution getResolutionToRender(final Project project) {
		// orElse evaluates its argument eagerly, so the project's original resolution is fetched
		// even when _resolution is set.
		return Optional.ofNullable(_resolution).orElse(project.getOriginalResolution());
	}

	/**
	 * @see de.galbevo.firstspirit.agency.AbstractPreviewUrlBuilder#self()
	 */
	@Override
	PreviewUrlAgent.MediaPreviewUrlBuilder self() {
		return this;
	}

}
