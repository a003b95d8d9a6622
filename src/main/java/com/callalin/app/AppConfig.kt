/*
 * Holds the portal's fixed home URL, allowed host and intent extra key, and screens an incoming
 * link so that only bare paths, or http and https links on the allowed host or its subdomains,
 * come back usable.
 */
package com.callalin.app

import android.net.Uri
import java.util.Locale

object AppConfig {
    const val HOME_URL = "https://portal.example/"
    const val ALLOWED_HOST = "portal.example"
    const val EXTRA_DEEP_LINK_URL = "com.callalin.app.EXTRA_DEEP_LINK_URL"

    fun resolveDeepLink(rawUrl: String?): String? {
        if (rawUrl.isNullOrBlank()) return null
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)

        // No scheme and no host: treat as a path on the home site
        if (scheme == null && host.isNullOrBlank()) {
            // A raw "news/1" becomes the home URL plus "/news/1"; trimEnd keeps the joined result
            // to a single slash.
            val path = if (rawUrl.startsWith("/")) rawUrl else "/$rawUrl"
            return HOME_URL.trimEnd('/') + path
        }

        // The dot in the suffix check lets m.portal.example pass but rejects a host that only ends
        // in the same letters; other schemes and hosts give null.
        return if ((scheme == "https" || scheme == "http") && host != null &&
            (host == ALLOWED_HOST || host.endsWith(".$ALLOWED_HOST"))
        ) {
            rawUrl
        } else {
            null
        }
    }
}
