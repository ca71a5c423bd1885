package de.galbevo.firstspirit.common.gui;

import java.util.List;

/**
 * Manages history entries.
 */
public interface HistoryStore {
  /**
   * Returns a (persisted) list of entries.
   *
   * @return a (persisted) list of entries.
   */
  List<String> get();

  /**
   * Adds an entry to this history.
   *
   * @param entry The entry to add.
   */
  void add(String entry);

  /**
   * Removes all entries from this history store.
   */
  void clear();
}
