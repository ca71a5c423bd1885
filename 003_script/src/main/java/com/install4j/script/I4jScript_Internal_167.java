/*
 * Checks a downloaded update file against the expected SHA-256 hash held in the sha256 variable.
 * The file named by updaterDownloadFile is streamed through a MessageDigest, and the Base64 form
 * of the digest is compared with the expected string. It returns false when no hash is set, when
 * the file variable is missing, when the file cannot be read or when hashing fails. Any other
 * throwable is rethrown unchanged through rethrow$.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.Base64;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class I4jScript_Internal_167 extends Script {
    private static final long serialVersionUID = 1L;
    
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        try {
            String expectedSHA = (String) context.getVariable("sha256");
            // With no expected hash there is nothing to compare against, so control falls through
            // to the final return of false.
            if (expectedSHA != null) {
                String updateFile = (String) context.getVariable("updaterDownloadFile");
                if (updateFile == null) {
                    Util.logError(null, "Update file not found");
                    return false;
                }
                Path p = Paths.get(updateFile);
                // These checks run first so that a missing or unreadable file is logged with its
                // path instead of surfacing later as an IOException.
                if (!Files.exists(p) || !Files.isReadable(p)) {
                    Util.logError(null, "Update file not accessible at "+p.toString());
                    return false;
                }
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    try (InputStream is = Files.newInputStream(p)) {
                        // The file is read in 4096-byte chunks, so a large download need not fit
                        // in memory. Only the first read bytes of each chunk go into the digest.
                        byte[] buf = new byte[4096];
                        int read;
                        while ((read = is.read(buf)) != -1) {
                            md.update(buf, 0, read);
                        }
                    }
                    byte[] digest = md.digest();
                    String sha = Base64.encode(digest);
                    // The comparison is exact and case-sensitive. The expected value must
                    // therefore be the Base64 text of the 32-byte digest; a hex string never
                    // matches.
                    return expectedSHA.equals(sha);
                } catch (IOException | NoSuchAlgorithmException e) {
                    Util.log(new IllegalStateException("Unexpected error while verifying update file", e));
                    return false;
                }
            }
        } catch (Throwable e) {
            // Any throwable, checked or not, leaves through rethrow$ unchanged, without being
            // wrapped.
            throw rethrow$(e);
        }
        return false;
    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval(((InstallerContext)(args[0])), ((InstallAction)(args[1]))));
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
