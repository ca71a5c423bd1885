/*
 * Gives editor applications read and write access to the content of one media element in one
 * language: a picture at a chosen or the project's original resolution, or a file. read records
 * the CRC and size of what it hands out, write stores new content and updates them, and isUpToDate
 * compares them with the store to tell whether the stored data changed since. Writes mark the
 * accessor modified and notify registered modification listeners; the next read clears that flag.
 */
package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.events.ModificationAware;
import de.galbevo.common.base.events.ModificationListener;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaMetaData;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.client.gui.applications.FileAccessor;
import de.galbevo.firstspirit.client.gui.applications.ModificationContext;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaFileAccessor implements FileAccessor, ModificationAware {

  private final Media _media;
  private final Language _lang;
  /**
   * Filled lazily by getExtension; write calls getExtension, so it is resolved before writing.
   */
  private String _extension;
  private ModificationContext _context;
  /**
   * A class token rather than a logger, passed to Logging as the source class.
   */
  private static final Class<MediaFileAccessor> LOGGER = MediaFileAccessor.class;

  /**
   * Null means the project's original resolution, looked up at each access.
   */
  private Resolution _resolution;
  /**
   * Set by read; until then isUpToDate has no CRC and size to compare.
   */
  private boolean _read;
  /**
   * CRC and size of the content last read or written, compared in isUpToDate.
   */
  private long _lastCrc;
  private long _lastSize;
  /**
   * Created on the first addModificationListener; null means no listener was ever added.
   */
  private ConcurrentLinkedQueue<ModificationListener> _modificationListeners;
  /**
   * True after a write or onModification, reset by each read.
   */
  private final AtomicBoolean _modified = new AtomicBoolean(false);

  MediaFileAccessor(final Media media, final Language lang) {
    this(media, lang, null);
  }


  public MediaFileAccessor(final Media media, final Language lang, final Resolution resolution) {
    _media = media;
    // Language-independent media drop the given language, so every store lookup passes null for
    // them.
    if(_media.isLanguageDependent()) {
      if(lang == null) {
        throw new NullPointerException("Language must not be null!");
      }
      _lang = lang;
    } else {
      _lang = null;
    }
    _resolution = resolution;
  }

  @Override
  public void inject(final ModificationContext context) {
    _context = context;
  }

  public String getFileName() {
    // E.g. uid "logo" with extension "png" gives "logo.png"; when no extension can be found the
    // name ends in ".null".
    return _media.getUid() + '.' + getExtension();
  }

  public long getFileSize() {
    // Returns 0 without content in this language, without metadata, when the picture can't be
    // read, or for a type other than picture and file.
    if(_media.getType() == Media.PICTURE) {
      final Picture picture = _media.getPicture(_lang);
      if(picture != null) {
        try {
          final Resolution original = _resolution == null
              ? _media.getProject().getOriginalResolution()
              : _resolution;
          final MediaMetaData meta = picture.getPictureMetaData(original);
          if(meta == null) return 0;
          return meta.getSize();
        } catch(IOException e) {
          Logging.logError("Could not read picture data for " + _media, e, LOGGER);
        }
      }
    } else if(_media.getType() == Media.FILE) {
      final de.galbevo.firstspirit.access.store.mediastore.File file = _media.getFile(_lang);
      if(file != null) {
        return file.getSize();
      }
    }
    return 0;
  }

  @Override
  public String getExtension() {
    // Resolved once and kept; a null result is not kept, so the lookup repeats on the next call.
    if(_extension == null) {
      if(_media.getType() == Media.PICTURE) {
        final Picture picture = _media.getPicture(_lang);
        if(picture != null) {
          try {
            // always use the project's original resolution to determine the meta data
            final Resolution original = _media.getProject().getOriginalResolution();
            final MediaMetaData meta = picture.getPictureMetaData(original);
            if(meta != null) {
              _extension = meta.getExtension();
            }
          } catch(IOException e) {
            Logging.logError("Could not read picture data for " + _media, e, LOGGER);
          }
        }
      } else if(_media.getType() == Media.FILE) {
        final de.galbevo.firstspirit.access.store.mediastore.File file = _media.getFile(_lang);
        if(file != null) {
          _extension = file.getExtension();
        }
      }
    }
    return _extension;
  }

  @Override
  public String createUrl() {
    // Builds the preview URL in default preview mode, passing whether the media's store is the
    // release store.
    return AccessImplUtil.getPreviewUrl(_media.getProject().getUserService(), _media, _lang, _media.getStore().isRelease(), Previewable.PREVIEWMODE_DEFAULT, null);
  }

  @Override
  public InputStream read() {
    // Reading clears the modified flag, so isModified reports only changes since this read.
    _modified.set(false);
    _read = true;
    if(_media.getType() == Media.PICTURE) {
      final Picture picture = _media.getPicture(_lang);
      if(picture != null) {
        try {
          final Resolution original = _resolution == null
              ? _media.getProject().getOriginalResolution()
              : _resolution;
          final MediaMetaData meta = picture.getPictureMetaData(original);
          // Null without metadata, without content in this language or when reading fails; callers
          // then get no stream.
          if(meta == null) return null;
          _lastCrc = meta.getCrc();
          _lastSize = meta.getSize();
          // The stream is at the same resolution as the recorded metadata.
          return picture.getInputStream(original);
        } catch(IOException e) {
          Logging.logError("Could not read picture data for " + _media, e, LOGGER);
        }
      }
    } else if(_media.getType() == Media.FILE) {
      final de.galbevo.firstspirit.access.store.mediastore.File file = _media.getFile(_lang);
      if(file != null) {
        _lastCrc = file.getCrc();
        _lastSize = file.getSize();
        try {
          return file.getInputStream();
        } catch(IOException e) {
          Logging.logError("Could not read file data for " + _media, e, LOGGER);
        }
      }
    }
    return null;
  }

  /**
   * The fallback covers pictures, missing files and files without an encoding.
   */
  public String getEncoding(final String fallback) {
    if(_media.getType() == Media.FILE) {
      final de.galbevo.firstspirit.access.store.mediastore.File file = _media.getFile(_lang);
      if(file != null) {
        final String encoding = file.getEncoding();
        if(encoding != null) {
          return encoding;
        }
      }
    }
    return fallback;
  }

  @Override
  public boolean write(final InputStream stream, final long size) {
    if(_media.getType() == Media.PICTURE) {
      final Picture picture = _media.getPicture(_lang);
      if(picture != null) {
        try {
          final Resolution original = _resolution == null
              ? _media.getProject().getOriginalResolution()
              : _resolution;
          // Stores under the extension getExtension finds, so new content keeps the type of the
          // old.
          picture.setPicture(original, size, stream, getExtension());
          final MediaMetaData meta = picture.getPictureMetaData(original);
          if(meta != null) {
            _lastCrc = meta.getCrc();
            _lastSize = meta.getSize();
          }
          // Listeners hear of it only after the store accepted the data; a failing write returns
          // false without notifying.
          onModification();
          return true;
        } catch(IOException e) {
          Logging.logError("Could not write picture data for " + _media, e, LOGGER);
          return false;
        }
      }
    } else if(_media.getType() == Media.FILE) {
      final de.galbevo.firstspirit.access.store.mediastore.File file = _media.getFile(_lang);
      if(file != null) {
        try {
          file.setFile(size, stream, getExtension());
          _lastCrc = file.getCrc();
          _lastSize = file.getSize();
          onModification();
          return true;
        } catch(IOException e) {
          Logging.logError("Could not write file data for " + _media, e, LOGGER);
          return false;
        }
      }
    }
    // Reached without content in this language or for a type other than picture and file; nothing
    // is written then.
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return !_media.isLocked();
  }

  public ModificationContext getContext() {
    return _context;
  }

  public boolean isUpToDate() {
    // Before a first read there is nothing to compare, so the result rests only on the language
    // matching the media's language dependence as set up in the constructor.
    if(!_read)
      return _media.isLanguageDependent() == (_lang != null);

    if(_media.getType() == Media.PICTURE) {
      final Picture picture = _media.getPicture(_lang);
      if(picture != null) {
        try {
          final Resolution original = _resolution == null
              ? _media.getProject().getOriginalResolution()
              : _resolution;
          final MediaMetaData meta = picture.getPictureMetaData(original);
          if(meta == null) return false;
          // Both must match; e.g. stored content of the same size but another CRC counts as
          // changed.
          return _lastCrc == meta.getCrc() && _lastSize == meta.getSize();
        } catch(IOException ignored) {
        }
      }
    } else if(_media.getType() == Media.FILE) {
      final de.galbevo.firstspirit.access.store.mediastore.File file = _media.getFile(_lang);
      if(file != null) {
        return _lastCrc == file.getCrc() && _lastSize == file.getSize();
      }
    }
    // A read error, missing content or another media type all count as not up to date.
    return false;
  }

  public Media getMedia() {
    return _media;
  }

  public Language getLanguage() {
    return _lang;
  }

  public Resolution getResolution() {
    return _resolution;
  }

  public void addModificationListener(final ModificationListener listener) {
    if(_modificationListeners == null) {
      _modificationListeners = new ConcurrentLinkedQueue<ModificationListener>();
    }
    _modificationListeners.add(listener);
  }

  public void removeModificationListener(final ModificationListener listener) {
    if(_modificationListeners != null) {
      _modificationListeners.remove(listener);
    }
  }

  /**
   * The flag is set before notifying, so listeners already see isModified true; each listener
   * receives this accessor.
   */
  public void onModification() {
    _modified.set(true);
    if(_modificationListeners != null) {
      for(final ModificationListener modificationListener : _modificationListeners) {
        modificationListener.onModification(this);
      }
    }
  }

  public boolean isModified() {
    return _modified.get();
  }
}
