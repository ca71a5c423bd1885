/*
 * Builds file names that put the language between the base name and the extension, for both pages
 * and media. A page name is assembled by getFilename from the template-set prefix, the parent's
 * path and getCompleteFilename's name_suffix.lang.ext. Media names go through the buffer overload,
 * which adds a resolution suffix and inserts the language only for language-dependent media. The
 * overloads that take a finished base name return it unchanged.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.io.IOException;
import java.util.Locale;

/**
 * URLCreator for URLs in multi-view style, e.g. /content/startseite.de.html
 *
 */
public class InfixUrlCreator extends MultiViewUrlCreator {

  /**
   * {@inheritDoc}
   */
  @Override
  CharSequence getCompleteFilename(final ContentProducer node,
                                final Language lang,
                                final TemplateSet templateSet,
                                final String pageSuffix) {
    // first compute the pure filename
    // note that it gets cleaned up, etc.
    final String bareFilename = getBareFilename(node, templateSet);
    final String extension = node.getExtension(templateSet);
    // The +5 only sets the initial capacity, so a longer language string just makes the builder
    // grow.
    final StringBuilder buffer = new StringBuilder(bareFilename.length() +
                                                   extension.length() +
                                                   pageSuffix.length() +
                                                   5); // extra room for separators and language

    buffer.append(bareFilename);
    // If getLanguageString returns "de", then bare name "startseite" with suffix "2" and extension
    // "html" gives startseite_2.de.html. With an empty suffix the result is startseite.de.html.
    if (!pageSuffix.isEmpty()) {
      buffer.append('_');
      buffer.append(pageSuffix);
    }
    buffer.append('.');
    // For pages the language is always inserted, unlike the media overload below, where it depends
    // on isLanguageDependent.
    buffer.append(getLanguageString(lang));
    // if an extension is given, use it, else leave blank
    if (!extension.isEmpty()) {
      buffer.append('.');
      buffer.append(extension);
    }

    return buffer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getFilename(final ContentProducer node,
                                  final TemplateSet templateSet,
                                  final Language lang,
                                  final String pageSuffix) {
    final StringBuilder sb = new StringBuilder();
    appendTemplateSet(sb, node, templateSet);
    // The parent path goes between the template-set prefix and the file name.
    appendPath(sb, node.getParent(), null);
    sb.append(getCompleteFilename(node, lang, templateSet, pageSuffix));

    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getFilename(final Media media,
                               final Language lang,
                               final Resolution res,
                               final boolean withLanguage) throws IOException {
    // false is passed whatever the caller asks for.
    return super.getFilename(media, lang, res, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getFilename(final StringBuilder buffer,
                               final Media media,
                               final Resolution res,
                               final Language lang) throws IOException {
    buffer.append(getBareFilename(media, lang, res));
    // A null or original resolution adds no suffix. Otherwise a language-dependent "logo" with
    // resolution uid "thumb", language "de" and extension "png" becomes logo_thumb.de.png.
    if (res != null && !res.isOriginal()) {
      buffer.append('_');
      buffer.append(res.getUid());
    }

    final String extension = getExtension(media, lang, res);
    if (media.isLanguageDependent()) {
      buffer.append('.');
      buffer.append(getLanguageString(lang));
    }

    // A null or empty extension leaves no trailing dot, so the name may end with the language
    // part.
    if (extension != null && !extension.isEmpty()) {
      buffer.append('.');
      buffer.append(extension);
    }

    return buffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getFilePath(final String path,
                               final Language language,
                               final String name,
                               final String extension) {
    final StringBuilder buffer = new StringBuilder();
    appendPath(buffer, path, language, name, extension);
    return buffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void appendPath(final StringBuilder buffer,
                            final String path,
                            final Language language,
                            final String name,
                            final String extension) {
    // A null or empty path adds no leading "/", leaving only the cleaned name and its dotted
    // parts.
    if (path != null && !path.isEmpty()) {
      checkString(path);
      buffer.append(path);
      buffer.append('/');
    }
    appendClean(buffer, name, false);
    if (language != null) {
      buffer.append('.');
      // Lowercasing with Locale.ENGLISH keeps the result independent of the JVM default locale,
      // for example under Turkish dotted/dotless i rules.
      buffer.append(language.getAbbreviation().toLowerCase(Locale.ENGLISH));
    }
    if (extension != null && extension.length() > 0) {
      checkString(extension);
      buffer.append('.');
      buffer.append(extension);
    }
  }

  /**
   * pageParams, node and language are ignored, and the given base name is returned as it is.
   */
  @Override
  public String getFilename(final String baseName,
                            final ContentProducer node,
                            final TemplateSet templateSet,
                            final Language language,
                            final PageParams pageParams) {
    // Nothing to do in this custom implementation
    return baseName;
  }

  @Override
  public String getFilename(final String baseName, final Media node, final Language language, final Resolution resolution) {
    return baseName;
  }

}
