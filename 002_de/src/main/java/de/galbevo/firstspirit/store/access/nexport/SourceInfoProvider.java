package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;

import java.util.Collection;

/**
 * Implementing classes provide synchronization related information regarding
 * all files of an accepted "current" export.
 */
public interface SourceInfoProvider {

    /**
     * Get the ElementSourceInfo for a element identified by a given id. If
     * this provider does not know anything about an element with the given
     * id, null is returned.
     *
     * @param elementId the id of the element to return an ElementSourceInfo
     *                  for.
     * @return the ElementSourceInfo for the given elementId or null if the
     * provider does not know about the given elementId.
     */
    ElementSourceInfo getElementSourceInfo(long elementId);

    /**
     * Provide a Collection of all known ElementSourceInfos to scan for
     * elements.
     *
     * @return all ElementSourceInfos of the knwon import provider.
     */
    Collection<ElementSourceInfo> getElementSourceInfos();

    /**
     * Get the ElementSourceInfo for a element identified by a given name. If
     * this provider does not know anything about an element with the given
     * name, null is returned.
     *
     * @param entityName the name of the element to return an ElementSourceInfo
     *                   for.
     * @return the EntitySourceInfo for the given elementId or null if the
     * provider does not know about the given entity.
     */
    ElementSourceInfo getEntitySourceInfo(String entityName);

    /**
     * Provide a Collection of all known EntitySourceInfos to scan for
     * elements.
     *
     * @return all EntitySourceInfos of the knwon import provider.
     */
    Collection<ElementSourceInfo> getEntitySourceInfos();


    /**
     * Provide additional information about global elements, such as database
     * scripts and property infos.
     *
     * @return Infos about global and static elements
     */
    Collection<GlobalExportSourceInfo> getGlobalSourceInfos();

}
