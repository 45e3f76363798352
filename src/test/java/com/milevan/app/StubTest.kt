package com.milevan.app

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.api.ApiService
import com.milevan.app.data.model.CreateRoomRequest
import com.milevan.app.data.model.LoginRequest
import com.milevan.app.data.model.RegisterRequest
import com.milevan.stub.MilevanStub
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.BeforeClass
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base of the tests that talk to the server stand-in: one stub per test JVM, started on a free port
 * before the first MilevanApp is created, and found by ApiClient through milevan.api.base.
 */
abstract class StubTest {
    companion object {
        const val PASSWORD = "secret1"
        private val counter = AtomicInteger()

        @JvmStatic
        @BeforeClass
        fun startStub() {
            if (System.getProperty("milevan.api.base") == null) {
                System.setProperty("milevan.api.base", MilevanStub.start(0, "admin").baseUrl())
            }
        }

        /** A name no other test of this run uses (the stub keeps its users for the whole run). */
        fun unique(prefix: String) = "$prefix${System.nanoTime() % 100000}${counter.incrementAndGet()}"
    }

    /** Signs the app itself in as [user] through ApiClient, as LoginScreen does; then launch the app. */
    fun signInApp(user: StubUser) = runBlocking {
        ApiClient.csrf = ApiClient.service.login(LoginRequest(user.username, PASSWORD)).csrf
    }

    private val apps = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity (with [intent], if given); it is ended after the test. */
    fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { apps += it }

    /** Ends the test's activities, and with them their screens' polls and requests, so none reaches the next test. */
    @After
    fun closeApps() = apps.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
}

/** Waits until some node shows [text] (substring); fails after [timeoutMs]. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Another user, talking to the stub through the app's own ApiService with a cookie jar of its own. */
class StubUser(
    val username: String = StubTest.unique("u"),
    val displayName: String = "משתמש $username",
    register: Boolean = true,
) {
    private val cookies = mutableListOf<Cookie>()
    val api: ApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("milevan.api.base")!!)
        .client(OkHttpClient.Builder().cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                this@StubUser.cookies.removeAll { c -> cookies.any { it.name == c.name } }
                this@StubUser.cookies.addAll(cookies)
            }
            override fun loadForRequest(url: HttpUrl) = cookies.toList()
        }).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
    val csrf: String
    val id: Int

    init {
        val r = runBlocking {
            if (register) api.register(RegisterRequest(username, displayName, StubTest.PASSWORD))
            else api.login(LoginRequest(username, StubTest.PASSWORD))
        }
        check(r.ok) { r.error.orEmpty() }
        csrf = r.csrf
        id = r.user!!.id
    }

    /** Runs one call of the service with this user's csrf. */
    fun <T> call(block: suspend ApiService.(csrf: String) -> T): T = runBlocking { api.block(csrf) }

    /** Creates a public room and answers its id and join code. */
    fun createRoom(title: String = StubTest.unique("חדר "), copies: Int = 1) = call {
        createRoom(it, CreateRoomRequest(title, "refuah", null, copies, true, null))
    }

    companion object {
        /** The stub's admin ("admin"): registered by the first test that needs it. */
        fun admin() = try { StubUser("admin", "מנהל") } catch (e: IllegalStateException) { StubUser("admin", register = false) }
    }
}
