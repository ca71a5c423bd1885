/*
 * Declares the context that project search code reads: project id and object, user service,
 * manager access, index version, two execution queues, relevancy weighting, and callbacks for
 * indexing started, finished or skipped and for completion.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.server.ManagerProvider;

public interface SearchEnvironment {
	long getProjectId();
	Project getProject();
	UserService getUserService();

	ManagerProvider getManagerProvider();
	int getIndexVersion();
	ExecutionManager.Queue getDefaultQueue();
	ExecutionManager.Queue getLowQueue();

	float getRelevancyFactor(Relevancy relevancy);
	void signalIndexingStarted();
	void signalIndexingFinished();
	void signalIndexingSkipped();

	void finished();
}
