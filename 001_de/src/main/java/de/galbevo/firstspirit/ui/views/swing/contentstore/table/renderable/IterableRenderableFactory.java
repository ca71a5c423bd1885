/*
 * Shows any non-empty Iterable as one line of text. If the form element supplies a label factory,
 * the label in the persistence language is used. Otherwise each element is converted by type and
 * joined into a bracketed list. The work runs in prepare(), and any null result falls back to a
 * fixed placeholder.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.TextRenderer;
import de.galbevo.or.schema.Entity;

public class IterableRenderableFactory implements RenderableFactory<Iterable> {

  /**
   * Used when the label factory gives no label, or the label has no text for the language.
   */
  private static final String FALLBACK_TEXT = "[..]";

  @Override
  public Renderable<?> create(Iterable value, GomFormElement gom, RenderContext context, boolean isDefault) {
    // An empty iterable gets no renderable at all, so the caller receives null.
    if (value.iterator().hasNext()) {
      return new IterableRenderable(value, gom, context.getPersistencyLanguage(), isDefault);
    }
    return null;
  }

  private static class IterableRenderable extends AbstractDelayedRenderable<TextRenderer> {

    private final Iterable<?> _iterable;
    private final GomFormElement _gom;
    private final Language _persistencyLanguage;
    private String _value;

    IterableRenderable(Iterable<?> iterable, GomFormElement gom, Language persistencyLanguage, boolean isDefault) {
      super(TextRenderer.class, isDefault);
      _iterable = iterable;
      _gom = gom;
      _persistencyLanguage = persistencyLanguage;
    }

    @Override
    public void prepare() {
      // When the form element provides labels, the element-wise text path is skipped completely,
      // even if the label turns out null.
      if (_gom instanceof LabelFactoryProvider) {
        final LabelFactory<? extends Label> labelFactory = ((LabelFactoryProvider) _gom).getLabelFactory();
        Label label = labelFactory.create(_iterable);
        if (label != null) {
          _value = label.getLabel(_persistencyLanguage);
        }
      } else {
        _value = toText(_iterable);
      }
      if (_value == null) {
        _value = FALLBACK_TEXT;
      }
    }

    @Override
    public void render(TextRenderer renderer) {
      renderer.setText(_value);
    }

    /**
     * Gives "[a, b, c]" for three elements and "" when the iterable has none.
     */
    private static String toText(Iterable<?> iterable) {
      final StringBuilder text = new StringBuilder();
      for (Object object : iterable) {
        if (text.length() > 0) {
          text.append(", ");
        } else {
          text.append('[');
        }
        text.append(toText(object));
      }
      if (text.length() > 0) {
        text.append(']');
        return text.toString();
      } else {
        return "";
      }
    }

    /**
     * A Link gives its text and an Entity gives "TypeName#id" from its technical id. Anything else
     * goes through String.valueOf, so null becomes "null".
     */
    private static String toText(Object object) {
      if (object instanceof Link) {
        return ((Link) object).getText();
      }
      if (object instanceof Entity) {
        final Entity entity = (Entity) object;
        return entity.getEntityType().getName() + '#' + ContentUtil.getTechnicalId(entity);
      }
      return String.valueOf(object);
    }
  }

}
