/*
 * Shows a single portal site in a WebView, with a toolbar menu and a bottom navigation bar that
 * load fixed portal pages. The highlighted tab follows whatever page finishes loading. Links to
 * other hosts are handed to other apps. Script injected into each page adds an app marker class, a
 * fixed viewport and a mobile stylesheet. After start-up it polls for notifications and then
 * checks for an app update. A newer release is kept in pendingRelease, where the banner's install
 * and later buttons read it.
 */
package report.effective.workdesk

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import report.effective.workdesk.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    /**
     * Set only by checkForUpdate, for a newer release the user has not dismissed. While it is
     * null, the install button does nothing and the later button only hides the banner.
     */
    private var pendingRelease: AppRelease? = null

    /**
     * The grant result is ignored, and nothing in this activity reacts to the user's answer.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_refresh -> {
                    binding.web.reload()
                    true
                }
                R.id.action_home -> {
                    binding.web.loadUrl("https://deskportal.example/WORKDESK/calendar.php")
                    // Assigning selectedItemId also runs the bottom-nav listener, so the same page
                    // is requested a second time through that listener.
                    binding.bottomNav.selectedItemId = R.id.nav_calendar
                    true
                }
                R.id.action_reports -> {
                    binding.web.loadUrl("https://deskportal.example/")
                    binding.bottomNav.selectedItemId = R.id.nav_reports
                    true
                }
                else -> false
            }
        }
        binding.toolbar.inflateMenu(R.menu.main_menu)

        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_calendar -> {
                    binding.web.loadUrl("https://deskportal.example/WORKDESK/calendar.php")
                    true
                }
                R.id.nav_desk -> {
                    binding.web.loadUrl("https://deskportal.example/WORKDESK/")
                    true
                }
                R.id.nav_reports -> {
                    binding.web.loadUrl("https://deskportal.example/")
                    true
                }
                else -> false
            }
        }
        // The listener is already attached, so this first selection loads the calendar page, and
        // the loadUrl call further down then replaces it with the start URL.
        binding.bottomNav.selectedItemId = R.id.nav_calendar

        askNotificationPermission()

        setupWebView()
        binding.swipe.setOnRefreshListener { binding.web.reload() }

        binding.updateInstall.setOnClickListener { installPendingUpdate() }
        binding.updateLater.setOnClickListener {
            // The dismissed versionCode is stored so checkForUpdate stays quiet for that release.
            // A release with a different versionCode shows the banner again.
            pendingRelease?.let { Prefs.dismissUpdateVersion(this, it.versionCode) }
            binding.updateBanner.visibility = View.GONE
        }

        // Only deep links into the own site are opened; anything else starts at the calendar
        val startUrl = intent?.dataString?.takeIf {
            it == "https://deskportal.example" || it.startsWith("https://deskportal.example/")
        } ?: "https://deskportal.example/WORKDESK/calendar.php"
        syncBottomNav(startUrl)
        binding.web.loadUrl(startUrl)

        // Any failure in worker registration or polling is swallowed so the update check still
        // runs. checkForUpdate switches to the main thread itself before it touches views.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                NotifyPollWorker.registerIfNeeded(this@MainActivity)
                NotifyPollWorker.poll(this@MainActivity)
            } catch (_: Exception) {
            }
            checkForUpdate()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link outside the site is ignored and the current page stays. The bottom bar catches up
        // in onPageFinished once the new page loads.
        intent.dataString?.takeIf {
            it == "https://deskportal.example" || it.startsWith("https://deskportal.example/")
        }?.let { binding.web.loadUrl(it) }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (binding.web.canGoBack()) binding.web.goBack() else super.onBackPressed()
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.web, true)

        binding.web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = false
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // A marker is appended to the default agent string, which the server can read to tell
            // requests from this app apart.
            userAgentString = "$userAgentString WorkdeskApp/1.1.0"
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        binding.web.setInitialScale(100)

        binding.web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress values 0 and 100 hide the bar, and any value from 1 to 99 shows it.
                binding.progress.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }

        binding.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL returns false, so the WebView handles the load itself.
                val url = request?.url?.toString() ?: return false
                return handleUrl(url)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                return handleUrl(url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progress.visibility = View.VISIBLE
                // The document may not be parsed yet at page start, so injectMobileCss repeats the
                // class and viewport change once the page finishes.
                view?.evaluateJavascript(
                    "(function(){document.documentElement.classList.add('workdesk-app');var m=document.querySelector('meta[name=viewport]');if(m){m.setAttribute('content','width=device-width,initial-scale=1,maximum-scale=1,viewport-fit=cover');}})();",
                    null
                )
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progress.visibility = View.GONE
                // Stops the spinner that a pull-to-refresh started.
                binding.swipe.isRefreshing = false
                injectMobileCss()
                syncBottomNav(url)
            }
        }
    }

    private fun syncBottomNav(url: String?) {
        val u = (url ?: "").lowercase()
        val id = when {
            u.contains("/calendar.php") || u.contains("workdesk-calendar") -> R.id.nav_calendar
            u.contains("/workdesk") && !u.contains("deskportal.example/") -> R.id.nav_desk
            u == "https://deskportal.example/" || u == "https://deskportal.example" ||
                (u.startsWith("https://deskportal.example/") && !u.contains("/workdesk")) -> R.id.nav_reports
            u.contains("/workdesk/") -> R.id.nav_desk
            else -> return
        }
        if (binding.bottomNav.selectedItemId != id) {
            // The item is checked directly instead of assigning selectedItemId, so the bottom-nav
            // listener does not run and reload the page.
            binding.bottomNav.menu.findItem(id)?.isChecked = true
        }
    }

    /**
     * Returning false keeps the load in the WebView, which applies to the portal host, its
     * subdomains and URLs without a host, such as a mailto: link. Any other host goes to an
     * ACTION_VIEW intent. If no app can open it, the link is silently dropped, and because true is
     * still returned the WebView does not load it either.
     */
    private fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase() ?: return false
        if (host == "deskportal.example" || host.endsWith(".deskportal.example")) return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
        }
        return true
    }

    /**
     * Runs after every page finish. The id check on the link element keeps repeated runs from
     * adding the stylesheet twice.
     */
    private fun injectMobileCss() {
        val js = "(function(){\n" +
            "  document.documentElement.classList.add('workdesk-app');\n" +
            "  var m=document.querySelector('meta[name=viewport]');\n" +
            "  if(m){m.setAttribute('content','width=device-width,initial-scale=1,maximum-scale=1,viewport-fit=cover');}\n" +
            "  // Server may already inject #wd-app-css-link with a fresher ?v=; do not overwrite it.\n" +
            "  if(!document.getElementById('wd-app-css-link')){\n" +
            "    var l=document.createElement('link');\n" +
            "    l.id='wd-app-css-link';\n" +
            "    l.rel='stylesheet';\n" +
            "    l.href='/WORKDESK/assets/workdesk-mobile.css?v=4';\n" +
            "    document.head.appendChild(l);\n" +
            "  }\n" +
            "})();"
        binding.web.evaluateJavascript(js, null)
    }

    /**
     * A fetch failure or a null result ends the check quietly.
     */
    private suspend fun checkForUpdate() {
        val release = withContext(Dispatchers.IO) {
            try {
                UpdateChecker.fetchLatest()
            } catch (_: Exception) {
                null
            }
        } ?: return
        // Releases with versionCode 4 or lower are ignored. A versionCode of 5 goes on to the
        // dismissed check.
        if (release.versionCode <= 4) return
        if (Prefs.dismissedUpdateVersion(this) == release.versionCode) return
        // Set on the IO thread before the switch to the main thread, so the banner buttons see the
        // release once the banner appears.
        pendingRelease = release
        withContext(Dispatchers.Main) {
            binding.updateText.text = "Update ${release.versionName} available"
            binding.updateBanner.visibility = View.VISIBLE
            // The notification uses the fixed id 9001 and the release's APK URL as its target. A
            // blank changelog becomes "Tap to install".
            Notifier.showAlert(
                this@MainActivity,
                9001,
                getString(R.string.update_available),
                "WORKDESK ${release.versionName}: ${release.changelog.ifBlank { "Tap to install" }}",
                release.apkUrl,
                WorkdeskApp.CHANNEL_UPDATES
            )
        }
    }

    private fun installPendingUpdate() {
        val release = pendingRelease ?: return
        Toast.makeText(this, "Downloading update…", Toast.LENGTH_SHORT).show()
        // lifecycleScope runs on the main thread, so only the download moves to IO. Both the toast
        // and installApk then run on the main thread, and any download exception becomes null,
        // which leads to the failure toast.
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                try {
                    UpdateChecker.downloadApk(this@MainActivity, release)
                } catch (_: Exception) {
                    null
                }
            }
            if (file == null) {
                Toast.makeText(this@MainActivity, "Download failed", Toast.LENGTH_LONG).show()
            } else {
                UpdateChecker.installApk(this@MainActivity, file)
            }
        }
    }
}
