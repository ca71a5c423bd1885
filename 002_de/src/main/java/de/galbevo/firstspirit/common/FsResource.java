/*
 * Defines named icon and colour constants that carry only a string key, held as public fields of
 * FsIcon and FsColor and reached through the shared ICON and COLOR instances. Lookups use
 * reflection on the holder's runtime class, so a subclass that redeclares a field with the same
 * name has its own field returned. Field names must therefore equal the keys they hold. Two
 * constants are equal when they are of the same kind and share a key.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.HideJavaDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public interface FsResource
{

	public static final FsResource.FsIcon ICON = new FsResource.FsIcon();

	public static class FsIcon
	{
		/**
		 * Each field name equals its key, which valueOf depends on. A new icon needs a public
		 * field named exactly like its upper-case key.
		 */
		public ICON NEW          = new ICON("NEW");
		public ICON NEW_COPY     = new ICON("NEW_COPY");
		public ICON NEW_SECTION  = new ICON("NEW_SECTION");
		public ICON EDIT         = new ICON("EDIT");
		public ICON SAVE         = new ICON("SAVE");
		public ICON CLEAR        = new ICON("CLEAR");
		public ICON DELETE       = new ICON("DELETE");
		public ICON SELECT       = new ICON("SELECT");
		public ICON REFRESH      = new ICON("REFRESH");
		public ICON DRAG_MARKER  = new ICON("DRAG_MARKER");
		public ICON ACTION       = new ICON("ACTION");
		public ICON SEARCH       = new ICON("SEARCH");
		public ICON HELP         = new ICON("HELP");
		public ICON USERS        = new ICON("USERS");
		public ICON MORE         = new ICON("MORE");
		public ICON LESS         = new ICON("LESS");
		public ICON PLUS         = new ICON("PLUS");
		public ICON MINUS        = new ICON("MINUS");
		public ICON UP           = new ICON("UP");
		public ICON DOWN         = new ICON("DOWN");
		public ICON LEFT         = new ICON("LEFT");
		public ICON LEFT_END     = new ICON("LEFT_END");
		public ICON RIGHT        = new ICON("RIGHT");
		public ICON RIGHT_END    = new ICON("RIGHT_END");

		@HideJavaDoc
		public ICON valueOf(String key) throws IllegalArgumentException {
			try {
				// Upper-casing with Locale.ENGLISH keeps lookups independent of the default
				// locale, so "left_end" resolves to the LEFT_END field. A null key throws
				// NullPointerException here, which neither catch block handles.
				final java.lang.reflect.Field field = this.getClass().getField(key.toUpperCase(Locale.ENGLISH));
				return (ICON) field.get(this);
			}
			catch (NoSuchFieldException e) {
				throw new IllegalArgumentException("no ICON found with key '" + key + '\'');
			}
			catch (IllegalAccessException e) {
				throw new IllegalArgumentException("no ICON found with key '" + key + '\'');
			}
		}

		@HideJavaDoc
		public List<ICON> values() {
			final List<ICON> result = new ArrayList<ICON>();
			// getDeclaredFields sees only fields declared by the runtime class, not inherited
			// ones, so on a subclass this lists that subclass's own icons. The order is whatever
			// the JVM reports, which the JDK does not specify.
			final java.lang.reflect.Field[] declaredFields = this.getClass().getDeclaredFields();
			try {
				for (final java.lang.reflect.Field declaredField : declaredFields) {
					// Skips any field whose type is not ICON or a subclass of it, so other fields
					// may be added to the holder without appearing here.
					if (ICON.class.isAssignableFrom(declaredField.getType())) {
						result.add((ICON) declaredField.get(this));
					}
				}
			}
			catch (IllegalAccessException e) {
				throw new IllegalStateException("error evaluating values of FsResource.ICON");
			}

			return result;
		}

		/**
		 * simple key-based representation of an icon
		 */
		public static class ICON
		{
			private final String _key;

			@HideJavaDoc
			public ICON(String key) {
				_key = key;
			}

			@Override
			@HideJavaDoc
			public String toString() {
				return _key;
			}

			@Override
			@HideJavaDoc
			public boolean equals(Object o) {
				// Equality depends only on the key, so a plain ICON and a subclass instance with
				// the same key compare equal in both directions.
				return o == this || o instanceof ICON && _key.equals(((ICON)o)._key);
			}

			@Override
			@HideJavaDoc
			public int hashCode() {
				// Depends on _key alone, matching equals.
				return 13 * _key.hashCode();
			}

			@HideJavaDoc
			protected String getKey() {
				return _key;
			}
		}

	}

	public static final FsResource.FsColor COLOR = new FsResource.FsColor();

	public static class FsColor
	{
		public COLOR HIGHLIGHT = new COLOR("HIGHLIGHT");

		@HideJavaDoc
		public COLOR valueOf(String key)
		{
			try {
				// Uses the same reflective, locale-independent lookup as FsIcon.valueOf. An
				// unknown key becomes an IllegalArgumentException.
				final java.lang.reflect.Field field = this.getClass().getField(key.toUpperCase(Locale.ENGLISH));
				return (COLOR) field.get(this);
			}
			catch (NoSuchFieldException e) {
				throw new IllegalArgumentException("no COLOR found with key '" + key + '\'');
			}
			catch (IllegalAccessException e) {
				throw new IllegalArgumentException("no COLOR found with key '" + key + '\'');
			}
		}

		public static class COLOR
		{
			private final String _key;
			@HideJavaDoc
			public COLOR(String key) {
				_key = key;
			}

			@Override
			@HideJavaDoc
			public String toString() {
				return _key;
			}

			@Override
			@HideJavaDoc
			public boolean equals(Object o) {
				return o == this
						|| o instanceof COLOR && _key.equals(((COLOR) o)._key);
			}

			@Override
			@HideJavaDoc
			public int hashCode() {
				return 17 * _key.hashCode();
			}
		}
	}
}
