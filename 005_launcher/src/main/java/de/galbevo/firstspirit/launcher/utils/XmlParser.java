package de.galbevo.firstspirit.launcher.utils;

import java.io.IOException;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses configuration files and checks their enveloped XML signature.
 */
public class XmlParser {

  @NotNull
  public static Document parseXml(@NotNull final String xml) throws ParserConfigurationException, IOException, SAXException {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespaces are needed to find and check the signature element.
    factory.setNamespaceAware(true);
    // External entities and DTDs are not loaded, so parsing reads nothing but the given text.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Checks the document's XML signature against the public key given in the signature's key info
   * (a key value or an X.509 certificate).
   *
   * @return true if the document holds a signature and it is valid, false otherwise.
   */
  public static boolean verifyXmlSignature(@NotNull final Document document) throws MarshalException, XMLSignatureException {
    final NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    if (signatures.getLength() == 0) {
      return false;
    }
    final DOMValidateContext validateContext = new DOMValidateContext(new KeyInfoKeySelector(), signatures.item(0));
    final XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext);
    return signature.validate(validateContext);
  }

  /**
   * Takes the first public key in the key info whose algorithm fits the signature method.
   */
  private static class KeyInfoKeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(final KeyInfo keyInfo, final Purpose purpose, final AlgorithmMethod method,
                                    final XMLCryptoContext context) throws KeySelectorException {
      if (keyInfo == null) {
        throw new KeySelectorException("Signature holds no key info");
      }
      for (final Object info : keyInfo.getContent()) {
        PublicKey key = null;
        if (info instanceof KeyValue) {
          try {
            key = ((KeyValue) info).getPublicKey();
          } catch (final KeyException e) {
            throw new KeySelectorException(e);
          }
        } else if (info instanceof X509Data) {
          for (final Object data : (List<?>) ((X509Data) info).getContent()) {
            if (data instanceof X509Certificate) {
              key = ((X509Certificate) data).getPublicKey();
            }
          }
        }
        if (key != null && fits(key, (SignatureMethod) method)) {
          final Key selected = key;
          return () -> selected;
        }
      }
      throw new KeySelectorException("No suitable key found in key info");
    }

    private static boolean fits(@NotNull final PublicKey key, @NotNull final SignatureMethod method) {
      final String uri = method.getAlgorithm().toLowerCase();
      final String algorithm = key.getAlgorithm();
      return "RSA".equalsIgnoreCase(algorithm) && uri.contains("rsa")
             || "DSA".equalsIgnoreCase(algorithm) && uri.contains("dsa") && !uri.contains("ecdsa")
             || "EC".equalsIgnoreCase(algorithm) && uri.contains("ecdsa");
    }
  }
}
