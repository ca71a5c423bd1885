package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.LockManager;
import de.galbevo.firstspirit.ui.util.CommonMessages;

/**
 * Utility class for package operations
 */
public class PackageHelper {
    private enum MESSAGETYPE {
        CREATE,
        MOVE
    }

    private PackageHelper() {
    }

    /**
     * Checks if the given object is a package item and is part of a currently locked package.
     *
     * @param idProvider any {@link IDProvider}
     * @return if the element belongs to a currently locked package
     */
    public static boolean elementIsPartOfLockedPackage(IDProvider idProvider, SpecialistsBroker specialistsBroker) {
        // Only package pool items that report themselves as package items can belong to a package;
        // anything else is never treated as locked.
        if (!(idProvider instanceof PackagePoolItem) || !((PackagePoolItem) idProvider).isPackageItem()) {
            return false;
        }

        // A package item may still have no package, so a null here means "not locked" rather than
        // an error.
        Package aPackage = getPackage(idProvider);
        return (aPackage != null)
                && isLockedByAnyone(aPackage, specialistsBroker);
    }

    /**
     * Displays the "could not move" error dialog for a package being edited.
     */
    public static void displayCouldNotBeMovedErrorDialog(final SpecialistsBroker specialistsBroker) {
        displayMessageDialog(MESSAGETYPE.MOVE, specialistsBroker);
    }

    /**
     * Displays the "could not create" error dialog for a package being edited.
     */
    public static void displayCouldNotBeCreatedErrorDialog(SpecialistsBroker specialistsBroker) {
        displayMessageDialog(MESSAGETYPE.CREATE, specialistsBroker);
    }


    /**
     * Returns null for any object that is not a PackagePoolItem, and also when the item itself has
     * no package.
     */
    public static Package getPackage(Object element) {
        Package ret = null;
        if (element instanceof PackagePoolItem) {
            final PackagePoolItem packagePoolItem = (PackagePoolItem) element;
            ret = packagePoolItem.getPackage();
        }
        return ret;
    }

    /**
     * Returns whether a specific {@link de.galbevo.firstspirit.access.packagepool.Package} is
     * currently locked.
     *
     * @param aPackage the package
     * @return true if and only if the package is currently locked
     */
    public static boolean isLockedByAnyone(Package aPackage, SpecialistsBroker specialistsBroker) {
        // The lock is looked up by publisher project id plus package id, so the package must have
        // a publisher to be lockable at all.
        ManagerBroker manager = specialistsBroker.requireSpecialist(ManagerBroker.TYPE);
        final LockManager lockManager = manager.getManager(LockManager.class);
        Project publisher = aPackage.getPublisher();
        // A package without a publisher project is reported as unlocked instead of querying the
        // lock manager.
        return (publisher != null)
                && lockManager.isLockedByAnyone(publisher.getId(), aPackage.getId());
    }

    /**
     * Title and message are resource keys, not display text; the dialog resolves them.
     */
    private static void displayMessageDialog(MESSAGETYPE msgType, SpecialistsBroker specialistsBroker) {
        String title = null;
        String message = null;

        // determine content
        switch (msgType) {
            case CREATE:
                title = "fs-resource.fs.gui.client.packagepool.CouldNotCreate.Title";
                message = "fs-resource.fs.gui.client.packagepool.CouldNotCreate.PackageIsEditing";
                break;
            case MOVE:
                title = "fs-resource.fs.gui.client.packagepool.CouldNotMove.Title";
                message = "fs-resource.fs.gui.client.packagepool.CouldNotMove.PackageIsEditing";
                break;
            // Both enum values are handled above, so this branch only runs if a new type is added
            // without its keys, and the dialog then gets null title and message.
            default:
                break;
        }

        // now display
        CommonMessages.showErrorDialog(title, message, specialistsBroker);
    }
}
