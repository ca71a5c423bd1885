/*
 * Holds the archive path of a module's license CSV, and checks or reads that entry from a module
 * zip. validate looks up the entry, rejects a missing or zero-size file, then streams it into
 * validateStructure. validateStructure requires the header row to be exactly the four HEADER
 * names, optionally followed by an empty fifth cell. Every later row must have the header's width,
 * an empty fifth cell if present, and a non-empty first cell. getLicenseReport performs none of
 * these checks.
 */
package de.galbevo.firstspirit.module.descriptor;

import de.galbevo.common.util.CsvReader;
import de.galbevo.firstspirit.server.module.ModuleDependencyInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ModuleLicenseDescriptor implements Serializable {

  /**
   * Compared with List.equals, so order, case and spelling must match exactly.
   */
  private static final String[]
      HEADER =
      new String[] { "artifact", "moduleUrl", "moduleLicense", "moduleLicenseUrl" };
  private static final long serialVersionUID = -1326363219887369134L;

  private final String _licenseFile;

  public ModuleLicenseDescriptor(String license) {
    _licenseFile = license;
  }

  public String getLicenseFile() {
    return _licenseFile;
  }

  /**
   * Reads the entry as is, with no existence or structure check.
   */
  public Collection<ModuleDependencyInfo> getLicenseReport(final ZipFile file) throws IOException {
    final ZipEntry entry = file.getEntry(_licenseFile);
    try (final InputStream zipEntryInputStream = file.getInputStream(entry)) {
      return ModuleDependencyInfo.fromCsv(zipEntryInputStream);
    }
  }

  public void validate(final ZipFile file) throws IOException {
    final ZipEntry entry = file.getEntry(_licenseFile);
    // A directory entry of size zero is not rejected here.
    if (entry == null || (!entry.isDirectory() && entry.getSize() == 0)) {
      throw new FileNotFoundException(file.getName() + ": license file '" + _licenseFile + "' not found!");
    }
    try (final InputStream zipEntryInputStream = file.getInputStream(entry)) {
      validateStructure(zipEntryInputStream);
    }
  }

  void validateStructure(final InputStream stream) throws IOException {
    // The reader uses the platform default charset, and closing it also closes the given stream.
    try (final Reader reader = new InputStreamReader(stream)) {
      final List<List<String>> csvLicenses = CsvReader.parseCsvToList(reader, ',');
      if (csvLicenses.isEmpty()) {
        throw new IOException("malformed license file " + getLicenseFile() + ", is empty!");
      }
      final ListIterator<List<String>> licenseIterator = csvLicenses.listIterator();
      List<String> header = licenseIterator.next();
      int rowSize = header.size();
      // a fifth, empty trailing column is accepted
      if (rowSize != 4 && rowSize != 5) {
        // The helper always throws, so past here the row width is 4 or 5.
        validateThrowOnBadHeader(header);
      }
      List<String> expectedHeader = new ArrayList<>(Arrays.asList(HEADER));
      // For a five-cell header the expected list becomes the four names plus "", so the fifth
      // header cell must be empty.
      if (rowSize == 5) {
        expectedHeader.add("");
      }
      if (!header.equals(expectedHeader)) {
        validateThrowOnBadHeader(header);
      }

      while (licenseIterator.hasNext()) {
        List<String> record = licenseIterator.next();
        if (record.size() != rowSize) {
          validateThrowOnBadLine(record);
        }
        // the trailing column has to stay empty
        if (rowSize == 5 && !record.get(4).isEmpty()) {
          validateThrowOnBadLine(record);
        }
        // The first column, artifact, must be filled in every data row.
        if (record.get(0).isEmpty()) {
          validateThrowOnBadLine(record);
        }
      }
    } catch (IllegalStateException ise) {
      // Rethrown as IOException, so callers deal with a single checked type.
      throw new IOException("malformed license file " + getLicenseFile(), ise);
    }
  }

  private void validateThrowOnBadHeader(List<String> header) throws IOException {
    throw new IOException("malformed license file " + _licenseFile + ", got header: " + String.join(", ", header));
  }

  private void validateThrowOnBadLine(List<String> line) throws IOException {
    throw new IOException("malformed license file " + _licenseFile + ", got line: " + String.join(", ", line));
  }

}
