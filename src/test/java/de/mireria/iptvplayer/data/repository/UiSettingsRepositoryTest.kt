package de.mireria.iptvplayer.data.repository

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiSettingsRepositoryTest {
    private val repo = UiSettingsRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun defaultsFastZapOffAndOnlyFirstExtraListOn() = runBlocking {
        assertFalse(repo.fastZap.first())
        assertTrue(repo.extraFavoritesListEnabled(0).first())
        assertFalse(repo.extraFavoritesListEnabled(1).first())
        repo.setExtraFavoritesListEnabled(0, false)
        assertFalse(repo.extraFavoritesListEnabled(0).first())
    }

    @Test
    fun parentalPinAndRecoveryCode() = runBlocking {
        assertFalse(repo.matchesParentalPin("1234"))
        repo.setParentalPin("1234", "ABCD2345")
        assertTrue(repo.matchesParentalPin("1234"))
        assertFalse(repo.matchesParentalPin("4321"))
        assertTrue(repo.matchesRecoveryCode(" abcd2345 "))
        assertFalse(repo.matchesRecoveryCode("ABCD2346"))
        repo.clearParentalPin()
        assertFalse(repo.matchesParentalPin("1234"))
        assertFalse(repo.matchesRecoveryCode("ABCD2345"))
        assertEquals(null, repo.parentalPinHash.first())
    }
}
