/*
 * Records resource names in a Guava Bloom filter sized for the given count with a 0.5 percent
 * false-positive rate, and saves it to or loads it from bytes. mightContain returns false only for
 * names that were surely never added. An index without a filter, including one loaded from empty
 * bytes, answers true for every name. toByteArray requires a filter, so such an index cannot be
 * serialized.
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
 * Uses a {@link BloomFilter} to serialize a list of resource names.
 */
public class BloomResourcesIndex implements ResourcesIndex {
  private static final Funnel<CharSequence> STRING_FUNNEL = Funnels.stringFunnel(StandardCharsets.UTF_8);
  private static final double FALSE_POSITIVE_PROBABILITY    = 0.005;
  private BloomFilter<CharSequence> _bloomFilter;

  @Override
  public void init(Collection<String> resourceNames) {
    // The expected count includes duplicate names, so duplicates only make the filter larger than
    // needed and do not raise the error rate.
    _bloomFilter = BloomFilter.create(STRING_FUNNEL, resourceNames.size(), FALSE_POSITIVE_PROBABILITY);
    resourceNames.forEach(_bloomFilter::put);
  }

  @Override
  public void init(byte[] bytes) {

    //empty bytes leave the filter unset, so every resource might be contained
    if (bytes.length == 0) {
      return;
    }

    try (InputStream in = new ByteArrayInputStream(bytes)) {
      // readFrom expects the layout written by writeTo and must use the same funnel as the writer;
      // malformed bytes surface as an UncheckedIOException.
      _bloomFilter = BloomFilter.readFrom(in, STRING_FUNNEL);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean mightContain(String resourceName) {
    // A null filter means no index was loaded, so no name can be ruled out.
    return _bloomFilter == null || _bloomFilter.mightContain(resourceName);
  }

  @Override
  public byte[] toByteArray() {
    if (_bloomFilter == null) {
      throw new IllegalStateException("Bloom filter not initialized.");
    }
    try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
      _bloomFilter.writeTo(bout);
      return bout.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
