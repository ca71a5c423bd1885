package de.galbevo.firstspirit.server.feature;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class FeatureFileImplTest {

    /** A feature file read back from its serialized form hashes like the original. */
    @Test
    public void deserializedFileHashesLikeTheOriginal() throws Exception {
        // A non-zero size and timestamp are set so that every field takes part in the comparison.
        final FeatureFileImpl file = new FeatureFileImpl("feature.zip", 1234L, 1500000000000L);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(file);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            final Object copy = in.readObject();
            assertEquals(file, copy);
            // Equal objects must hash alike, or a hash set holding the original would miss the
            // copy.
            assertEquals(file.hashCode(), copy.hashCode());
        }
    }
}
