package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.StoreElementFolder;

/**
 * A container for scripts. This folder contains scripts as well as script
 * folders.
 * 
 *
 * @see ScriptContainer
 * @see Script
 */ 
public interface Scripts
  extends ScriptContainer, RootFolder, StoreElementFolder
{
  // no additional methods
}
