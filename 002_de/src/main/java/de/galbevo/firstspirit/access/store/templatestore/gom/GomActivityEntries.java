package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entity that contains multiple {@link GomLabeledNameEntry entry elements}.
 */
public class GomActivityEntries extends AbstractGomList<GomLabeledNameEntry> {
  /**
   * Element tag string for use in GOM sources.
   */
  public static final String TAG = "ACTIVITIES";

  /**
   * Tag string for entries to use in GOM sources.
   */
  public static final String ENTRY_TAG = "ACTIVITY";
  private static final long serialVersionUID = 1L;

  @Override
  protected String getDefaultTag() {
    return TAG;
  }

  @Override
  public GomLabeledNameEntry get(final int index) {
    return super.get(index);
  }

  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();

    // ACTIVITY tags are read as GomLabeledNameEntry elements.
    mappings.put(
        ENTRY_TAG,
        GomLabeledNameEntry.class
    );

    return mappings;
  }

  /**
   * Retrieves a list of currently defined activity names.
   *
   * @return the list of names
   */
  public List<String> names() {
    // Returns a new list in entry order; duplicate names and null names are kept as they are.
    final List<String> names = new ArrayList<>();
    for (GomLabeledNameEntry entry : this) {
      names.add(entry.getName());
    }

    return names;
  }
}
