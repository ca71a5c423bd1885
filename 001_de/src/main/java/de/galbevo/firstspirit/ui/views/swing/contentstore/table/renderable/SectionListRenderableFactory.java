/*
 * Renders a section list as a bracketed, comma-separated list of section names. The list is turned
 * into text in prepare() and shown by render().
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.SectionList;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.TextRenderer;

public class SectionListRenderableFactory implements RenderableFactory<SectionList> {

  @Override
  public Renderable<?> create(SectionList value, GomFormElement gom, RenderContext context, boolean isDefault) {
    return new SectionListRenderable(value, isDefault);
  }

  private static class SectionListRenderable extends AbstractDelayedRenderable<TextRenderer> {

    private SectionList _sectionList;
    private String _value;

    SectionListRenderable(SectionList sectionList, boolean isDefault) {
      super(TextRenderer.class, isDefault);
      _sectionList = sectionList;
    }

    @Override
    public void prepare() {
      final StringBuilder builder = new StringBuilder();
      // An empty list gives "" rather than "[]". Sections A and B give "[A, B]".
      if (!_sectionList.isEmpty()) {
        for (Section<?> section : _sectionList) {
          if (builder.length() == 0) {
            builder.append('[');
          } else {
            builder.append(", ");
          }
          builder.append(section.getName());
        }
        builder.append(']');
      }
      _value = builder.toString();
      // The list is dropped after use, so prepare() can't run a second time: _sectionList would be
      // null.
      _sectionList = null;
    }

    @Override
    public void render(final TextRenderer renderer) {
      renderer.setText(_value);
    }
  }

}
