/*
 * Produces a text cell for an entity, preferring a label from the form element's label factory in
 * the persistency language and otherwise falling back to the entity type name joined with the
 * technical id.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.or.schema.Entity;

/**
 * Creates a {@link Renderable} from a {@link Entity}. This uses the label factory of the form element
 * if possible, falling back to a technical notation.
 */
public class EntityRenderableFactory implements RenderableFactory<Entity> {

  @Override
  public Renderable<?> create(final Entity value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    if (gom instanceof LabelFactoryProvider) {
      final LabelFactory<? extends Label> labelFactory = ((LabelFactoryProvider) gom).getLabelFactory();
      // The factory may give no label, or a label whose text for this language is null or empty;
      // either case drops to the technical notation below.
      final Label label = labelFactory.create(value);
      if (label != null) {
        final String text = label.getLabel(context.getPersistencyLanguage());
        if (text != null && !text.isEmpty()) {
          return new DefaultRenderable(null, text, isDefault);
        }
      }
    }
    // For example, an entity of type "news" with technical id 42 shows as news#42.
    return new DefaultRenderable(null, value.getEntityType().getName() + '#' + ContentUtil.getTechnicalId(value), isDefault);
  }
}
