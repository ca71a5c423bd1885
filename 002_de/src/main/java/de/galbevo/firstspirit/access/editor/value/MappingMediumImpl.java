/*
 * A picture medium with a resolution and a list of link areas, both held as named values in the
 * inherited value store. Width and height come from the resolution. Areas are copied on read and
 * cloned on write. writeAreasAsHtml turns each area whose link can be rendered into an HTML area
 * tag, with the href taken either from literal text or from a $CMS_REF expression evaluated during
 * generation. Equality and hashing use the resolution uid, the size and the areas as a set.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.StringUtil;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.DatasetEditorValue;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ReferenceEditorValue;
import de.galbevo.firstspirit.access.editor.TextEditorValue;
import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.CoordinatesVisitor;
import de.galbevo.firstspirit.access.editor.value.imagemap.ShapeVisitor;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.or.schema.KeyValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @exclude
 */
public class MappingMediumImpl extends BinaryMediumImpl implements MappingMedium {
  public static final String RESOLUTION = "resolution";
  private static final String AREAS = "areas";
  /**
   * Broker passed along when cloning areas in setAreas.
   */
  private final SpecialistsBroker _broker;

  public MappingMediumImpl(final Language language, final SpecialistsBroker broker) {
    super(language);
    _broker = broker;
  }

  @Override
  public boolean accepts(final Media media) {
    // Only pictures are accepted; null is also accepted, so a medium can be cleared.
    return media == null || media.getType() == Media.PICTURE;
  }

  @Override
  public Resolution getResolution() {
    return (Resolution) get(RESOLUTION);
  }

  public void presetResolution(final Resolution resolution) {
    // Stores through preset rather than set, unlike setResolution.
    preset(RESOLUTION, resolution);
  }

  @Override
  public void setResolution(final Resolution resolution) {
    set(RESOLUTION, resolution);
  }

  @Override
  public int getWidth() {
    final Resolution resolution = getResolution();
    if (resolution != null) {
      return resolution.getWidth();
    } else {
      // Without a resolution, width is -1; getHeight follows the same rule.
      return -1;
    }
  }

  @Override
  public int getHeight() {
    final Resolution resolution = getResolution();
    if (resolution != null) {
      return resolution.getHeight();
    } else {
      return -1;
    }
  }

  @Override
  public Media getImage() {
    return getMedium();
  }

  public String getResolutionName() {
    final Resolution resolution = (Resolution) get(RESOLUTION);
    // Gives the resolution's uid, or null; equals and hashCode compare this instead of the
    // Resolution object.
    return resolution == null ? null : resolution.getUid();
  }

  @Override
  public List<Area> getAreas() {
    // Returns a new list, so adding or removing entries does not alter the stored areas.
    return new ArrayList<Area>(_getAreas());
  }

  private List<AbstractArea> _getAreas() {
    List<AbstractArea> areas = (List) get(AREAS);
    // A missing list is created empty and stored with preset, so later reads get this same list.
    if (areas == null) {
      areas = new ArrayList<AbstractArea>();
      preset(AREAS, areas);
    }
    return areas;
  }

  @Override
  public void setAreas(final List<? extends Area> areas) {
    // Each area is cloned with the broker; a null argument stores an empty list.
    final List<Area> value = new ArrayList<Area>();
    if (areas != null) {
      for (final Area area : areas) {
        value.add(AbstractArea.clone(area, _broker));
      }
    }
    set(AREAS, value);
  }

  public void writeAreasAsHtml(final GenerationContext gc) throws IOException {
    final Writer out = gc.getEvaluator().getOut();
    for (final AbstractArea area : _getAreas()) {
      final Link link = area.getLink();
      // Areas without a link, or whose link yields no renderer, are skipped without output.
      if (link != null) {
        final HrefRenderer renderer = getHrefRenderer(link);
        if (renderer != null) {
          // The link text is normalized once and used for both alt and title.
          final String alt = XmlUtilities.normalizeAttribute(link.getText());
          out.append("<area shape=\"").append(area.receive(ShapeVisitor.INSTANCE).name());
          out.append("\" coords=\"").append(area.receive(CoordinatesVisitor.INSTANCE));
          out.append("\" alt=\"").append(alt);
          out.append("\" title=\"").append(alt);
          out.append("\" href=\"");
          // The renderer writes the URL straight to the evaluator output, between the href quotes
          // already written.
          renderer.renderUrl(gc.getEvaluator());
          out.append("\"/>");
        }
      }
    }
  }

