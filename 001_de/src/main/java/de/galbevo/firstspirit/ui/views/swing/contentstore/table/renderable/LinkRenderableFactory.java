/*
 * Renders a link as its text only. The text is read from the link in the constructor, so nothing
 * is deferred to a prepare step.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.IconTextRenderer;

public class LinkRenderableFactory implements RenderableFactory<Link> {

  @Override
  public Renderable<?> create(Link value, GomFormElement gom, RenderContext context, boolean isDefault) {
    return new LinkRenderable(value, isDefault);
  }

  private static class LinkRenderable extends AbstractRenderable<IconTextRenderer> {

    private final String _value;

    /**
     * Although the renderer type is IconTextRenderer, render() sets no icon, only the captured
     * text.
     */
    public LinkRenderable(Link link, boolean isDefault) {
      super(IconTextRenderer.class, isDefault);
      _value = link.getText();
    }

    @Override
    public void render(final IconTextRenderer renderer) {
      renderer.setText(_value);
    }
  }
}
