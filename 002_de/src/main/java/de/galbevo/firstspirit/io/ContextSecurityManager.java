/*
 * Decides whether a class may use a ContextPermission by checking that it is in the
 * de.galbevo.firstspirit. package tree and signed with a certificate CryptoUtilities trusts.
 * checkPermission finds the caller on the class context, answers from a cache of classes that
 * already passed, and otherwise runs checkCertificate. When a development class is set, that
 * class's signature is checked in place of the caller's. A denial is always tracked and logged,
 * but it throws only under the conditions in accessDenied. Every other permission goes to the
 * default SecurityManager.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.SystemSettings;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;

import java.security.Permission;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A SecurityManager that restricts ContextPermission checks to signed FirstSpirit API classes.
 *
 * All other permissions are delegated to the default implementation.
 */
public final class ContextSecurityManager extends SecurityManager {

  public static final ContextSecurityManager INSTANCE = new ContextSecurityManager();

  /**
   * True only when the system property DEBUG is exactly "TEST"; it turns on the console tracing in
   * getCaller and checkCertificate.
   */
  private static final boolean DEBUG = "TEST".equals(System.getProperty("DEBUG"));
  public static final Class<ContextSecurityManager> LOGGER = ContextSecurityManager.class;

  /**
   * If set, a ContextPermission check of a FirstSpirit API class
   * verifies the signature of this class instead of the actual caller.
   */
  private static Class<?> developmentCheckDummy;

  private ContextSecurityManager() { }

  static {
    // Runs once at class initialisation; the package-private clear and init methods let callers
    // switch development mode off and on later.
    initDevelopmentCheckDummy();
  }

  public static ContextSecurityManager getContextSecurityManager() {
    return INSTANCE;
  }

  /**
   * Stores already validated classes.
   */
  private final Cache<Class<?>, Boolean> _cache = Cache.Factory.create(CacheType.WEAK);

  /**
   * Null means the license has not been looked at yet; it is filled on the first refused check
   * that needs it and emptied again by resetCache.
   */
  private final AtomicReference<Boolean> _isGalbevoLicense = new AtomicReference<>();

  @Override
  public final void checkPermission(final Permission perm) {
    // An exact class match, so a subclass of ContextPermission takes the default path instead.
    if (perm.getClass() == ContextPermission.class) {
      final ContextPermission contextPermission = (ContextPermission) perm;
      // Index 0 of the class context is this class and index 1 is whoever called checkPermission,
      // so the permission's stack index says how far up the real caller is.
      final Class<?>[] callerStack = getClassContext();
      final int stackIndex = contextPermission.getStackIndex();
      final Class<?> caller = getCaller(callerStack, stackIndex);

      // Only passing classes are stored, so a class that fails is checked again on every request.
      Boolean result = _cache.get(caller);
      if (result == null) {
        // In development mode the caller needs only the package prefix; the trusted signature
        // comes from the development class.
        if (developmentCheckDummy == null) {
          result = checkCertificate(caller);
        } else {
          // allow ContextPermission only for fs api classes
          // (only for this development environment)
          result = caller.getName().startsWith("de.galbevo.firstspirit.") && checkCertificate(developmentCheckDummy);
        }
        if (result) {
          // only store valid certificates
          _cache.set(caller, result);
        }
      }
      if (!result) {
        // The message names both the class that asked for the check and the class whose signature
        // failed, which can differ once java.lang frames are skipped.
        accessDenied(contextPermission, "Access denied to " + callerStack[1].getName() + "! Class " + caller.getName() + " has missing or invalid signature!");
      }
    } else {
      super.checkPermission(perm);
    }
  }

  final Class<?> getCaller(final Class<?>[] callerStack, final int stackIndex) {
    int result = stackIndex;
    // The prefix also matches java.lang.reflect, so reflective frames are skipped as well; with a
    // stack index of 2 and classes 2 and 3 in java.lang, the caller is class 4.
    while (callerStack.length > result && callerStack[result].getName().startsWith("java.lang.")) {
      // skip java.lang classes on the call stack
      result++;
    }
    final Class<?> caller = callerStack[result];

    // Prints only for classes not yet cached, so passing classes are traced just once.
    if (DEBUG && _cache.get(caller) == null) {
      System.out.println("ContextSecurityManager.getCaller " + result + ", caller is " + caller);
      System.out.println("Call stack:");
      dumpCallerStack(result, callerStack);
    }
    return caller;
  }

