/*
 * Derives a stable account key. The server address is reduced to host, non-default port and path,
 * then joined by a newline with the username. The result is hashed with SHA-256 into 64 lowercase
 * hex characters.
 */
package com.quanotec.flix;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

public final class AccountIdentity {

    public static String key(String host, String username) {
        // If the text fails to parse or has no host part, such as a bare name without a scheme,
        // the trimmed text is hashed as it stands.
        String normalized = host == null ? "" : host.trim();
        try {
            URI uri = new URI(normalized);
            if (uri.getHost() != null) {
                int port = uri.getPort();
                String path = uri.getPath() == null ? "" : uri.getPath();
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                normalized = uri.getHost().toLowerCase(Locale.ROOT)
                        + (port < 0 || port == 80 || port == 443 ? "" : ":" + port)
                        + path;
            }
        } catch (Exception ignored) {
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(
                    (normalized + "\n" + (username == null ? "" : username)).getBytes("UTF-8"))) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (Exception error) {
            // Failures here are wrapped unchecked, so callers never see a checked exception.
            throw new IllegalStateException(error);
        }
    }
}
