package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.GlobalExporter;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;

import java.io.IOException;
import java.util.List;

/**
 * Helper class for subclasses of global exporters
 */
public abstract class AbstractGlobalExporter implements GlobalExporter {

  /**
   * Context attribute key under which the first call to getLastModified stores one shared
   * timestamp for all global files of an export.
   */
  final static String GLOBAL_EXPORT_TIME_ATTRIBUTE = "globalExportTime";
  private final ExportUtil.GlobalExport _constraint;

  /**
   * Create a new exporter without a constraint type.
   */
  public AbstractGlobalExporter() {
    // Without a constraint, getConstraintType() returns null.
    this(null);
  }

  /**
   * Create a new exporter for files of the specified constraint type
   * @param constraint the constraint type for the exported files.
   */
  public AbstractGlobalExporter(ExportUtil.GlobalExport constraint) {
    _constraint = constraint;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ExportUtil.GlobalExport getConstraintType() {
    return _constraint;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExporterFrom(final List<String> path) throws IOException {
    // Default: a global exporter claims no path; subclasses that own a file override this.
    return false;
  }


  /**
   * Get the last change date from context attributes. If not yet set, the current time is stored.
   * @param context the context containing attributes of global export.
   * @return the time of the global export
   */
  static long getLastModified(final BaseExportContext context) {
    Long time = (Long)context.getAttribute(GLOBAL_EXPORT_TIME_ATTRIBUTE);
    // The first caller fixes the time, so every global file of the same context reports the same
    // last modified value.
    if (time == null) {
      time = System.currentTimeMillis();
      context.setAttribute(GLOBAL_EXPORT_TIME_ATTRIBUTE, time);
    }
    return time;
  }

  /**
   * Get the id for the source project from the given context for the provided
   * value. Id will only be replaced if non {@code null} and not -1.
   *
   * @param context the export context.
   * @param value the raw value.
   * @return the replaced value.
   */
  static Long getSourceId(final BaseExportContext context, final Object value) {
    // The value must be a Long or null, otherwise the cast throws ClassCastException; -1 is passed
    // through unchanged as a marker.
    Long id = (Long)value;
    if (id != null && id.longValue() != -1)
      id = context.getSourceId(id);
    return id;
  }

  /**
   * Get the project id for the source project from the given context for the
   * provided value. Id will only be replaced if non {@code null} and not -1.
   *
   * @param context the export context.
   * @param value the raw value.
   * @return the replaced value.
   */
  static Long getSourceProjectId(final BaseExportContext context, final Object value) {
    Long id = (Long)value;
    // Same rule as getSourceId: null and -1 are returned unmapped.
    if (id != null && id.longValue() != -1)
      id = context.getSourceProjectId(id);
    return id;
  }

  /**
   * Get the source for the specified uid or name and add the new id to the
   * context.
   *
   * @param context the context
   * @param newId the new target project id.
   * @param type the type id.
   * @param nameOrUid a name or uid, depends on the type.
   * @return the {@link NameGid} for the type and name.
   */
  static NameGid addSourceId(final BaseExportContext context, final long newId, final String type, final String nameOrUid) {
    return addSourceId(context, newId, type, nameOrUid, false);
  }

  /**
   * Get the source for the specified uid or name and add the new id to the
   * context.
   *
   * @param context the context
   * @param newId the new target project id.
   * @param type the type id.
   * @param nameOrUid a name or uid, depends on the type.
   * @param alwaysPositive specify if the id is always interpreted positive, if
   *        set to {@code true} the id for {@link NameGid} will be
   *        {@code Math.abs(id)}.
   * @return the {@link NameGid} for the type and name.
   */
  static NameGid addSourceId(final BaseExportContext context, final long newId, final String type, final String nameOrUid, boolean alwaysPositive) {
    // The context registers the mapping from the new id to the source id; with alwaysPositive a
    // source id of -5 is recorded as 5.
    NameGid gid = context.getNameGid(type, nameOrUid);
    context.addSourceId(newId, alwaysPositive ? Math.abs(gid.getId()) : gid.getId());
    return gid;
  }
}
