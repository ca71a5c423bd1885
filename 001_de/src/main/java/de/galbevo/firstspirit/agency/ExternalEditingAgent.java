package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.ui.views.AsyncCallback;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * Lets parts of a control be edited in an external application through Handles.
 */
public interface ExternalEditingAgent {
    SpecialistType<ExternalEditingAgent> TYPE = new SpecialistType<ExternalEditingAgent>(null) {};

    interface Editable {

        /**
         * Returns the model of this asset.
         *
         * @return the model
         */
        Object getModel();

        /**
         * Gets the name of this asset.
         *
         * @return the name
         */
        String getDisplayName();

        /**
         * @return the file extension for the external app. e.g. '.txt'
         */
        String getExtension();

        /**
         * Retrieves the content
         *
         * @param os The content of the asset is written to this stream.
         */
        void load(FileOutputStream os, AsyncCallback asyncCallback);

        /**
         * Stores the content
         *
         * @param is           The stream from which the content will be read.
         * @param storeOnClose
         */
        void store(FileInputStream is, boolean storeOnClose) throws IOException;
    }

    /**
     * One running external edit session, returned by startEditing.
     */
    interface Handle {

        /**
         * True if the external edit has changes that are not yet stored.
         */
        boolean isModified();

        void store();

        void close();

        void addListener(Listener listener);

        /**
         * Receives changes made in the external editor and the end of the session.
         */
        interface Listener {

            void onModification();

            void onClose();
        }
    }

    Handle startEditing(Editable editable);

    /**
     * All open handles for the given model.
     */
    Collection<Handle> getHandles(Object model);
}
