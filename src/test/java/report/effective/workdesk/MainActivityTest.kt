package report.effective.workdesk

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = standIn()
    private val app = RuntimeEnvironment.getApplication()
    private val calendar = "https://deskportal.example/WORKDESK/calendar.php"

    @After
    fun stop() = server.stop()

    private fun launch(url: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))).setup()

    private fun loaded(a: MainActivity) = shadowOf(a.binding.web).lastLoadedUrl

    @Test
    fun appStartCreatesChannelsSchedulesPollAndStartsPushService() {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals("Alerts", nm.getNotificationChannel("workdesk_alerts").name)
        assertEquals("App updates", nm.getNotificationChannel("workdesk_updates").name)
        assertEquals("Push connection", nm.getNotificationChannel("workdesk_push_svc").name)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("workdesk-poll").get().single()
        assertTrue(NotifyPollWorker::class.java.name in work.tags)
        assertEquals(NtfyListenerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun mainScreenMenusTabsRefreshAndBack() {
        val a = launch().get()
        val web = shadowOf(a.binding.web)
        val nav = a.binding.bottomNav
        assertEquals(calendar, web.lastLoadedUrl)
        assertEquals(R.id.nav_calendar, nav.selectedItemId)

        val menu = a.binding.toolbar.menu
        menu.performIdentifierAction(R.id.action_refresh, 0)
        assertEquals(1, web.reloadInvocations)
        menu.performIdentifierAction(R.id.action_reports, 0)
        assertEquals("https://deskportal.example/" to R.id.nav_reports, web.lastLoadedUrl to nav.selectedItemId)
        menu.performIdentifierAction(R.id.action_home, 0)
        assertEquals(calendar to R.id.nav_calendar, web.lastLoadedUrl to nav.selectedItemId)
        nav.selectedItemId = R.id.nav_desk
        assertEquals("https://deskportal.example/WORKDESK/", web.lastLoadedUrl)
        nav.selectedItemId = R.id.nav_reports
        assertEquals("https://deskportal.example/", web.lastLoadedUrl)

        // A finished page selects its tab without loading again, and stops the refresh spinner.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(a.binding.swipe).let { it as SwipeRefreshLayout.OnRefreshListener }.onRefresh()
        assertEquals(2, web.reloadInvocations)
        a.binding.swipe.isRefreshing = true
        web.webViewClient.onPageFinished(a.binding.web, "https://deskportal.example/WORKDESK/tasks.php")
        assertEquals(R.id.nav_desk, nav.selectedItemId)
        assertEquals("https://deskportal.example/", web.lastLoadedUrl)
        assertFalse(a.binding.swipe.isRefreshing)

        web.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun deepLinksOpenOnlyOwnSite() {
        val own = "https://deskportal.example/WORKDESK/report.php?id=7"
        assertEquals(own, loaded(launch(own).get()))
        val c = launch("https://elsewhere.example/WORKDESK/calendar.php")
        assertEquals(calendar, loaded(c.get()))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(own)))
        assertEquals(own, loaded(c.get()))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://deskportal.example.evil/")))
        c.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(own, loaded(c.get()))
    }

    @Test
    @Suppress("DEPRECATION")
    fun linksToOtherHostsOpenOutside() {
        val a = launch().get()
        val web: WebView = a.binding.web
        val client = shadowOf(web).webViewClient
        shadowOf(a).clearNextStartedActivities()
        assertFalse(client.shouldOverrideUrlLoading(web, "https://deskportal.example/WORKDESK/x.php"))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://files.deskportal.example/a.pdf"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, "https://maps.example/?q=office"))
        val out = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://maps.example/?q=office", out.action to out.dataString)
    }

    @Test
    fun asksForNotificationPermissionOnlyWhenNotGranted() {
        val asked = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked?.requestedPermissions?.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }
}
