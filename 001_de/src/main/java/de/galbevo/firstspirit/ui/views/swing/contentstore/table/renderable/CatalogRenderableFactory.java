/*
 * Turns a catalog of cards into a single line of text for a table cell: prepare, which runs off
 * the UI thread, builds the text from each card's header and then drops its references, and render
 * only sets the stored string.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import com.google.gdata.util.common.base.StringUtil;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.CardSnippetProvider;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.TextRenderer;

/**
 * Creates a {@link Renderable} from a {@link Catalog}.
 */
public class CatalogRenderableFactory implements RenderableFactory<Catalog> {

  @Override
  public Renderable<?> create(final Catalog value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    return new CatalogRenderable(value, context, isDefault);
  }

  private static class CatalogRenderable extends AbstractDelayedRenderable<TextRenderer> {

    /**
     * Not final because prepare clears it, together with _context, once the text is built.
     */
    private Catalog _catalog;
    private RenderContext _context;
    private String _value;

    CatalogRenderable(final Catalog catalog, final RenderContext context, final boolean isDefault) {
      super(TextRenderer.class, isDefault);
      _catalog = catalog;
      _context = context;
    }

    /**
     * Meant to run once and before render: a second call would work on the cleared catalog, and
     * render before it shows null text.
     */
    @Override
    public void prepare() {
      final StringBuilder builder = new StringBuilder();
      if (!_catalog.isEmpty()) {
        for (final Catalog.Card card : _catalog) {
          // An empty builder marks the first card, so three cards give "[A, B, C]"; an empty
          // catalog yields an empty string, not "[]".
          if (builder.length() == 0) {
            builder.append('[');
          } else {
            builder.append(", ");
          }
          final CardSnippetProvider snippetProvider = new CardSnippetProvider(_context.getBroker(), card, Store.Type.CONTENTSTORE);
          final String header = snippetProvider.getHeader(_context.getPersistencyLanguage());
          // Headers are taken in the persistency language and stripped of HTML tags so markup does
          // not show up as text in the cell.
          builder.append(StringUtil.stripHtmlTags(header));
        }
        builder.append(']');
      }
      _value = builder.toString();
      _catalog = null; // don't hold references after preparation
      _context = null;
    }

    @Override
    public void render(final TextRenderer renderer) {
      renderer.setText(_value);
    }
  }
}
