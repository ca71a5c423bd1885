package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.File;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureCropData;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.search.FilesizeFacet;
import de.galbevo.firstspirit.server.search.IndexException;
import de.galbevo.firstspirit.server.search.IndexFields;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

/**
 * Indexes {@link Media}.
 */
public class MediaIndexer extends AbstractElementIndexer<Media>
{
  /**
   * Single null entry so that language-independent media run the per-language loops exactly once,
   * with a null language meaning content without language.
   */
  private static final Iterable<Language> LANGUAGE_INDEPENDENT = Collections.singleton(null);

  /** The value for the {@link IndexFields#MEDIA_TYPE} that is put into the search-index for a {@link Media} of the file type. */
  public static final String MEDIA_TYPE_FILE = "File";

  /** The value for the {@link IndexFields#MEDIA_TYPE} that is put into the search-index for a {@link Media} of the picture type. */
  public static final String MEDIA_TYPE_PICTURE = "Picture";

  @Override
  public void index(Media medium, Document oldDoc, Document newDoc) throws IndexException
  {
    // if we are language-dependant, get a list of all supported languages for this media.project
    // otherwise, we'll use a list which contains a single "null" which matches the "content-without-language"
    final Iterable<Language> languages = getLanguages(medium);

    // Any other type only logs a warning, yet the media-type
    // field below still records it as a picture.
    switch (medium.getType())
    {
      case Media.FILE:
        // Timing is taken only for files, since their content extraction is the costly part.
        final long startTime = System.currentTimeMillis();
        indexFile(languages, medium, newDoc);
        if (Logging.isDebugEnabled(MediaIndexer.class))
        {
          Logging.logDebug("indexing " + debugString(medium) + " in " + (System.currentTimeMillis() - startTime) + " ms", MediaIndexer.class);
        }
        break;

      case Media.PICTURE:
        indexPicture(languages, medium, newDoc);
        break;

      default:
        Logging.logWarning(debugString(medium) + ": unknown media-type: " + medium.getType(), MediaIndexer.class);
        break;
    }

    // general information:
    addPlainField(newDoc, IndexFields.MEDIA_TYPE, medium.getType() == Media.FILE ? MEDIA_TYPE_FILE : MEDIA_TYPE_PICTURE);
    // General fields are added after the type-specific ones, so they are present even when no file
    // or picture exists in any language.
    addField(newDoc, IndexFields.FILENAME, medium.getFilename());
  }

  /**
   * Returns a list of languages, where the media's content should be indexed.
   *
   * @param medium The medium
   * @return A list of languages
   */
  Iterable<Language> getLanguages(final Media medium)
  {
    // Only language-dependent media iterate all project languages; otherwise the single null entry
    // is used.
    if (medium.isLanguageDependent())
    {
      return medium.getProject().getLanguages();
    }
    else
    {
      return LANGUAGE_INDEPENDENT;
    }
  }

  /**
   * Returns the "debug-string" for a medium.
   *
   * @param medium The medium
   * @return The "debug-string"
   */
  static String debugString(final Media medium)
  {
    // Example: "Media[uid=logo/id=42/prj=7]".
    return "Media[uid=" + medium.getUid() + "/id=" + medium.getId() + "/prj=" + medium.getProject().getId() + ']';
  }

