/*
 * Decides which wizard properties are visible, after the base panel's own check, from four Boolean
 * flags in the data holder: "language-independent", "doLanguage", "alsMedien" and "doResolution".
 * Each flag is unboxed without a null check, so all four must be set before properties are shown.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.firstspirit.client.wizard.PropertiesPanel;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.client.wizard.WizardProperty;

public class ImportWizardPropertiesPanel extends PropertiesPanel 
{

	public ImportWizardPropertiesPanel (WizardDataHolder dataHolder) 
	{
		super(dataHolder);
	}

	public boolean showProperty (WizardProperty prop) 
	{
		// Basis zur Anzeige
		if (!super.showProperty(prop))
			return false;
		String property = prop.getName ();
		// Sprache unabhängig
		boolean independent = ((Boolean)getDataHolder().getProperty("language-independent")).booleanValue();
		// bei sprachunabhängig doLanguage, language-mapping und import-language ausblenden
		if (independent && (property.equals("doLanguage") || property.equals("language-mapping") || property.equals("import-language")))
			return false;
		
		// For language-dependent imports, doLanguage chooses between a per-language mapping, which
		// hides import-language, and a single import language, which hides language-mapping.
		if (!independent)
		{
			boolean doLanguage = ((Boolean)getDataHolder().getProperty("doLanguage")).booleanValue();
			if (doLanguage)//doLanguage selektiert
			{
				//import-language ausblenden
				if (property.equals("import-language"))
					return false;
			}
			else
			{
				// language-mapping ausblenden
				if (property.equals("language-mapping"))
					return false;
			}
		}
		// Resolution
		boolean asMedia = ((Boolean)getDataHolder().getProperty("alsMedien")).booleanValue();
		// Only media imports show resolution settings; doResolution then chooses between
		// resolution-mapping and import-resolution in the same way as the language settings.
		if (asMedia)
		{
			boolean dores =((Boolean)getDataHolder().getProperty("doResolution")).booleanValue();
			if (dores)//resolution selektiert
			{
				//import-resolution ausblenden
				if (property.equals("import-resolution"))
					return false;
			}
			else
			{
				// resolution-mapping ausblenden
				if (property.equals("resolution-mapping"))
					return false;
			}
		}
		else
		{
			if (property.equals("import-resolution"))
				return false;
			if (property.equals("resolution-mapping"))
				return false;
			if (property.equals("doResolution"))
				return false;			
		}
		// Any property not hidden by the rules above is shown.
		return true;
	}
}
