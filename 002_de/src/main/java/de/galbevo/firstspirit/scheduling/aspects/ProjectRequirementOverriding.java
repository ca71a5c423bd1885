/*
 * An application aspect, keyed by TYPE, that tells whether tasks may operate without a project.
 */
package de.galbevo.firstspirit.scheduling.aspects;

public interface ProjectRequirementOverriding {
	ApplicationAspectType<ProjectRequirementOverriding> TYPE =
			ApplicationAspectType.create(ProjectRequirementOverriding.class);

	boolean tasksMayOperateWithoutProject();
}
