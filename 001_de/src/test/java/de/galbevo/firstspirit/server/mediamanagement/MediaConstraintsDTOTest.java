package de.galbevo.firstspirit.server.mediamanagement;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MediaConstraintsDTOTest {

  /** Passing back the set from the getter keeps the allowed extensions. */
  @Test
  public void settingOwnExtensionsKeepsThem() {
    final MediaConstraintsDTO dto = new MediaConstraintsDTO();
    dto.setAllowedFileNameExtensions(new HashSet<String>(Arrays.asList("JPG", "png")));

    // The setter receives the very set the getter returned and must still keep its contents.
    dto.setAllowedFileNameExtensions(dto.getAllowedFileNameExtensions());

    // Stored extensions are lower-cased: "JPG" comes back as "jpg".
    assertEquals(new HashSet<String>(Arrays.asList("jpg", "png")), dto.getAllowedFileNameExtensions());
  }
}
