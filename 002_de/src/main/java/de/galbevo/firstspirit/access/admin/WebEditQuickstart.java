package de.galbevo.firstspirit.access.admin;

/**
 * This interfaces allows to access Project quickstart configuration items.
 * 
 *
 *
 * @see de.galbevo.firstspirit.access.project.Project#getQuickstart(de.galbevo.firstspirit.access.admin.Quickstart.Type)
 * @see de.galbevo.firstspirit.access.admin.ProjectStorage
 * @see de.galbevo.firstspirit.access.admin.Quickstart.Type
 */
public interface WebEditQuickstart extends Quickstart {
}
