package de.galbevo.firstspirit.search.query.constraint;

/**
 * Provides search criteria for modifications.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface ModificationConstraintProvider extends TimedTaskConstraint {

    /**
     * The narrower interfaces returned by byUser and byGroup close the chain, allowing no further
     * byUser or byGroup.
     */
    interface ModificationTaskConstraint extends ModificationConstraintProvider, TaskConstraint, CommonStoreConstraint { }

    interface UserModificationTaskConstraint extends TimedTaskConstraint, TaskConstraint, CommonStoreConstraint { }

    interface GroupModificationTaskConstraint extends TimedTaskConstraint, TaskConstraint, CommonStoreConstraint { }

    /**
     * Filters tasks by user.
     * 
     * @param userName
     *            name of user to find tasks for
     * @return this user constraint provider
     */
    UserModificationTaskConstraint byUser(String userName);

    /**
     * Filters tasks by group.
     * 
     * @param groupName
     *            name of group to find tasks for
     * @return this group modification constraint
     */
    GroupModificationTaskConstraint byGroup(String groupName);

}
