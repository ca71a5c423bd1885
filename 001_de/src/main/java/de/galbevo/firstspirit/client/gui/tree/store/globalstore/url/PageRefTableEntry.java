/*
 * A URL table row for a page reference. The directory part is kept in the base class and the file
 * part here, and the two are joined back into the complete path.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.firstspirit.generate.path.SSNodeKey;

public class PageRefTableEntry
    extends TableEntry
{

  private String _file;
  private String _oldPath;

  public PageRefTableEntry(SSNodeKey entry, String path)
  {
    // The first element of the split becomes the directory path and the second the file. _oldPath
    // keeps the unsplit argument, and that is what getOldPath returns, whatever later calls to
    // setCompletePath do.
    this(entry, UrlUtil.splitUrl(path));
    _oldPath = path;
  }

  private PageRefTableEntry(SSNodeKey entry, String[] splittedPath)
  {
    super(entry, splittedPath[0]);
    _file = splittedPath[1];
  }

  public String getFile()
  {
    return _file;
  }

  public void setFile(String file)
  {
    _file = file;
  }

  public void setPath(String path, String file)
  {
    super.setCompletePath(path);
    _file = file;
  }

  @Override
  public void setCompletePath(String path)
  {
    initOldPath();
    if (path == null) {
      setPath(null, null);
    }
    else {
      // Splits at the last slash: "a/b/c.html" gives "a/b" and "c.html", "c.html" gives "" and
      // "c.html", and null clears both parts.
      final int filePos = path.lastIndexOf('/');
      if (filePos < 0) {
        setPath("", path);
      }
      else {
        setPath(path.substring(0, filePos), path.substring(filePos + 1));
      }
    }
  }

  @Override
  public String getCompletePath()
  {
    final String file = getFile();
    // A null file means no complete path. Directory "" with file "c.html" comes back as "/c.html";
    // only when both are empty is the result "".
    if (file == null) {
      return null;
    }
    String path = getPath();
    if (path.length() == 0 && file.length() == 0) {
      return "";
    }
    return path + '/' + file;
  }

  @Override
  public long getTemplateSetId()
  {
    return getKey().getTemplateSetId();
  }

  @Override
  public String getOldPath()
  {
    return _oldPath;
  }

  @Override
  public SSNodeKey getKey()
  {
    return (SSNodeKey) super.getKey();
  }

  @Override
  public String toString()
  {
    return getKey().toString() + '/' + getCompletePath();
  }

}
