/*
 * Key for UUID values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

import java.util.UUID;

public class UUIDKey extends AbstractKey<UUID>
{
  private static final long serialVersionUID = 1L;

  public UUIDKey(String name)
  {
    super(name, UUID.class);
  }
}
