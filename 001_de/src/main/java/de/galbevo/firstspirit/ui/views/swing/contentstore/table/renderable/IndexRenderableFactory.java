/*
 * Builds the table-cell text for an index value: the factory accepts only GomIndexImpl form
 * elements, and the renderable turns the index records into a bracketed, comma-separated list of
 * plain-text headers. The text is computed in prepare() and shown later by render(). After
 * prepare() runs, render() only reads the stored string.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import com.google.gdata.util.common.base.StringUtil;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexImpl;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.IndexSnippetProvider;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.TextRenderer;

import java.util.NoSuchElementException;

public class IndexRenderableFactory implements RenderableFactory<Index> {

  @Override
  public Renderable<?> create(Index value, GomFormElement gom, RenderContext context, boolean isDefault) {
    if (gom instanceof GomIndexImpl) {
      return new IndexRenderable(value, (GomIndexImpl) gom, context, isDefault);
    }
    // Any other form element type yields no renderable, so the caller gets null.
    return null;
  }

  private static class IndexRenderable extends AbstractDelayedRenderable<TextRenderer> {

    /**
     * Caps the number of listed records. For 13 records, the first 10 headers are listed and the
     * 11th iteration appends ", +3" before stopping.
     */
    private static final int MAX = 10;

    private Index _index;
    private GomIndexImpl _gom;
    private RenderContext _context;
    private String _value;

    IndexRenderable(Index index, GomIndexImpl gom, RenderContext context, boolean isDefault) {
      super(TextRenderer.class, isDefault);

      _index = index;
      _gom = gom;
      _context = context;
    }

    @Override
    public void prepare() {
      // prepare() must run before render(). Otherwise _value is still null and the renderer
      // receives null text.
      _value = toText(_index, _gom, _context);
      // references are no longer needed once the text is computed
      _index = null;
      _gom = null;
      _context = null;
    }

    /**
     * An empty index returns "" without ever opening a data access session.
     */
    private static <D> String toText(final Index index, final GomIndexImpl gom, RenderContext context) {
      final StringBuilder builder = new StringBuilder();
      if (!index.isEmpty()) {
        // One session and one snippet provider serve every record, both for the context's broker,
        // release state and persistence language.
        final DataAccessSession<D> session = gom.getSource().createSession(context.getBroker(), context.isRelease());
        final IndexSnippetProvider<D> snippetProvider = new IndexSnippetProvider<D>(session, context.getPersistencyLanguage());
        int size = 0;
        for (final Index.Record record : index) {
          size++;
          // The bracket is opened on the first record, so each later record gets a separator
          // instead.
          if (size <= MAX) {
            if (builder.length() == 0) {
              builder.append('[');
            } else {
              builder.append(", ");
            }
            try {
              final D data = session.getData(record.getIdentifier());
              final String header = snippetProvider.getHeader(data);
              // The snippet header may contain HTML, and it is reduced to plain text for the cell.
              final String snippet = StringUtil.stripHtmlTags(header);
              builder.append(snippet);
            } catch (NoSuchElementException e) {
              builder
                  .append("**")
                  .append(context.getBroker().requireSpecialist(LocalizationAgent.TYPE)
                      .getMessage("fs-resource.fs.client.gui.tree.store.templatestore.TSTemplateView_InvalidReference"))
                  .append("**");
            }
          } else {
            // Uses index.size(), not the loop count, so the suffix counts every record past the
            // cap.
            builder.append(", +").append(index.size() - MAX);
            break;
          }
        }
        builder.append(']');
      }
      return builder.toString();
    }

    @Override
    public void render(final TextRenderer renderer) {
      renderer.setText(_value);
    }
  }

}
