/*
 * Imports the media store part of an export archive in two passes. `analyse` reads
 * `mediastore/mediastore.xml` and its `release/` copy, and `analyseElement` sorts each MEDIUM id
 * into a picture set or a file set kept in the context. `adjustElement` stamps the target revision
 * id onto picture resolutions and file nodes. `transfer` then imports the store XML and uses the
 * two sets, plus the language and resolution suffixes in each binary entry name, to pick the
 * repository type the content is stored under.
 */
package de.galbevo.firstspirit.server.export.importhandler;

import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.export.ExportUtil;
import de.galbevo.firstspirit.server.export.ImportContext;
import de.galbevo.firstspirit.server.export.io.StreamContent;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.ResolutionDTO;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.RevisionImpl;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This handler is responsible for importing the files in the media store.
 */
public class MediaStoreHandler extends AbstractStoreHandler {
  /**
   * The store XML is found at `MEDIASTORE_DIR + MEDIASTORE_FILE`, and its release copy at
   * `RELEASE_DIR` plus that path.
   */
  public static final String MEDIASTORE_FILE = "mediastore.xml";
  public static final String MEDIASTORE_DIR = "mediastore/";
  public static final String RELEASE_DIR = "release/";

  /**
   * Resolution suffix treated as a cached preview even when the project defines no resolution of
   * this name.
   */
  private static final String PREVIEW_RESOLUTION_NAME = "PREVIEW";

  @Override
  public boolean accept(final String entryName) {
    // Uses `contains` rather than `startsWith`, so entries under `release/mediastore/` are
    // accepted as well.
    return entryName.contains(MEDIASTORE_DIR);
  }

  @Override
  public Store.Type getStoreType() {
    return Store.Type.MEDIASTORE;
  }

  @Override
  public void analyseElement(final ImportContext context, final StoreElementDTO elementDTO, final boolean release) {
    defaultAnalyse(context, elementDTO, release);

    // Both sets must already be in the context; `analyse` creates them before it analyses the
    // store XML, otherwise `add` below would fail on null.
    final Set<Long> pictures = context.getAttribute("mediastore/pictures");
    final Set<Long> files = context.getAttribute("mediastore/files");

    // Only the first child decides the kind: a PICTURE child marks the medium as a picture, a FILE
    // child marks it as a file, and any other tag leaves it in neither set.
    if (elementDTO.getNode().getTag().equals("MEDIUM") && elementDTO.getNode().getChildCount() > 0) {
      final StoreNode child = elementDTO.getNode().getChild(0);
      if (child.getTag().equals("PICTURE")) {
        pictures.add(elementDTO.getId());
      } else if (child.getTag().equals("FILE")) {
        files.add(elementDTO.getId());
      }
    }
  }

  @Override
  public void adjustElement(final ImportContext context, final long oldId, final StoreElementDTO elementDTO, final boolean release) {
    final String tagName = elementDTO.getNode().getTag();
    // MEDIA and MEDIANODE elements get language info nodes for their "name" before the default
    // adjustment runs.
    if (tagName.equals("MEDIA") || tagName.equals("MEDIANODE")) {
      createLangaugeInfoNodes(context, elementDTO, "name");
    }

    defaultAdjust(context, oldId, elementDTO, release);

    if (elementDTO.getNode().getTag().equals("MEDIUM") && elementDTO.getNode().getChildCount() > 0) {
      for (final StoreNode contentChild : elementDTO.getNode().getChilds()) {
        // The same revision applies to every child: the release revision for the release store,
        // otherwise the current one.
        final Revision revision = release ? context.getReleaseRevision() : context.getCurrentRevision();
        if (contentChild.getTag().equals("PICTURE")) {
          for (final StoreNode node : contentChild.getChilds()) {
            // Only RESOLUTION nodes that carry an "extension" attribute get a `pictureRevision`.
            if (node.getTag().equals("RESOLUTION") && node.hasAttribute("extension")) {
              node.setAttribute("pictureRevision", Long.toString(revision.getId()));
            }
          }
        } else if (contentChild.getTag().equals("FILE")) {
          contentChild.setAttribute("fileRevision", Long.toString(revision.getId()));
        }
      }
    }
  }

