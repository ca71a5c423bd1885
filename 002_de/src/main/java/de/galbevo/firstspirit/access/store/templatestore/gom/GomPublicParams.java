/*
 * A list element tagged PARAMS whose children are PARAM entries, each holding a name and a text
 * value. getGomElementMappings adds the PARAM tag to the inherited mappings so child tags are read
 * as Param objects. Param.verify rejects an entry that lacks either field, while Param.validate
 * checks nothing against the context.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

import java.util.Map;

/**
 * Holds params that are public as <code>&lt;PARAM /&gt;</code> tags
 *
 */
public class GomPublicParams
    extends AbstractGomList<GomPublicParams.Param> {

  private static final long serialVersionUID = 1L;

  @Override
  protected String getDefaultTag() {
    return "PARAMS";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GomPublicParams.Param get(final int index) {
    // Overridden only to narrow the return type to Param, so callers need no cast.
    return super.get(index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    // Extends the inherited mappings rather than replacing them, so a PARAM child tag maps to the
    // Param class.
    mappings.put("PARAM", Param.class);
    return mappings;
  }

  /**
   * A public param, identified by a <code>PARAM</code> tag
   *
   */
  public static class Param extends AbstractGomElement implements GomCheckable {
    private static final String TAG = "PARAM";
    private static final long serialVersionUID = 1L;
    private String _name;
    private String _text;

    @Override
    protected String getDefaultTag() {
      return TAG;
    }

    @GomDoc(description = "The name.", since = "3.0")
    @Mandatory
    public String getName() {
      return _name;
    }

    public void setName(final String name) {
      _name = name;
    }

    @GomDoc(description = "The value.", since = "4.2")
    @Mandatory
    public String getText() {
      return _text;
    }

    public void setText(final String text) {
      _text = text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verify() throws IllegalStateException {
      // The name is checked first, so an entry missing both fields reports the name error.
      if (getName() == null) {
        throw new IllegalStateException("The name must be set.");
      }
      if (getText() == null) {
        throw new IllegalStateException("The value must be set.");
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(final Context context) throws GomValidationError {
      // nothing to validate
    }
  }
}
