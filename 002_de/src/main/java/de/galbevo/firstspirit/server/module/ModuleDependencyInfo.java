/*
 * Holds the name, URL, license and license URL of one module dependency as an immutable,
 * serializable value, and builds a collection of them from a comma-separated stream. fromCsv
 * parses the whole stream, skips the first record as a header and maps each following record
 * through fromCsvRecord; equals and hashCode compare all four fields.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.util.CsvReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ModuleDependencyInfo implements Serializable {
	private static final long serialVersionUID = -4879518182235793260L;

	private final String _name;
	private final String _url;
	private final String _license;
	private final String _licenseUrl;

	public ModuleDependencyInfo(String name, String url, String license, String licenseUrl) {
		_name = name;
		_url = url;
		_license = license;
		_licenseUrl = licenseUrl;
	}

	/**
	 * Closes the given stream when done and decodes it with the platform default charset; a stream
	 * with no records at all makes listIterator(1) throw IndexOutOfBoundsException.
	 */
	public static Collection<ModuleDependencyInfo> fromCsv(InputStream stream) throws IOException {
		try (Reader reader = new InputStreamReader(stream)) {
			final List<ModuleDependencyInfo> report = new ArrayList<>();
			final List<List<String>> records = CsvReader.parseCsvToList(reader, ',');
			ListIterator<List<String>> iter = records.listIterator(1); // skip header entries
			while(iter.hasNext()) {
				final List<String> record = iter.next();
				report.add(fromCsvRecord(record));
			}
			return report;
		}
	}

	/**
	 * Fields are read by position; columns past the fourth are ignored and a record with fewer
	 * than four throws NoSuchElementException.
	 */
	private static ModuleDependencyInfo fromCsvRecord(List<String> record) {
		ListIterator<String> iterator = record.listIterator();
		String name = iterator.next();
		String url = iterator.next();
		String license = iterator.next();
		String licenseUrl = iterator.next();
		return new ModuleDependencyInfo(name, url, license, licenseUrl);
	}

	public String getName() {
		return _name;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		ModuleDependencyInfo that = (ModuleDependencyInfo) o;

		// Every field is dereferenced here, so equality expects all four fields to be non-null.
		if(!_name.equals(that._name)) return false;
		if(!_url.equals(that._url)) return false;
		if(!_license.equals(that._license)) return false;
		if(!_licenseUrl.equals(that._licenseUrl)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = _name.hashCode();
		result = 31 * result + _url.hashCode();
		result = 31 * result + _license.hashCode();
		result = 31 * result + _licenseUrl.hashCode();
		return result;
	}

	public String getUrl() {
		return _url;
	}

	public String getLicense() {
		return _license;
	}

	public String getLicenseUrl() {
		return _licenseUrl;
	}


}
