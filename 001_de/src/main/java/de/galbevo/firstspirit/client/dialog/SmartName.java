package de.galbevo.firstspirit.client.dialog;

/**
 * Helper class to sort contact lists by SurName, FirstName
 */
public class SmartName implements Comparable<SmartName> {
	private final String _surname;
	private final String _firstName;

	public SmartName(String realName) {
		if (realName != null) {
			// The last space splits the name, so "Anna Maria Schmidt" gives firstPart "Anna Maria"
			// and secondPart "Schmidt".
			int spaceIndex = realName.lastIndexOf(' ');
			String secondPart;
			String firstPart;
			if (spaceIndex != -1) {
				// last space gives a good hint what belongs to Surname or firstname
				secondPart = realName.substring(spaceIndex + 1);
				firstPart = realName.substring(0, spaceIndex);
			} else {
				int commaPos = realName.indexOf(',');
				secondPart = realName.substring(commaPos + 1);
				firstPart = (commaPos != -1) ? realName.substring(0, commaPos) : "";
			}

			// Each part is cut at its first comma, so a trailing comma is dropped.
			int kommaIndex = firstPart.indexOf(',');
			if (kommaIndex != -1) {
				firstPart = firstPart.substring(0, kommaIndex);
			}
			kommaIndex = secondPart.indexOf(',');
			if (kommaIndex != -1) {
				secondPart = secondPart.substring(0, kommaIndex);
			}

			// if we may have the comma format then check that
			kommaIndex = realName.indexOf(',');

			// A comma anywhere marks "Surname, First" order: "Schmidt, Anna" gives surname
			// "Schmidt" and first name "Anna".
			_surname = ((kommaIndex != -1) ? firstPart : secondPart);
			_firstName = ((kommaIndex != -1) ? secondPart : firstPart);
		} else {
			// A null name becomes empty strings, so compareTo never sees null and such entries
			// sort first.
			_surname = "";
			_firstName = "";
		}
	}

	public String getSurname() {
		return _surname;
	}

	public String getFirstName() {
		return _firstName;
	}

	// Comparable
	public int compareTo(SmartName name) {
		// Uses String.compareTo, which is case-sensitive, so uppercase names sort before lowercase
		// ones.
		int surnameComparison = getSurname().compareTo(name.getSurname());
		if (surnameComparison == 0) {
			return getFirstName().compareTo(name.getFirstName());
		} else {
			return surnameComparison;
		}
	}
}
