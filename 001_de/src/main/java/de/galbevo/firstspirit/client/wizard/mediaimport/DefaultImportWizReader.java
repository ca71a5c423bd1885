package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

/**
 * The <code>DefaultImportWizReader</code> scans recursivly the export folder
 * and returns the importable media. The scanning ist monitored by a
 * progressbar dialog.<br>
 * The following modi of scanning are implemented:
 * <ul>
 * <li>Scan with language and resolution subdirectories, multiple
 * resolutions are associated with each language<br>
 * <li>Scan with language subdirectories, no resolution subdirectories<br>
 * <li>Scan with resolution subdirectories, no language subdirectories<br>
 * <li>Scan without any subdirectories
 * <li>Scan and evaluate filenames (filename format)<br>
 * </ul>
 */

public class DefaultImportWizReader {

  private MediaImportObject[] medien = null;

  private Thread activeReader = null;

  private String exportPath, importRes, importLang, filenameFormat;

  private boolean doLanguage, doResolution, doRecursive, importFolderStruct;

  private Hashtable languageMap, resMap;

  private ReaderFileFilter fileFilter;

  private Vector folders = new Vector();
  private Vector tmp_1 = new Vector();
  private Vector tmp_2 = new Vector();

  private boolean initPictures;

  /**
   * initialized in init(...), used by MediaImportObject
   */
  private ImportConfigObject config;

  private static IndeterminateProgressBarDialog progressDialog;


