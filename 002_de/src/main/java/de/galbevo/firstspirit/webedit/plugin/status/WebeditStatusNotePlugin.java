package de.galbevo.firstspirit.webedit.plugin.status;

import de.galbevo.firstspirit.client.plugin.Plugin;

import java.util.List;

/**
 * A plugin to provide {@link WebeditStatusNote Webedit Status Notes}.
 *
 */
public interface WebeditStatusNotePlugin extends Plugin {
  /**
   * Collects all {@link WebeditStatusNote Webedit Status Notes} in the given context.
   *
   * @param context
   *          the context of the status note collection
   *
   * @return an ordered <code>List</code> of {@link WebeditStatusNote Webedit Status Notes} (the order will be reflected in the order of the Webedit GUI).
   *         Note that if the context does not specifically require a certain amount of {@link WebeditStatusNote Webedit Status Notes} the plugin may
   *         return <code>null</code> to indicate there are no such elements. The type of the returned {@link java.util.Collection} should also pay regard to an
   *         eventual order of the {@link WebeditStatusNote notes}.
   */
  List<WebeditStatusNote> getStatusNotes(WebeditStatusNoteContext context);
}
