package de.galbevo.firstspirit.client;

import java.awt.datatransfer.DataFlavor;

/**
 * Helper class for variable DataFlavors.
 */
public class DataFlavorUtil {

    /**
     * Helper method to create DataFlavor objects for specified classes.
     *
     * @param clazz the class for which to create the DataFlavor object
     * @return a new DataFlavor object for the specified class
     * @throws IllegalArgumentException if the DataFlavor could not be created
     */
    public static DataFlavor createDataFlavor(Class<?> clazz) throws IllegalArgumentException {
        // The MIME type carries the class name in its parameter, and the class's own loader is
        // used, so classes from other loaders resolve.
        try {
            // Example: for a class a.B the type is "x-firstspirit/B; class=a.B".
            return new DataFlavor("x-firstspirit/" + clazz.getSimpleName() + "; class=" + clazz.getName(),
                clazz.getSimpleName(), clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Data-flavor couldn't be created due to class loading problems" +
                " with class '" + clazz.getName() + "'", e);
        }
    }

}
