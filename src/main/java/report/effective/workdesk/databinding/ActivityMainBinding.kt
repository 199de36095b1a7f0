/*
 * Looks up every view of the activity_main layout once, right after inflation, and exposes each as
 * a field; inflate is the only way to build one.
 */
package report.effective.workdesk.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import report.effective.workdesk.R

// The view binding that the Android build generates for layout/activity_main.
class ActivityMainBinding private constructor(val root: LinearLayout) {
    /**
     * The lookups run in the constructor; an id absent from the layout gives null, and assigning
     * it to a non-null property throws at once.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val updateBanner: LinearLayout = root.findViewById(R.id.update_banner)
    val updateText: TextView = root.findViewById(R.id.update_text)
    val updateLater: Button = root.findViewById(R.id.update_later)
    val updateInstall: Button = root.findViewById(R.id.update_install)
    val swipe: SwipeRefreshLayout = root.findViewById(R.id.swipe)
    val web: WebView = root.findViewById(R.id.web)
    val bottomNav: BottomNavigationView = root.findViewById(R.id.bottom_nav)

    companion object {
        // The layout is inflated with no parent. The cast throws if the layout's root is not a
        // LinearLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as LinearLayout)
    }
}
