package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.List;

/**
 * Plugins extend this in order to provide data to a report-view. 
 */
public interface DataProvider<T> {

  /**
   * This method is called upon report creation when the full 
   * report is to be calculated. It is called off the EDT.
   * 
   * @param broker broker which is capable of disposal as soon as the data provider ends
   * @param parameterMap the relevant configuration parameters
   */
  void start(final SpecialistsBroker broker, final ParameterMap parameterMap);
  
  /**
   * This method is called upon changes of the report return value according 
   * to the configured results per page.
   * 
   * @param count
   * @return list of elements with a size smaller than zero in order to end 
   *   this invocation cycleS
   */
  List<T> getNext(final int count);

  /**
   * This method indicates whether a next invocation of 
   * {@link #getNext(int)} might cause additional elements.
   * 
   * The method should show a non negative result when the prosumer is freshly 
   * started and no element has been produced yet.
   */
  boolean isRunning();

  /**
   * This method should quickly give an estimate on the number of items that 
   * can be expected. When the size is unknown or impossible to retrieve, 
   * 0 should be returned.
   */
  int getTotal();
  
  /**
   * This method is called upon take-down of a report. It allows the data 
   * provider to release resources.
   */
  void close();

  /**
   * This method is used to serialize a data element.
   *
   * @param element
   */
  public String serialize(final T element);

  /**
   * This method is used to deserialize a data object.
   *
   * @param serialized value should by a serialized representation of the element
   * @return original element
   */
  public T deserialize(final String serialized);

}
