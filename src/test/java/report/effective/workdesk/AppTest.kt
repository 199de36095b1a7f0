/*
 * Robolectric tests run the app against an in-process StandInServer. Each AppTest instance starts
 * a new server, points the updates, portal and ntfy properties at it, and stops it after the test.
 * The helpers post to the server's /stub endpoints to publish releases and notifications, launch
 * MainActivity, and drain the main looper while waiting for asynchronous results. Start is a
 * manual runner, not a check: it points the app at a server that is already running, launches the
 * app, prints what is shown and saves a screenshot.
 */
package report.effective.workdesk

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/**
 * The page a plain launch opens, and the page the home action returns to.
 */
const val CALENDAR = "https://deskportal.example/WORKDESK/calendar.php"

/**
 * The three server roles each read their base URL from a system property, so one call sends all of
 * them to the same server.
 */
fun pointAt(url: String) = listOf("updates", "portal", "ntfy").forEach { System.setProperty("workdesk.$it", url) }

/**
 * With url null, the intent is ACTION_VIEW with no data, which is the same as a plain launch.
 * setup drives the activity through create, start, resume and visible.
 */
fun launch(url: String? = null) =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))).setup()

/**
 * Checks done every 20 ms and drains the main looper before each sleep so that posted callbacks
 * run. It returns false once ms have passed; for example, 1500 ms gives up after about 75 checks.
 */