  static void clearDevelopmentCheckDummy() {
    developmentCheckDummy = null;
  }

  static void initDevelopmentCheckDummy() {
    developmentCheckDummy = SystemSettings.getDevKey();
  }

  private static boolean checkCertificate(Class<?> caller) {
    // allow only fs api classes (or the development dummy)
    if (caller.getName().startsWith("de.galbevo.firstspirit.") || caller == developmentCheckDummy) {

      final Object[] signers = caller.getSigners();

      if (signers != null) {
        for (final Object signer : signers) {
          if (signer instanceof Certificate) {
            // The first trusted Certificate is enough; signers that are not Certificates are
            // ignored.
            if (CryptoUtilities.canTrust((Certificate)signer)) {
              if (DEBUG) System.out.println(caller + " is certified");
              return true;
            }
          }
        }
      }
      if (DEBUG) {
        if (signers == null) {
          System.out.println(caller + " is not certified, number of signers is 0");
        } else {
          System.out.println(caller + " is not certified, number of signers is " + signers.length);
        }
      }
    }
    return false;
  }

  private static void dumpCallerStack(final int stackIndex, final Class<?>[] callerStack) {
    Iterator<StackTraceElement> trace = Arrays.asList(Thread.currentThread().getStackTrace()).iterator();
    skip(trace, 3); // skip getStackTrace, dumpCallerStack and getCaller
    for (int i = 0; i < callerStack.length; ++i) {
      System.out.print(i == stackIndex ? "---> " : "     ");
      System.out.print(callerStack[i].getName());
      if (trace.hasNext()) {
        System.out.print(getSourceInfo(callerStack[i], trace));
      }
      System.out.println();
    }
  }

  private static String getSourceInfo(Class<?> clazz, Iterator<StackTraceElement> trace) {
    // The iterator is shared across rows, so each search resumes after the previous match; once a
    // class is not found, the iterator is used up and later rows show no source.
    StackTraceElement e = getTraceElement(clazz, trace);
    if (e == null) {
      return ".<null>";
    }
    String source;
    if (e.isNativeMethod()) {
      source = "Native Method";
    } else if (e.getFileName() != null) {
      source = e.getFileName();
    }  else {
      source = "Unknown Source";
    }
    if (e.getLineNumber() >= 0) {
      source += ":" + e.getLineNumber();
    }
    return '.' + e.getMethodName() + '(' + source + ')';
  }

  private static StackTraceElement getTraceElement(Class<?> clazz, Iterator<StackTraceElement> trace) {
    while (trace.hasNext()) {
      StackTraceElement e = trace.next();
      if (e.getClassName().equals(clazz.getName())) {
        return e;
      }
    }
    return null;
  }

  private static void skip(Iterator<StackTraceElement> trace, int count) {
    for (int i = 0; i < count && trace.hasNext(); i++) {
      trace.next();
    }
  }

  private void accessDenied(final ContextPermission permission, final String message) {
    final SpecialistsBroker broker = permission.getBroker();

    // Tracking and the warning happen on every denial, even when no exception follows.
    TrackingUtil.track(broker, UsageTrackingPoint.API_MANAGER_ACCESS, HitCategory.API, message);
    Logging.logWarning(message, LOGGER);

    // without a broker, or if the feature is enabled for a vendor license, access is refused;
    // otherwise the access is only tracked and logged
    if (broker == null || (TsFeatures.TS_209060.isEnabled() && isGalbevoLicense(broker))) {
      throw new SecurityException(message);
    }
  }

  private boolean isGalbevoLicense(final SpecialistsBroker broker) {
    Boolean galbeVoLicense = _isGalbevoLicense.get();
    if (galbeVoLicense == null) {
      final ServerManager serverManager = broker.requireSpecialist(ManagerBroker.TYPE).getManager(ServerManager.class);
      // Lowercasing with Locale.ENGLISH makes the contains check independent of the default
      // locale.
      final boolean isEsLicense = serverManager.getLicenseUser().toLowerCase(Locale.ENGLISH).contains("e-spirit");
      // compareAndSet keeps whichever value was stored first if two threads race, and the
      // following get returns that stored value.
      _isGalbevoLicense.compareAndSet(null, isEsLicense);
    }
    return _isGalbevoLicense.get();
  }

  /**
   * Clears both caches, so the next check runs the signature and license lookups again.
   */
  void resetCache() {
    _isGalbevoLicense.set(null);
    _cache.clear();
  }
}
