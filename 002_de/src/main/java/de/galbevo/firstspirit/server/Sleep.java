package de.galbevo.firstspirit.server;

/**
 * This class provides a simple sleep function.
 * The first argument is the number of seconds to sleep.
 */
public class Sleep {
  public static void main(String[] args) {

  	try {
  	  // Seconds to milliseconds, for example "5" gives 5000; a missing or bad argument is printed
  	  // and the tool still exits 0.
  	  long millis = Long.parseLong(args[0]) * 1000L;
  	  Thread.sleep(millis);
  	}
  	catch (Exception ex) {
      ex.printStackTrace();
  	}

    System.exit(0);
  }

}
