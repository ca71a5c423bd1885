package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;

/**
 * Represents the identifier of an editor inside a swing editor (form dependent editor).
 */
public final class GuiEditorIdentifier {

  private final String _name;
  private final String _tag;
  /**
   * Cached hash; 0 means not yet computed, so a hash that really is 0 is recomputed on every call.
   */
  private int _hashCode;

  /**
   * Constructs a new editor identifier by the given name and tag.
   */
  public GuiEditorIdentifier(String name, String tag) {
    _name = name;
    _tag = tag;
  }

  public String getName() {
    return _name;
  }

  public String getTag() {
    return _tag;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof GuiEditorIdentifier) {
      final GuiEditorIdentifier other = (GuiEditorIdentifier) obj;
      // The name may be null; the tag may not, since equals is called on it directly.
      if (!Objects.equal(_name, other.getName())) return false;
      return _tag.equals(other.getTag());
    }
    return false;
  }

  @Override
  public int hashCode() {
    if (_hashCode == 0) {
      // Must use the same fields as equals, so equal identifiers produce the same hash.
      _hashCode = new HashCodeBuilder(759)
          .append(_name)
          .append(_tag)
          .toHashCode();
    }
    return _hashCode;
  }

  @Override
  public String toString() {
    return "GEI{" + _name + "," + _tag + "}";
  }

}