  @Override
  public void analyse(final ImportContext context, final String entryName, final InputStream inputStream) {
    // Each entry name is analysed at most once per context, so a repeated call returns early.
    if (alreadyAnalyzed(context, entryName)) {
      return;
    } else {
      addAnalyzed(context, entryName);
    }

    // The sets are created for every accepted entry, not only the store XML, so `transfer` finds
    // them even when the binary entries come first.
    Set<Long> pictures = context.getAttribute("mediastore/pictures");
    if (pictures == null) {
      pictures = new HashSet<Long>();
      context.setAttribute("mediastore/pictures", pictures);
    }

    Set<Long> files = context.getAttribute("mediastore/files");
    if (files == null) {
      files = new HashSet<Long>();
      context.setAttribute("mediastore/files", files);
    }

    if (entryName.equals(MEDIASTORE_DIR + MEDIASTORE_FILE)) {
      try {
        context.setStatus("Analysing mediastore");
        final byte[] bytes = ExportUtil.readInputStream(inputStream);
        // The charset is chosen by `XmlUtilities` from the raw bytes before they are decoded.
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        analyseStore(context, Store.Type.MEDIASTORE.getName(), xml, false);
      } catch (IOException e) {
        context.log("Error analysing mediastore - " + e, e, true);
      }
    } else if (entryName.equals(RELEASE_DIR + MEDIASTORE_DIR + MEDIASTORE_FILE)) {
      try {
        context.setStatus("Analysing release mediastore");
        final byte[] bytes = ExportUtil.readInputStream(inputStream);
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        analyseStore(context, Store.Type.MEDIASTORE.getName(), xml, true);
      } catch (IOException e) {
        context.log("Error analysing release mediastore - " + e, e, true);
      }
    }
  }

