/*
 * Supplies renderable counterparts for the FsResource constants. Icon fields are redeclared under
 * the same names, hiding the base ones, and carry base64 image data. The colour field carries a
 * hex colour string. Because the base valueOf resolves names against the runtime class, lookups
 * through these ICON and COLOR instances find the subclass fields, which the overriding valueOf
 * methods then cast. These constants hide the ones in FsResource, so FsResourceImpl.ICON and
 * FsResource.ICON are distinct objects. All icon resources are read eagerly when FsIconImpl is
 * instantiated.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.Base64;

import java.io.InputStream;

public interface FsResourceImpl extends FsResource
{
	public static final FsIconImpl ICON = new FsIconImpl();

	public static class FsIconImpl extends FsIcon
	{
		/**
		 * Relative resource names resolve against this class's package, so "resources/new.png" is
		 * looked up under de/galbevo/firstspirit/common/resources on the classpath.
		 */
		public ICONImpl NEW          = read(FsResource.ICON.NEW, "resources/new.png");
		public ICONImpl NEW_COPY     = read(FsResource.ICON.NEW_COPY, "resources/new_copy.png");
		public ICONImpl NEW_SECTION  = read(FsResource.ICON.NEW_SECTION,  "resources/new_section.png");
		public ICONImpl EDIT         = read(FsResource.ICON.EDIT, "resources/edit.png");
		public ICONImpl SAVE         = read(FsResource.ICON.SAVE, "resources/save.png");
		public ICONImpl CLEAR        = read(FsResource.ICON.CLEAR, "resources/clear.png");
		public ICONImpl DELETE       = read(FsResource.ICON.DELETE, "resources/delete.png");
		public ICONImpl SELECT       = read(FsResource.ICON.SELECT, "resources/select.png");
		public ICONImpl REFRESH      = read(FsResource.ICON.REFRESH, "resources/refresh.png");
		/**
		 * This icon gets its base64 data inline instead of from a classpath resource, so it needs
		 * no file.
		 */
		public ICONImpl DRAG_MARKER  = new ICONImpl(FsResource.ICON.DRAG_MARKER, "iVBORw0KGgoAAAANSUhEUgAAABIAAAAWCAYAAADNX8xBAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAAZdEVYdFNvZnR3YXJlAFBhaW50Lk5FVCB2My41LjbQg61aAAABl0lEQVQ4T+2U3SuDURzHd+WeJIWa5KVEy407LZTkZRnFlgsvLW9zgaSWzLTYmLQL5d2sKZo1zNy4tMK45E5RcsWfQF/nd3KenjMutl24curT8z17ft9Pp6fONJr/9fdfYEXXjVT5ccpUBep5JqtiZHLpcqUZArAl8t1eVMnhUY+S1fOsXsfI4SJPhQkCEtGi/a3vjEM5bF3iqGcpSyJ3eScEQkTP+G5EITSyCIF6XhItlHVAoBZRvtk5VQgOuSAQ85LIWWKEIFFE++vtE4XDwXkIqCOJ5ooMEKhFb48viPujuNo65gSHXTiwOLHZOg5nqZF3JJFd2wzBw3kMQasb70+v+Pz4hM9kw4Xbh9jaEbx6C3xmG/b7HJgtbOEdSTRd0IhEHMUGfrjn+D3srBRbDyEyvYoZbRMCvbPYaJvgHUlky2vAbwT6HVxG77y1A7hkp6K8oOuCv8fOsySayq1HukiiyZxapIskmsjWI10kEV26sawapArrtTOqlUvLQgYj//tHuoTJQhLqUV9ZtKG/A7rJyULzXPIFjwULk7SzDZcAAAAASUVORK5CYII=");
		public ICONImpl ACTION       = read(FsResource.ICON.ACTION, "resources/action.png");
		public ICONImpl SEARCH       = read(FsResource.ICON.SEARCH, "resources/search.png");
		public ICONImpl HELP         = read(FsResource.ICON.HELP, "resources/help.png");
		public ICONImpl USERS        = read(FsResource.ICON.USERS, "resources/users.png");
		public ICONImpl MORE         = read(FsResource.ICON.MORE, "resources/more.png");
		public ICONImpl LESS         = read(FsResource.ICON.LESS, "resources/less.png");
		public ICONImpl PLUS         = read(FsResource.ICON.PLUS, "resources/plus.png");
		public ICONImpl MINUS        = read(FsResource.ICON.MINUS, "resources/minus.png");
		public ICONImpl UP           = read(FsResource.ICON.UP, "resources/up.png");
		public ICONImpl DOWN         = read(FsResource.ICON.DOWN, "resources/down.png");
		public ICONImpl LEFT         = read(FsResource.ICON.LEFT, "resources/left.png");
		public ICONImpl LEFT_END     = read(FsResource.ICON.LEFT_END, "resources/left_end.png");
		public ICONImpl RIGHT        = read(FsResource.ICON.RIGHT, "resources/right.png");
		public ICONImpl RIGHT_END    = read(FsResource.ICON.RIGHT_END, "resources/right_end.png");

		@Override
		public ICONImpl valueOf(String key) throws IllegalArgumentException {
			// The cast holds because getField finds this class's redeclared field, which is an
			// ICONImpl, before the hidden base field.
			return (ICONImpl) super.valueOf(key);
		}

		/**
		 * Maps a base constant to its renderable twin through the shared key. For example,
		 * FsResource.ICON.SAVE has key "SAVE" and resolves to the SAVE field here.
		 */
		public ICONImpl valueOf(ICON icon) {
			return valueOf(icon.getKey());
		}

		/**
		 * Never throws. A missing resource, a null byte array or any exception is logged, and an
		 * ICONImpl with null data is returned instead, whose getBase64EncodedIconSrc then yields
		 * null.
		 */
		public static ICONImpl read(ICON icon, String path) {
			try {
				final InputStream stream = FsResourceImpl.class.getResourceAsStream(path);
				if (stream != null) {
					try {
						final byte[] bytes = FileUtilities.inputStreamToByteArray(stream);
						if (bytes != null) {
							final String base64code = Base64.encode(bytes, false);
							return new ICONImpl(icon, base64code);
						} else {
							Logging.logError("Failed to read icon '" + icon.getKey() + "' resource '" + path + "'!",
									FsIconImpl.class);
						}
					} finally {
						// Closing in finally releases the stream on both the success path and the
						// failure path.
						FileUtilities.safeClose(stream);
					}
				} else {
					Logging.logError("Icon '" + icon.getKey() + "' resource '" + path + "' not founed!",
							FsIconImpl.class);
				}
			} catch (Exception e) {
				Logging.logError("Failed to read icon '" + icon.getKey() + "' resource '" + path + "': " + e,
						FsIconImpl.class);
			}
			return new ICONImpl(icon, null);
		}

		public static class ICONImpl extends ICON
		{
			private final String _base64Code;
			private final String _imgType;

			@HideJavaDoc
			public ICONImpl(ICON icon, String base64Code) {
				// Takes the key from toString, which returns the base icon's key.
				this(icon.toString(), base64Code);
			}

			public ICONImpl(String key, String base64Code) {
				// Defaults the image type to png for the data URI.
				this(key, "png", base64Code);
			}

			public ICONImpl(String key, String imgType, String base64Code) {
				super(key);
				_base64Code = base64Code;
				_imgType = imgType;
			}

			/**
			 * Builds a data URI from the type and code. For example, type "png" and code "abc"
			 * give "data:image/png;base64,abc". It returns null when StringUtil.isEmpty reports
			 * the code empty, for example after a failed read.
			 */
			public String getBase64EncodedIconSrc() {
				if (!StringUtil.isEmpty(_base64Code)) {
					return "data:image/" + _imgType + ";base64," + _base64Code;
				}
				return null;
			}
		}
	}

	public static final FsColorImpl COLOR = new FsColorImpl();

	public static class FsColorImpl extends FsColor
	{

		/**
		 * Stores the hex string unchanged, and getHexColor returns it as is.
		 */
		public COLORImpl HIGHLIGHT = new COLORImpl(FsResource.COLOR.HIGHLIGHT, "#961a59");

		@Override
		public COLORImpl valueOf(String key) {
			// The cast holds for the same reason as in FsIconImpl.valueOf: the lookup finds the
			// redeclared HIGHLIGHT field of type COLORImpl.
			return (COLORImpl) super.valueOf(key);
		}

		public static class COLORImpl extends COLOR
		{
			private final String _hexColor;

			@HideJavaDoc
			public COLORImpl(COLOR color, String hexColor) {
				// Takes the key from toString, which returns the base colour's key.
				this(color.toString(), hexColor);
			}

			@HideJavaDoc
			public COLORImpl(String key, String hexColor) {
				super(key);
				_hexColor = hexColor;
			}

			public String getHexColor() {
				return _hexColor;
			}
		}
	}
}
