/*
 * Holds the state shared by the API clients: a CIO HTTP client, the environment URL and logger,
 * and the current session. The environment and logger are read lazily from CloudInjectSDK on first
 * use. If either is missing, the read throws, and the next read tries again. updateSession stores
 * the session state in one step, and the header helpers throw until that state is present.
 */
package network

import appinfo.AppInfo
import io.ellarix.cloudinject.CloudInjectSDK
import io.ellarix.json.ErrorReport
import io.ellarix.json.NewSession
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.util.encodeBase64
import logging2.SdkLogger

internal abstract class BaseApiClient {

    private val environmentLazy = lazy(EnvironmentProvider)

    val environment: String
        get() = environmentLazy.value

    private val loggerLazy = lazy(LoggerProvider)

    val logger: SdkLogger
        get() = loggerLazy.value

    var sessionId: String? = null
        private set

    var clientTag: String? = null
        private set

    /**
     * Built when the client is constructed, so each instance has its own engine and settings.
     */
    val httpClient =
        HttpClient(CIO, HttpClientConfigurer)

    var appInfo: AppInfo? = null
        private set

    var session: NewSession? = null
        private set

    /**
     * Sets all four fields together so that sessionId and clientTag always come from the session
     * that addSessionHeaders checks.
     */
    internal fun updateSession(newSession: NewSession, newAppInfo: AppInfo) {
        session = newSession
        appInfo = newAppInfo
        sessionId = newSession.id
        clientTag = "HttpClient[$sessionId]"
    }

    fun addSessionHeaders(builder: HttpRequestBuilder) {
        if (appInfo != null && session != null) {
            // The app key is sent Base64-encoded, and the session header carries the stored id.
            builder.header("X-API-KEY", appInfo!!.appKey.encodeBase64())
            builder.header("X-API-SESSION", sessionId!!)
        } else
            error("no session setup")
    }

    fun addAppHeaders(builder: HttpRequestBuilder) {
        if (appInfo != null)
            // The key and SDK version are combined by ErrorReport.encodeAppKey into a single
            // header value.
            builder.header("X-API-ERROR-KEY", ErrorReport.encodeAppKey(appInfo!!.appKey, appInfo!!.sdkVersion))
        else
            error("no app setup")
    }

    object EnvironmentProvider : () -> String {
        override fun invoke(): String = CloudInjectSDK.environment?.url
            ?: error("No Environment. See CloudInjectSDK.setup()")
    }

    /**
     * Wires the CIO engine settings and JSON content negotiation into the client when it is built.
     */
    object HttpClientConfigurer : (HttpClientConfig<CIOEngineConfig>) -> Unit {
        override fun invoke(config: HttpClientConfig<CIOEngineConfig>) {
            config.engine(EngineConfigurer)
            config.install(ContentNegotiation, ContentNegotiationConfigurer)
        }
    }

    object LoggerProvider : () -> SdkLogger {
        override fun invoke(): SdkLogger = CloudInjectSDK.logger
            ?: error("No Logger")
    }
}
