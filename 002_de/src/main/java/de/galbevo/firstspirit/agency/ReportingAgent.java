package de.galbevo.firstspirit.agency;

import java.lang.management.ThreadInfo;

/**
 * Installable Specialist providing the generation, and sending of the server system report.
 *
 */
public interface ReportingAgent {

	/**
	 * SpecialistType to be used with Connection.getSpecialist().
	 */
	SpecialistType<ReportingAgent> TYPE = new SpecialistType<ReportingAgent>() {};

	/**
	 * Generates the error report containing various info about the server state and stores it on the server.
	 */
	void generateErrorReport();

	/**
	 * Generates the error report containing various info about the server state and stores it on the server.
	 * @param deadlockedThreads informations about the threads involved in the deadlock
	 */
	void generateErrorReport(ThreadInfo[] deadlockedThreads);

	/**
	 * Submits error report containing various info about the server state to the server.
	 */
	void sendErrorReport();

	/**
	 * Submits error report containing various info about the server state to the server.
	 * @param deadlockedThreads informations about the threads involved in the deadlock
	 */
	void sendErrorReport(ThreadInfo[] deadlockedThreads);

	/**
	 * Starts a thread to continuously check for dead lock situations and submits the report.
	 */
	void installDeadLockDetection();

}
