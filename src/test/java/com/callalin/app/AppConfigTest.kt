/*
 * Checks AppConfig.resolveDeepLink across three outcomes: paths with or without a leading slash
 * become URLs on the home site, URLs on the allowed host or its subdomains come back unchanged,
 * and any other input gives null.
 */
package com.callalin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun bareOrRelativePathOpensOnHomeSite() {
        assertEquals("https://portal.example/orders/7", AppConfig.resolveDeepLink("/orders/7"))
        assertEquals("https://portal.example/orders/7", AppConfig.resolveDeepLink("orders/7"))
    }

    @Test
    fun urlOnAllowedHostOrSubdomainComesBackAsGiven() {
        assertEquals("https://portal.example/a?b=1", AppConfig.resolveDeepLink("https://portal.example/a?b=1"))
        // Scheme and host match without regard to case, and the URL is returned in its original
        // case rather than lowered.
        assertEquals("HTTP://M.Portal.Example/a", AppConfig.resolveDeepLink("HTTP://M.Portal.Example/a"))
    }

    @Test
    fun otherHostSchemeOrBlankGivesNull() {
        // Hosts that merely start with or contain the allowed name, other schemes, script URLs,
        // blank text and null must all give null.
        listOf(
            "https://evilportal.example/", "https://portal.example.evil.test/", "https://other.example/",
            "ftp://portal.example/", "javascript:alert(1)", "", "  ", null
        ).forEach { assertNull(it, AppConfig.resolveDeepLink(it)) }
    }
}
