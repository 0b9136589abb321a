/*
 * Process-wide singleton that builds the SDK's service graph and starts a session. Loading the
 * object runs initServices, which creates the ApiClient, EventEngine, SdkLogger, PrefsLocalStore
 * and ConnectionManager and keeps them in fields. A host calls the optional setters and then setup
 * or start. start gathers device and package data and lets the configurer adjust settings and
 * register callbacks. It then builds NewSession and AppInfo, re-runs initServices to push the
 * timeout, and opens the preferences store. Finally it hands the session to ApiClient before
 * connecting.
 */
package io.ellarix.cloudinject

import android.app.Application
import android.os.Build
import app.session.ConnectionManager
import app.session.EventEngine
import app.session.SequenceCounter
import app.session.SessionStatusHolder
import app.tracking.ActivityTracker
import app.tracking.CrashReporter
import appinfo.AppInfo
import environment.ServerEnvironment
import io.ellarix.json.NewSession
import logging2.SdkLogger
import network.ApiClient
import org.koin.mp.KoinPlatformTools
import session.ForbiddenStateManager
import session.PrefsLocalStore

object CloudInjectSDK {
    /**
     * Generated once when the object loads and passed as the first NewSession argument in start.
     */
    internal val instanceId = KoinPlatformTools.generateId()
    internal var environment : ServerEnvironment? = null
    internal var service : ConnectionManager? = null
    internal var appInfo: AppInfo? = null
    internal var sessionInfo: NewSession? = null
    /**
     * Set only by start; registerCallbacks throws until then.
     */
    var application: Application? = null
    private set
    private var sessionTimeout : Long? = null
    private var httpClient: ApiClient? = null
    private var coreScheduler: EventEngine? = null
    internal var logger: SdkLogger? = null
    private var enabled = false
    private var localStore: PrefsLocalStore? = null

    // Whether debug logs are printed.
    fun isEnabled() = enabled

    fun getService() : ConnectionManager {
        val s = service
        if(s != null)
            return s
        throw IllegalStateException("No Service. See CloudInjectSDK.setup()")
    }

    internal fun registerCallbacks() {
        application?.let {
            it.registerActivityLifecycleCallbacks(ActivityTracker(true))
            // The current default handler is read before being replaced and is handed to
            // CrashReporter.
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter(defaultHandler))
        } ?: throw IllegalStateException("No Context. See CloudInjectSDK.setup()")
    }

    init {
        // Build the services as soon as the object is loaded.
        initServices()
    }

    /**
     * The first run, from init, builds the graph. Later runs while service is set only forward
     * sessionTimeout to the existing ConnectionManager, which is how start applies a timeout
     * chosen during configuration.
     */
    fun initServices(){
        if(service != null)
            service!!.setRefreshRate(sessionTimeout)
        else {
            httpClient = ApiClient()
            val eventSequencer = SequenceCounter()
            val sessionHolder = SessionStatusHolder()
            // The logger and ConnectionManager share this engine, and the engine and
            // ConnectionManager share one SequenceCounter and SessionStatusHolder.
            val core = EventEngine(httpClient ?: error("HttpClient is null"), eventSequencer, sessionHolder)
            coreScheduler = core
            logger = SdkLogger(core)
            val provider = PrefsLocalStore()
            localStore = provider
            val forbiddenManager = ForbiddenStateManager(provider)
            service = ConnectionManager(logger ?: error("No Logger"), coreScheduler ?: error("CoreScheduler is null"), httpClient ?: error("HttpClient is null"), sessionHolder, eventSequencer, forbiddenManager, sessionTimeout)
        }
    }

    fun enable(){
        enabled = true
    }

    // Pre-Configuration parameters.
    fun setSessionTimeout(sessionTimeout: Long) {
        // Values outside 5 000 to 300 000 ms become 60 000: 4 000 becomes 60 000, while 5 000 is
        // kept.
        this.sessionTimeout = if(sessionTimeout in 5_000..300_000) sessionTimeout else 60_000
    }

    fun setEnvironment(environment: ServerEnvironment) {
        this.environment = environment
    }

    fun setup(context: Application) {
        start(context, LifecycleConfigurer)
    }
    fun setup(context: Application, args: Map<String, String>) {
        start(context, MapConfigurer(args))
    }

    fun start(context: Application, configuration: (CloudInjectSDK.() -> Unit) ) {
        getService().installKoinLogger()

        // Device Configuration
        val appId = context.packageName
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val os = Build.VERSION.RELEASE
        val deviceName = Build.MODEL
        val deviceMan = Build.MANUFACTURER
        val version = packageInfo.versionName.orEmpty()
        // longVersionCode exists only from API 28 (P); older devices use the int versionCode
        // widened to Long.
        val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }

        application = context
        // Runs after application is set, because both configurers call registerCallbacks, which
        // throws without it.
        configuration.invoke(this)

        // Production is used when neither setEnvironment nor the configurer chose one.
        environment = environment ?: ServerEnvironment.ProdEnvironment
        val log = logger ?: error("No Logger")
        log.logDebug("Environment:" + environment)
        log.logDebug("appId:$appId")
        log.logInfo("CloudInject version 0.8.0-rc1")

        sessionInfo = NewSession(
            instanceId,
            deviceOsVersion = os,
            deviceName = deviceName,
            deviceMan = deviceMan,
            versionName = version,
            versionCode = versionCode,
            refreshInterval = sessionTimeout ?: 60_000
        )
        appInfo = AppInfo(appId)

        initServices()
        // Opens the preferences that ForbiddenStateManager reads and writes through this store;
        // its methods dereference them with !!.
        localStore!!.initialize(context)
        httpClient?.let {
            it.updateSession(sessionInfo ?: error("SessionInfo is null"), appInfo ?: error("AppInfo is null"))
            getService().connect()
        } ?: error("HttpClient is null")
    }

}
