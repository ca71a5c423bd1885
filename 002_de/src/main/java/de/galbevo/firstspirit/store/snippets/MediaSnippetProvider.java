/*
 * Supplies snippet data for media elements. Header and extract are first taken from the snippet of
 * the media's metadata template, evaluated against the media's metadata form data. When that
 * yields nothing, the extract falls back to the description of the file or picture in a data
 * language, and the header falls back to the empty base value. The thumbnail is an image built
 * from the media itself.
 */
package de.galbevo.firstspirit.store.snippets;

import de.galbevo.common.tools.Strings;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.templatestore.Snippet;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.MediaBasedImage;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.mediastore.MediaImpl;
import de.galbevo.firstspirit.store.access.templatestore.SnippetEvaluator;

import java.util.List;

/**
 * A {@link SnippetProvider} implementation for {@link MediaImpl}.<br>
 * This provider will return the media reference itself as thumbnail when the thumbnail is requested.
 *
 */
public class MediaSnippetProvider extends BasicIDProviderSnippetProvider<MediaImpl> {

	/**
	 * Created on first use and then reused. It stays null while the media has no metadata or no
	 * metadata template, and in that case the lookup is repeated on every call.
	 */
	private SnippetEvaluator _evaluator;

	public MediaSnippetProvider(final MediaImpl media, final BaseContext context) {
		super(media, context);
	}

	private SnippetEvaluator getEvaluator() {
		if (_evaluator == null && _element.hasMeta()) {
			final Template metaDataTemplate = _element.getMetaDataTemplate();
			if (metaDataTemplate != null) {
				final Snippet snippet = metaDataTemplate.getSnippet();
				_evaluator = new SnippetEvaluator(snippet, _context, null);
			}
		}
		return _evaluator;
	}

	@Override
	public String getHeader(final Language language) {
		final Language lang = ensureNotNull(language);
		final SnippetEvaluator evaluator = getEvaluator();
		// Metadata is evaluated only when the metadata may be seen, or when the element has no
		// permission support.
		if (evaluator != null && canMetaSee()) {
			final FormData metaData = _element.getMetaFormData();
			if (metaData != null) {
				final String header = evaluator.getHeader(metaData, lang, _element.getStore().getType());
				if (!Strings.isEmpty(header)) {
					return header;
				}
			}
		}
		return super.getHeader(lang);
	}

	@Override
	public String getExtract(final Language language) {
		final Language lang = ensureNotNull(language);
		final SnippetEvaluator evaluator = getEvaluator();
		if (evaluator != null && canMetaSee()) {
			final FormData metaData = _element.getMetaFormData();
			if (metaData != null) {
				final String extract = evaluator.getExtract(metaData, lang, _element.getStore().getType());
				if (!Strings.isEmpty(extract)) {
					return extract;
				}
			}
		}
		//default implementation
		if (canRead()) {
			// Only files and pictures are handled here; any other media type throws
			// UnsupportedOperationException once read permission is granted.
			switch (_element.getType()) {
				case Media.FILE: // file
					// The requested language is used only if it is one of the project languages;
					// otherwise the master language is used.
					final File file = _element.getFile(ensureDataLanguage(lang));
					if (file != null) {
						return file.getDescription();
					}
					break;
				case Media.PICTURE: // picture
					final Picture picture = _element.getPicture(ensureDataLanguage(lang));
					if (picture != null) {
						return picture.getDescription();
					}
					break;
				default:
					throw new UnsupportedOperationException();
			}
		}
		// This is reached when reading is not allowed or when no file or picture exists for the
		// language, and it gives an empty extract.
		return super.getExtract(lang);
	}

	Language ensureDataLanguage(final Language lang) {
		final LanguageAgent languageAgent = _context.requireSpecialist(LanguageAgent.TYPE);
		final List<Language> languages = languageAgent.getLanguages();
		// The value of lang is not null here, because both callers pass it through ensureNotNull
		// first.
		return languages.contains(lang) ? lang : languageAgent.getMasterLanguage();
	}

	@Override
	public Image<?> getThumbnail(final Language language) {
		// A new image wrapping the media is returned on every call, whatever the language or
		// permissions.
		return new MediaBasedImage(_element);
	}

	/**
	 * @return {@code true} for elements that are not permission protected and elements with {@code canMetaSee()} permission
	 */
	private boolean canMetaSee() {
		return !_element.isPermissionSupported() || _element.getPermission().canMetaSee();
	}
}
