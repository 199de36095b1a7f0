/*
 * A published app release: version code and name, APK link, changelog.
 */
package report.effective.workdesk

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
)
