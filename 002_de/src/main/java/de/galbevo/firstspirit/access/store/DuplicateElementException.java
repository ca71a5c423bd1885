package de.galbevo.firstspirit.access.store;

/**
 * An DuplicateElementException is thrown by the store if a new element is attempted
 * to be created having a duplicate identifier defined.<br>
 * E.g. when creating a page in th page store with a predefined identifer that aleady exists or 
 * you are creating pages explicitly having the same page identifier.
 */
public class DuplicateElementException extends IllegalArgumentException {
  private static final long serialVersionUID = 1L;
  
  private final long _elementId;
  
  public DuplicateElementException(long elementId) {
    // The id is embedded in the message; for example, 42 gives "Duplicate element definition for
    // existing identifier '42'!". Extending IllegalArgumentException keeps this exception
    // unchecked.
    super("Duplicate element definition for existing identifier '" + elementId + "'!");
    _elementId = elementId;
  }
  
  public long getElementId() {
    return _elementId;
  }
}
