package de.galbevo.firstspirit.server.action;

import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.access.ActionProgress;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.ServerActionNotFoundException;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

/**
 * Manager that runs server actions and addresses them by integer id. Most methods throw
 * ServerActionNotFoundException once an action has been removed, so callers must not use an id
 * after a removing call.
 */
@PublicManager
public interface ServerActionManager {

  /**
   * Lookup name of this manager.
   */
  String NAME = "ServerActionManager";

  /**
   * Start a serveraction
   * You can wait for this action to be finished or cancel it
   * received {@link ServerActionHandle} will be removed as soon
   * as you get the action progress after being finished or being canceled.
   *
   * @param action action to be invoked
   * @param <T> return type of getProgress
   * @param <R> return type of getResult
   * @return {@link ServerActionHandle} to this action
   */
  <T extends ActionProgress, R extends Serializable> ServerActionHandle<T, R> startServerAction(ServerAction<T, R> action);

  /**
   * Cancels a serveraction
   *
   * @param actionId id of the serveraction to cancel
   *
   * @return last progress of the serveraction
   * @throws ServerActionNotFoundException if the serveraction cannot be found
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION,
                         result = ServerCallCompression.Compression.DEFLATE)
  <T extends ActionProgress> T cancelServerAction(int actionId) throws ServerActionNotFoundException;

  /**
   * Queries the progress of a serveraction
   *
   * @param actionId id of the serveraction to query
   * @param removeIfFinished if true the server action will be removed if the serverAction is finished
   *
   * @return progress of the serveraction
   * @throws ServerActionNotFoundException if the serveraction cannot be found
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION,
                         result = ServerCallCompression.Compression.DEFLATE)
  <T extends ActionProgress> T getProgress(int actionId, boolean removeIfFinished) throws ServerActionNotFoundException;

  /**
   * Checks an exception within a serveraction and rethrows an exception
   *
   * @param actionId id of the serveraction to check
   * @throws ServerActionNotFoundException if the serveraction cannot be found
   * @throws Exception exception that occured within the submitted serveraction
   */
  void checkAndThrow(int actionId) throws Exception;

  /**
   * Returns an action
   * @param actionId id of the given action
   * @param <T> return type of getProgress
   * @param <R> return type of getResult
   * @return the action specified by its id
   * @throws ServerActionNotFoundException if no serveraction can be found
   */
  <T extends ActionProgress, R extends Serializable> ServerAction<T, R> getServerAction(int actionId) throws ServerActionNotFoundException;

  /**
   * Returns {@code true} if the action specified by its id is running
   * @param actionId id of the given action
   * @return {@code true} if the action specified by its id is running, otherwise {@code false}
   * @throws ServerActionNotFoundException if no serveraction can be found
   */
  boolean isServerActionRunning(int actionId) throws ServerActionNotFoundException;

  /**
   * Gets the result of a serveraction
   * If the serveraction was canceled it will be returned with an exception
   * If the serveraction is still working it will not return until it is finished
   * This method will throw an {@link ExecutionException} if there was an error in the serveraction
   * but it will be also rethrown if {@link ServerActionManager#checkAndThrow(int)} is invoked before getting this result.
   *
   * @param actionId id of the serveraction to wait for
   * @param removeActionIfFinished always remove the action for this result
   *
   * @return result of the serveraction
   * @throws ExecutionException if an error had occured in this serveraction
   * @throws InterruptedException if the serveraction has been canceled
   */
  <R extends Serializable> R getActionResult(int actionId, boolean removeActionIfFinished) throws ExecutionException, InterruptedException;

  /**
   * Removes a serverAction from action manager
   *
   * @param actionId id of the server action to be removed
   */
  void removeServerAction(int actionId);

  /**
   * Returns the name of the action
   *
   * @param actionId id of the server action
   * @return the name of the server action
   */
  String getActionName(int actionId);
}
