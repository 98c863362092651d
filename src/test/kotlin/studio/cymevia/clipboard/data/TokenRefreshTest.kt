/*
 * Signs in through TestEnv, then makes the test backend reject the current access tokens. A node
 * count call must still succeed, with a new access token stored beside the unchanged refresh
 * token. A second round also revokes the refresh tokens, and the same call must then fail with
 * SignInException. The result helper turns each Single into a Result so that both outcomes can be
 * asserted.
 */
package studio.cymevia.clipboard.data

import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studio.cymevia.clipboard.TestEnv
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.ui.onboarding.OnBoardingViewModel

/** Job 22: a backend call answered 401 refreshes the access token and is retried. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    @get:Rule
    val env = TestEnv()

    @Test
    fun expiredAccessTokenIsRefreshedAndRefusedRefreshEndsInSignInException() {
        env.signIn()
        val model = OnBoardingViewModel(env.app.appComponent)
        val before = model.persistenceManager.loadToken().blockingGet()

        env.backend.expireAccessTokens()
        // One node: the device registered by env.signIn.
        assertEquals(1, result(model.getNodeCount()).getOrThrow())
        val after = model.persistenceManager.loadToken().blockingGet()
        assertNotEquals(before.accessToken, after.accessToken)
        assertEquals(before.refreshToken, after.refreshToken)

        env.backend.expireAccessTokens()
        env.backend.revokeRefreshTokens()
        assertTrue(result(model.getNodeCount()).exceptionOrNull() is SignInException)
    }

    /** Subscribes and waits, running the main looper. */
    private fun <T : Any> result(single: Single<T>): Result<T> {
        var result: Result<T>? = null
        single.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        // Holds the test until either callback fires; idleUntil throws after its timeout if
        // neither does.
        env.idleUntil { result != null }
        return result!!
    }
}