fun waitFor(ms: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server with no
     * releases, devices or notifications.
     */
    private val server = StandInServer().also { pointAt(it.url) }
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val nm = shadowOf(manager)

    @After
    fun stop() = server.stop()

    /**
     * The body is sent raw: it becomes the APK bytes for /stub/release and form fields for other
     * paths. The response is closed unread.
     */
    private fun post(path: String, body: String = "") = OkHttpClient().newCall(
        Request.Builder().url(server.url + path).post(body.toRequestBody()).build(),
    ).execute().close()

    /**
     * Values are put into the query as given, without URL encoding.
     */
    private fun publish(code: Int, changelog: String = "", apk: String = "") =
        post("/stub/release?code=$code&name=1.$code&changelog=$changelog", apk)

    /**
     * The server stores the notification only for devices already registered. The url puts the
     * title on the portal site, which the tap test then expects to open.
     */
    private fun notify(title: String) = post("/stub/notify?title=$title&text=On+$title&url=https://deskportal.example/$title")

    /**
     * Sorting makes the comparison ignore the order the alerts were posted in.
     */
    private fun alerts() = nm.allNotifications.filter { it.channelId == "workdesk_alerts" }
        .map { it.extras.getString(EXTRA_TITLE) + ": " + it.extras.getString(EXTRA_TEXT) }.sorted()

    /**
     * 9001 is the id the app posts its update notification under, as the update test checks.
     */
    private fun updateText() = nm.getNotification(9001)?.extras?.getString(EXTRA_TEXT)

    // Starts the app; [banner]: whether the update banner must show.
    private fun start(banner: Boolean) = launch().get().also {
        // Proving the banner is absent means waiting out the whole timeout, so that case waits
        // only 1.5 s.
        assertEquals(banner, waitFor(if (banner) 5000 else 1500) { it.binding.updateBanner.visibility == View.VISIBLE })
    }

    @Test
    fun appStartCreatesChannelsSchedulesPollAndStartsPush() {
        val names = listOf("workdesk_alerts", "workdesk_updates", "workdesk_push_svc").map { manager.getNotificationChannel(it).name }
        assertEquals(listOf("Alerts", "App updates", "Push connection"), names)
        // single() fails unless exactly one unique work named workdesk-poll exists.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("workdesk-poll").get().single()
        assertTrue(NotifyPollWorker::class.java.name in work.tags)
        // Startup must have asked to start the push service.
        assertEquals(NtfyListenerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun mainScreenMenusTabsRefreshAndBack() {
        val a = launch().get()
        val b = a.binding
        val web = shadowOf(b.web)
        // Comparing a pair reports the page and the tab together when it fails.
        fun shows(url: String, tab: Int) = assertEquals(url to tab, web.lastLoadedUrl to b.bottomNav.selectedItemId)
        val root = "https://deskportal.example/"
        shows(CALENDAR, R.id.nav_calendar)
        b.toolbar.menu.performIdentifierAction(R.id.action_reports, 0)
        shows(root, R.id.nav_reports)
        b.toolbar.menu.performIdentifierAction(R.id.action_home, 0)
        shows(CALENDAR, R.id.nav_calendar)
        b.bottomNav.selectedItemId = R.id.nav_desk
        shows(root + "WORKDESK/", R.id.nav_desk)
        b.bottomNav.selectedItemId = R.id.nav_reports
        b.swipe.isRefreshing = true
        // Finishing the calendar page selects the calendar tab and stops the spinner, even though
        // reports was selected; the last loaded URL stays the root.
        web.webViewClient.onPageFinished(b.web, CALENDAR)
        shows(root, R.id.nav_calendar)
        assertFalse(b.swipe.isRefreshing)
        b.toolbar.menu.performIdentifierAction(R.id.action_refresh, 0)
        // The refresh listener has no getter, so reflection reads the private mListener to fake a
        // swipe. Together with the refresh action, that makes two reloads.
        val swiped = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (swiped.get(b.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, web.reloadInvocations)

        // Back goes back inside the WebView while it has history; otherwise it finishes the
        // activity.
        web.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1 to false, web.goBackInvocations to a.isFinishing)
        web.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun deepLinksOpenOnlyTheOwnSite() {
        val own = "https://deskportal.example/WORKDESK/report.php?id=7"
        assertEquals(own, shadowOf(launch(own).get().binding.web).lastLoadedUrl)
        // A host that only begins with the site's name is not the own site, so the default
        // calendar page loads instead.
        val c = launch("https://deskportal.example.evil/")
        val web = shadowOf(c.get().binding.web)
        assertEquals(CALENDAR, web.lastLoadedUrl)
        // A later own-site link delivered through onNewIntent loads; a MAIN intent without data
        // leaves the page unchanged.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(own)))
        c.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(own, web.lastLoadedUrl)
    }

    @Test
    fun linksToOtherHostsOpenOutside() {
        val a = launch().get()
        val web = a.binding.web
        val client = shadowOf(web).webViewClient
        // The own host and its subdomains stay in the WebView (false); any other host goes to an
        // outside activity (true).
        assertFalse(client.shouldOverrideUrlLoading(web, CALENDAR))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://files.deskportal.example/a"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://maps.example/"))
        assertEquals("https://maps.example/", shadowOf(a).nextStartedActivity.dataString)
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "x://maps"))
    }

    @Test
    fun asksForNotificationPermissionOnlyWhenNotGranted() {
        // Without the grant, the first launch must ask for POST_NOTIFICATIONS alone; after
        // granting, a new launch asks for nothing.
        val asked = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), asked?.requestedPermissions?.toList())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun newerReleaseShowsBannerAndNotification() {
        // Code 5 counts as newer while 4 does not (see the next test). The notification's tap
        // opens the APK URL that the server builds from the code.
        publish(5, "Fixes")
        assertEquals("Update 1.5 available", start(true).binding.updateText.text.toString())
        val n = nm.getNotification(9001)
        assertEquals("workdesk_updates" to "Update available", n.channelId to n.extras.getString(EXTRA_TITLE))
        assertEquals("WORKDESK 1.5: Fixes", updateText())
        assertEquals("${server.url}/WORKDESK/apk/workdesk-5.apk", shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test
    fun noUsableReleaseShowsNothing() {
        // Three cases without a banner: no release at all, release 4, which is not newer, and the
        // server down.
        start(false)
        publish(4)
        start(false)
        server.stop()
        start(false)
        assertNull(updateText())
    }

    @Test
    fun laterHidesThatReleaseOnly() {
        publish(5, "Fixes")
        val a = start(true)
        a.binding.updateLater.performClick()
        // Later stores the dismissed code 5 in Prefs, so 5 no longer shows; 6 still does. With an
        // empty changelog, the text becomes Tap to install.
        assertEquals(View.GONE to 5, a.binding.updateBanner.visibility to Prefs.dismissedUpdateVersion(a))
        start(false)
        publish(6)
        start(true)
        assertEquals("WORKDESK 1.6: Tap to install", updateText())
    }

    @Test
    fun installDownloadsApkAndStartsInstaller() {
        // The request body becomes the APK. Install must save it under cacheDir/updates and open
        // it with a package-archive VIEW intent through the app's FileProvider.
        publish(5, apk = "APK bytes")
        val a = start(true)
        shadowOf(a).clearNextStartedActivities()
        a.binding.updateInstall.performClick()
        lateinit var i: Intent
        assertTrue(waitFor { shadowOf(a).nextStartedActivity?.also { i = it } != null })
        assertEquals("APK bytes", File(a.cacheDir, "updates/workdesk-5.apk").readText())
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        assertEquals("report.effective.workdesk.fileprovider", i.data?.authority)
        // With the server gone, a second install must show a toast and start no activity.
        server.stop()
        a.binding.updateInstall.performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Download failed" })
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun startPollShowsEachNewNotificationOnce() {
        // The device must be registered first, because the server keeps notifications only for
        // known devices.
        NotifyPollWorker.registerIfNeeded(app)
        notify("A")
        notify("B")
        launch()
        // Each launch polls. After cancelAll, the second launch shows nothing, because the saved
        // cursor has moved past both items.
        assertTrue(waitFor { alerts() == listOf("A: On A", "B: On B") })
        manager.cancelAll()
        launch()
        assertFalse(waitFor(1500) { alerts().isNotEmpty() })
    }

    @Test
    fun pollWorkerPollsAndRetriesWhenPortalIsDown() {
        // Robolectric keeps WorkManager across tests, bound to the first app: start it anew.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        val wm = WorkManager.getInstance(app)
        fun work(): State {
            // Each call enqueues a new one-time request, then waits until it has finished or has
            // gone back to ENQUEUED after a run, which is how a retry appears.
            val id = OneTimeWorkRequestBuilder<NotifyPollWorker>().build().also { wm.enqueue(it) }.id
            val info = { wm.getWorkInfoById(id).get() }
            waitFor { info().run { state.isFinished || state == State.ENQUEUED && runAttemptCount > 0 } }
            return info().state
        }
        NotifyPollWorker.registerIfNeeded(app)
        notify("A")
        assertEquals(State.SUCCEEDED, work())
        assertEquals(listOf("A: On A"), alerts())
        server.stop()
        // With the server down, the worker returns retry, so the work is ENQUEUED again rather
        // than FAILED.
        assertEquals(State.ENQUEUED, work())
    }

    @Test
    fun pushShowsNotificationAtOnce() {
        // The service is built from the intent the app sent at startup.
        val svc = Robolectric.buildService(NtfyListenerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertEquals("workdesk_push_svc", shadowOf(svc.get()).lastForegroundNotification.channelId)
        // A stream appears once the listener has registered and opened its topic's /json
        // connection; only after that does notify push to it.
        assertTrue(waitFor { server.streams.isNotEmpty() })
        notify("A")
        assertTrue(waitFor { alerts() == listOf("A: On A") })
        svc.destroy()
    }

    @Test
    fun tappingAlertOpensItsUrlInTheApp() {
        NotifyPollWorker.registerIfNeeded(app)
        notify("A")
        NotifyPollWorker.poll(app)
        // The alert's URL is on deskportal.example, so its tap intent targets MainActivity.
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val a = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("https://deskportal.example/A", shadowOf(a.binding.web).lastLoadedUrl)
    }

    @Test
    fun portalDownStillStartsAndChecksForUpdates() {
        // The portal points at a stopped server while the updates server stays up; the app must
        // still start and show the update banner.
        System.setProperty("workdesk.portal", StandInServer().apply { stop() }.url)
        publish(5)
        start(true)
    }
}

// The start, not a test: runs the app against the stand-in server, as the README says.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // The stub, url and wait properties choose the server, the starting link and how many
        // seconds the app runs.
        pointAt(System.getProperty("stub", "http://127.0.0.1:8080"))
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(NtfyListenerService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val a = launch(System.getProperty("url")).get()
        // A condition that never holds makes waitFor run the main looper for the full time.
        waitFor(1000 * System.getProperty("wait", "3").toLong()) { false }
        val b = a.binding
        println("Page: " + shadowOf(b.web).lastLoadedUrl)
        println("Tab: " + b.bottomNav.menu.findItem(b.bottomNav.selectedItemId).title)
        println("Update banner: " + if (b.updateBanner.isShown) b.updateText.text else "hidden")
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("Notification on ${n.channelId}: " + n.extras.getString(EXTRA_TITLE) + " | " + n.extras.getString(EXTRA_TEXT))
        }
        val view = a.window.decorView
        // NATIVE graphics mode makes Robolectric draw real pixels; createBitmap throws if the
        // decor view has zero width or height.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The path is relative to the working directory, and writing fails if the target folder
        // does not exist.
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        service.destroy()
    }
}
