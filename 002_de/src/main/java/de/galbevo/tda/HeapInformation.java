/*
 * Holds the heap section text of a dump unchanged and returns it from toString.
 */
package de.galbevo.tda;

public class HeapInformation {
	private final String _heapInformation;

	public HeapInformation(String heapInformation) {
		_heapInformation = heapInformation;
	}

	@Override
	public String toString() {
		return _heapInformation;
	}
}