  /**
   * Indexes the files of the {@link Media} in the specified languages.
   *
   * @param languages The languages, where files should be indexed.
   * @param medium The media owner of the files
   * @param newDoc The document for the search index
   * @throws de.galbevo.firstspirit.server.search.IndexException if an error occurs while extracting text from the file.
   */
  private void indexFile(final Iterable<Language> languages, final Media medium, final Document newDoc) throws IndexException
  {
    // An IOException from any language aborts the remaining languages; it is logged and not
    // rethrown as IndexException.
    try
    {
      for (Language lang : languages)
      {
        final File file = medium.getFile(lang);
        // A missing file in this language adds no content fields, but the translation status below
        // is still recorded.
        if (file != null)
        {
          // CRC
          addPlainField(newDoc, IndexFields.CRC, Long.toString(file.getCrc()));
          // CRC is written twice: once without language for plain lookups and once per language,
          // stored and not analyzed.
          addField(newDoc, IndexFields.CRC, lang, String.valueOf(file.getCrc()), Field.Store.YES, Field.Index.NOT_ANALYZED);

          // description
          addField(newDoc, "description", lang, file.getDescription(), Field.Store.NO, Field.Index.ANALYZED);

          String extension = file.getExtension();
          if (extension != null)
          {
            // English locale keeps lower-casing independent of the server default locale.
            extension = extension.toLowerCase(Locale.ENGLISH);
            // extension (copy extension into the content-field)
            addPlainField(newDoc, IndexFields.EXTENSION, extension);
            addField(newDoc, "content", lang, extension, Field.Store.NO, Field.Index.ANALYZED);
          }

          MimeType mimeType = file.getMimeType();
          if (mimeType != null)
          {
            // mimeType
            addPlainField(newDoc, "mimetype", mimeType.toString().toLowerCase(Locale.ENGLISH));
            // copies the mime-type-extension and -subtype to the content-field
            addField(newDoc, "content", lang, mimeType.getExtension(), Field.Store.NO, Field.Index.ANALYZED);
            addField(newDoc, "content", lang, mimeType.getSubType(), Field.Store.NO, Field.Index.ANALYZED);
          }

          // file-size
          addPlainField(newDoc, IndexFields.FILESIZE, FilesizeFacet.getIndexValue(file.getSize()));

          // The lower-cased extension (or null) is passed on; the base class returns no content
          // indexer.
          final ContentIndexer contentIndexer = this.getContentIndexer(medium, extension, newDoc);
          if (contentIndexer != null)
          {
            contentIndexer.indexContent(medium, lang, newDoc);
          }
        }

        // language-dependent media: record whether a file exists in the current language
        if (medium.isLanguageDependent())
        {
          // Only reached for language-dependent media, where lang is a real language and never the
          // null entry.
          addPlainField(newDoc, file != null ? IndexFields.TRANSLATED : IndexFields.NOT_TRANSLATED, lang.getAbbreviation());
        }
      }
    }
    catch (IOException e)
    {
      Logging.logError(debugString(medium) + ": couldn't get file-content!", e, MediaIndexer.class);
    }
  }

  /**
   * Indexes the picture of the {@link Media}.
   *
   * @param languages The languages, which are indexed.
   * @param medium The media owner of the picture
   * @param document The document for the search index
   */
  private void indexPicture(final Iterable<Language> languages, final Media medium, final Document document)
  {
    for (Language lang : languages)
    {
      final Picture picture = medium.getPicture(lang);
      // Stays false unless both width and height are positive, so a picture without usable
      // dimensions counts as not translated.
      boolean translated = false; // at least some setting for this image was set for the language
      if (picture != null)
      {
        // An IOException skips the rest of this language only; later languages are still indexed.
        try
        {
          addField(document, "description", lang, picture.getDescription(), Field.Store.NO, Field.Index.ANALYZED);

          // All metadata and crop data are read for the project's original resolution only.
          final Resolution originalResolution = medium.getProject().getOriginalResolution();
          final MediaMetaData metaData = picture.getPictureMetaData(originalResolution);
          if (metaData != null)
          {
            addPlainField(document, IndexFields.CRC, Long.toString(metaData.getCrc()));

            final String extension = metaData.getExtension();
            if (extension != null)
            {
              // Extension and mime type go in twice: once as given and per language, and once
              // lower-cased without language.
              addField(document, IndexFields.EXTENSION, lang, extension, Field.Store.YES, Field.Index.NOT_ANALYZED);
              // lowercase, too:
              addPlainField(document, IndexFields.EXTENSION, extension.toLowerCase(Locale.ENGLISH));
            }

            final MimeType mimeType = metaData.getMimeType();
            if (mimeType != null)
            {
              addField(document, "mimetype", lang, mimeType.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED);
              // lowercase, too:
              addPlainField(document, "mimetype", mimeType.toString().toLowerCase(Locale.ENGLISH));
            }

            addPlainField(document, IndexFields.FILESIZE, FilesizeFacet.getIndexValue(metaData.getSize()));

            // store the original width/height/ratio
            final int width = metaData.getWidth();
            addNumericField(document, IndexFields.MEDIA_WIDTH, width);
            final int height = metaData.getHeight();
            addNumericField(document, IndexFields.MEDIA_HEIGHT, height);
            // Guards the division below against zero and negative sizes.
            if (width > 0 && height > 0)
            {
              // Integer division: 1920x1080 gives 1, and 800x1200 gives 0.
              addNumericField(document, IndexFields.MEDIA_RATIO, width / height);
              // at least width/height seems to be present...
              translated = true;
            }
          }

          // get the picture-resolution and some data about cropping/rotation
          final PictureResolution pictureResolution = picture.getPictureResolution(originalResolution);
          // Crop data may be null; then no flipped or rotation fields are written.
          final PictureCropData cropData = pictureResolution.getCropData();
          if (cropData != null)
          {
            // flipped or not
            addPlainField(document, IndexFields.MEDIA_FLIPPED, cropData.isImageFlipped() ? "1" : "0");
            addNumericField(document, IndexFields.MEDIA_ROTATION, cropData.getImageRotation());
          }

        }
        catch (IOException e)
        {
          Logging.logWarning("couldn't get picture-meta-data: " + e, MediaIndexer.class);
        }
      }

      // Skipped for language-independent media, whose only language is null.
      if (lang != null)
      {
        // mark this media as translated or not-translated for the current language
        addPlainField(document, translated ? IndexFields.TRANSLATED : IndexFields.NOT_TRANSLATED, lang.getAbbreviation());
      }
    }
  }