  @Override
  public void transfer(final ImportContext context, final String entryName, final StreamContent streamContent) {
    // Each entry is transferred once per context, just as in `analyse`.
    if (alreadyTransferred(context, entryName)) {
      return;
    } else {
      addTransferred(context, entryName);
    }

    if (entryName.equals(MEDIASTORE_DIR + MEDIASTORE_FILE)) {
      try {
        context.setStatus("Importing mediastore");
        final byte[] bytes = ExportUtil.readStreamContent(streamContent);
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        final de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.MEDIA_STORE);
        importStore(context, store, xml, false);
      } catch (IOException e) {
        context.log("Error importing mediastore - " + e, e, true);
      }
    } else if (entryName.equals(RELEASE_DIR + MEDIASTORE_DIR + MEDIASTORE_FILE)) {
      try {
        context.setStatus("Importing release mediastore");
        final byte[] bytes = ExportUtil.readStreamContent(streamContent);
        String xml = new String(bytes, XmlUtilities.getEncoding(bytes));
        final de.galbevo.firstspirit.server.storemanagement.Store store = getStore(context, StoreManager.MEDIA_STORE);
        importStore(context, store, xml, true);
      } catch (IOException e) {
        context.log("Error importing release mediastore - " + e, e, true);
      }
    } else if (entryName.contains("_") || entryName.contains(".")) {
      final Set<Long> pictures = context.getAttribute("mediastore/pictures");
      final Set<Long> files = context.getAttribute("mediastore/files");
      // An entry path containing `release/` is written into the release revision, and any other
      // path into the current revision.
      final RevisionImpl revision = entryName.contains(RELEASE_DIR) ? context.getReleaseRevision().getStorageRevision() : context.getCurrentRevision().getStorageRevision();

      int slashIndex = entryName.lastIndexOf('/');
      String name = entryName.substring(slashIndex + 1);
      String extension;
      // For "mediastore/123_EN_THUMB.jpg", name becomes "123_EN_THUMB" and extension ".jpg", the
      // dot included.
      int dotIndex = name.lastIndexOf('.');
      if (dotIndex != -1) {
        extension = name.substring(dotIndex);
        name = name.substring(0, dotIndex);
      } else {
        extension = "";
      }

      try {
        Type type = null;
        long id;
        // In the example the text before the first underscore gives id 123, and name keeps the
        // leading "_" as "_EN_THUMB", so that the suffix checks for "_" + value can match.
        int underscoreIndex = name.indexOf('_');
        if (underscoreIndex != -1) {
          id = Long.parseLong(name.substring(0, underscoreIndex));
          name = name.substring(underscoreIndex);
          final boolean isFile = files.contains(id);
          // Files skip resolution parsing; for a picture, "_EN_THUMB" yields resolution "THUMB"
          // and language "EN", leaving an empty name.
          final String[] result = parseLanguageResolution(context.getProject().getLanguages(), context.getProject().getResolutions(), isFile, name);
          name = result[0];
          final String language = result[1];
          final String resolution = result[2];

          // Text left over means an unknown suffix, so a warning is logged with the mapped id and
          // no content is stored.
          if (name.length() > 0) {
            context.log("Warning: Error parsing media type string '" + name + "' (id=" + context.getNewId(id) +
              ", language=" + language + ", resolution=" + resolution + ", isFile=" + isFile + ", extension=" + extension + ')');
          } else {
            if (isFile) {
              type = Type.createType(Types.MEDIA_STORE_FILE, language.hashCode());
            } else if (pictures.contains(id)) {
              // A ".prv" extension or the PREVIEW resolution stores the entry as a cached preview,
              // tagged by language when one was parsed.
              if (".prv".equals(extension) || PREVIEW_RESOLUTION_NAME.equals(resolution)) {
                if (language != null) {
                  type = Type.createType(Types.MEDIA_STORE_CACHED_PREVIEW, language.hashCode());
                } else {
                  type = Type.createType(Types.MEDIA_STORE_CACHED_PREVIEW);
                }
              } else {
                type = Types.createMediaStorePictureType(resolution, language);
              }
            }
          }
        } else {
          // With no underscore, the whole base name is the id; for example, "123.jpg" stores plain
          // file or picture content for medium 123.
          id = Long.parseLong(name);
          if (files.contains(id)) {
            type = Types.MEDIA_STORE_FILE;
          } else if (pictures.contains(id)) {
            type = Types.MEDIA_STORE_PICTURE;
          }
        }

        // The type stays null when the id is in neither set or the suffix could not be parsed, and
        // then the entry is skipped.
        if (type != null) {
          try {
            context.setStatus("Importing " + entryName, false);
            // The file is created under the id mapped from the old id, and the entry's stream is
            // written as its content.
            final File file = context.getManager(ServerRepositoryManager.class).getCreateFile(context.getProject().getID(), revision.getId(), type, context.getNewId(id));
            context.getManager(ServerRepositoryManager.class).setContent(context.getProject().getID(), file, streamContent.getLength(), streamContent.getInputStream());
          } catch (IOException e) {
            context.log("Error importing media content - " + e, e, true);
          }
        }

      } catch (NumberFormatException e) {
        // ignore (failed to parse entry name)
      }
    }

  }

  /**
   * Strips suffixes from the end of entryName: first a resolution (pictures only), then a language
   * abbreviation, and returns {rest, language, resolution}, where an unmatched part is null. For
   * example, with resolutions THUMB and BIG_THUMB, "_EN_BIG_THUMB" gives {"", "EN", "BIG_THUMB"}.
   */
  static String[] parseLanguageResolution(
    final List<LanguageDTO> languages, List<ResolutionDTO> resolutions, final boolean isFile, final String entryName) {
    String name = entryName;

    // Sorts names longest first, so "BIG_THUMB" is tried before "THUMB"; otherwise "_BIG_THUMB"
    // would match "_THUMB" and leave "_BIG" behind.
    final Comparator<String> comparator = new Comparator<String>() {
      @Override
      public int compare(final String s1, final String s2) {
        return s2.length() - s1.length();
      }
    };

    String resolution = null;
    if (!isFile) {
      // parse resolution
      final List<String> resolutionNames = new ArrayList<String>(resolutions.size());
      for (final ResolutionDTO r : resolutions) {
        resolutionNames.add(r.getName());
      }
      Collections.sort(resolutionNames, comparator);

      for (final String res : resolutionNames) {
        // The first match in longest-first order wins, and its "_" + name is cut off the end.
        if (name.endsWith('_' + res)) {
          resolution = res;
          name = name.substring(0, name.length() - res.length() - 1);
          break;
        }
      }

      // Checked after the project resolutions and not through that list, so a trailing "_PREVIEW"
      // is always recognised and, if present, sets the resolution.
      if (name.endsWith("_" + PREVIEW_RESOLUTION_NAME)) {
        resolution = PREVIEW_RESOLUTION_NAME;
        name = name.substring(0, name.length() - PREVIEW_RESOLUTION_NAME.length() - 1);
      }
    }

    String language = null;
    // An empty rest means there is no room for a language suffix, so the language stays null.
    if (name.length() > 0) {
      // parse language
      final List<String> languageNames = new ArrayList<String>(languages.size());
      for (final LanguageDTO l : languages) {
        languageNames.add(l.getAbbreviation());
      }
      Collections.sort(languageNames, comparator);

      for (final String lang : languageNames) {
        if (name.endsWith('_' + lang)) {
          language = lang;
          name = name.substring(0, name.length() - lang.length() - 1);
          break;
        }
      }
    }

    // A non-empty first element tells the caller that parsing failed.
    return new String[]{name, language, resolution};
  }
}
