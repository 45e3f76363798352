package com.milevan.app.data.api

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    // Runs and tests point the app at another server with -Dmilevan.api.base=http://127.0.0.1:PORT/
    private val BASE_URL: String get() = System.getProperty("milevan.api.base", "https://api.example/")

    /** CSRF token for the current session, held in memory only. */
    @Volatile var csrf: String? = null

    lateinit var service: ApiService
        private set

    lateinit var sessionCookieJar: PersistentCookieJar
        private set

    val isInitialized: Boolean get() = ::service.isInitialized

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("milevan_session", Context.MODE_PRIVATE)
        sessionCookieJar = PersistentCookieJar(prefs)

        val logging = HttpLoggingInterceptor().apply {
            // Logging stays off so session cookies and headers never reach the log.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val httpClient = OkHttpClient.Builder()
            .cookieJar(sessionCookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor(logging)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        service = retrofit.create(ApiService::class.java)
    }
}
