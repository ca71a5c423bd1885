/*
 * Gives generation agents access to the output of a schedule run by wrapping its ScheduleContext.
 * It can build delta generation data, iterate the generated files, and list the access control
 * database entries for this run as FileEntry objects.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.DeltaGeneration;
import de.galbevo.firstspirit.access.schedule.DeploymentUtil;
import de.galbevo.firstspirit.access.schedule.GeneratedFilesIterable;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.acl.File;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.scheduling.agency.FileEntry;
import de.galbevo.firstspirit.scheduling.agency.GenerationAgent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GenerationAgentImpl implements GenerationAgent
{
  private final ScheduleContext _context;

  public GenerationAgentImpl(final ScheduleContext context)
  {
    _context = context;
  }

  public DeltaGeneration createDeltaGeneration()
  {
    return DeploymentUtil.createDeltaGeneration(_context);
  }

  public Iterable<String> getGeneratedFiles()
  {
    return new GeneratedFilesIterable(_context);
  }

  /**
   * Each call is counted as API usage. A list is returned only if the context provides an existing
   * access control database; otherwise the result is an empty immutable list.
   */
  public Collection<FileEntry> getOutput()
  {
    TrackingUtil.track(_context, UsageTrackingPoint.GENERATION_AGENT_OUTPUT_REQUESTED, HitCategory.API);
    if (_context instanceof LegacyAccessControlDbProvider)
    {
      LegacyAccessControlDbProvider dbProvider = (LegacyAccessControlDbProvider) _context;
      // Passing false asks for the existing database without creating one, so contexts without ACL
      // generation yield null here.
      final AccessControlDb accessControlDb = dbProvider.getAccessControlDb(false);
      if (accessControlDb != null)
      {
        final List<FileEntry> output = new LinkedList<>();
        // Lists the database files for this run's start time. Files for which FileEntryImpl.from
        // returns null are left out.
        final List<File> files = accessControlDb.getFiles(null, _context.getStartTime().getTime());
        for (final File file : files)
        {
          final FileEntryImpl entry = FileEntryImpl.from(file);
          if (entry != null)
          {
            output.add(entry);
          }
        }
        return output;
      }
    }
    return Collections.emptyList();
  }
}
