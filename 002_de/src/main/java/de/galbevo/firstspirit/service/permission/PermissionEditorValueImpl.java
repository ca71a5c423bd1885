/*
 * Holds a single Permissions value for an editor, stored under the key PERMISSIONS. Reading parses
 * the PERMISSIONS element through the user service connection and the form, and writing turns the
 * value back into XML. When no form is set, one is built whose default value is an empty,
 * inherited permission set with the default priority. A JSON string given to assimilate becomes
 * allowed and forbidden group lists per operation on the stored value. Search and reference
 * lookups return empty results.
 */
package de.galbevo.firstspirit.service.permission;

import de.galbevo.common.json.JsonArray;
import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.PermissionEditorValue;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.editor.value.PermissionsImpl;
import de.galbevo.firstspirit.access.search.Match;
import de.galbevo.firstspirit.access.search.Request;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomPermission;
import de.galbevo.firstspirit.client.access.editor.AbstractEditorValue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class PermissionEditorValueImpl extends AbstractEditorValue<Permissions> implements PermissionEditorValue {

	public PermissionEditorValueImpl() {
		// The key matches the element name that parseValue reads from the attributes map.
		setKey("PERMISSIONS");
	}

	@Override
	public Class<Permissions> getValueType() {
		return Permissions.class;
	}

	@Override
	protected boolean providesLanguageDependency() {
		// Permissions are not kept per language; get() below reads the value under SOLE_LANGUAGE.
		return false;
	}

	@Override
	protected Permissions parseValue( Language language, HashMap<String, Element> attributes ) {
		Element element = attributes.get( "PERMISSIONS" );
		// A missing PERMISSIONS element gives null rather than an empty value.
		return ( element == null ) ? null : PermissionsImpl.create( getUserService().getConnection(), element, getForm() );
	}

	@Override
	protected String formatValue( Language language ) {
		Permissions permissions = internalGet( language );
		// Formats to null when no value is set.
		if ( permissions == null ) {
			return null;
		}
		return XmlUtilities.getXML( permissions.get() );
	}

	@Override
	@SuppressWarnings("unchecked")
	public GomPermission getForm() {
		// When no form is assigned, a new GomPermission is built on each call, since none is
		// stored.
		if(super.getForm() != null) {
			return (GomPermission) super.getForm();
		}
		final GomPermission permission = new GomPermission();
		permission.setGomElementTag("CMS_INPUT_PERMISSION");
		// This default value ignores any stored content and always answers with a new empty set
		// from getEmpty.
		permission.setDefaultValue(new PermissionEditorValueImpl() {
			@Override
			public Permissions get(Language language) {
				return getEmpty(language);
			}
		});
		return permission;
	}

	@Override
	protected Permissions adopt( Language language, Permissions permissions ) throws IllegalArgumentException {
		if ( permissions == null ) {
			return null;
		}
		Permissions current = internalGet( language );
		// Adopting the instance already held returns it unchanged; otherwise the content is copied
		// into the current instance, or into a new empty one, so the caller's object itself is not
		// kept.
		if ( current == permissions ) {
			return current;
		}
		return copy( permissions, current );
	}

	@Override
	protected Permissions copy( Permissions from, Permissions to ) {
		if ( from == null ) {
			return null;
		}
		if ( to == null ) {
			// A missing target is created empty, so copying into null still returns a set holding
			// the source's content.
			to = getEmpty(getMappedLanguage( null ));
		}
		to.set( from.get() );
		return to;
	}

	@Override
	protected Permissions getEmpty( Language language ) {
		try {
			final Permissions permissions = PermissionsImpl.create( getUserService().getConnection(), getForm() );
			// A new value starts inherited, with Priority.defaultPriority(), which is ALLOW.
			permissions.setInherited( true );
			permissions.setPriority( Priority.defaultPriority() );
			return permissions;
		} catch ( Exception e ) {
			// Any failure while creating the set is wrapped in an IllegalStateException.
			throw new IllegalStateException( "Unable to parse XML: " + e.getMessage(), e );
		}
	}

	private Permissions get() {
		// Fails at once when no value is stored, and attaches the current connection before
		// returning it.
		final Permissions permissions = get( SOLE_LANGUAGE );
		if (permissions == null) {
			throw new IllegalStateException("permission value is null!");
		}
		permissions.setConnection( getUserService().getConnection() );
		return permissions;
	}

	/**
	 * Searching within this value is not supported; always returns an empty list.
	 */
	@Override
	public List<? extends Match> getMatches( Language language, Request request ) {
		return new ArrayList<Match>();
	}

	@Override
	public void assimilate(Language language, Object object) throws IllegalArgumentException, InvalidValueException
	{
		// Only strings are read as JSON; any other object goes to the superclass.
		if (object instanceof String) {
			String value = (String)object;

			System.out.println("V A L U E : " + value);
			try {
				final Permissions permissionsObject = get();

				// Expects isDefined (1 means defined), an operations array of URL-encoded names,
				// and for every other key a URL-encoded group path mapped to an array of numbers,
				// one per operation.
				JsonObject jsonObject = new JsonObject(value);
				boolean defined = jsonObject.getInt( "isDefined" ) == 1;
				// An isDefined other than 1 marks the set inherited and leaves its allowed and
				// forbidden lists untouched.
				permissionsObject.setInherited( !defined );
				if ( defined ) {
					JsonArray operations = jsonObject.getJSONArray("operations");
					HashMap<String, List<String>[]> selectedPermissions = new HashMap<String, List<String>[]>();
					for(int i = 0; i < operations.length(); i++){
						String operation = URLDecoder.decode(operations.getString(i), "UTF-8");
						// Index 0 collects allowed group paths and index 1 forbidden ones.
						List<String>[] selectedPermissionsList = new List[2];
						selectedPermissionsList[0] = new ArrayList<String>();
						selectedPermissionsList[1] = new ArrayList<String>();
						selectedPermissions.put(operation, selectedPermissionsList);
					}

					//alle jsobobjekte durchgehen
					Iterator jsonKeysIterator=jsonObject.keys();
					while(jsonKeysIterator.hasNext()){
						String jsonKey=(String) jsonKeysIterator.next();
						if(!"isDefined".equals(jsonKey) && !"operations".equals(jsonKey)){
							Object jsonValue=jsonObject.get(jsonKey);
							if(jsonValue instanceof JsonArray){
								//put Permission into map
								JsonArray jsonArray = (JsonArray) jsonValue;
								for(int i = 0; i < jsonArray.length(); i++){
									// Entry i of a group's array belongs to operation i, so
									// {"operations":["read"],"isDefined":1,"g":[2]} adds g to the
									// forbidden list of read.
									String operation = URLDecoder.decode(operations.getString(i), "UTF-8");
									String groupPath = URLDecoder.decode(jsonKey, "UTF-8");
									List<String>[] selectedPermissionList = selectedPermissions.get(operation);
									// 1 means allowed and 2 forbidden; any other number leaves the
									// group out for that operation.
									switch(jsonArray.getInt(i)){
										case 1:
											selectedPermissionList[0].add(groupPath);
											break;
										case 2:
											selectedPermissionList[1].add(groupPath);
											break;
									}
								}
							}
						}
					}
					//set collected and sorted permissions
					for(int i = 0; i < operations.length(); i++){
						// Every listed operation gets both lists set, even when they are empty.
						String operation = URLDecoder.decode(operations.getString(i), "UTF-8");
						List<String>[] selectedPermissionList = selectedPermissions.get(operation);
						permissionsObject.setAllowed(operation, selectedPermissionList[0]);
						permissionsObject.setForbidden(operation, selectedPermissionList[1]);
					}
				}

			} catch ( JsonException e ) {
				// JSON errors surface as IllegalArgumentException.
				throw new IllegalArgumentException( "JSONException: " + e );
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		} else {
			super.assimilate(language, object);
		}
	}

	/**
	 * Returns the value as XML. It is advised to use the typed
	 * {@link #get(de.galbevo.firstspirit.access.Language)} method instead.
	 *
	 * @param language language to get value for
	 * @return the value as XML
	 */
	@Override
	@Deprecated
	public Object getValue(final Language language) {
		return XmlUtilities.getXML(get().get());
	}

	@Override
	public List<Reference> findReferences() {
		// Permission values report no references.
		return Reference.EMPTY_REFERENCE_LIST;
	}

	@Override
	protected List<Reference> findReferences(final Permissions element, final Language language) {
		return Reference.EMPTY_REFERENCE_LIST;
	}
}
