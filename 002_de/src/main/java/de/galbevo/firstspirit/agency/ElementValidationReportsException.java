/*
 * Runtime exception that holds the validation reports of elements that failed in an element
 * operation. It sets a fixed error code, and its message names the first element and a shortened
 * text of that element's report.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.store.access.ElementValidationReportImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This exception will be thrown if one element of an element array parameter
 * of an element operation contains validation errors.
 *
 */
public class ElementValidationReportsException extends AccessRuntimeException
{
  private final static long serialVersionUID = 1L;
  /**
   * Copied into a HashSet, so reports that are equal collapse into one and the caller's order is
   * not kept.
   */
  private final Set<ElementValidationReport> _elementReports;

  /**
   * Constructor.
   *
   * @param validationResults the validation results
   */
  @HideJavaDoc
  public ElementValidationReportsException(Collection<ElementValidationReportImpl> validationResults)
  {
    super(initMsg(validationResults));
    setErrorCode("fs-resource.fs.client.action.Action_OpenIssues");
    _elementReports = new HashSet<ElementValidationReport>(validationResults);
  }

  public Set<ElementValidationReport> getElementReports()
  {
    return _elementReports;
  }

  /**
   * Example: three reports give "ValidationError[errorCount=3, first element=…, msg={…}]". The
   * collection must not be empty, because iterator().next() would throw.
   */
  private static String initMsg(Collection<ElementValidationReportImpl> validationResults) {
    final int errorCount = validationResults.size();
    final StringBuilder buf = new StringBuilder();
    buf.append("ValidationError[");
    if (errorCount > 1) buf.append("errorCount=").append(errorCount).append(", first ");
    final ElementValidationReportImpl report = validationResults.iterator().next();
    buf.append("element=").append(report.getElementIdentifier());
    // The SAVE report is used if there is one, otherwise RELEASE; if both are null, the msg part
    // is left out.
    MultiFormValidationReport mfvr = report.getReport(ValidationAgent.ValidationScope.SAVE);
    if (mfvr == null) {
      mfvr = report.getReport(ValidationAgent.ValidationScope.RELEASE);
    }
    if (mfvr != null) {
      buf.append(", msg={");
      final String msg = mfvr.toString();
      // Texts longer than 120 characters are cut to 120 characters and "..." is added.
      if (msg != null && msg.length() > 120)
        buf.append(msg.substring(0, 120)).append("...");
      else
        buf.append(msg);
      buf.append('}');
    }
    buf.append(']');
    return buf.toString();
  }

}
