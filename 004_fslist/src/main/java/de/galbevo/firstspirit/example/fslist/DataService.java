package de.galbevo.firstspirit.example.fslist;

import java.util.List;

public interface DataService {

	List<String> getColumns();

	List<Long> find(String query);

	/**
	 * Returns one value list per id, in the same order as the given ids.
	 */
	List<List<String>> get(List<Long> ids);

	List<String> get(Long id);

	String getGuiXml();
}
