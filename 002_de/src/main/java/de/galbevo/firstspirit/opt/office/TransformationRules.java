package de.galbevo.firstspirit.opt.office;

import de.galbevo.common.HideJavaDoc;

import java.io.Serializable;

import org.w3c.dom.Document;

/**
 * Transformation-rules for converting office-documents.
 */
public interface TransformationRules extends Serializable {

  /**
   * The start tag for the xml.
   */
  @HideJavaDoc
  String RULES_START_TAG = "<ImportRuleSets>";
  /**
   * The end tag for the xml.
   */
  @HideJavaDoc
  String RULES_END_TAG = "</ImportRuleSets>";

  /**
   * Creates the XML-representation of the ruleset-document from an internal java-object-representation.
   *
   * @return The ruleset as a XML-String in the correct format.
   */
  String loadXmlFromDoc();

  /**
   * Assigns an internal java-object-representation of the ruleset-document.
   * Further modifcations on the ruleset should be done on this object.
   *
   * @param rulesetDocument the ruleset as a document in a tree-structure
   */
  void setRulesetDocument(Document rulesetDocument);

  /**
   * Returns an internal java-object-representation of the ruleset-document.
   * Further modifcations on the ruleset should be done on this object.
   *
   * @return the ruleset as a document in a tree-structure
   */
  Document getRulesetDocument();

  /**
   * Returns the XML-representation of the ruleset-document.
   *
   * @return the ruleset as a raw-String in the original XML-format.
   */
  String getRulesetXml();

  /**
   * Checks if the stored TransformationRules-XML is well formed.
   * <p>
   * The check fails, if:
   * <ul>
   * <li>{@link #setRulesetDocument(Document)} was not called before a call to {@link #loadXmlFromDoc()}
   * <li>XML had been set to an invalid format by setting a document-object via {@link #setRulesetDocument(Document)}
   * </ul>
   *
   * @return true, if the TransformationRules-XML is well formed, otherwise false
   */
  boolean isWellFormed();

  /**
   * Sets the current version of transformation-rules.
   */
  void setVersion(long version);

  /**
   * Gets the currently set version of transformation-rules.
   *
   * @return the currently set version of transformation-rules
   */
  long getVersion();

  /**
   * Sets the external link configuration parameters, which is used on conversion from draw-element-tags to external internal-links.
   *
   * @param externalLinkConfig The external link configuration as a byte-encoded stream with JSON-format
   */
  void setLinkConfigExternal(String externalLinkConfig);

  /**
   * Gets the currently set external link configuration parameters stream.
   *
   * @return the currently set external link configuration parameters as a byte-encoded stream
   */
  String getLinkConfigExternal();

  /**
   * Sets the internal link configuration parameters, which is used on conversion from draw-element-tags to internal-links.
   *
   * @param internalLinkConfig The internal link configuration as a byte-encoded stream with JSON-format
   */
  void setLinkConfigInternal(String internalLinkConfig);

  /**
   * Gets the currently set internal link configuration parameters stream.
   *
   * @return the currently set internal link configuration parameters as a byte-encoded stream
   */
  String getLinkConfigInternal();
}
