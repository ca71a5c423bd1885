/*
 * Resolves one entity reference to a single char via a static Entities table that is filled once
 * with four entity arrays. Input shorter than three chars, or input whose unescaped form is not
 * exactly one char, is rejected with IllegalArgumentException carrying the input.
 */
package de.galbevo.org.apache.commons.lang;

public class EntityDecoder
{
	private static final Entities ENTITIES;

	static
	{
		Entities tmpEntities = new Entities();
		tmpEntities.addEntities(Entities.BASIC_ARRAY);
		tmpEntities.addEntities(Entities.APOS_ARRAY);
		tmpEntities.addEntities(Entities.ISO8859_1_ARRAY);
		tmpEntities.addEntities(Entities.HTML40_ARRAY);
		ENTITIES = tmpEntities;
	}

	public static char decode(String entName) throws IllegalArgumentException
	{
		if (entName.length() < 3)
		{
			throw new IllegalArgumentException(entName);
		}

		final String replacement = ENTITIES.unescape(entName);

		if (replacement.length() == 1)
		{
			return replacement.charAt(0);
		}
		else
		{
			throw new IllegalArgumentException(entName);
		}
	}
}
