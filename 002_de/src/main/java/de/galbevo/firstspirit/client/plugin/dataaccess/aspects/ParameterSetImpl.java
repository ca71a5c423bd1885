/*
 * Stores named template parameters as Renderer objects so that their markup is produced later,
 * once a language is known. Each add method puts one renderer into a shared map, get looks one up
 * by name, and iterator walks all entries for the caller to render. Text renderers escape the
 * string or pass it through, depending on their mode. Image renderers build an img tag from a URL
 * resolved for the language. Medium renderers inline picture bytes as a data URL or fall back to
 * an underlined span.
 */
package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of the {@link de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataTemplating.ParameterSet}
 * interface.
 *
 */
public class ParameterSetImpl implements DataTemplating.ParameterSet, Iterable<Map.Entry<String, ParameterSetImpl.Renderer>>
{

  /**
   * Keyed by parameter name, so adding the same name again replaces the earlier renderer. HashMap
   * gives iteration no fixed order.
   */
  private final HashMap<String, Renderer> _parameters = new HashMap<String, Renderer>();

  @Override
  public void addText(final String name, final String text)
  {
    // Text is later normalized for use as HTML element text.
    _parameters.put(name, new Text(text, TextMode.HTML));
  }

  @Override
  public void addHtml(final String name, final String html)
  {
    // Stored with the mode that returns the string unchanged, so the markup reaches the template
    // as given.
    _parameters.put(name, new Text(html, TextMode.PLAIN));
  }

  @Override
  public void addAttribute(final String name, final String text)
  {
    // Rendered through attribute normalization, for use inside an attribute value.
    _parameters.put(name, new Text(text, TextMode.ATTRIBUTE));
  }

  @Override
  public void addImage(final String name, final Image<?> image, final String altText)
  {
    // Only the image and alt text are kept here; the URL is resolved at render time for the
    // language passed there.
    _parameters.put(name, new Img(image, altText));
  }

  @Override
  public void addMedium(final String name, final Media media, final Resolution resolution)
  {
    _parameters.put(name, new Medium(media, resolution));
  }

  public Renderer get(final String name)
  {
    return _parameters.get(name);
  }

  /**
   * Iterates the live map entries, so removing through this iterator also removes the parameter
   * from this set.
   */
  @Override
  public Iterator<Map.Entry<String, Renderer>> iterator()
  {
    return _parameters.entrySet().iterator();
  }

  /**
   * Maps each text kind to its transformation: addText uses HTML, addAttribute uses ATTRIBUTE and
   * addHtml uses PLAIN.
   */
  private static enum TextMode
  {
    HTML
            {
              @Override
              String render(final String text)
              {
                return XmlUtilities.normalizeText(text);
              }
            },

    ATTRIBUTE
            {
              @Override
              String render(final String text)
              {
                return XmlUtilities.normalizeAttribute(text);
              }
            },

    PLAIN
            {
              @Override
              String render(final String text)
              {
                return text;
              }
            },
    ;

    abstract String render(String text);
  }

  /**
   * Produces the markup for one parameter in the given language; Text renderers ignore the
   * language.
   */
  public interface Renderer
  {
    String render(Language language);
  }

  private static class Text implements Renderer
  {
    private final String _text;
    private final TextMode _mode;

    private Text(final String text, final TextMode mode)
    {
      _text = text;
      _mode = mode;
    }

    @Override
    public String render(final Language language)
    {
      return _mode.render(_text);
    }
  }

  private static class Img implements Renderer
  {
    private final Image<?> _image;
    private final String _altText;

    private Img(final Image<?> image, final String altText)
    {
      _image = image;
      _altText = altText;
    }

    @Override
    public String render(final Language language)
    {
      final String url = Images.getUrl(_image, language);

      return "<img src=\"" + url + "\" alt=\"" + (_altText == null ? null : XmlUtilities.normalizeAttribute(_altText)) + "\"/>";
    }
  }

  private static class Medium implements Renderer
  {
    private final Media _media;
    private final Resolution _resolution;

    private Medium(final Media media, final Resolution resolution)
    {
      _media = media;
      _resolution = resolution;
    }

    @Override
    public String render(final Language language)
    {
      // Read in the render language and used for both the alt text and the fallback span.
      final String displayName = _media.getDisplayName(language);
      // Default used when no resolution is given or its lookup fails; the extension only selects
      // the MIME type below.
      String extension = "jpg";
      if (_media.getType() == Media.PICTURE) // picture
      {
        final Picture picture = _media.getPicture(language);
        assert picture != null;
        Resolution resolution = _resolution;
        if (resolution != null)
        {
          try
          {
            extension = picture.getPictureResolution(resolution).getExtension();
          }
          catch (IllegalStateException e)
          {
            // If the picture cannot supply the requested resolution, the project's original
            // resolution is used and the extension stays jpg.
            resolution = null; // Use original resolution instead!
          }
        }
        if (resolution == null)
        {
          // Also reached when no resolution was given, so in that case too the MIME type comes
          // from the default extension.
          resolution = _media.getProject().getOriginalResolution();
        }
        try
        {
          final InputStream inputStream = picture.getInputStream(resolution);
          if (inputStream != null)
          {
            final byte[] bytes = IoUtil.inputStreamToByteArray(inputStream, -1, true);
            // Example: a resolution whose extension is png gives the MIME type for png, and an
            // extension with no known type falls back to image/jpeg.
            final String mimeType = MimeUtilFacade.getMimeTypeFromExtension(extension);
            final String url = ImageUtil.computeDataUrl(bytes, mimeType == null ? "image/jpeg" : mimeType);
            // The display name may contain markup, so tags are stripped before attribute escaping.
            return "<img src=\"" + url + "\" alt=\"" + XmlUtilities.normalizeAttribute(StringUtil.stripHtml(displayName)) + "\"/>";
          }
          else
          {
            // A null stream is only logged, and control falls through to the span at the end.
            Logging.logWarning("Image '" + displayName + "' has no image data for the requested resolution '" + resolution.getUid() + "'.", ParameterSetImpl.class);
          }
        }
        catch (IOException e)
        {
          // Read failures are logged rather than thrown, so rendering still returns the span.
          Logging.logWarning("Could not load image for '" + displayName + "'.", e, ParameterSetImpl.class);
        }
      }
      else
      {
        // Media types other than pictures skip all loading and only log a warning.
        Logging.logWarning("Unsupported media type.", ParameterSetImpl.class);
      }

      // Fallback for non-pictures, missing image data and read failures: the quoted display name,
      // underlined, stripped and escaped like the alt text above.
      return "<span style=\"text-decoration: underline;\">'" + XmlUtilities.normalizeAttribute(StringUtil.stripHtml(displayName)) + "'</span>";
    }
  }

}
