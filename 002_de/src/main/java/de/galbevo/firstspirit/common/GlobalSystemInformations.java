/*
 * Serializable holder for server, wrapper, operating system and Java details, plus parsed output
 * of the java, javac and sysinfo shell commands. Each setXxxShellOutput call parses the raw lines
 * at once into a nested result object, and the getters return that parsed form. Fields are null
 * until set, except the date, which is set when the object is created.
 */
package de.galbevo.firstspirit.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container API for informations collected by "Generate Global Systeminformatons".
 *
 */
public class GlobalSystemInformations implements Serializable
{

    private static final long serialVersionUID = 8117067766534373992L;

    // +---------------------------------------------------------------------------+
    // |                                                                           |
    // | I n s t a n c e   V a r i a b l e s                                       |
    // |                                                                           |
    // +---------------------------------------------------------------------------+

    private String _serverVersionString = null;
    private String _wrapperVersion      = null;
    private String _wrapperUser         = null;
    private boolean _isWrapperControlled = false;
    private String _osName              = null;
    /**
     * Filled at construction from StringUtil.getDateString() and replaceable through setDate.
     */
    private String _date                = StringUtil.getDateString();
    private JavaShellResult _javaShellResult = null;
    private SysinfoShellResult _sysinfoShellResult = null;
    private JavacShellResult _javacShellResult = null;
    
    
    // API methods below this line =================================================================

    public String getServerVersionString() {
        return _serverVersionString;
    }

    public void setServerVersionString(String serverVersionString) {
        _serverVersionString = serverVersionString;
    }
    
    public String getWrapperVersion() {
        return _wrapperVersion;
    }

    public void setWrapperVersion(String wrapperVersion) {
        _wrapperVersion = wrapperVersion;
    }

    public String getWrapperUser() {
      return _wrapperUser;
    }

    public void setWrapperUser(String wrapperUser) {
      _wrapperUser = wrapperUser;
    }

    public String getOsName() {
        return _osName;
    }

    public void setOsName(String osName) {
        _osName = osName;
    }

    public void setJavaShellOutput(List<String> shellOutput)
    {
      // Parses at once and replaces any earlier result.
      _javaShellResult = new JavaShellResult(shellOutput);
    }

    public void setJavacShellOutput(List<String> shellOutput)
    {
        _javacShellResult = new JavacShellResult(shellOutput);
    }

    public JavaShellResult getJavaShellResult()
    {
      return _javaShellResult;
    }

    public void setSysinfoShellOutput(List<String> shellOutput)
    {
        _sysinfoShellResult = new SysinfoShellResult(shellOutput);
    }

    public SysinfoShellResult getSysinfoShellResult()
    {
        return _sysinfoShellResult;
    }

    public String getDate()
    {
        return _date;
    }

    public void setDate( String date )
    {
        _date = date;
    }
    
    public boolean isWrapperControlled()
    {
        return _isWrapperControlled;
    }

    public void setWrapperControlled( boolean wrapperControlled )
    {
        _isWrapperControlled = wrapperControlled;
    }

    public JavacShellResult getJavacShellResult()
    {
        return _javacShellResult;
    }

    /**
     * Holds the version from javac output. It stays null if no line starts with "javac ".
     */
    public static class JavacShellResult implements Serializable
    {
      private static final long serialVersionUID = 5913068055668142481L;
      private String _version = null;

      public JavacShellResult( List<String> shellOutputStrings )
      {
        // line looks like this:
        // javac 1.8.0_66
        for( String line: shellOutputStrings )
        {
          String startWith = "javac ";
          // Only the first matching line is used, for example "javac 1.8.0_66" gives "1.8.0_66".
          if ( line.startsWith( startWith ) )
          {
            _version = line.substring( startWith.length() );
            break;
          }
        }
      }

      public String getVersion()
      {
        return _version;
      }
    }

    /**
     * Sorts java version output lines into version, runtime line, VM line and any remaining lines.
     */
    public static class JavaShellResult implements Serializable
    {
      private static final long serialVersionUID = -4659057283091421298L;
      private String _version = null;
      private String _java = null;
      private String _javaHotSpot = null;
      private List<String> _additionalLines = new ArrayList<String>();

      public JavaShellResult( List<String> shellOutputStrings )
      {
        // line looks like this:
        // java version "1.8.0_66"
        // Java(TM) SE Runtime Environment (build 1.8.0_66-b17)
        // Java HotSpot(TM) 64-Bit Server VM (build 25.66-b17, mixed mode)

        for( String line: shellOutputStrings )
        {
          // The version is the text between the first pair of double quotes. For example, java
          // version "1.8.0_66" splits into ["java version ", "1.8.0_66"], so index 1 is taken.
          if ( line.startsWith("java version") )
          {
            String[] strings = line.split("\"");
            _version = strings[1];
          }
          else if ( line.startsWith( "Java(TM)") )
          {
            // "Java HotSpot(TM)" does not start with "Java(TM)", so the two branches never
            // compete. A later matching line overwrites an earlier one.
            _java = line;
          }
          else if ( line.startsWith("Java HotSpot(TM)") ) {
            _javaHotSpot = line;
          }
          else
          {
            // Any line not recognised is kept, in its original order.
            _additionalLines.add(line);
          }
        }
      }

      public String getVersion()
      {
        return _version;
      }

      public String getJava()
      {
        return _java;
      }

      public String getJavaHotSpot()
      {
        return _javaHotSpot;
      }

      public List<String> getAdditionalLines()
      {
        return _additionalLines;
      }
    }

    /**
     * Splits sysinfo output into sections keyed by the command text that follows each "#### "
     * header line.
     */
    public static class SysinfoShellResult implements Serializable
    {
      private static final long serialVersionUID = -2073771700504788681L;
      private static final String COMMAND_LINESTART = "#### ";
      private Map<String, List<String>> _separatedOutputs = new HashMap<String,List<String>>();

      public SysinfoShellResult( List<String> shellOutputStrings )
      {
        String command = null;
        List<String> tmpList = new ArrayList<String>();
        for(String line: shellOutputStrings)
        {
          // #### java -version
          // java version "1.8.0_66"
          // Java(TM) SE Runtime Environment (build 1.8.0_66-b17)
          // Java HotSpot(TM) 64-Bit Server VM (build 25.66-b17, mixed mode)
          if (line.startsWith(COMMAND_LINESTART))
          {
            // A new header closes the previous section. The list is copied because tmpList is
            // cleared and reused.
            if ( command != null )
            {
              getSeparatedOutputs().put( command, new ArrayList<String>(tmpList) );
              tmpList.clear();
            }
            command = line.substring(COMMAND_LINESTART.length());
          }
          else
          {
            // Lines before the first header are dropped.
            if ( command != null )
            {
              tmpList.add(line);
            }
          }
        }
        // Stores the last section. For example, "#### uname", "Linux", "#### df", "a", "b" gives
        // {uname=[Linux], df=[a, b]}. With no header at all, an empty list is stored under a null
        // key. A repeated command replaces its earlier section.
        getSeparatedOutputs().put( command, new ArrayList<String>(tmpList) );
        tmpList.clear();
      }

      public Map<String, List<String>> getSeparatedOutputs() {
        return _separatedOutputs;
      }
    }
}