  private HrefRenderer getHrefRenderer(final Link link) {
    final Data data = link.getData();

    // A "ref" value takes precedence. Text is rendered verbatim; any other editor returns null
    // even when "sitestoreref" is present.
    final DataValue external = data.get("ref");
    if (external != null) {
      final EditorValue<?> editor = external.getEditor();
      if (editor instanceof TextEditorValue) {
        return new AppendingRenderer(((TextEditorValue) editor).get(EditorValue.SOLE_LANGUAGE));
      } else {
        return null;
      }
    }

    final DataValue reference = data.get("sitestoreref");
    if (reference != null) {
      final EditorValue<?> editor = reference.getEditor();
      if (editor instanceof ReferenceEditorValue) {
        final ReferenceEditorValue editorValue = (ReferenceEditorValue) editor;
        final TargetReference targetReference = editorValue.get(EditorValue.SOLE_LANGUAGE);
        assert targetReference != null;
        final IDProvider element = targetReference.get();
        if (element instanceof Referenceable) {
          final CmsRefRenderer renderer = new CmsRefRenderer();
          // For example, a target named "home" with template "news", key value 42 and section
          // "top" gives $CMS_REF("home",template:"news",contentId:42)$#top.
          renderer.append('"').append(element.getReferenceName()).append('"');

          final String anchor = targetReference.getSectionName();

          final DataValue content = data.get("content");
          if (content != null) {
            final EditorValue<?> contentEditor = content.getEditor();
            if (contentEditor instanceof DatasetEditorValue) {
              final DatasetEditorValue datasetEditor = (DatasetEditorValue) contentEditor;
              final DatasetContainer datasetContainer = datasetEditor.get(EditorValue.SOLE_LANGUAGE);
              if (datasetContainer != null) {
                final String templateUid = datasetContainer.getTemplateUid();
                final Dataset dataset = datasetContainer.getDataset();
                // Template and contentId are added only when a dataset is present, and contentId
                // uses the first key value only.
                if (dataset != null) {
                  renderer.append(",template:\"").append(templateUid).append('"');
                  final KeyValue keyValue = dataset.getEntity().getKeyValue();
                  if (keyValue != null) {
                    renderer.append(",contentId:").append(keyValue.getValue(0));
                  }
                }
              }
            }
          }
          renderer.appendClose();

          if (!StringUtil.isEmpty(anchor)) {
            // The anchor goes after the closing ")$", outside the expression.
            renderer.append('#').append(anchor);
          }

          return renderer;
        }
      }
    }

    return null;
  }

  private Set<Area> getAreaSet() {
    // A set makes equals ignore area order and duplicates.
    return new HashSet<Area>(getAreas());
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if ((o instanceof MappingMediumImpl) && super.equals(o)) {
      final MappingMediumImpl other = (MappingMediumImpl) o;
      return Objects.equal(getResolutionName(), other.getResolutionName()) &&
          (getWidth() == other.getWidth()) &&
          (getHeight() == other.getHeight()) &&
          Objects.equal(getAreaSet(), other.getAreaSet());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Starting from seed 1313, the hash folds in the same fields, in the same order, as equals.
    return HashCodeBuilder.hash(
        HashCodeBuilder.hash(
            HashCodeBuilder.hash(
                HashCodeBuilder.hash(
                    HashCodeBuilder.hash(1313, super.hashCode()), getResolutionName()), getWidth()), getHeight()), getAreaSet());
  }

  private static class AppendingRenderer implements HrefRenderer {
    private final String _href;

    AppendingRenderer(final String href) {_href = href;}

    @Override
    public void renderUrl(final Evaluator evaluator) throws IOException {
      // Writes the stored href text unchanged.
      evaluator.getOut().append(_href);
    }
  }

  private static class CmsRefRenderer implements HrefRenderer {
    private final StringBuilder _href;

    private CmsRefRenderer() {
      // The expression text starts open and is closed by appendClose after its arguments.
      _href = new StringBuilder("$CMS_REF(");
    }

    public CmsRefRenderer append(final String value) {
      _href.append(value);
      return this;
    }

    public CmsRefRenderer append(final Object object) {
      _href.append(object);
      return this;
    }

    public CmsRefRenderer append(final char character) {
      _href.append(character);
      return this;
    }

    CmsRefRenderer appendClose() {
      _href.append(")$");
      return this;
    }

    @Override
    public void renderUrl(final Evaluator evaluator) throws IOException {
      // The built expression is parsed and printed by the evaluator, so the reference is resolved
      // during generation.
      evaluator.print(evaluator.parse(_href.toString()));
    }
  }

  interface HrefRenderer {
    void renderUrl(Evaluator evaluator) throws IOException;
  }
}
