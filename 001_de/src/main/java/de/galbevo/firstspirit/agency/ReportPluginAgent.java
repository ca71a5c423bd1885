package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.plugin.dataaccess.ReportingDataAccessPluginWrapper;

import java.util.List;

/**
 * The report plugins available in the client.
 */
public interface ReportPluginAgent {

    /**
     * The key under which this agent is requested from the broker.
     */
    SpecialistType<ReportPluginAgent> TYPE = new SpecialistType<ReportPluginAgent>(null) {};

    /**
     * @return the report plugins, read-only
     */
    List<ReportingDataAccessPluginWrapper<?>> getReportPlugins();
}
