/*
 * Declares a job agent under TYPE that reports the job's start time, keeps named variables,
 * exposes the job folder as a handle or a path, and can abort the job.
 */
package de.galbevo.firstspirit.scheduling.agency;

import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.io.FileHandle;

import java.io.IOException;
import java.util.Date;

public interface JobAgent {
    SpecialistType<JobAgent> TYPE = new SpecialistType<JobAgent>() {};

    Date getStartingTime();
    Object getVariable(String key);
    void setVariable(String key, Object value);
    FileHandle getFolder() throws IOException;
    String getFolderPath();
    void abort();
}
