/*
 * Checks that parsePlaylistLink reads the host, username and password from get.php playlist links,
 * and gives null when a credential is missing or empty or the scheme is not http or https.
 */
package de.mireria.iptvplayer.data.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistLinkTest {
    @Test
    fun readsHostUserAndPasswordFromGetPhpLink() {
        assertEquals(
            PlaylistCredentials("http://anbieter.tld:8080", "max", "geheim"),
            parsePlaylistLink(" http://anbieter.tld:8080/get.php?username=max&password=geheim&type=m3u_plus "),
        )
        // The scheme comes back in lower case: "HTTPS" turns into "https".
        assertEquals("https://anbieter.tld", parsePlaylistLink("HTTPS://anbieter.tld/get.php?username=a&password=b")?.host)
    }

    @Test
    fun linkWithoutCredentialsGivesNull() {
        assertNull(parsePlaylistLink("http://anbieter.tld:8080/get.php"))
        // An empty password counts the same as a missing one.
        assertNull(parsePlaylistLink("http://anbieter.tld:8080/get.php?username=max&password="))
        assertNull(parsePlaylistLink("ftp://anbieter.tld/get.php?username=a&password=b"))
    }
}
