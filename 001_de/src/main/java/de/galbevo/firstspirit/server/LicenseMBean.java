/*
 * Publishes license values as read-only JMX attributes through the DynamicMBean interface. The
 * constructor builds everything once: it fills a name-to-LicenseValue map and the matching
 * MBeanInfo from four sources: the license id field of CMSServer, each "class.field" mapping
 * value, one boolean per license module, and the remaining validity period. Each read then goes
 * through getAttribute, which looks the name up in that map and asks the LicenseValue for a fresh
 * value. Writes and operations are rejected with IllegalStateException.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.licensemanagement.LicenseValidatorLoader;
import de.galbevo.firstspirit.server.module.ModuleLicenseUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;

public class LicenseMBean implements DynamicMBean
{
  /**
   * The class object serves as the logger key passed to Logging.
   */
  private static final Class<LicenseMBean> LOGGER = LicenseMBean.class;

  /**
   * Keyed by attribute name; names without an entry get generic text from getDescription.
   */
  private static final Map<String, String> ATTRIBUTE_DESCRIPTIONS;

  static
  {
    final Map<String, String> descriptions = new HashMap<>();
    descriptions.put("User", "Licensee name");
    descriptions.put("Scope", "License scope");
    descriptions.put("Id", "License id");
    descriptions.put("Type", "License type");
    descriptions.put("Expirationdate", "License expiration date");
    descriptions.put("ExpiresIn", "License expires in (milliseconds)");
    descriptions.put("MaxProjects", "Maximum project count (0=unlimited)");
    descriptions.put("MaxSessions", "Maximum session count (0=unlimited)");
    descriptions.put("AppTabSlots", "Maximum AppCenter slot count (0=inactive)");
    descriptions.put("CaasSlots", "Maximum CaaS slot count (-1=inactive, 0=unlimited)");
    descriptions.put("Webedit", "Is ContentCreator licensed?");
    descriptions.put("Packagepool", "Is CorporateContent licensed?");
    descriptions.put("Remoteproject", "Is CorporateMedia licensed?");
    descriptions.put("OfficeImport", "Is OfficeConnect licensed?");
    descriptions.put("OfficeIntegration", "Is OfficeIntegration licensed?");
    descriptions.put("Workflows", "Is WorkflowDesigner licensed?");
    descriptions.put("AccessApi", "Is ApiAccess licensed?");
    descriptions.put("EnterpriseBackup", "Is EnterpriseBackup licensed?");
    descriptions.put("Clustering", "Is GenerationServer licensed?");
    descriptions.put("Module.FormEdit", "Is FormEdit licensed?");
    descriptions.put("Module.Integration", "Is DynamicDatabaseAccess licensed?");
    descriptions.put("Module.Personalisation", "Is DynamicPersonalisation licensed?");
    descriptions.put("Module.Search", "Is BasicSearch licensed?");
    descriptions.put("Module.Portal", "Is PortalSuite licensed?");
    ATTRIBUTE_DESCRIPTIONS = Collections.unmodifiableMap(descriptions);
  }

  private static final String DESCRIPTION = "Get current FirstSpirit license values.";
  private static final String ID_ATTRIBUTE = "Id";
  private static final String EXPIRES_IN_ATTRIBUTE = "ExpiresIn";
  private static final String MODULE_PREFIX = "Module.";
  private static final String LICENSE_ID_FIELD_NAME = "licenseId";

  /**
   * Sorted by attribute name; filled only during construction and read by getAttribute.
   */
  private final Map<String, LicenseValue> _attributes = new TreeMap<>();
  private final MBeanInfo _mBeanInfo;

  /**
   * Only the map's values are used, each split at its last dot into class name and field name; the
   * keys play no part.
   */
  public LicenseMBean(final Map<String, String> mappings)
  {
    final List<MBeanAttributeInfo> attributeInfos = new ArrayList<>();

    // If CMSServer has no licenseId field, the Id attribute is left out and a warning is logged.
    try
    {
      final MBeanAttributeInfo info = createFieldAttribute(ID_ATTRIBUTE, CMSServer.class, LICENSE_ID_FIELD_NAME);
      attributeInfos.add(info);
    }
    catch (final NoSuchFieldException e)
    {
      Logging.logWarning("Error accessing license id - " + e, e, LOGGER);
    }

    for (final String mapping : mappings.values())
    {
      // Example: "a.b.Lic.max_sessions" gives class "a.b.Lic", field "max_sessions" and attribute
      // "MaxSessions".
      final int i = mapping.lastIndexOf('.');
      // Values without any dot are skipped silently.
      if (i != -1)
      {
        final String className = mapping.substring(0, i);
        final String fieldName = mapping.substring(i + 1);
        final String attributeName = toCamelCase(fieldName);

        try
        {
          // The class is resolved through LicenseValidatorLoader; if the class or field is
          // missing, that attribute is dropped without a log entry.
          final Class<?> clazz = LicenseValidatorLoader.getClass(className);
          final MBeanAttributeInfo info = createFieldAttribute(attributeName, clazz, fieldName);
          attributeInfos.add(info);
        }
        catch (final ClassNotFoundException | NoSuchFieldException e)
        {
          // ignore
        }
      }
    }

    for (final String moduleName : ModuleLicenseUtil.getLicenseModuleNames())
    {
      // Module attributes get the "Module." prefix, which is also how ATTRIBUTE_DESCRIPTIONS keys
      // them.
      final String attributeName = MODULE_PREFIX + toCamelCase(moduleName);
      final LicenseValue value = new ModuleLicenseValue(attributeName, moduleName);
      _attributes.put(attributeName, value);
      attributeInfos.add(value.getAttributeInfo());
    }

    final MBeanAttributeInfo licenseValidityPeriodAttribute = createLicenseValidityPeriodAttribute(EXPIRES_IN_ATTRIBUTE);
    attributeInfos.add(licenseValidityPeriodAttribute);

    // The MBean has no constructors, operations or notifications, so only the attribute array is
    // filled.
    _mBeanInfo = new MBeanInfo(
      getClass().getName(),
      DESCRIPTION,
      attributeInfos.toArray(new MBeanAttributeInfo[attributeInfos.size()]),
      null,
      null,
      null);
  }

  @Override
  public Object getAttribute(final String attributeName) throws AttributeNotFoundException, MBeanException
  {
    final LicenseValue value = _attributes.get(attributeName);
    if (value != null)
    {
      // The value is computed on each call, not cached.
      return value.get();
    }
    throw new AttributeNotFoundException("Attribute '" + attributeName + "' not found.");
  }

  @Override
  public AttributeList getAttributes(final String[] attributeNames)
  {
    final AttributeList results = new AttributeList();

    // Names that fail are logged and left out, so the result can hold fewer attributes than were
    // asked for.
    for (final String attributeName : attributeNames)
    {
      try
      {
        final Object value = getAttribute(attributeName);
        results.add(new Attribute(attributeName, value));
      }
      catch (final AttributeNotFoundException | MBeanException e)
      {
        Logging.logWarning("Error accessing attribute '" + attributeName + "' - " + e, e, LOGGER);
      }
    }

    return results;
  }

  @Override
  public MBeanInfo getMBeanInfo()
  {
    return _mBeanInfo;
  }

  @Override
  public void setAttribute(final Attribute attribute)
  {
    // All attributes are declared non-writable, so setting is refused.
    throw new IllegalStateException("Method setAttribute not supported");
  }

  @Override
  public AttributeList setAttributes(final AttributeList attributes)
  {
    throw new IllegalStateException("Method setAttributes not supported");
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature)
  {
    throw new IllegalStateException("Method invoke not supported");
  }

  private MBeanAttributeInfo createFieldAttribute(final String attributeName, final Class<?> clazz,
                                                  final String fieldName) throws NoSuchFieldException
  {
    // getDeclaredField finds only fields declared on that class itself, not inherited ones;
    // setAccessible lets private fields be read later.
    final Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    final FieldLicenseValue value = new FieldLicenseValue(attributeName, field);
    _attributes.put(attributeName, value);
    return value.getAttributeInfo();
  }

  private MBeanAttributeInfo createLicenseValidityPeriodAttribute(final String attributeName)
  {
    final RemainingValidityPeriodLicenseValue value = new RemainingValidityPeriodLicenseValue(attributeName);
    // Keyed by the info's name, which is the attributeName passed in.
    _attributes.put(value.getAttributeInfo().getName(), value);
    return value.getAttributeInfo();
  }

  private static String getDescription(final String name)
  {
    String description = ATTRIBUTE_DESCRIPTIONS.get(name);
    if (description == null)
    {
      description = name + " license key value";
    }
    return description;
  }

  /**
   * Uppercases the first character, then removes each non-alphabetic character, digits included,
   * and uppercases the character that moves into its place unless that is the last one:
   * "max_sessions" gives "MaxSessions", but "a_b" gives "Ab". An empty string gives "".
   */
  private static String toCamelCase(final String string)
  {
    final StringBuilder sb = new StringBuilder();
    if (!string.isEmpty())
    {
      sb.insert(0, Character.toUpperCase(string.charAt(0)));
      sb.insert(1, string.substring(1));
    }

    for (int i = 0; i < sb.length(); i++)
    {
      if (!Character.isAlphabetic(sb.charAt(i)))
      {
        sb.delete(i, i + 1); // remove char
        if (i < sb.length() - 1)
        {
          sb.setCharAt(i, Character.toUpperCase(sb.charAt(i))); //make next char uppercase
        }
      }
    }

    return sb.toString();
  }

  /**
   * String arrays and enums are declared as String because FieldLicenseValue.get turns them into
   * text.
   */
  private static String getAtributeType(final Class<?> type)
  {
    if (type.equals(String[].class) || Enum.class.isAssignableFrom(type))
    {
      return String.class.getName();
    }
    else
    {
      return type.getName();
    }
  }

  private static abstract class LicenseValue
  {
    private final MBeanAttributeInfo _attributeInfo;

    LicenseValue(final String attributeName, final Class<?> type)
    {
      // Declared readable, not writable, and not an "is" getter.
      _attributeInfo = new MBeanAttributeInfo(attributeName, getAtributeType(type), getDescription(attributeName), true, false, false);
    }

    MBeanAttributeInfo getAttributeInfo()
    {
      return _attributeInfo;
    }

    abstract Object get() throws MBeanException;
  }

  private static class FieldLicenseValue extends LicenseValue
  {
    private final Field _field;

    FieldLicenseValue(final String attributeName, final Field field)
    {
      super(attributeName, field.getType());
      _field = field;
    }

    @Override
    Object get() throws MBeanException
    {
      try
      {
        // A null target means the field is read as a static field.
        Object value = _field.get(null);
        // Enums become their toString and String arrays become text such as "[a, b]", matching the
        // String type declared by getAtributeType.
        if (value instanceof Enum)
        {
          return value.toString();
        }
        else if (value instanceof String[])
        {
          return Arrays.toString((String[]) value);
        }
        return value;
      }
      catch (final IllegalAccessException e)
      {
        throw new MBeanException(e, e.getMessage()); // NOSONAR, just rethrow licence inaccessible
      }
    }
  }

  private static class ModuleLicenseValue extends LicenseValue
  {
    private final String _moduleName;

    ModuleLicenseValue(final String attributeName, final String moduleName)
    {
      super(attributeName, boolean.class);
      _moduleName = moduleName;
    }

    @Override
    Object get()
    {
      // Asks ModuleLicenseUtil on every read, so changes in module licensing show up at once.
      return ModuleLicenseUtil.isModuleLicensed(_moduleName);
    }
  }

  private static class RemainingValidityPeriodLicenseValue extends LicenseValue
  {
    RemainingValidityPeriodLicenseValue(final String attributeName)
    {
      super(attributeName, long.class);
    }

    @Override
    Object get() throws MBeanException
    {
      // Stays 0 when the loader reports no expiration date.
      long expiresIn = 0;

      final Date expirationDate = LicenseValidatorLoader.getExpirationDate();
      if (expirationDate != null)
      {
        expiresIn = expirationDate.getTime() - System.currentTimeMillis();
      }

      // An expired license reports 0, not a negative count: an expiration 1000 ms in the past
      // gives -1000, clamped to 0.
      return Math.max(expiresIn, 0);
    }
  }
}
