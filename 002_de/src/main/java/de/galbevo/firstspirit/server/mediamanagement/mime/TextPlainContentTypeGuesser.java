/*
 * Decides whether short text content is treated as binary, for use as a text handler in the MIME
 * library. Content is encoded with the detected charset and then sorted so each listed byte can be
 * found by binary search. Content over 1024 bytes, or containing any listed byte, is left
 * unchanged. Anything else, including an unsupported encoding, is relabelled
 * application/octet-stream.
 */
package de.galbevo.firstspirit.server.mediamanagement.mime;

import eu.medsea.mimeutil.TextMimeType;
import eu.medsea.mimeutil.handler.TextMimeHandler;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class TextPlainContentTypeGuesser implements TextMimeHandler {
    private static final byte[] SEARCH_BYTES = new byte[]{(byte) 0xfe, (byte) 0x09, (byte) 0x0a, (byte) 0x0c, (byte) 0x0d, (byte) 0x20, (byte) 0x7e};

    @Override
    public boolean handle(final TextMimeType mimeType, final String content) {
        byte[] bytes;

        try {
            bytes = content.getBytes(mimeType.getEncoding());
            // Sorting is needed because Arrays.binarySearch requires a sorted array.
            Arrays.sort(bytes);
            if (bytes.length > 1024) // content too big
                return false;
            boolean matchingByte = false;
            for (final byte searchByte : SEARCH_BYTES) {
                // A non-negative result means the byte is present.
                if (Arrays.binarySearch(bytes, searchByte) > -1) // magic byte
                    matchingByte = true;
            }
            if (matchingByte) {
                // Returning false leaves the type as the library detected it.
                return false;
            }

            // no magic bytes, treat as binary content
            mimeType.setMediaType("application");
            mimeType.setSubType("octet-stream");
            return true;
        } catch (final UnsupportedEncodingException ignore) {
        }

        // An unsupported encoding ends with the same binary relabelling.
        mimeType.setMediaType("application");
        mimeType.setSubType("octet-stream");

        return true;
    }
}
