package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.common.text.AbstractTextType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Button script reference name.
 * Instances of this class should be used to refer {@link Script}s or {@link Executable}s used in {@link GomButton buttons}.
 *
 * @since 5.2.1402
 */
@GomDoc(
    description = "Reference name for a {@link Script} or {@link Executable} used in a {@link GomButton}.",
    since = "5.2.1402"
)
public class GomButtonScriptReference extends AbstractTextType<GomButtonScriptReference> implements GomUidProviding, GomUidTypeProviding
{
  private static final long serialVersionUID = 1L;

  /**
   * Instances are cached per distinct string and never removed, so the map keeps one entry per
   * string ever passed to valueOf.
   */
  private static final ConcurrentMap<String, GomButtonScriptReference> VALUES = new ConcurrentHashMap<String, GomButtonScriptReference>();

  @SuppressWarnings("UnusedDeclaration") @HideJavaDoc
  private GomButtonScriptReference(final String text)
  {
    super(text);
  }

  @Override
  public String getUid()
  {
    // Only text with the "script:" prefix yields a uid. For example, "script:foo" gives "foo",
    // while any other text gives null.
    if (_text.startsWith("script:"))
    {
      return _text.substring("script:".length());
    }
    return null;
  }

  @Override
  public IDProvider.UidType getUidType()
  {
    // Reports the script uid type regardless of prefix, even when getUid returns null.
    return Script.UID_TYPE;
  }

  /**
   * Gets or creates the button script reference identified by the given string from the internal cache.
   *
   * @param string the value for the button reference instance.
   * @return the value from the cache or the newly created instance.
   */
  public static GomButtonScriptReference valueOf(final String string)
  {
    // A null input maps to null; it is neither cached nor wrapped.
    if (string == null)
    {
      return null;
    }
    GomButtonScriptReference name = VALUES.get(string);
    if (name == null)
    {
      name = new GomButtonScriptReference(string);
      // putIfAbsent keeps the first cached instance for the string. A concurrent caller may still
      // return the separate instance it created here.
      VALUES.putIfAbsent(string, name);
    }
    return name;
  }
}
