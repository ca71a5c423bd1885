package de.galbevo.firstspirit.launcher.config;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.logging.Logging;

import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The launcher reads a configuration file handed to it only when its XML signature holds.
 */
public class ConfigurationTest {

    private static final String CONFIG = "<application>"
            + "<type>System.SiteArchitectApplicationPlugin</type>"
            + "<source-url>http://fs.example.com:8000/fs5/</source-url>"
            + "<description><name>SiteArchitect</name><user>Admin</user><project>Mithras</project></description>"
            + "<parameter><class>de.galbevo.firstspirit.client.Start</class><arguments><argument>-Dmode=1</argument></arguments></parameter>"
            + "<connection><url>http://fs.example.com:8000</url><host>fs.example.com</host><port>8000</port></connection>"
            + "<plugins><primary><plugin><type>System.SiteArchitectApplicationPlugin</type><label>SiteArchitect</label>"
            + "<icon-white><data>iVBORw0K</data></icon-white></plugin></primary></plugins>"
            + "<resources><jar><crc>4711</crc><size>2048</size><url>http://fs.example.com:8000/fs5/client.jar</url></jar></resources>"
            + "</application>";

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    @BeforeClass
    public static void initializeLogging() throws Exception {
        final PrintStream err = System.err;
        Logging.initialize(new LauncherContext(TEMP.newFolder("home").toPath()), new Logging.LoggingConfiguration() {
            @Override
            public void preProcess(Logging logging) {
            }

            @Override
            public void setupHandlers(Logging logging) {
            }
        });
        System.setErr(err);
    }

    @Test
    public void signedConfigurationIsParsed() throws Exception {
        final Configuration configuration = Configuration.parseAndVerify(write(sign(CONFIG)));

        assertNotNull(configuration);
        assertEquals("SiteArchitect", configuration.getTitle());
        assertEquals("fs.example.com:8000", configuration.getServerName());
        assertEquals(Collections.singletonList("-Dmode=1"), configuration.getArguments());
        assertEquals(4711, configuration.getJar().getCrc());
        assertEquals(2048, configuration.getJar().getSize());
        assertTrue(configuration.isPrimaryPlugin());
        assertEquals(6, configuration.getPrimaryPlugins().get(0).getIconDarkBackground().getBytes().length);
    }

    @Test
    public void changedConfigurationIsRejected() throws Exception {
        final String signed = sign(CONFIG);

        assertNull(Configuration.parseAndVerify(write(signed.replace("fs.example.com", "evil.example.com"))));
    }

    @Test
    public void unsignedConfigurationIsRejected() throws Exception {
        assertNull(Configuration.parseAndVerify(write(CONFIG)));
    }

    private static Path write(String xml) throws Exception {
        final Path file = TEMP.newFile().toPath();
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Signs the document as a server does: enveloped signature with the public key in its key info. */
    private static String sign(String xml) throws Exception {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        final Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();

        final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        final Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        final SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        final KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newKeyValue(keyPair.getPublic()))))
                .sign(new DOMSignContext(keyPair.getPrivate(), document.getDocumentElement()));

        final StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
