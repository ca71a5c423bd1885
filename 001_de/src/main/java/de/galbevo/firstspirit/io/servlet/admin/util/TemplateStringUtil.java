package de.galbevo.firstspirit.io.servlet.admin.util;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.StringUtil;

/**
 * some String operations for templates
 */

public class TemplateStringUtil {
	
	/**
     * Returns the given description normalized by {@link StringUtil#normalize(String)}.
     *
     * @param string a description to normalize
     * @return the normalized description
     */
    public static String normalize(String string) {
        return StringUtil.normalize(string);
    }
	
    /**
     * This Method shortens Strings to request length
     * @param string The String to be shortened
     * @param length the maximum length of the String
     * @return the possibly shortened String
     */
    public static String maxLength(String string, int length) {
		if (string != null) {
			// Cut to length minus 3 characters so that, with the three dots, the result is exactly
			// length characters; for example, 40 characters with length 35 become 32 characters
			// plus "...". A length below 3 makes substring throw.
			if (string.length() > length) return string.substring(0, length - 3) + "...";
			else return string;
		}
		else return "";
	}
    
	/**
	 * This Method shortens Stringnames of projects to 35 characters
	 * @param project - The project which name is requested to be shortened
	 */
	public static String getProjectName(Project project) {
		// A project name longer than 35 characters becomes its first 32 characters followed by
		// "..."; a null name gives an empty string.
		return maxLength(project.getName(), 35);
	}
	
	/**
	 * This Method shortens String descriptions of projects to 35 characters
	 * @param project - The project which description is requested to be shortened
	 */
	public static String getProjectDescription(Project project) {
		return maxLength(project.getDescription(), 35);
	}
	
	public static String getFromHumanReadableDuration(long start) {
		return StringUtil.getFromHumanReadableDuration(start);
	}
	
	public static String getFromHumanReadableDuration(long start, long stop) {
		return StringUtil.getFromHumanReadableDuration(start, stop);
	}

	public static String getHumanReadableDuration(long duration) {
		return StringUtil.getHumanReadableDuration(duration);
	}

	public static String getHumanReadableSize(long size) {
		// Sizes are formatted with a unit chosen by magnitude, the same as SystemInfo's memory
		// values.
		return StringUtil.getHumanReadableSize(size, de.galbevo.common.StringUtil.SizeUnit.DYNAMIC, true);
	}
}
