/*
 * Renders an FS list value as one line of text: prepare walks every entry in the background to
 * build a bracketed, comma-separated list of labels, and render only sets the stored string.
 * Labels come from the list's data factory, with a text fallback.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.LabelGenerator;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormDataList;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.TextRenderer;

/**
 * Builds a {@link Renderable} from a {@link FormDataList}
 */
public class FormDataListRenderableFactory implements RenderableFactory<FormDataList> {

  @Override
  public Renderable<?> create(final FormDataList value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    // The form element must be a GomFsList, otherwise the cast throws ClassCastException.
    return new FormDataListRenderable(value, (GomFsList) gom, context.getPersistencyLanguage(), isDefault);
  }

  private static class FormDataListRenderable extends AbstractDelayedRenderable<TextRenderer> {

    /**
     * Not final because prepare clears it and the language once the text is built; _gom stays
     * referenced.
     */
    private FormDataList _formDataList;
    private final GomFsList _gom;
    private Language _persistencyLanguage;
    private String _value;

    public FormDataListRenderable(final FormDataList formDataList, final GomFsList gom, final Language persistencyLanguage, final boolean isDefault) {
      super(TextRenderer.class, isDefault);
      _formDataList = formDataList;
      _gom = gom;
      _persistencyLanguage = persistencyLanguage;
    }

    /**
     * Meant to run once before render: a second call would pass the cleared list to traverse, and
     * render before it shows null text.
     */
    @Override
    public void prepare() {
      final StringBuilder builder = new StringBuilder();
      traverse(_formDataList, _gom, _persistencyLanguage, builder);
      _value = builder.toString();
      _formDataList = null; // don't hold references after preparation
      _persistencyLanguage = null;
    }

    @Override
    public void render(final TextRenderer renderer) {
      renderer.setText(_value);
    }

    private static void traverse(final FormDataList dataList, final GomFsList form, final Language language, final StringBuilder builder) {
      if (!dataList.isEmpty()) {
        for (final FormData formData : dataList) {
          // The builder starts empty, so its length marks the first entry; entries labelled A and
          // B give "[A, B]", while an empty list leaves the text empty instead of "[]".
          if (builder.length() == 0) {
            builder.append("[");
          } else {
            builder.append(", ");
          }

          final String displayName = getDisplayName(form, formData, language);
          builder.append(displayName);
        }
        builder.append("]");
      }
    }

    private static String getDisplayName(
        final GomFsList gom,
        final FormData formData,
        final Language language) {

      final ListDataFactory<?, ? extends CommonConfiguration<?>> dataFactory = gom.getDataFactory();
      final LabelGenerator labelGenerator = LabelGenerator.from(formData, language, gom);

      // The raw Generator cast bypasses the generic type check between the label generator and the
      // data factory's wildcard parameters.
      final String item = dataFactory.getItem(language, formData, (Generator) labelGenerator);

      // When the data factory yields no item text, FsListUtil.toText builds the label from the
      // form data instead.
      if (!StringUtil.isEmpty(item)) {
        return item;
      } else {
        return FsListUtil.toText(gom, formData, language);
      }
    }
  }
}
