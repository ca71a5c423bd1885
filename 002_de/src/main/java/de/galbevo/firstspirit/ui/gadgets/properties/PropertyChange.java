package de.galbevo.firstspirit.ui.gadgets.properties;

import com.google.common.annotations.GwtCompatible;

/**
 * Models a change of a property value made by a user of a form property-related
 * component.
 */
@GwtCompatible
public interface PropertyChange {
  
  // marker interface
  
}