  /**
   * Scans the export folder recursivly (with or without language and/or
   * resolution subfolders), depending on the given parameters
   *
   * @param quellPath          absolute path of export folder
   * @param doLanguage         true, if media should be assigned to a
   *                           language (doLanguage==true, export folder
   *                           contains language sub-folders
   * @param doResolution       true, if export folder contains resolution
   *                           sub-folders
   * @param importLanguage     language ISO code, if no language-structur
   *                           (doLanguage==false)
   * @param importResolution   resolution(name), if no resolution-structur
   *                           (doResolution==false)
   * @param languageMap        hashtable with pairs of mappings between
   *                           languages and ISO codes
   * @param resMap             hashtable with pairs of mappings between
   *                           resolution names and their IDs
   * @param doRecursive        true, if sub-folders should be scanned
   *                           recursively
   * @param importFolderStruct true, if folder structure should be imported
   * @return MediaImportObject[] to be imported
   */
  public MediaImportObject[] getObjectsToImport(String quellPath,
                                                boolean doLanguage, boolean doResolution, String importLanguage,
                                                String importResolution, Hashtable languageMap, Hashtable resMap,
                                                FileFilter choosenFilter, boolean doRecursive,
                                                boolean importFolderStruct) {

    this.init(quellPath, doLanguage, doResolution, importLanguage, importResolution,
            languageMap, resMap, choosenFilter, doRecursive, "", importFolderStruct);

    // The File check can never be true; only a null path is caught here.
    if (quellPath == null || new File(quellPath) == null) {
      // Kein Exportverzeichnis angegeben
      CMSDialog.showErrorDialog(MediaImportWizard.getDialog(),
              CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.NoExportFolderError"));
      return new MediaImportObject[0];
    }

    return startProgress(new FoldernameReader());
  }

  /**
   * Scans the export folder recursivly (with or without language and/or
   * resolution subfolders), depending on the given parameters Checks
   * importable media by filename-format
   *
   * @param quellPath          absolute path of export folder
   * @param doLanguage         true, if media should be assigned to a
   *                           language (doLanguage==true, export folder
   *                           contains language sub-folders
   * @param doResolution       true, if export folder contains resolution
   *                           sub-folders
   * @param importLanguage     language ISO code, if no language-structur
   *                           (doLanguage==false)
   * @param importResolution   resolution(name), if no resolution-structur
   *                           (doResolution==false)
   * @param languageMap        hashtable with pairs of mappings between
   *                           languages and ISO codes
   * @param resMap             hashtable with pairs of mappings between
   *                           resolution names and their IDs
   * @param doRecursive        true, if sub-folders should be scanned
   *                           recursively
   * @param filenameFormat     string of digits giving the format and order of file attributes
   * @param importFolderStruct true, if folder structure should be imported
   * @return MediaImportObject[] to be imported
   */
  public MediaImportObject[] getObjectsToImport(String quellPath,
                                                boolean doLanguage, boolean doResolution, String importLanguage,
                                                String importResolution, Hashtable languageMap, Hashtable resMap,
                                                FileFilter choosenFilter, boolean doRecursive,
                                                String filenameFormat, boolean importFolderStruct) {

    this.init(quellPath, doLanguage, doResolution, importLanguage, importResolution,
            languageMap, resMap, choosenFilter, doRecursive, filenameFormat, importFolderStruct);

    if (quellPath == null || new File(quellPath) == null) {
      // Kein Exportverzeichnis angegeben
      CMSDialog.showErrorDialog(MediaImportWizard.getDialog(),
              CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.MediaUploader.NoExportFolderError"));
      return new MediaImportObject[0];
    }

    return startProgress(new FilenameReader());
  }

  private void init(String quellPath, boolean doLanguage, boolean doResolution, String importLanguage,
                    String importResolution, Hashtable languageMap, Hashtable resMap,
                    FileFilter choosenFilter, boolean doRecursive,
                    String filenameFormat, boolean importFolderStruct) {
    exportPath = quellPath;
    this.doLanguage = doLanguage;
    this.doResolution = doResolution;
    importLang = importLanguage;
    importRes = importResolution;
    this.languageMap = languageMap;
    this.resMap = resMap;
    this.doRecursive = doRecursive;
    this.importFolderStruct = importFolderStruct;
    this.filenameFormat = filenameFormat;

    this.fileFilter = new ReaderFileFilter(choosenFilter);

    config = new ImportConfigObject();
    config.doLanguages = doLanguage;
    config.doResolutions = doResolution;
    config.language = importLanguage;
    config.resolution = importResolution;
    config.languageMap = languageMap;
    config.resolutionMap = resMap;
    // Expects the wizard data holder to hold a Boolean under this key; a missing entry throws on
    // unboxing.
    initPictures = ((Boolean) MediaImportWizard.getInstance(null).getDataHolder().getProperty("alsMedien")).booleanValue();
  }

  /**
   * Filefilter, wrapper for choosen filter
   */
  class ReaderFileFilter implements java.io.FileFilter {
    FileFilter customFilter;

    ReaderFileFilter(FileFilter f) {
      customFilter = f;
    }

    public String toString() {
      return customFilter.getDescription();
    }

    public boolean accept(File pathname) {
      return customFilter.accept(pathname);
    }
  }

  private MediaImportObject[] startProgress(Thread thread) {
    synchronized (this) {
      medien = null;
      activeReader = thread;
    }
    // The dialog is static and reused across scans; later scans only swap in the new thread to
    // start and interrupt.
    if (progressDialog == null)
      progressDialog = new IndeterminateProgressBarDialog(
              CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client.wizard.mediaimport.waitMsg"), 40, thread);
    else
      progressDialog.toInterrupt(thread);
    // Blocks until the modal dialog closes, which happens when the reader thread finishes or the
    // user cancels; medien is read only afterwards.
    progressDialog.setVisible(true);

    synchronized (this) {
      activeReader = null;
      // Covers a cancelled scan, where the reader left medien null.
      if (medien == null) medien = new MediaImportObject[0];

      return medien;
    }
  }

  /**
   * Thread to start the reading process of the export folder to get the
   * importable media. This thread is wrapped into an instance of
   * <code>IndeterminateProgressBarDialog</code> for visualization
   *
   */
  class FoldernameReader extends Thread {
    public void run() {

      MediaImportObject[] result = getFolderImportObjects();
      synchronized (DefaultImportWizReader.this) {
        if (activeReader == this) medien = result;
      }

      // Hides the dialog on the event thread, which releases the modal wait in startProgress.
      EventDispatchThreadHelper.invokeAndWait(new Runnable() {
        public void run() {
          if (progressDialog != null) progressDialog.setVisible(false);
          System.out.println("FoldernameReader.run DONE");
        }
      });
    }

    private MediaImportObject[] getFolderImportObjects() {

      Hashtable objects = new Hashtable();

      String quellPath = exportPath;
      File quellDir = new File(quellPath);

      // Wenn kein Sprach- bzw. Ausgabeverzeichnis vorhanden ist, dann den
      // Import auf den obersten Verzeichnisebene durchführen

      objects = checkDirectory(quellDir, objects, "", null);

      // A cancelled scan yields null; the caller then substitutes an empty array.
      if (this.isInterrupted()) return null;

      MediaImportObject[] medien = new MediaImportObject[objects.size()];

      Iterator vals = objects.keySet().iterator();
      int i = 0;
      while (vals.hasNext()) {
        medien[i] = (MediaImportObject) objects.get(vals.next());
        i++;
      }

      return medien;
    }

    /**
     * Bezieht alle Sprach- bzw. Ausgabeverzeichnisse auf einer bestimmten
     * Verzeichnisebene ein
     */
    private Hashtable checkDirectory(File dir, Hashtable objects, String relDir,
                                     MediaImportObject folder) {
      Hashtable languageMap, resMap;
      String[] keys;
      MediaImportObject folderObj;
      File[] files = dir.listFiles(fileFilter);

      if (files == null) return objects;

      // Without language or resolution folders, files directly in this folder are read as well as
      // its subfolders.
      if (!doLanguage && !doResolution) {
        readResolutionDirectory(dir, importLang, importRes, objects, relDir, folder);
      }

      for (int i = 0; i < files.length; i++) {
        if (this.isInterrupted()) return objects;

        if (!files[i].isDirectory()) continue;

        folderObj = null;
        if (importFolderStruct) {
          folderObj = new MediaImportObject(files[i].getName());
          if (folder != null)
            folder.appendChild(folderObj);
          else
            folders.add(folderObj);
        }

        if (doLanguage) {
          languageMap = DefaultImportWizReader.this.languageMap;
          keys = checkHashtable(files[i].getName(), languageMap);

          if (keys == null) {
            // Kein Mapping in der Hashtable angegeben, dann dieses
            // Verzeichnis nicht übertragen aber
            // bei Unterverzeichnis-Import noch die enthaltenen
            // Verzeichnisse untersuchen
            if (doRecursive)
              objects = checkDirectory(files[i], objects, relDir + File.separator
                      + files[i].getName(), folderObj);
          } else {
            // Language folders are not recursed into further; only their resolution subfolders, or
            // their own files, are read.
            for (int d = 0; d < keys.length; d++) {
              objects = readLanguageDirectory(files[i], keys[d], objects, relDir, folder);
            }
          }
        } else if (doResolution) {
          resMap = DefaultImportWizReader.this.resMap;
          keys = checkHashtable(files[i].getName(), resMap);
          if (keys == null) {
            // Kein Mapping in der Hashtable angegeben, dann dieses
            // Verzeichnis nicht übertragen aber
            // bei Unterverzeichnis-Import noch die enthaltenen
            // Verzeichnisse untersuchen
            if (doRecursive)
              objects = checkDirectory(files[i], objects, relDir + File.separator
                      + files[i].getName(), folderObj);
          } else {
            for (int d = 0; d < keys.length; d++) {
              objects = readResolutionDirectory(files[i], importLang, keys[d], objects, relDir, folder);
            }
          }
        } else {
          // Each subfolder's files are read directly, or by the recursive call when doRecursive
          // is set.
          if (!doRecursive)
            objects = readResolutionDirectory(files[i], importLang, importRes,
                    objects, relDir + File.separator + files[i].getName(), folderObj);
          else
            objects = checkDirectory(files[i], objects, relDir + File.separator
                    + files[i].getName(), folderObj);
        }
      }
      return objects;
    }

    /**
     * Bezieht alle Auflösungsverzeichnisse eines Sprachverzeichnisses ein
     */
    private Hashtable readLanguageDirectory(File dir, String language, Hashtable objects,
                                            String relDir, MediaImportObject folder) {
      File[] files;
      String[] keys;

      if (!doResolution) {
        String resolution = importRes;
        return readResolutionDirectory(dir, language, resolution, objects,
                relDir, folder);
      }

      files = dir.listFiles(fileFilter);

      if (files == null) return objects;

      for (int i = 0; i < files.length; i++) {
        if (this.isInterrupted()) return objects;

        if (files[i].isDirectory()) {
          keys = checkHashtable(files[i].getName(), resMap);
          if (keys != null) {
            for (int d = 0; d < keys.length; d++)
              objects = readResolutionDirectory(files[i], language, keys[d], objects, relDir, folder);
          }
        }
      }
      return objects;
    }

    /**
     * Nimmt alle Medien entgegen, die in einem Sprach-/Auflösungsdir
     * enthalten sind
     */
    private Hashtable readResolutionDirectory(File dir, String language, String res,
                                              Hashtable objects, String relDir,
                                              MediaImportObject folder) {
      MediaImportObject mediaObj;
      File[] files = dir.listFiles(fileFilter);
      String f_name, extension, m_name, rel_path, objName;
      int extpos;

      if (files == null) return objects;

      for (int i = 0; i < files.length; i++) {
        if (!files[i].isFile()) continue;

        if (this.isInterrupted()) return objects;

        f_name = files[i].getName();

        // Dateiendung abtrennen, bei mehrfachen Punkten nur die letzte Endung
        extpos = f_name.lastIndexOf('.');
        // A name without a dot keeps the full name as extension and yields an empty object name;
        // e.g. "readme" gives name "" and extension "readme".
        if (extpos < 0) extpos = 0;

        objName = f_name.substring(0, extpos);
        extension = f_name.substring(extpos + 1, f_name.length());

        m_name = objName;

        if (relDir.length() > 0)
          objName = relDir + File.separator + objName;

        // Media are keyed by relative path plus base name, so files of the same name in different
        // language or resolution folders merge into one object with several values.
        mediaObj = (MediaImportObject) objects.get(objName);

        // ggf. neues Medienobj. anlegen, pfad u. name ist gleich, nur Sprache und Auflösung unterscheiden sich
        if (mediaObj == null) {
          mediaObj = new MediaImportObject(m_name, config, initPictures);
          rel_path = relDir;
          // The top level is stored as a single separator rather than an empty path.
          if (rel_path.length() == 0)
            rel_path = File.separator;
          mediaObj.path = rel_path;
          if (folder != null)
            folder.appendChild(mediaObj);
          objects.put(objName, mediaObj);
        }

        mediaObj.addValue(language, res, files[i].getAbsolutePath(), extension, files[i].length());
      }

      return objects;
    }


    /**
     * Vergleicht das Verzeichnis bei Deaktivierung einer Sprache bzw. einer
     * Ausgabe mit den Einträgen in der Mapping-Hashtable und ermittelt ob ein
     * Mapping vorhanden ist
     */
    private String[] checkHashtable(String val, Hashtable hash) {
      String _key, _val;

      tmp_1.clear();
      Iterator it = hash.keySet().iterator();
      while (it.hasNext()) {
        _key = (String) it.next();
        _val = (String) hash.get(_key);

        if (val.equals(_val)) tmp_1.add(_key);
      }
      if (tmp_1.size() == 0) return null;
      String s[] = new String[tmp_1.size()];
      s = (String[]) tmp_1.toArray(s);
      return s;
    }
  }

  /**
   * Thread to read files by filename-format
   */
  class FilenameReader extends Thread {
    public void run() {
      MediaImportObject[] result = getFilenameImportObjects();
      synchronized (DefaultImportWizReader.this) {
        if (activeReader == this) medien = result;
      }

      EventDispatchThreadHelper.invokeAndWait(new Runnable() {
        public void run() {
          if (progressDialog != null) progressDialog.setVisible(false);
          System.out.println("FilenameReader.run DONE");
        }
      });
    }


    private MediaImportObject[] getFilenameImportObjects() {
      Hashtable objects = new Hashtable();
      String quellPath = exportPath;
      File dir = new File(quellPath);
      // Each character of filenameFormat must be a single digit; any other character throws
      // NumberFormatException.
      int[] format = new int[filenameFormat.length()];

      for (int k = 0; k < filenameFormat.length(); k++) {
        char[] chars = new char[1];
        chars[0] = filenameFormat.charAt(k);
        format[k] = (new Integer(new String(chars))).intValue();
      }

      objects = readFilenameFolder(dir, objects, format, null);

      if (this.isInterrupted()) return null;

      MediaImportObject[] medien = new MediaImportObject[objects.size()];

      Iterator vals = objects.keySet().iterator();
      int i = 0;
      while (vals.hasNext()) {
        medien[i] = (MediaImportObject) objects.get(vals.next());
        i++;
      }

      return medien;
    }

    protected Hashtable readFilenameFolder(File dir, Hashtable objects, int[] format, MediaImportObject folder) {
      String tmp_f, m_language, m_res;
      String[][] found_res = (String[][]) null;
      String[][] found_lang = (String[][]) null;
      String[][] erg;
      MediaImportObject mediaObj, folderObj;
      int loop, idx_p, resIdx = 0, langIdx = 0;
      boolean res = false, lang = false, opaque;

      File[] files = dir.listFiles(fileFilter);

      if (files == null || files.length <= 0) return objects;

      m_language = "";
      m_res = "";

      String quellPath = exportPath;
      // Relative path is the part after the export path, so dir must lie under exportPath.
      String rel_path = (dir.getAbsolutePath()).substring(quellPath.length());

      if (!doLanguage)
        m_language = importLang;

      if (!doResolution)
        m_res = importRes;

      // Starts at -1 because the loop increments before use; the bounds check below ends the scan
      // once i passes the last file.
      int i = -1;
      while (!this.isInterrupted()) {

        i++;
        // While found_lang or found_res holds several candidate matches, i is stepped back so the
        // same file is parsed again for the next candidate; e.g. a suffix matching two resolution
        // mappings makes one file yield two values.
        if (found_lang != null || found_res != null) i--;

        if (i < 0 || (i + 1 > files.length)) break;
        String m_name = "";
        String m_ext = "";
        if (doResolution) m_res = "";
        if (doLanguage) m_language = "";

        // evaluate format array
        tmp_f = files[i].getName();
        boolean beenden = false;
        loop = format.length - 1;
        opaque = false; // opaque = within

        if (files[i].isDirectory() && doRecursive) {
          folderObj = null;
          if (importFolderStruct) {
            folderObj = new MediaImportObject(files[i].getName());
            if (folder != null)
              folder.appendChild(folderObj);
            else
              folders.add(folderObj);
          }

          objects = readFilenameFolder(files[i], objects, format, folderObj);
        } else {
          while (!beenden) {

            if (format[loop] == FilenameFormatPanel.F_TYP) { // Type
              idx_p = tmp_f.lastIndexOf('.');
              // A file with no dot, or a leading dot only, has no usable type, so parsing of this
              // file stops and it is not imported.
              if (idx_p <= 0) {
                break;
              }
              m_ext = tmp_f.substring(idx_p + 1, tmp_f.length());
              tmp_f = tmp_f.substring(0, tmp_f.lastIndexOf('.'));

            } else if (format[loop] == FilenameFormatPanel.F_RESOLUTION) { // Resolution
              if (found_res == null) { // completely new search
                resIdx = 0;
                erg = checkAll(resMap, tmp_f, opaque);
                if (erg != null) {
                  if (erg.length > 1) {
                    found_res = erg;
                    if (!lang) res = true;
                  } else
                    found_res = (String[][]) null;
                  tmp_f = erg[resIdx][0];
                  m_res = erg[resIdx][1];
                  if (!(lang && found_lang != null)) resIdx++;
                }
              } else {
                tmp_f = found_res[resIdx][0];
                m_res = found_res[resIdx][1];
                if (res || langIdx == 0) resIdx++;

                // Advances through the resolution candidates and, once every combination with the
                // language candidates has been visited, clears both candidate lists so the outer
                // loop moves on to the next file.
                if ((found_lang != null && (found_lang.length + 1 != langIdx)) || (found_res.length + 1 != resIdx)) {
                  if (found_res != null && found_res.length == resIdx) {
                    resIdx = 0;
                    if ((langIdx == 0 && lang)
                            || (found_lang != null && res && langIdx == found_lang.length)
                            || found_lang == null) {
                      found_res = (String[][]) null;
                      found_lang = (String[][]) null;
                      lang = false;
                      res = false;
                    }
                  }
                } else {
                  found_res = (String[][]) null;
                  res = false;
                }
              }
            } else if (format[loop] == FilenameFormatPanel.F_LANGUAGE) { // Language
              if (found_lang == null) {
                erg = checkAll(languageMap, tmp_f, opaque);
                langIdx = 0;
                if (erg != null) {
                  if (erg.length > 1) {
                    found_lang = erg;
                    if (!res) lang = true;
                  } else
                    found_lang = (String[][]) null;
                  tmp_f = erg[langIdx][0];
                  m_language = erg[langIdx][1];
                  if (!res || found_res == null) langIdx++;
                }
              } else {
                tmp_f = found_lang[langIdx][0];
                m_language = found_lang[langIdx][1];
                if (lang || resIdx == 0) langIdx++;

                // Mirror of the resolution bookkeeping: steps through language candidates and
                // clears both lists only when all language and resolution combinations are done.
                if ((found_res != null && (found_res.length + 1 != resIdx)) || (found_lang.length + 1 != langIdx)) {
                  if (found_lang != null && found_lang.length == langIdx) {
                    langIdx = 0;
                    if ((resIdx == 0 && res)
                            || (found_res != null && lang && resIdx == found_res.length)
                            || found_res == null) {
                      found_res = (String[][]) null;
                      found_lang = (String[][]) null;
                      lang = false;
                      res = false;
                    }
                  }
                } else {
                  found_lang = (String[][]) null;
                  lang = false;
                }
              }
            } else if (m_res.length() > 0 && m_language.length() > 0) {
              m_name = tmp_f;
              // When the format does not begin with the name, the separator left in front of the
              // name is dropped, e.g. "_logo" becomes "logo".
              if (format[0] != FilenameFormatPanel.F_NAME && tmp_f.indexOf('_') == 0) // strip first '_'
                m_name = m_name.substring(1, m_name.length());

              beenden = true;
            } else {
              // A second pass that still found no name ends parsing; m_name stays empty and the
              // file is skipped.
              if (opaque) {
                beenden = true;
              } else {
                opaque = true;
                loop = -1;
              }
            }

            if (opaque)
              loop++;
            else
              loop--;
          }

          if (m_name.length() > 0) {
            String obj_name = (rel_path.length() > 0) ? rel_path + File.separator + m_name : m_name; // no lcase
            mediaObj = (MediaImportObject) objects.get(obj_name);
            if (mediaObj == null) {
              mediaObj = new MediaImportObject(m_name, config, initPictures);

              String relPath = rel_path;
              if (relPath.length() == 0) {
                relPath = File.separator;
              }

              mediaObj.path = relPath;
              if (folder != null)
                folder.appendChild(mediaObj);
              objects.put(obj_name, mediaObj);
            }

            mediaObj.addValue(m_language, m_res, files[i].getAbsolutePath(), m_ext, files[i].length());
          }
        }
      }
      return objects;
    }

    /**
     * Returns every mapping matching the filename as pairs of remaining string and key, or null if
     * none match. Shares tmp_1 and tmp_2 with checkHashtable, so calls must not overlap.
     */
    private String[][] checkAll(Hashtable hash, String filename, boolean opaque) {
      //for identical strings first search in postfix
      String val, key, s[];
      tmp_1.clear();
      tmp_2.clear();

      Iterator it = hash.keySet().iterator();
      while (it.hasNext()) {
        key = (String) it.next();
        val = (String) hash.get(key);
        // Mappings with an empty value cannot be matched by suffix or prefix; they are kept aside
        // and only used when no other mapping matched, taking the whole remaining string.
        if (val.length() == 0) {
          tmp_1.add(key);
          continue;
        }
        s = searchKey(key, val, filename, opaque);
        if (s != null) {
          tmp_2.add(s);
        }
      }

      //handle keys w/o values --> identical with whole filestring (am Ende wird der ganze String plaziert)
      if (tmp_1.size() > 0 && tmp_2.size() == 0) {
        for (int k = 0; k < tmp_1.size(); k++) {
          s = new String[2];
          s[0] = filename;
          s[1] = (String) tmp_1.get(k);
          tmp_2.add(s);
        }
      }

      //Ergebnis durch tmp_2 vorhanden
      if (tmp_2.size() > 0) {
        String ret[][] = new String[tmp_2.size()][2];
        for (int i = 0; i < tmp_2.size(); i++) {
          s = (String[]) tmp_2.get(i);
          ret[i] = s;
        }
        return ret;
      }

      return (String[][]) null;
    }

    /**
     * Without opaque the value must be a suffix and is cut off the end; with opaque it must be a
     * prefix and is cut off the front. Returns remainder and key, or null.
     */
    private String[] searchKey(String key, String val, String filename, boolean opaque) {
      String[] ret;
      if (opaque) {
        if (filename.startsWith(val)) {
          filename = filename.substring(val.length(), filename.length());
          ret = new String[2];
          ret[0] = filename;
          ret[1] = key;
          return ret;
        }
      } else {
        if (filename.endsWith(val)) {
          filename = filename.substring(0, filename.lastIndexOf(val));
          ret = new String[2];
          ret[0] = filename;
          ret[1] = key;
          return ret;
        }
      }
      return null;
    }

  }

  /**
   * Dialog to display progressbar when media are analyzed/read. User want
   * to cancel the scan he clicks the "Cancel" button
   *
   */
  class IndeterminateProgressBarDialog extends SelfDisposingDialog {

    private final JProgressBar progressBar;
    private final int time;
    private AnimationThread animThread = null;
    private int pvalue = 0;
    private Thread toInterrupt;

    IndeterminateProgressBarDialog(String title, int time, Thread thread) {
      super(MediaImportWizard.getDialog(), title, true);
      toInterrupt = thread;
      this.time = time;

      progressBar = new JProgressBar(0, 100);
      progressBar.setValue(pvalue);
      progressBar.setForeground(Color.gray);
      progressBar.setBackground(Color.white);
      progressBar.setStringPainted(false);

      JPanel panel = new BgrdPanel();
      panel.setLayout(new BorderLayout());
      panel.add("North", progressBar);
      JButton cancel = new FsButton(CMSResourceBundle.getResourceBundle().getString("global_Cancel"));
      cancel.setOpaque(false);
      cancel.setHorizontalAlignment(SwingConstants.CENTER);
      cancel.setVerticalAlignment(SwingConstants.TOP);
      panel.add("Center", cancel);

      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          IndeterminateProgressBarDialog.this.setVisible(false);
        }
      });

      this.setContentPane(panel);
      this.pack();

      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      int height = this.getPreferredSize().height;
      int width = 200;
      // Centred on screen at a fixed width of 200 pixels, keeping the packed height.
      this.setBounds((d.width - width) / 2, (d.height - height) / 2, width, height);
      this.setResizable(false);
    }

    public void toInterrupt(Thread thread) {
      this.toInterrupt = thread;
    }

    /**
     * Showing the dialog starts the reader thread and animation before the modal call blocks;
     * hiding it, by cancel or by the reader finishing, interrupts the reader, so each thread may
     * be started only once.
     */
    public void setVisible(boolean visible) {
      if (!visible) {
        toInterrupt.interrupt();
        this.stopAnimation();
      } else {
        toInterrupt.start();
        this.startAnimation();
      }

      super.setVisible(visible);
    }

    public synchronized void startAnimation() {
      animThread = new AnimationThread(time);
      animThread.start();
    }

    public synchronized void stopAnimation() {
      if (animThread != null) {
        animThread.interrupt();
        try {
          animThread.join();
        } catch (Exception e) {
        }
        animThread = null;
      }
    }

    private class AnimationThread extends Thread {
      private int timeframe = 100;

      AnimationThread(int time) {
        // A time of 0 falls back to 100 ms per step.
        if (time != 0) timeframe = time;
      }

      public void run() {
        pvalue = 0;
        IndeterminateProgressBarDialog.this.repaint();
        while (!this.isInterrupted()) {
          try {
            sleep(timeframe);
          } catch (InterruptedException interrupt) {
            // Resets the interrupt flag that sleep cleared, so the loop condition sees the stop
            // request.
            this.interrupt();
          }

          pvalue++;

          // After each full sweep the colours swap, so the bar appears to fill alternately in each
          // colour; with the default time of 40 ms a sweep takes about four seconds.
          if (pvalue > 100) {
            pvalue = 0;
            Color tmpCol = progressBar.getForeground();
            progressBar.setForeground(progressBar.getBackground());
            progressBar.setBackground(tmpCol);
          }

          if(this.isInterrupted())
            break;

          progressBar.setValue(pvalue);
          progressBar.repaint();
        }
      }
    }
  }
}
