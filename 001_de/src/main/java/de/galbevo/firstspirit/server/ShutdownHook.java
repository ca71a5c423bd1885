/*
 * Thread that stops the given CMSServer, printing its start and end to standard error.
 */
package de.galbevo.firstspirit.server;

class ShutdownHook extends Thread {
  CMSServer _server;


  ShutdownHook(final CMSServer server) {
    _server = server;
  }


  public void run() {
    System.err.println(getClass().getName() + " started.");
    _server.stop();
    System.err.println(getClass().getName() + " finished.");
  }

}
