package de.galbevo.firstspirit.access.store;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.base.store.PreviewUrl;

import java.util.Map;

/**
 * The Previewable interface combines StoreElements, able to produce a previewable outcome.
 * @deprecated
 */
@Deprecated
public interface Previewable extends IDProvider {

	/**
	 * No particular Previewmode necessary.
	 */
	int PREVIEWMODE_NONE = 0;

	/**
	 * The cache is explicitly ignored.
	 */
	int PREVIEWMODE_FORCE_REFRESH = 1 << 0;

	/**
	 * Enables SSO mechanism.
	 */
	int PREVIEWMODE_SSO = 1 << 1;

	/**
	 * The url context is an absolute/fully qualified url.
	 */
	int PREVIEWMODE_FULL_QUALIFIED = 1 << 2;

	/**
	 * The request is generated for the Webedit.
	 */
	int PREVIEWMODE_WEBEDIT = 1 << 3;

	/**
	 * The resolved path doesn't respect any context name.
	 */
	int PREVIEWMODE_WITHOUT_CONTEXTNAME = 1 << 4;

	/**
	 * Enable template inspection mode.
	 * @hidden
	 */
	@HideJavaDoc
	int PREVIEWMODE_TEMPLATE_INSPECTION = 1 << 5;

	/**
	 * Default previewmode for most use cases.
	 */
	int PREVIEWMODE_DEFAULT = PREVIEWMODE_SSO | PREVIEWMODE_FULL_QUALIFIED;

	/**
	 * Default preview mode for most use cases, including cache refresh.
	 */
	int PREVIEWMODE_DEFAULT_REFRESH = PREVIEWMODE_DEFAULT | PREVIEWMODE_FORCE_REFRESH;

	/**
	 * Default preview mode for most use cases, including webedit and full qualification.
	 */
	int PREVIEWMODE_WEBEDIT_FULL_QUALIFIED = PREVIEWMODE_DEFAULT | PREVIEWMODE_WEBEDIT | PREVIEWMODE_FULL_QUALIFIED;

	/**
	 * Name of the preview parameter that carries a revision.
	 */
	String PARAM_REVISION = "revision";

	/**
	 * Returns a preview URL for this Previewable.
	 *
	 * @param displayLanguage Desired display language of the preview or null, if
	 * not necessary
	 * @param localTemplateSet the template set to use for the preview
	 * @param refresh Indicates whether the preview should refresh the target cache
	 * @param previewMode the preview mode defining certain preview behavior
	 * @param parameters Additional method arguments represented by a map.
	 * @return A preview path
	 * @deprecated Replaced by {@link #getPreviewUrlObject(Language, TemplateSet, boolean, int, Map)}
	 */
	@Deprecated
	String getPreviewUrl(final Language displayLanguage,
						 final TemplateSet localTemplateSet,
						 final boolean refresh,
						 final int previewMode,
						 final Map<?, ?> parameters);

	/**
	 * Returns a preview URL for this Previewable.
	 *
	 * @param displayLanguage Desired display language of the preview or null, if
	 * not necessary
	 * @param localTemplateSet the template set to use for the preview
	 * @param refresh Indicates whether the preview should refresh the target cache
	 * @param previewMode the preview mode defining certain preview behavior
	 * @param parameters Additional method parameters represented by a map.
	 * @return a preview URL
	 */
	@Deprecated
	PreviewUrl getPreviewUrlObject(final Language displayLanguage,
								   final TemplateSet localTemplateSet,
								   final boolean refresh,
								   final int previewMode,
								   final Map<?, ?> parameters);

}
