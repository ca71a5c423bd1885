/*
 * Keeps a set of resource names as a Guava Bloom filter, so that mightContain can rule a name out
 * without storing the names themselves. A false answer means the name was never added; a true
 * answer can be wrong at about the 0.005 rate the filter was sized for. The filter comes either
 * from a collection of names or from bytes earlier produced by toByteArray. Until one of the two
 * init calls sets it, every lookup answers true.
 */
package de.galbevo.common.impl;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;
import com.google.common.hash.Funnels;

import de.galbevo.common.ResourcesIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * ResourceIndex implementation using a Guava bloom filter.
 *
 */
public class BloomResourcesIndex implements ResourcesIndex {

	/**
	 * Names are hashed as their UTF-8 bytes, and readFrom needs the same funnel, so writing and
	 * reading a serialized filter must agree on it.
	 */
	private static final Funnel<CharSequence> STRING_FUNNEL = Funnels.stringFunnel(StandardCharsets.UTF_8);
	private static final double FALSE_POSITIVE_PROBABILITY = 0.005;

	private BloomFilter<CharSequence> _bloomFilter;

	@Override
	public void init(final Collection<String> resourceNames) {
		// The expected insertion count is the size of this collection, and the 0.005
		// false-positive rate is computed against that count.
		_bloomFilter = BloomFilter.create(STRING_FUNNEL, resourceNames.size(), FALSE_POSITIVE_PROBABILITY);
		resourceNames.forEach(_bloomFilter::put);
	}

	@Override
	public void init(final byte[] bytes) {
		// An empty array, which is what BypassResourcesIndex.toByteArray returns, leaves
		// _bloomFilter unset, so mightContain keeps answering true.
		if (bytes.length == 0) {
			// index is not available
			return;
		}
		try (final InputStream in = new ByteArrayInputStream(bytes)) {
			_bloomFilter = BloomFilter.readFrom(in, STRING_FUNNEL);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean mightContain(final String resourceName) {
		// With no filter loaded nothing can be excluded, so the answer is true, which never hides
		// a resource that exists.
		return _bloomFilter == null || _bloomFilter.mightContain(resourceName);
	}

	@Override
	public byte[] toByteArray() {
		// Serializing requires a filter set by one of the init calls; an index that has no filter
		// has nothing to write.
		if (_bloomFilter == null) {
			throw new IllegalStateException("Bloom filter not initialized.");
		}
		try (final ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			_bloomFilter.writeTo(bout);
			return bout.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
