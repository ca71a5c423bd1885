/*
 * Exposes the formatting of a list element: style, prefix text, start number and an optional media
 * reference. All four are stored as attributes on the wrapped element, and setting a default or
 * null value removes the attribute. A referenced medium is also reported as a reference, whose
 * change hook rewrites the attribute. appendChild adds li elements, wrapped as child nodes.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.reference.StoreElementReference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.client.access.editor.ReferenceChangeSupport;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * @exclude
 */
class ListDomNodeImpl extends DomNodeImpl implements ListDomNode {
  /**
   * Names of the element attributes that hold the list settings.
   */
  private static final String ATTRIBUTE_STYLE = "style";
  private static final String ATTRIBUTE_PRE = "pre";
  private static final String ATTRIBUTE_START = "start";
  private static final String ATTRIBUTE_MEDIAREF = "mediaref";

  ListDomNodeImpl(final org.w3c.dom.Element node, final AbstractDomNode parent) {
    super(node, parent);
  }

  @Override
  public DomNodeType getNodeType() {
    return DomNodeType.LIST;
  }

  /**
   * Answers false when asked whether text children are allowed under a list node.
   */
  @Override
  protected boolean getTextChildrenAllowed() {
    return false;
  }

  @Override
  public Collection<Reference> getReferences(final boolean release) {
    final List<Reference> refs = new LinkedList<Reference>(super.getReferences(release));
    // The element is captured here so the change hook below writes to this same element later.
    final Element element = (Element) getNode();
    final Media media = getMedia();
    if (media != null) {
      // The reference carries the raw attribute value, prefix included, together with this node's
      // language.
      final StoreElementReference ref = new StoreElementReference(getAttribute(ATTRIBUTE_MEDIAREF), getLanguage(), "internalLink");
      ref.setStoreElement(media);
      ref.addChangeSupport(new ReferenceChangeSupport() {
        // When the reference target is replaced, only a Media is accepted, and its reference name
        // is written into the attribute; any other type throws.
        public void changeReference(final Reference reference, final IDProvider idProvider) {
          if (idProvider instanceof Media) {
            element.setAttribute(ATTRIBUTE_MEDIAREF, idProvider.getReferenceName());
          } else {
            throw new IllegalArgumentException("unsupported type " + idProvider.getClass().getName());
          }
        }
      });
      refs.add(ref);
    }
    return refs;
  }

  private Element getElement() {
    return (Element) getNode();
  }

  private String getAttribute(final String name) {
    return getElement().getAttribute(name);
  }

  @Override
  public Style getStyle() {
    // DOM getAttribute gives an empty string for a missing attribute, which maps to DEFAULT. A
    // stored "2" maps to NUMBERED, an index with no matching style also gives DEFAULT, and
    // non-numeric text throws NumberFormatException.
    final String style = getAttribute(ATTRIBUTE_STYLE);
    if ((style != null) && (style.length() > 0)) {
      return Style.forIndex(Integer.parseInt(style));
    } else {
      return Style.DEFAULT;
    }
  }

  @Override
  public void setStyle(final Style style) {
    // DEFAULT is stored as the absence of the attribute. Any other style stores its index, so
    // NUMBERED writes "2".
    if (style != Style.DEFAULT) {
      getElement().setAttribute(ATTRIBUTE_STYLE, String.valueOf(style.getIndex()));
    } else {
      getElement().removeAttribute(ATTRIBUTE_STYLE);
    }
  }

  @Override
  public String getPre() {
    return getAttribute(ATTRIBUTE_PRE);
  }

  @Override
  public void setPre(final String pre) {
    // Null removes the attribute; getPre then returns the empty string.
    if (pre != null) {
      getElement().setAttribute(ATTRIBUTE_PRE, pre);
    } else {
      getElement().removeAttribute(ATTRIBUTE_PRE);
    }
  }

  @Override
  public int getStart() {
    final String value = getAttribute(ATTRIBUTE_START);
    // A missing attribute reads as 0.
    if ((value != null) && (value.length() > 0)) {
      return Integer.parseInt(value);
    } else {
      return 0;
    }
  }

  @Override
  public void setStart(final int start) {
    // Only positive values are stored. For example, setStart(-3) removes the attribute, so
    // getStart then returns 0.
    if (start > 0) {
      getElement().setAttribute(ATTRIBUTE_START, String.valueOf(start));
    } else {
      getElement().removeAttribute(ATTRIBUTE_START);
    }
  }

  @Override
  public Media getMedia() {
    final String mediaref = getAttribute(ATTRIBUTE_MEDIAREF);
    // Only values with the media reference prefix are resolved; any other value gives null.
    if (mediaref != null && !"".equals(mediaref) && mediaref.startsWith(BinaryMediumImpl.MEDIA_REF_PREFIX)) {
      final String refName = mediaref.substring(BinaryMediumImpl.MEDIA_REF_PREFIX.length());
      final SpecialistsBroker broker = getSpecialistsBroker();
      // The lookup uses the media store matching this node's release flag.
      final MediaStoreRoot mediaStore = (MediaStoreRoot) broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.MEDIASTORE, isRelease());
      return mediaStore.getMediaByUid(refName);
    } else {
      return null;
    }
  }

  @Override
  public void setMedia(final Media media) {
    if (media != null) {
      // Writes the prefix plus the uid, the same form getMedia strips and resolves.
      getElement().setAttribute(ATTRIBUTE_MEDIAREF, BinaryMediumImpl.MEDIA_REF_PREFIX + media.getUid());
    } else {
      getElement().removeAttribute(ATTRIBUTE_MEDIAREF);
    }
  }

  @Override
  public DefaultDomNode appendChild() {
    final org.w3c.dom.Element element = getNode().getOwnerDocument().createElement("li");
    // The cast relies on DomNodes.create producing a ListItemDomNodeImpl for an li element; the
    // wrapper is created before the element is attached to this list.
    final ListItemDomNodeImpl result = (ListItemDomNodeImpl) DomNodes.create(element, this);
    getNode().appendChild(element);
    return result;
  }
}
