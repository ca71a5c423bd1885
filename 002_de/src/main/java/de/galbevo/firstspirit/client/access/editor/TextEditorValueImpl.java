/*
 * Text editor value that, when the form's display mode is hash, stores an SHA digest instead of
 * the entered text. Hashing happens when a value is adopted, and a value that already starts with
 * the {SHA} marker is stored unchanged, so stored hashes are not hashed twice.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.TextEditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.access.store.templatestore.gom.TextDisplayMode;

import java.security.MessageDigest;

public class TextEditorValueImpl extends AbstractTextEditorValue<GomText> implements TextEditorValue {

    public static final String HASH_ALGORITHM = "SHA";
    public static final String HASH_MARKER = "{SHA}";

    @Override
    protected String adopt(final Language language, final String value) throws IllegalArgumentException {
        final boolean hashMode = getFormNotNull().displayMode() == TextDisplayMode.HASH;
        // Null values, non-hash modes and values already carrying the marker pass through, e.g.
        // "{SHA}abc" is kept as given.
        if (value == null || !hashMode || value.startsWith(HASH_MARKER)) {
            return value;
        }
        return hashPassword(value);
    }

    private static String hashPassword(final String clearPass) {
        // Empty input stays as it is and is not digested.
        if (StringUtil.isEmpty(clearPass)) {
            return clearPass;
        }

        try {
            final MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
            final byte[] data = clearPass.getBytes("ASCII");
            final byte[] passwordHash = md.digest(data);
            // The result is the marker followed by the base64 text of the digest bytes.
            return "{SHA}" + CryptoUtilities.base64Encode(passwordHash);
        } catch (final Exception ex) {
            Logging.logError("Error computing hash:" + ex, ex, TextEditorValueImpl.class);
            return "";
        }
    }
}
