package de.galbevo.or.query;

import de.galbevo.or.ORException;

/**
 * Instances of this class represent a comparison of an attribute with a sub select.
 */
public class Sub extends AbstractConstraint {
   private static final long serialVersionUID = 0L;

   private final String _subAttributeName;
   private Select _subSelect;


   /**
    * Creates a new Constraint.
    *
    * @param attributeName    The name of the attribute to compare.
    * @param subSelect        The sub select.
    * @param subAttributeName The name of the attribute from the sub select query.
    */
   public Sub(final String attributeName, final Select subSelect, final String subAttributeName) {
      // Sets the compared attribute; the sub select is assigned through the final setter, so a
      // subclass cannot intercept it during construction.
      super(attributeName);

      setSubSelect(subSelect);
      _subAttributeName = subAttributeName;
   }

   /**
    * Creates a new Constraint.
    *
    * @param attributeName    The name of the attribute to compare.
    * @param subAttributeName The name of the attribute from the subselect query.
    */
   public Sub(final String attributeName, final String subAttributeName) {
      // Leaves the sub select unset; it must be supplied through setSubSelect before getSubSelect
      // is called.
      super(attributeName);
      _subAttributeName = subAttributeName;
   }

   @Override
   public Sub clone() throws CloneNotSupportedException {
      // The sub select is cloned as well, so the copy can be changed independently; a missing sub
      // select stays missing.
      final Sub clone = (Sub) super.clone();
      if (_subSelect != null) {
         clone._subSelect = _subSelect.clone();
      }
      return clone;
   }

   /**
    * Return the type of the compare constraint (i.e. <code>Type.SUB</code>).
    *
    * @return The type of this constraint always <code>Type.SUB</code>.
    */
   @Override
   public Type getType() {
      return Type.SUB;
   }

   /**
    * Return the Select representing the right-hand-site of this constraint.
    *
    * @return The subselect of this constraint.
    */
   public Select getSubSelect() {
      // Fails rather than returning null when the sub select has not been set, for example after
      // the two-argument constructor.
      if (_subSelect == null) {
         throw new IllegalStateException("not initialized");
      }
      return _subSelect;
   }

   /**
    * Sets the right-hand-site of this constraint.
    *
    * @param subSelect The subselect of this constraint.
    */
   public final void setSubSelect(final Select subSelect) {
      _subSelect = subSelect;
   }

   /**
    * Return the name of the attribute from the sub select query.
    *
    * @return The name of the attribute from the subselect query.
    */
   public String getSubAttributeName() {
      return _subAttributeName;
   }

   @Override
   public void accept(ConstraintVisitor visitor) throws ORException {
      visitor.visit(this);
   }
}
