package de.galbevo.firstspirit.client.datatransfer.clipboard;

/**
 * This interface can be implemented by DnD components, which should not use the default clipboard logic,
 * but installs their own instead.
 */
@SuppressWarnings("UnusedDeclaration")
public interface NoGenericClipboardHandling {
}
