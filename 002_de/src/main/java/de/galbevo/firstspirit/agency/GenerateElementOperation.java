/*
 * Declares an operation that turns a page reference and language into a string result, with
 * setters for a schedule entry and a base URL.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;

public interface GenerateElementOperation {
    /**
     * The anonymous subclass keeps the generic type argument available at runtime.
     */
    OperationType<GenerateElementOperation> TYPE = new OperationType<GenerateElementOperation>() {};

    void setScheduleEntry(ScheduleEntry scheduleEntry);

    void setBaseUrl(String baseUrl);

    String perform(PageRef element, Language language);
}
