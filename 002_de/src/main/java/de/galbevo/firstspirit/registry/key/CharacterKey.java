/*
 * Key for Character values; the caller supplies only the name.
 */
package de.galbevo.firstspirit.registry.key;

public class CharacterKey extends AbstractKey<Character>
{
  private static final long serialVersionUID = 1L;

  public CharacterKey(String name)
  {
    super(name, Character.class);
  }
}
