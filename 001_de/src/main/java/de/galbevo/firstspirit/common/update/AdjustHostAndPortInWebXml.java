package de.galbevo.firstspirit.common.update;

import de.galbevo.common.base.Logging;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.common.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Replaces the $HOST and $PORT placeholders in a web.xml
 * with the configured host name and port.
 */
public class AdjustHostAndPortInWebXml implements UpdatePerformer {

    private final String _host;
    private final String _port;
    private File _file;

    /**
     * Constructor.
     *
     * @param host the host address
     * @param port the port address
     * @param file the file to update
     */
    public AdjustHostAndPortInWebXml(final String host,
                                     final String port,
                                     final File file)
    {
        _host = host;
        _port = port;
      _file = file;
    }

    @Override
    public boolean update() {
        try {
          // The encoding is taken from the XML itself so that the rewrite keeps the file's own
          // charset.
          String encoding = XmlUtilities.getEncoding(_file);
          final String content = FileUtilities.fileToString(_file, encoding);
          // Every occurrence of each placeholder is replaced; a null host or port makes
          // String.replace throw NullPointerException, which this catch does not handle.
          FileUtilities.saveStringToFile(_file, content.replace("$HOST", _host).replace("$PORT", _port), encoding);
          return true;
        } catch (IOException e) {
            Logging.logError("Could set HOST and PORT in " + _file.getAbsolutePath(), e, AdjustHostAndPortInWebXml.class);
            return false;
        }
    }

  @Override
  public File getOutputFile(File originalFile) {
    // The file is rewritten in place, so the output is the input file.
    return originalFile;
  }
}
