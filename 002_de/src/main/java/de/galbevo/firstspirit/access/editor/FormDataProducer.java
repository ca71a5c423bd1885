package de.galbevo.firstspirit.access.editor;

/**
 * Marker interface for producers of FormData.
 */
public interface FormDataProducer {
}
