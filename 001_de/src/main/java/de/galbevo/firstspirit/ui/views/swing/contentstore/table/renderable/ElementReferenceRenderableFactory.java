/*
 * Creates renderables for element references: for page-reference form elements an AnchorRenderable
 * resolves the page reference and/or section in prepare and joins their display names in render,
 * and for other form elements the referenced element itself is shown through IDProviderRenderable.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.ElementReference;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPageRef;
import de.galbevo.firstspirit.access.store.templatestore.gom.PageRefMode;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.IconTextRenderer;

/**
 * Creates a {@link Renderable} from a {@link ElementReference}.
 */
public class ElementReferenceRenderableFactory implements RenderableFactory<ElementReference> {

  @Override
  public Renderable<?> create(final ElementReference reference, final GomFormElement gom, final RenderContext context, final boolean isDefault) {

    // Page-reference form elements are checked first, so they get the anchor text even if the
    // referenced element could be resolved.
    if (gom instanceof GomPageRef) {
      return new AnchorRenderable(reference, (GomPageRef) gom, context, isDefault);
    }

    final Referenceable element = reference.get();
    if (element != null) {
      return new IDProviderRenderable(element, context, isDefault);
    }

    // A reference that resolves to nothing yields null.
    return null;
  }

  private static class AnchorRenderable extends AbstractDelayedRenderable<IconTextRenderer> {

    private final ElementReference _reference;
    private final GomPageRef _gom;
    private final RenderContext _context;
    private PageRef _pageRef;
    private Section<?> _section;

    AnchorRenderable(final ElementReference reference, final GomPageRef gom, final RenderContext context, final boolean isDefault) {
      super(IconTextRenderer.class, isDefault);
      _reference = reference;
      _gom = gom;
      _context = context;
    }

    @Override
    public void prepare() {
      // The mode selects which parts get loaded: SECTION loads only the section, PAGE only the
      // page reference, and any other mode loads both.
      final PageRefMode sections = _gom.sections();
      if (sections != PageRefMode.SECTION) {
        _pageRef = _reference.getPageRef();
      }
      if (sections != PageRefMode.PAGE) {
        _section = _reference.getSection();
      }
    }

    @Override
    public void render(final IconTextRenderer renderer) {
      // Display names come from the UIAgent specialist of the context's broker on each render;
      // with both parts present the text reads page#section, and with neither it is empty.
      final StringBuilder displayName = new StringBuilder();
      if (_pageRef != null) {
        displayName.append(_context.getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(_pageRef));
      }
      if (_section != null) {
        if (displayName.length() > 0) {
          displayName.append('#');
        }
        displayName.append(_context.getBroker().requireSpecialist(UIAgent.TYPE).getDisplayName(_section));
      }
      renderer.setText(displayName.toString());
    }

  }
}