  /**
   * Adds a numeric field.
   *
   * @param document The document to create the field for
   * @param fieldName The name of the field to add
   * @param value The value of the field to add
   */
  static void addNumericField(final Document document,
                              final String fieldName,
                              final int value)
  {
    // The value is set after adding; the field is the same object, so the document sees the value.
    final NumericField numField = new NumericField(fieldName, Field.Store.NO, true);
    document.add(numField);
    numField.setIntValue(value);
  }

  /**
   * Returns a {@link de.galbevo.firstspirit.server.search.indexer.MediaIndexer.ContentIndexer} for the specified extension.
   * <p/>
   * This implementation provides none; subclasses may return an indexer.
   *
   * @param medium the media.
   * @param extension The extension, without the leading "."!
   * @param newDoc Document
   * @return null, if no specific content-indexer is available.
   */
  protected ContentIndexer getContentIndexer(final Media medium, final String extension, final Document newDoc)
  {
    // No content indexer by default; subclasses override this to index file content by extension.
    return null;
  }

  /**
   * Supports indexing of the content of a file.
   * <p/>
   * Do not create instances of this class directly - use the {@link #getContentIndexer(de.galbevo.firstspirit.access.store.mediastore.Media, String, Document)}-method instead!
   */
  protected abstract static class ContentIndexer
  {
    /**
     * Indexes the content of the {@link File} of the {@link Media} in a specific language.
     *
     * @param medium The media containing the file.
     * @param lang The language to get the file
     * @param newDoc The document for the search-index
     * @throws IndexException Thrown, if the content cannot be indexed or there is no content in the specified language.
     * @throws IOException Thrown, if there was an error on reading the file.
     */
    public void indexContent(final Media medium, final Language lang, final Document newDoc) throws IndexException, IOException
    {
      // Null, zero-size and null-stream cases all throw an IndexException with the same message.
      final File file = medium.getFile(lang);
      if (file == null)
      {
        final String msg = debugString(medium) + ": no content available (lang=" + lang + ")!";
        if (Logging.isDebugEnabled(MediaIndexer.class))
        {
          Logging.logDebug(msg, MediaIndexer.class);
        }
        throw new IndexException(msg);
      }

      final long fileSize = file.getSize();
      // Example: "_EN" for a language, or "_ALL" for the null entry.
      final String langExt = "_" + (lang != null ? lang.getAbbreviation() : "ALL");
      if (fileSize == 0)
      {
        final String msg = debugString(medium) + ": no content available (lang=" + lang + ")!";
        if (Logging.isDebugEnabled(MediaIndexer.class))
        {
          Logging.logDebug(msg, MediaIndexer.class);
        }
        throw new IndexException(msg);
      }

      // Opened before the try so the finally block closes it on every path, including the null
      // check.
      final InputStream inputStream = file.getInputStream();
      try
      {
        if (inputStream == null)
        {
          final String msg = debugString(medium) + ": no content available (lang=" + lang + ")!";
          if (Logging.isDebugEnabled(MediaIndexer.class))
          {
            Logging.logDebug(msg, MediaIndexer.class);
          }
          throw new IndexException(msg);
        }
        addContent(medium, langExt, inputStream, fileSize, newDoc);
      }
      finally
      {
        IoUtil.safeClose(inputStream);
      }
    }

    /**
     * Add the content of the file (from the specified {@link InputStream}) to the search index. This method may be implemented
     * according to the format of the content (HTML, plain-text).
     *
     * @param medium The media containing the file.
     * @param langExt Language-extension
     * @param inputStream The inputstream of the file for the specified language
     * @param fileSize Size of the file
     * @param newDoc The document for the search index
     * @throws de.galbevo.firstspirit.server.search.IndexException Thrown, if the content cannot be indexed.
     * @throws java.io.IOException Thrown, if there was an error on reading the file.
     */
    abstract void addContent(final Media medium, final String langExt, final InputStream inputStream, final long fileSize, final Document newDoc) throws IndexException, IOException;
  }

}
