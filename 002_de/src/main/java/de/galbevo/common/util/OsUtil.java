package de.galbevo.common.util;

import de.galbevo.common.StringUtil;

import java.util.Locale;

/**
 * Diese Klasse liefert Systeminformationen und bietet die Möglichkeit, die Systemumgebung abzufragen.
 *
 */
public final class OsUtil
{
  static final String JAVA_VERSION_PROPERTY = "java.version";
  static final String JAVA_RUNTIME_VERSION_PROPERTY = "java.runtime.version";
  private static final String OS_NAME_PROPERTY = "os.name";

  private OsUtil()
  {
    // ensure noninstantiability
  }

  /**
   * Liefert den Namen des Betriebssystems.
   *
   * @return Betriebssystemname.
   */
  public static String getOS()
  {
    return System.getProperty(OS_NAME_PROPERTY);
  }

  /**
   * Liefert die Version des Betriebssystems.
   *
   * @return Betriebssystemversion.
   */
  public static String getOSVersion()
  {
    return System.getProperty("os.version");
  }

  /**
   * Prueft, ob JDK Version 1.7 oder hoeher verwendet wird.
   *
   * @return Ist JDK Version ge 1.7?
   */
  @Deprecated
  public static boolean isJava7orNewer()
  {
    return "1.7".compareTo(getJavaVersion()) <= 0;
  }

  /**
   * Prueft, ob JDK Version 1.8 oder hoeher verwendet wird.
   *
   * @return Ist JDK Version ge 1.8?
   */
  public static boolean isJava8orNewer()
  {
    // String.compareTo works character by character, so "1.8" against "1.8.0_231" is negative
    // (prefix) and gives true, while against "1.7.0_80" it is positive and gives false.
    return "1.8".compareTo(getJavaVersion()) <= 0;
  }

  /**
   * Prueft, ob JDK Version 1.9 oder hoeher verwendet wird.
   *
   * @return Ist JDK Version ge 1.9?
   */
  public static boolean isJava9orNewer()
  {
    return "1.9".compareTo(getJavaVersion()) <= 0;
  }

  /**
   * Prueft, ob JDK Version 1.6 oder hoeher verwendet wird.
   *
   * @return Ist JDK Version ge 1.6?
   */
  @Deprecated
  public static boolean isJava6orNewer()
  {
    return "1.6".compareTo(getJavaVersion()) <= 0;
  }

  /**
   * Prueft, ob JDK Version 11 oder hoeher verwendet wird.
   *
   * @return Ist JDK Version ge 11?
   */
  public static boolean isJava11orNewer()
  {
    try
    {
      String version = getJavaVersion();
      // Early-access builds report values like "11-ea", which would not parse as an int without
      // stripping the suffix.
      version = version.replaceAll("-ea", "");
      String[] split = version.split("\\.");
      // The first dot-separated field is the major version: "17.0.2" gives 17, and "1.8.0_231"
      // gives 1, so old-style versions return false.
      int major = Integer.valueOf(split[0]);
      return major >= 11;
    }
    catch (Exception e)
    {
    }
    // A missing property or an unparsable first field ends up here, so the answer is false rather
    // than an exception.
    return false;
  }

  /**
   * Liefert die Versionsnummer des JDKs.
   *
   * @return z.B. {@code 1.6.0_23}
   */
  public static String getJavaVersion()
  {
    return System.getProperty(JAVA_VERSION_PROPERTY);
  }

  /**
   * Returns the native version of Java.
   *
   * @return z.B. {@code 12}
   */
  public static String getJavaRuntimeVersion()
  {
    return System.getProperty(JAVA_RUNTIME_VERSION_PROPERTY);
  }

  /**
   * Liefert den Hersteller des JDKs.
   *
   * @return z.b. {@code Sun Microsystems Inc.}
   */
  public static String getJvmVendor()
  {
    return System.getProperty("java.vendor");
  }

  /**
   * Liefert die implementierte Datenbreite der JVM.
   * <p/>
   * Dieser Eintrag befindet sich nicht in jedem JDK.
   *
   * @return z.B. {@code 32}
   */
  public static String getArchDataModel()
  {
    return System.getProperty("sun.arch.data.model");
  }

  /**
   * Liefert den Architekturnamen des Betriebssystems.
   *
   * @return z.b. {@code x86} oder {@code x86_64}
   */
  public static String getOSArch()
  {
    return System.getProperty("os.arch");
  }

