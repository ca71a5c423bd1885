package de.galbevo.firstspirit.report.stacktrace.filter;

/**
 * <p>
 * Filter Interface auf dem Stacktrace hinsichtlich der Gültigkeit des Exception text in Bezug auf das versenden
 * eines Reports an den Stern. Implementierungen sind z.B.:
 * </p>
 * <ul>
 * <li>{@link FirstLineStackTraceFilter}</li>
 * <li>{@link CausedByLineStackTraceFilter}</li>
 * <li>{@link LineMatchStackTraceFilter}</li>
 * <li>{@link FsVersionStackTraceFilter}</li>
 * </ul>
 */
public interface StackTraceFilter {
    /**
     * Hauptmethode des Filters
     *
     * @param stacktrace der String über den gefiltert werden soll
     * @return false -> versenden wird verhindert.
     */
    boolean accept(String stacktrace);
}
