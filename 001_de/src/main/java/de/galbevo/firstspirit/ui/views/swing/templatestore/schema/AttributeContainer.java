/*
 * Exposes the single attribute an implementing object stands for.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.or.schema.Attribute;

public interface AttributeContainer {

  Attribute<?> getAttribute();
}