  /**
   * Liefert den Namen des Betriebssystems.
   * <p/>
   * Dieser Eintrag befindet sich nicht in jedem JDK.
   *
   * @return Name des Betriebssystems.
   */
  public static String getOSName()
  {
    return System.getProperty("os.name");
  }

  /**
   * Prueft, ob die JVM eine 32-Bit JVM ist.
   *
   * @return Ist die JVM 32-Bit?
   */
  public static boolean is32BitJVM()
  {
    // The property is not present in every JDK; when it is absent the result is false.
    return "32".equals(getArchDataModel());
  }

  /**
   * Prueft, ob die JVM eine 64-Bit JVM ist.
   *
   * @return Ist die JVM 64-Bit?
   */
  public static boolean is64BitJVM()
  {
    final String property = getArchDataModel();
    if("64".equals(property))
    {
      return true;
    }

    // data model unknown: fall back to the VM name
    if("?".equals(property))
    {
      final String vmName = System.getProperty("java.vm.name").toLowerCase(Locale.US);
      return vmName.contains("64");
    }

    // otherwise fall back to the OS architecture
    final String[] fallbacks = {"os.arch"};
    for(String s : fallbacks)
    {
      final String osArch = System.getProperty(s).toLowerCase(Locale.US);
      if(osArch.contains("64"))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Prueft, ob das Betriebssystem Windows ist.
   *
   * @return Windows?
   */
  public static boolean isWindows()
  {
    return getOperatingSystem().contains("windows");
  }

  /**
   * Prueft, ob das Betriebssystem AIX ist.
   *
   * @return AIX?
   */
  public static boolean isAix()
  {
    return getOperatingSystem().contains("aix");
  }

  /**
   * Prueft, ob das Betriebssystem Mac OS X ist.
   *
   * @return Mac OS X?
   */
  public static boolean isMacOSX()
  {
    // Matches names such as "mac os x"; a name starting with "mac os" but not ending in "x" counts
    // only for isAnyMac.
    return getOperatingSystem().startsWith("mac os") && getOperatingSystem().endsWith("x");
  }

  /**
   * Prueft, ob das Betriebssystem Mac OS oder Mac OS X ist.
   *
   * @return Mac OS oder Mac OS X?
   */
  public static boolean isAnyMac()
  {
    return getOperatingSystem().startsWith("mac os");
  }

  private static String getOperatingSystem()
  {
    // Locale.US keeps lowercasing independent of the default locale, for example the Turkish
    // dotless i in "WINDOWS".
    return getOS().toLowerCase(Locale.US);
  }

  /**
   * Prueft, ob das Betriebssuystem Mac OS Leopard (10.5) ode hoeher ist.
   *
   * @return Mac OS Leopard ode hoeher?
   */
  public static boolean isMacOsLeopard()
  {
    // Non-Mac systems return false whatever their version string says.
    if(isAnyMac())
    {
      final String osVersion = getOSVersion();
      return !osVersion.startsWith("10.0") && !osVersion.startsWith("10.1") && !osVersion.startsWith("10.2") &&
             !osVersion.startsWith("10.3") && !osVersion.startsWith("10.4");
    }
    return false;
  }

  public static boolean isMacGreaterThanOrEqual_10_8()
  {
    // The OS family is not checked here, so the result depends only on the os.version string.
    final String osVersion = getOSVersion();
    return StringUtil.compareVersionNumbers(osVersion, "10.8") >= 0;
  }

  /**
   * Prueft, ob das Betriebssystem Linux ist.
   *
   * @return Linux?
   */
  public static boolean isLinux()
  {
    return getOperatingSystem().contains("linux");
  }

  private static boolean isSolaris()
  {
    return getOperatingSystem().contains("solaris");
  }

  /**
   * Prueft, ob das Betriebssystem Unix ist.
   *
   * @return Unix?
   */
  public static boolean isUnix()
  {
    // AIX matches neither Linux nor Solaris, so it is not counted as Unix here.
    return isLinux() || isSolaris();
  }

  /**
   * Prueft, ob das Betriebssystem POSIX ist.
   *
   * @return POSIX?
   */
  public static boolean isPOSIX()
  {
    // Unlike isUnix, this also includes any Mac.
    return isLinux() || isSolaris() || isAnyMac();
  }
}
