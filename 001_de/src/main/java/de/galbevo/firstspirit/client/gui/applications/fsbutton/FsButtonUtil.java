/*
 * Builds the HTML markup for a form button defined in a template, and loads the stylesheet that
 * goes with it. The public createHtml finds the template and editor from the identifier, and the
 * private overload then combines label, tooltip and icon into one of three element styles.
 * getIconSrc supplies the image source for that markup. Each step returns null when its input is
 * missing, so callers get null rather than partial markup.
 */
package de.galbevo.firstspirit.client.gui.applications.fsbutton;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomButton;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomButtonScriptReference;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.FsButtonIdentifier;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.FsResourceImpl;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

import java.io.InputStream;

/**
 * Hilfsklasse fÃ¼r HTML-Generiderung der FS-Buttons.
 */
public class FsButtonUtil
{
  /**
   * This class object is passed as the log source and also locates the stylesheet resource next to
   * this class.
   */
  public static final Class<FsButtonUtil> LOGGER = FsButtonUtil.class;

  /**
   * Returns null unless all of these hold: the identifier names an editor, the template id is zero
   * or more, a template is found, and that editor is a button with a script reference. A template
   * id of -1 therefore always yields null.
   */
  public static String createHtml(FsButtonIdentifier buttonIdentifier, SpecialistsBroker broker)
  {
    String editorName = buttonIdentifier.getEditorName();
    long templateId = buttonIdentifier.getTemplateId();
    if(editorName != null && templateId > -1)
    {
      Template template = (Template)broker.requireSpecialist(StoreAgent.TYPE)
          .getStore(Store.Type.TEMPLATESTORE, false)
          .getStoreElement(templateId);
      if(template != null)
      {
        GomFormElement gom = template.getGomProvider().findEditor(editorName);
        // A missing editor gives null, which fails this check, so it ends in null just like any
        // non-button element.
        if(gom instanceof GomButton)
        {
          return createHtml((GomButton)gom, broker);
        }
      }
    }
    return null;
  }

  private static String createHtml(GomButton button, SpecialistsBroker broker)
  {
    GomButtonScriptReference onclick = button.getOnClick();
    GomButtonScriptReference ondrop = button.getOnDrop();
    // A button with neither an onclick nor an ondrop handler produces no markup.
    if(onclick == null && ondrop == null)
    {
      return null;
    }

    // One builder is reused for all pieces. Each piece is captured with toString and the builder
    // is emptied before the next, so the pieces do not run together.
    StringBuilder html = new StringBuilder();

    // label + description
    Language displayLanguage = broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
    String label = button.label(displayLanguage.getAbbreviation());
    if(label != null)
    {
      // If no label exists for the display language, the button name is used as it stands.
      html.append(XmlUtilities.normalizeText(label));
    }
    else
    {
      html.append(button.name());
    }
    String htmlLabel = html.toString();

    html.delete(0, html.length());
    String description = button.description(displayLanguage.getAbbreviation());
    if(description != null)
    {
      // The leading space lets this fragment be appended straight into the opening tag. Without a
      // description it stays empty and no tooltip appears.
      html.append(" title=\"").append(XmlUtilities.normalizeAttribute(description)).append('"');
    }
    String htmlDescription = html.toString();

    // icon + label
    html.delete(0, html.length());
    html.append("<span class='fs-button-iconlabel'>");
    String icon = getIconSrc(button, broker);
    if(icon != null)
    {
      html.append("<span class='fs-button-icon'><img src='").append(icon).append("' /></span>");
    }
    html.append("<span class='fs-button-label'>").append(htmlLabel).append("</span>");
    html.append("</span>");
    String htmlIconAndLabel = html.toString();

    html.delete(0, html.length());
    // Every style wraps the same icon-and-label markup, and its mouse handlers add a hover class
    // on enter and restore the base class on leave. A style other than these three leaves the
    // builder empty, giving an empty string.
    switch(button.getStyleNotNull())
    {
      case BUTTON:
        html.append("<button class='fs-button-button' onmouseover=\"this.className='fs-button-button fs-button-button-hover';\" onmouseout=\"this.className='fs-button-button';\" type='button'");
        html.append(htmlDescription).append('>');
        html.append(htmlIconAndLabel);
        html.append("</button>");
        break;
      case LINK:
        html.append("<a class='fs-button-link' onmouseover=\"this.className='fs-button-link fs-button-link-hover';\" onmouseout=\"this.className='fs-button-link';\" href='#'");
        html.append(htmlDescription).append('>');
        html.append(htmlIconAndLabel);
        html.append("</a>");
        break;
      case FIRSTSPIRIT:
        html.append("<span class='fs-button-firstspirit' onmouseover=\"this.className='fs-button-firstspirit fs-button-firstspirit-hover';\" onmouseout=\"this.className='fs-button-firstspirit';\"");
        html.append(htmlDescription).append('>');
        html.append(htmlIconAndLabel);
        html.append("</span>");
        break;
    }

    return html.toString();
  }

  /**
   * The icon prefix chooses the source. "media:" followed by a uid gives that media element's
   * preview URL. "fs:" followed by a key gives a built-in base64 icon, falling back to the action
   * icon if the key is unknown. No icon, another prefix or media not found gives null.
   */
  private static String getIconSrc(GomButton button, SpecialistsBroker broker)
  {
    String icon = button.getIcon();
    if(icon != null)
    {
      if(icon.startsWith("media:"))
      {
        String uid = icon.substring("media:".length());

        StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
        Media media = (Media)storeAgent.getStore(Store.Type.MEDIASTORE, false).getStoreElement(uid, Media.UID_TYPE);
        if(media != null)
        {
          // preview url
          UserService userService = media.getStore().getUserService();
          Language displayLanguage = broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
          return AccessImplUtil.getPreviewUrl(userService, media, displayLanguage, false, Previewable.PREVIEWMODE_DEFAULT, null);
        }
      }
      else if(icon.startsWith("fs:"))
      {
        String fsKey = icon.substring("fs:".length());
        try
        {
          // get fs icon
          return FsResourceImpl.ICON.valueOf(fsKey).getBase64EncodedIconSrc();
        }
        catch (IllegalArgumentException e)
        {
          Logging.logError("no fs icon found for key '" + fsKey + "' - using default action icon for fs button '" + button.getName() + '\'', LOGGER);
          return FsResourceImpl.ICON.ACTION.getBase64EncodedIconSrc();
        }
      }
    }

    return null;
  }

  public static String getCSS()
  {
    // The name resolves relative to this class's package, and the finally block closes the stream
    // even if reading fails.
    InputStream stream = LOGGER.getResourceAsStream("FsButton.css");
    if(stream != null)
    {
      try
      {
        return FileUtilities.inputStreamToString(stream, "UTF-8");
      }
      finally
      {
        FileUtilities.safeClose(stream);
      }
    }

    throw new IllegalStateException("fsbutton.css not found");
  }
}
