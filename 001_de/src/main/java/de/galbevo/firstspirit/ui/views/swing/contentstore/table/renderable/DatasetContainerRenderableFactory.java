/*
 * Maps a dataset container to an IDProviderRenderable for its dataset, carrying over the form
 * element's label factory when it has one so the renderer can label the dataset.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.DatasetContainer;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Creates a {@link Renderable} for a {@link DatasetContainer}.
 */
public class DatasetContainerRenderableFactory implements RenderableFactory<DatasetContainer> {

  @Override
  public Renderable<?> create(final DatasetContainer value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    final Dataset dataset = value.getDataset();
    // An empty container yields null rather than a renderable.
    if (dataset != null) {
      final IDProviderRenderable renderable = new IDProviderRenderable(dataset, context, isDefault);
      // Only form elements implementing LabelFactoryProvider supply a factory; otherwise it stays
      // unset and render passes null along with the dataset.
      if (gom instanceof LabelFactoryProvider) {
        renderable.setLabelFactory(((LabelFactoryProvider) gom).getLabelFactory());
      }
      return renderable;
    }
    return null;
  }
}
