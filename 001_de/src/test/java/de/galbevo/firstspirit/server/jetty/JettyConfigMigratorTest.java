package de.galbevo.firstspirit.server.jetty;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class JettyConfigMigratorTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** A migrated config whose text holds "&amp;" and "&lt;" is still well-formed and keeps the text. */
  @Test
  public void migratedConfigKeepsEscapedText() throws Exception {
    final File config = _tmp.newFile("fs-webapp.xml");
    // The New element uses FS_CONTEXT_CLASS_NAME so the migrator handles it; its text holds
    // escaped & and <.
    Files.write(config.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configure>\n"
        + "<New class=\"" + JettyConfigMigrator.FS_CONTEXT_CLASS_NAME + "\"><Set name=\"war\">a &amp; b &lt; c</Set></New>\n"
        + "</Configure>\n").getBytes(StandardCharsets.UTF_8));

    JettyConfigMigrator.migrateJettyConfig(config);

    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // The external DTD is not loaded, so parsing needs nothing beyond the file.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    final Document document = factory.newDocumentBuilder().parse(config);
    // getTextContent yields unescaped text, so text escaped twice would show "&amp;" here and
    // fail.
    assertTrue(document.getDocumentElement().getTextContent().contains("a & b < c"));
  }
}
