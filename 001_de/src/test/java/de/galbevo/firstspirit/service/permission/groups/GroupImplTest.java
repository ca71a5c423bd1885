package de.galbevo.firstspirit.service.permission.groups;

import static org.junit.Assert.assertEquals;

import de.galbevo.common.xml.XmlUtilities;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GroupImplTest {

  @Test
  public void savedGroupNameWithAmpersandLoadsBack() throws Exception {
    final GroupRootImpl root = new GroupRootImpl(null, "groups.xml", "groups");
    // The ampersand must be escaped by toXML, or the parse below fails or reads back another name.
    root.appendChild("rd", "R&D");
    // A second root filled only from the XML, so the name can only come from what was written.
    final GroupRootImpl loaded = new GroupRootImpl(null, "groups.xml", "groups");
    XmlUtilities.parse(new ByteArrayInputStream(root.toXML().getBytes(StandardCharsets.UTF_8)), new GroupsHandler(loaded));
    assertEquals("R&D", loaded.getGroupById("rd").getName());
  }
}
