/*
 * Adapts one language's picture of a media element for external editing. load streams the image
 * data of a fixed resolution into a file, and store writes a file's contents back into that
 * resolution and then saves the media. Both methods, and getExtension, go through getPicture,
 * which looks the picture up on first use and keeps it for later calls. getExtension falls back to
 * the project's original resolution when the chosen resolution has no extension, and to "jpg" when
 * the media has no picture for the language.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.picture;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.mediastore.PictureResolution;
import de.galbevo.firstspirit.agency.ExternalEditingAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.views.AsyncCallback;
import de.galbevo.firstspirit.ui.views.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * A {@link de.galbevo.firstspirit.agency.ExternalEditingAgent.Editable} for a picture.
 */
class PictureEditable implements ExternalEditingAgent.Editable {
   private final SpecialistsBroker _broker;
   private final View _view;
   private final Media _media;
   private final Language _language;
   private final Resolution _resolution;
   /**
    * Filled lazily by getPicture; it stays null while the media has no picture for _language, so
    * each later call repeats the lookup.
    */
   private Picture _picture;


   PictureEditable(final SpecialistsBroker broker, final View view, final Media media, final Language language, final Resolution resolution) {
      _broker = broker;
      _view = view;
      _media = media;
      _language = language;
      _resolution = resolution;
   }


   @Override public Object getModel() {
      return _media;
   }


   @Override public String getDisplayName() {
      return _view.getDisplayName() + " - " + _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(_resolution);
   }


   @Override public String getExtension() {
      final Picture picture = getPicture();
      if (picture != null) {
         final PictureResolution pictureResolution = picture.getPictureResolution(_resolution);
         String extension = pictureResolution.getExtension();

         if (extension == null) {
            final Resolution originalResolution = _media.getProject().getOriginalResolution();
            extension = picture.getPictureResolution(originalResolution).getExtension();
         }

         return extension;
      } else {
         return "jpg"; // fallback
      }
   }


   /**
    * onSuccess is called even when there is no picture or no stream, which leaves out empty; only
    * an IOException from reading or copying reaches onFailure. The input stream is closed in
    * finally whether or not the copy succeeds.
    */
   @Override public void load(final FileOutputStream out, final AsyncCallback callback) {
      try {
         final Picture picture = getPicture();
         if (picture != null) {
            InputStream in = null;
            try {
               in = picture.getInputStream(_resolution);
               if (in != null) {
                  IoUtil.copyStream(in, out);
               }
            } finally {
               IoUtil.safeClose(in);
            }
         }

         callback.onSuccess();
      } catch (final IOException e) {
         callback.onFailure(e);
      }
   }


   @Override public void store(final FileInputStream in, final boolean autoSave) throws IOException {
      final Picture picture = getPicture();
      if (picture != null) {
         final FileChannel channel = in.getChannel();
         try {
            // The byte count comes from the file channel's size, and the extension is worked out
            // by the same getExtension logic that named the exported file.
            picture.setPicture(_resolution, channel.size(), in, getExtension());
            // autoSave only chooses which save comment is recorded.
            _media.save(autoSave ? "external edit auto-save" : "external edit save", false);
         } finally {
            // The channel is closed even when setPicture or save throws.
            channel.close();
         }
      }
   }


   private Picture getPicture() {
      if (_picture == null) {
         _picture = _media.getPicture(_language);
      }
      return _picture;
   }
}
