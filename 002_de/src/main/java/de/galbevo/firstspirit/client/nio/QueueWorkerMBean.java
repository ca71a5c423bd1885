/*
 * Read-only JMX view of one QueueWorker's load figures, which the implementation class below reads
 * from QueueWorkerStats. Each getter returns a plain long, and the ApiDoc annotations carry the
 * text and version shown to JMX clients.
 */
package de.galbevo.firstspirit.client.nio;

import de.galbevo.common.ApiDoc;

@ApiDoc(
        comment = "QueueWorker load information, all rate and time measurements are calculated over a ten seconds sliding window.",
        since = "5.2.200202")
public interface QueueWorkerMBean {

    @ApiDoc(
            comment = "Count of operations waiting in queue.",
            since = "5.2.200202")
    long getBacklog();

    @ApiDoc(
            comment = "Add operations per minute.",
            since = "5.2.200202")
    long getAddRate();

    @ApiDoc(
            comment = "Process operations per minute.",
            since = "5.2.200202")
    long getProcessRate();

    /**
     * Reported in whole milliseconds, so processing times below one millisecond can show up as 0.
     */
    @ApiDoc(
            comment = "Averate processing time in milliseconds.",
            since = "5.2.200202")
    long getProcessTime();

    @ApiDoc(
            comment = "Count of process operations.",
            since = "5.2.200202")
    long getProcessCounter();

}
