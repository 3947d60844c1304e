/*
 * Top-level extension functions and a few plain functions used across the app's UI and system
 * code: network and package queries, input validation and input filters, keyboard and view
 * helpers, locale and system-bar setup, toasts and snackbars, and a background scan of installed
 * apps. They share no state, and each function reads what it needs from its receiver Context,
 * View, Activity or Fragment at call time. Several functions reach into platform internals by
 * reflection or swallow exceptions, so a failure shows up as a default value or no effect rather
 * than a crash. The toast helpers build on each other: Fragment variants forward to the Context
 * variants through the fragment's nullable context, and snackbar falls back to Context.toast.
 * getAppList is the one asynchronous entry point, and it delivers its result on a worker thread.
 */
package com.brinetra.rds.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.brinetra.rds.base.common.Web2Fragment
import com.brinetra.rds.base.view.DefaultTextWatcher
import com.google.android.material.snackbar.Snackbar
import com.gyf.immersionbar.ImmersionBar
import com.iwith.base.common.SupportDialogFragment
import com.mic.etoast2.Toast
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.concurrent.thread
import me.yokeyword.fragmentation.SupportFragment

/**
 * Reports true only when an active network exists and is connected; with no active network at all
 * it returns false.
 */
fun Context.isConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = manager.activeNetworkInfo
    return info != null && info.isConnected
}

/**
 * Like isConnected, but also requires the active network's type to be Wi-Fi, so a connected
 * mobile-data network gives false.
 */
fun Context.isConnectWifi(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = manager.activeNetworkInfo
    return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
}

/**
 * Checks isAvailable rather than isConnected, so its answer can differ from isConnected; a null
 * active network gives false through the elvis.
 */
fun Context.isNetworkConnected(): Boolean {
    val mConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    val mNetworkInfo = mConnectivityManager!!.activeNetworkInfo
    return mNetworkInfo?.isAvailable ?: false
}

/**
 * Reads this app's own versionName; if the package lookup throws NameNotFoundException, the trace
 * is printed and "" comes back.
 */
fun Context.getVersionName(): String {
    val packageManager = packageManager
    var packInfo: PackageInfo? = null
    var version = ""
    try {
        packInfo = packageManager.getPackageInfo(packageName, 0)
        version = packInfo!!.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return version
}

/**
 * Returns the integer versionCode of this app, or 0 when the package lookup fails.
 */
fun Context.getVersionCode(): Int {
    val packageManager = packageManager
    var versionCode = 0
    try {
        versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return versionCode
}

fun Context.getAppTotalSize(): String {
    val packageManager = packageManager
    var packInfo: PackageInfo? = null
    var version = ""
    try {
        packInfo = packageManager.getPackageInfo(packageName, 0)
        version = packInfo!!.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return version
}

/**
 * An empty string short-circuits to false; otherwise the whole string must be a three-digit prefix
 * from the listed ranges followed by exactly eight digits, eleven digits in all, so ten or twelve
 * digits never match.
 */
fun String.isMobileNO(): Boolean {
    return if (this.isEmpty()) false else Regex("^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(16[6-9])|(17[0-9])|(18[0-9]))\\d{8}\$").matches(this)
}

fun String.isEmail(): Boolean {
    var flag = false
    val check: String?
    val regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"
    check = this
    val regex_matcher = Pattern.compile(regex).matcher(check)
    if (regex_matcher.matches())
        flag = true
    return flag
}

/**
 * Returns true when the permission is already granted; otherwise it fires the system request and
 * returns false at once, and the user's answer arrives later in the activity's
 * onRequestPermissionsResult under request_code, so callers must continue from there.
 */
fun Activity.checkReadPermission(string_permission: String, request_code: Int): Boolean {
    var flag = true
    if (ContextCompat.checkSelfPermission(this, string_permission) != PackageManager.PERMISSION_GRANTED) {
        flag = false
        ActivityCompat.requestPermissions(this, arrayOf(string_permission), request_code)
    }
    return flag
}

/**
 * Returns [width, height] in pixels from the current display metrics, so the two values swap when
 * the device rotates.
 */
fun Context.getScreenWH(): Array<Int> {
    val dm = resources.displayMetrics;
    val screenHeight = dm.heightPixels
    val screenWidth = dm.widthPixels
    return arrayOf(screenWidth, screenHeight)
}

/**
 * Scans up to 100 running tasks and returns true as soon as one has this package as its top or
 * base activity; false when none match.
 */
fun Context.isRunApp(): Boolean {
    val am: ActivityManager? = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
    val taskList: List<ActivityManager.RunningTaskInfo>? = am?.getRunningTasks(100)
    for (info in taskList!!) {
        if (info.topActivity?.packageName == packageName
                || info.baseActivity?.packageName == packageName) {
            return true
        }
    }
    return false
}

/**
 * Recomputes isEnabled from method on every text change of et; the button is not touched until the
 * first edit, so its initial state must be set separately, and method must read the fields itself
 * since the changed text is not passed to it.
 */
fun Button.enable(et: EditText, method: () -> Boolean) {
    et.addTextChangedListener(object : DefaultTextWatcher() {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            isEnabled = method()
        }
    })
}

/**
 * Same text-watcher wiring for any TextView; watchers accumulate, so calling this twice on one
 * EditText runs both lambdas on each change.
 */
fun TextView.enable(et: EditText, method: () -> Boolean) {
    et.addTextChangedListener(object : DefaultTextWatcher() {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            isEnabled = method()
        }
    })
}

/**
 * setOnCheckedChangeListener replaces whatever listener the CheckBox had, so only the last enable
 * call bound to a given CheckBox stays active.
 */
fun Button.enable(ckb: CheckBox, method: () -> Boolean) {
    ckb.setOnCheckedChangeListener { _, _ -> isEnabled = method() }
}

/**
 * Same single-listener rule as the Button overload: binding a second view to the same CheckBox
 * silently unbinds the first.
 */
fun TextView.enable(ckb: CheckBox, method: () -> Boolean) {
    ckb.setOnCheckedChangeListener { _, _ -> isEnabled = method() }
}

/**
 * Returns the current text with leading and trailing whitespace removed; the field's contents are
 * left unchanged.
 */
fun EditText.trim(): String {
    return text.toString().trim()
}

/**
 * Focus is requested first so the keyboard attaches to this view; toggleSoftInput flips the
 * current state, so calling this while the keyboard is already shown can hide it.
 */
fun View.showKeyboard() {
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * Hides the keyboard through this view's window token, only when the input method manager reports
 * active; any exception is printed and dropped.
 */
fun View.hideKeyboard() {
    try {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputMethodManager.isActive) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * False maps to GONE, not INVISIBLE, so the view also gives up its layout space.
 */
fun View.setVisibility(isVisibility: Boolean) {
    visibility = if (isVisibility) View.VISIBLE else View.GONE
}

/**
 * Wakes the screen and keeps it bright for one screen-off period; every failure is printed and
 * ignored.
 */
fun Context.brightScreen() {
    //先唤醒屏幕  下面争取唤醒屏幕后 把手机的熄屏也要恢复
    try {
        val wakeLock: PowerManager.WakeLock
        val mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time instead of only keeping it on,
        // and ON_AFTER_RELEASE lets it stay lit briefly after the lock ends.
        wakeLock = mPowerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                        PowerManager.ON_AFTER_RELEASE,
                "SimpleTimer")
        // Fallback of 300000 ms, five minutes, used when the system screen-off timeout setting
        // cannot be read.
        var time = 300000
        try {
            time = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The timed acquire releases the lock by itself after time ms, which is why no reference
        // to the lock is kept for a later release.
        wakeLock.acquire(time.toLong())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Null and any zero whatever its scale, such as 0.00, give "0"; otherwise trailing zeros are
 * stripped and toPlainString avoids exponent form, so 1.500 gives "1.5" and 100 gives "100" rather
 * than "1E+2".
 */
fun BigDecimal?.stripZeros(): String {
    return if (this == null || this.compareTo(BigDecimal.ZERO) == 0) {
        "0"
    } else {
        stripTrailingZeros().toPlainString()
    }
}

/**
 * A null receiver counts as size 0 and gives null for index 0 and above; otherwise an index below
 * the size returns that element, so a list of 3 with index 3 gives null.
 */
fun <T> List<T>?.getItemOrNull(index: Int): T? {
    return if ((this?.size ?: 0) > index) this!![index] else null
}

/**字符串补0*/
fun String.beforeZero(): String {
    // Pads only single-character strings: "5" gives "05", while "12" and "" come back unchanged.
    return if (this.length == 1) "0$this" else this
}

/**
 * The finally block always returns value, so defaultValue comes back when the property is unset or
 * the reflective call throws.
 */
fun getProperty(key: String, defaultValue: String): String {
    var value = defaultValue
    try {
        // Reaches the hidden SystemProperties class by reflection; its get method is static, so
        // the class object passed to invoke as receiver is ignored.
        val c = Class.forName("android.os.SystemProperties")
        val get = c.getMethod("get", String::class.java, String::class.java)
        value = get.invoke(c, key, defaultValue) as String
    } catch (e: Exception) {
        e.printStackTrace();
    } finally {
        return value
    }
}

/**
 * Returns the ApplicationInfo of the given package, or null on any exception, such as the package
 * not being installed.
 */
fun Context.getPackageInfo(packageID: String): ApplicationInfo? {
    return try {
        packageManager.getPackageInfo(packageID, 0).applicationInfo
    } catch (e: Exception) {
        null
    }
}

/**
 * A null info looks up an empty package name; the !! turns a missing launch intent into an
 * exception, which the empty catch swallows along with any start failure, so nothing happens and
 * nothing is reported.
 */
fun Context.startApp(info: ApplicationInfo?) {
    try {
        val resolveIntent = packageManager.getLaunchIntentForPackage(info?.packageName ?: "")!!
        // NEW_TASK is needed because the receiver may be a non-Activity context such as the
        // application.
        resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(resolveIntent)
    } catch (e: Exception) {
    }
}

/**
 * Same launch path by package name; an app with no launch intent simply leads to nothing being
 * started.
 */
fun Context.startApp(packageName: String) {
    try {
        val resolveIntent = packageManager.getLaunchIntentForPackage(packageName)!!
        resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(resolveIntent)
    } catch (e: Exception) {
    }
}

/**
 * Pushes a Web2Fragment through the fragment-navigation start call, passing url as both arguments;
 * any exception is swallowed.
 */
fun SupportFragment.jumpWebView(url: String) {
    try {
        start(Web2Fragment.newInstance(url, url))
    } catch (e: Exception) {
    }
}

/**
 * Same as the SupportFragment version, for the SupportDialogFragment base.
 */
fun SupportDialogFragment.jumpWebView(url: String) {
    try {
        start(Web2Fragment.newInstance(url, url))
    } catch (e: Exception) {
    }
}

/**
 * Opens url with ACTION_VIEW so the system picks a handling app; when none exists or the start
 * fails, the exception is swallowed silently.
 */
fun Context.startWebApp(url: String) {
    try {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW;//Intent.ACTION_VIEW为查看网址
        intent.data = Uri.parse(url)
        startActivity(intent); //此处的Url为字符串
    } catch (e: Exception) {
    }
}

/**
 * Reads an asset as UTF-8 and joins its lines; forEachLine drops line terminators, so the result
 * contains no newlines, which insignificant JSON whitespace tolerates, and a missing asset throws
 * IOException from open to the caller.
 */
@Throws(IOException::class)
fun getJsonByAssets(context: Activity, fileName: String): String {
    //将json数据变成字符串
    val stringBuilder = StringBuilder()
    //获取assets资源管理器
    val assetManager = context.assets;
    //通过管理器打开文件并读取
    val bf = BufferedReader(InputStreamReader(assetManager.open(fileName), "UTF-8"));
    bf.forEachLine {
        stringBuilder.append(it)
    }
    bf.close()
    return stringBuilder.toString()
}

/**
 * 是否是全面屏
 */
fun Context.isAllScreenDevice(): Boolean {
    // Devices below API 21 are reported as not full screen without measuring.
    val sdkVersion = android.os.Build.VERSION.SDK_INT
    if (sdkVersion < 21) return false
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val point = Point()
    display.getRealSize(point)
    var width = 0
    var height = 0
    // Orders the real size as short side by long side, so the check gives the same answer in
    // either orientation.
    if (point.x < point.y) {
        width = point.x
        height = point.y
    } else {
        width = point.y
        height = point.x
    }
    // A long-to-short ratio of at least 1.97 counts as full screen: 1080x2160 gives 2.0 and
    // qualifies, 1080x1920 gives about 1.78 and does not.
    return if (height.toFloat() / width.toFloat() >= 1.97f) {
        true
    } else false
}

/**
 * Slides the view horizontally between -10 and +10 pixels, 50 ms per pass; repeatCount 10 with
 * REVERSE gives 11 passes, about 550 ms in all.
 */
fun View.shake() {
    val t = TranslateAnimation(-10f, 10f, 0f, 0f)
    t.duration = 50
    t.repeatCount = 10
    t.repeatMode = Animation.REVERSE
    this.startAnimation(t)
}

fun String.regexAt(): String {
    val reg = "@[^ ]+\\s"
    val p = Pattern.compile(reg)
    return p.matcher(this).replaceAll("")
}

/**
 * Formats the value as a clock time in the default time zone and keeps only minutes and seconds,
 * so hours are dropped: with a whole-hour offset, 3725000 ms shows "02:05".
 */
fun Long.formDate(): String {
    val sdf: SimpleDateFormat = SimpleDateFormat("mm:ss")
    return sdf.format(this)
}

/**
 * Unlike formDate, minutes are not wrapped at 60: minutes are the floor of the value over 60000
 * and seconds are whole seconds mod 60, so 125000 ms gives "02:05" and 3600000 ms gives "60:00".
 */
fun Long.formatTime(): String {
    val stringBuilder = StringBuilder()
    //获得分钟
    val ss: Double = this / 1000.0 / 60
    val min = Math.floor(ss).toInt()
    if (min == 0) {
        stringBuilder.append("00:")
    } else if (min < 10) {
        stringBuilder.append("0$min:")
    } else {
        stringBuilder.append("$min:")
    }

    //获得秒
    val s = (this / 1000 % 60).toInt()
    if (s == 0) {
        stringBuilder.append("00")
    } else if (s < 10) {
        stringBuilder.append("0$s")
    } else {
        stringBuilder.append("$s")
    }

    return stringBuilder.toString()
}

/**
 * 修改SVG的颜色
 *
 * @param resId 原资源文件
 * @param color 颜色
 */
@Suppress("DEPRECATION")
fun ImageView.updateSvgColor(context: Context?, resId: Int, color: Int) {
    // A null context leaves the image unchanged; color is a color resource id resolved through
    // getColor, and if the vector cannot be created the view's image is cleared with null.
    if (context == null) return
    val drawableStart = VectorDrawableCompat.create(context.resources, resId, context.theme)
    drawableStart?.setTint(context.resources.getColor(color))
    this.setImageDrawable(drawableStart)
}

/**
 * Recolors the text cursor through private TextView and editor fields: it reads the cursor
 * resource id, loads that drawable twice, tints both with color as a color value using SRC_IN, and
 * writes the pair into the editor's cursor field; any missing field or type mismatch is printed
 * and leaves the cursor as it was.
 */
fun EditText.setCursorDrawable(color: Int) {

    try {
        val f = TextView::class.java.getDeclaredField("mCursorDrawableRes")
        f.isAccessible = true
        val mCursorDrawableRes = f.getInt(this)

        val fEditor = TextView::class.java.getDeclaredField("mEditor")
        fEditor.isAccessible = true
        val editor = fEditor.get(this)


        val fCursorDrawable = editor.javaClass.getDeclaredField("mCursorDrawable");
        fCursorDrawable.isAccessible = true

        val drawables = arrayOf(context.resources.getDrawable(mCursorDrawableRes), context.resources.getDrawable(mCursorDrawableRes))
        drawables[0]?.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
        drawables[1]?.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)

        fCursorDrawable.set(editor, drawables)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Drops an insertion whenever the whole inserted chunk occurs as a substring of the punctuation
 * list, so typing "?" is blocked but pasting "a?" is kept; returning null keeps the input as
 * typed.
 */
fun EditText.inputFilterSpeChat(): InputFilter {
    return InputFilter { source, _, _, _, _, _ ->
        return@InputFilter if (("-/:;()_@~`!#\$%^&*+=\\|}{[]\"'<>,.?，。！？《》￥【】@……（）——").contains(source)) {
            ""
        } else {
            null
        }
    }
}

/**
 * Wraps the platform length filter, which caps the total length at max characters and truncates
 * longer input.
 */
fun EditText.inputFilterMaxLength(max: Int): InputFilter {
    return InputFilter.LengthFilter(max)
}

/**
 * Blocks an insertion only when it equals a single space; longer chunks that contain spaces pass
 * through.
 */
fun EditText.inputFilterSpace(): InputFilter {
    return InputFilter { source, _, _, _, _, _ ->
        return@InputFilter if (source == " ") {
            ""
        } else {
            null
        }
    }
}

/**
 * Case-insensitive suffix check without a dot, so "photo.JPG" and "IMG.heic" both return true.
 */
fun String.isPng(): Boolean {
    return this.endsWith("png", ignoreCase = true) ||
            this.endsWith("jpg", ignoreCase = true) ||
            this.endsWith("jpeg", ignoreCase = true) ||
            this.endsWith("heif", ignoreCase = true) ||
            this.endsWith("heic", ignoreCase = true) ||
            this.endsWith("gif", ignoreCase = true)

}

/**
 * Same dot-free, case-insensitive suffix matching as isPng over a list of audio extensions; a name
 * matches when it ends in any listed one.
 */
fun String.isMusic(): Boolean {
    return this.endsWith("au", ignoreCase = true) ||
            this.endsWith("snd", ignoreCase = true) ||
            this.endsWith("mid", ignoreCase = true) ||
            this.endsWith("rmi", ignoreCase = true) ||
            this.endsWith("mp3", ignoreCase = true) ||
            this.endsWith("aif", ignoreCase = true) ||
            this.endsWith("aifc", ignoreCase = true) ||
            this.endsWith("aiff", ignoreCase = true) ||
            this.endsWith("m3u", ignoreCase = true) ||
            this.endsWith("ra", ignoreCase = true) ||
            this.endsWith("ram", ignoreCase = true) ||
            this.endsWith("wav", ignoreCase = true) ||
            this.endsWith("ape", ignoreCase = true) ||
            this.endsWith("wma", ignoreCase = true) ||
            this.endsWith("wvx", ignoreCase = true) ||
            this.endsWith("3ga", ignoreCase = true) ||
            this.endsWith("a52", ignoreCase = true) ||
            this.endsWith("aac", ignoreCase = true) ||
            this.endsWith("ac3", ignoreCase = true) ||
            this.endsWith("adt", ignoreCase = true) ||
            this.endsWith("adts", ignoreCase = true) ||
            this.endsWith("amr", ignoreCase = true) ||
            this.endsWith("aob", ignoreCase = true) ||
            this.endsWith("awb", ignoreCase = true) ||
            this.endsWith("caf", ignoreCase = true) ||
            this.endsWith("dts", ignoreCase = true) ||
            this.endsWith("flac", ignoreCase = true) ||
            this.endsWith("it", ignoreCase = true) ||
            this.endsWith("m4a", ignoreCase = true) ||
            this.endsWith("m4p", ignoreCase = true) ||
            this.endsWith("mka", ignoreCase = true) ||
            this.endsWith("mlp", ignoreCase = true) ||
            this.endsWith("mod", ignoreCase = true) ||
            this.endsWith("mpa", ignoreCase = true) ||
            this.endsWith("mp1", ignoreCase = true) ||
            this.endsWith("mp2", ignoreCase = true) ||
            this.endsWith("mpc", ignoreCase = true) ||
            this.endsWith("mpga", ignoreCase = true) ||
            this.endsWith("oga", ignoreCase = true) ||
            this.endsWith("ogg", ignoreCase = true) ||
            this.endsWith("oma", ignoreCase = true) ||
            this.endsWith("dff", ignoreCase = true)
}

/**
 * && binds tighter than ||, so "lsx" counts only when the name does not end in "xlsx", and "wm"
 * only when it does not end in "wma"; "sheet.xlsx" and "song.wma" therefore fail those two
 * clauses.
 */
fun String.isVideo(): Boolean {
    return this.endsWith("mp4", ignoreCase = true) ||
            this.endsWith("qt", ignoreCase = true) ||
            this.endsWith("mov", ignoreCase = true) ||
            this.endsWith("3gp", ignoreCase = true) ||
            this.endsWith("wmv", ignoreCase = true) ||
            this.endsWith("avi", ignoreCase = true) ||
            this.endsWith("mpe", ignoreCase = true) ||
            this.endsWith("mpeg", ignoreCase = true) ||
            this.endsWith("mpg", ignoreCase = true) ||
            this.endsWith("mkv", ignoreCase = true) ||
            this.endsWith("mpv2", ignoreCase = true) ||
            this.endsWith("lsf", ignoreCase = true) ||
            this.endsWith("lsx", ignoreCase = true) && !this.endsWith("xlsx", ignoreCase = true) ||
            this.endsWith("asf", ignoreCase = true) ||
            this.endsWith("asr", ignoreCase = true) ||
            this.endsWith("asx", ignoreCase = true) ||
            this.endsWith("movie", ignoreCase = true) ||
            this.endsWith("rmvb", ignoreCase = true) ||
            this.endsWith("rm", ignoreCase = true) ||
            this.endsWith("viv", ignoreCase = true) ||
            this.endsWith("vivo", ignoreCase = true) ||
            this.endsWith("3g2", ignoreCase = true) ||
            this.endsWith("3gp2", ignoreCase = true) ||
            this.endsWith("3gpp", ignoreCase = true) ||
            this.endsWith("amv", ignoreCase = true) ||
            this.endsWith("divx", ignoreCase = true) ||
            this.endsWith("drc", ignoreCase = true) ||
            this.endsWith("dv", ignoreCase = true) ||
            this.endsWith("f4v", ignoreCase = true) ||
            this.endsWith("gvi", ignoreCase = true) ||
            this.endsWith("gxf", ignoreCase = true) ||
            this.endsWith("m1v", ignoreCase = true) ||
            this.endsWith("m2v", ignoreCase = true) ||
            this.endsWith("m2t", ignoreCase = true) ||
            this.endsWith("m2ts", ignoreCase = true) ||
            this.endsWith("m4v", ignoreCase = true) ||
            this.endsWith("mp2v", ignoreCase = true) ||
            this.endsWith("mp4v", ignoreCase = true) ||
            this.endsWith("mpeg1", ignoreCase = true) ||
            this.endsWith("mpeg2", ignoreCase = true) ||
            this.endsWith("mpeg4", ignoreCase = true) ||
            this.endsWith("mts", ignoreCase = true) ||
            this.endsWith("mtv", ignoreCase = true) ||
            this.endsWith("mxf", ignoreCase = true) ||
            this.endsWith("mxg", ignoreCase = true) ||
            this.endsWith("nsv", ignoreCase = true) ||
            this.endsWith("nuv", ignoreCase = true) ||
            this.endsWith("ogm", ignoreCase = true) ||
            this.endsWith("ogv", ignoreCase = true) ||
            this.endsWith("ogx", ignoreCase = true) ||
            this.endsWith("rec", ignoreCase = true) ||
            this.endsWith("tod", ignoreCase = true) ||
            this.endsWith("ts", ignoreCase = true) ||
            this.endsWith("tts", ignoreCase = true) ||
            this.endsWith("vob", ignoreCase = true) ||
            this.endsWith("vro", ignoreCase = true) ||
            this.endsWith("webm", ignoreCase = true) ||
            this.endsWith("wm", ignoreCase = true) && !this.endsWith("wma", ignoreCase = true) ||
            this.endsWith("wtv", ignoreCase = true) ||
            this.endsWith("xesc", ignoreCase = true) ||
            this.endsWith("flv", ignoreCase = true)
}

/**
 * Only an Activity gets a result: a red wrap-content TextView is added to the window's decor view
 * with a 40-pixel top margin and returned, while any other context gets null; the decor view is
 * cast to FrameLayout to match the layout params.
 */
fun Context.setTopTextView(): TextView? {
    if (this is Activity) {
        val textView = TextView(this)
        textView.setLineSpacing(1.5f, 1.5f);
        textView.setTextColor(ActivityCompat.getColor(this, android.R.color.holo_red_light))
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0, 40, 0, 0)
        window.decorView.let {
            (it as FrameLayout).addView(textView, layoutParams)
        }
        return textView
    }
    return null
}

fun Activity.initStatusNavBar() {
}

/**
 * API 24 and later compare against the first entry of the configured locale list, while older
 * versions use the single deprecated locale field; true means they differ.
 */
@Suppress("DEPRECATION")
fun Context.needUpdateLocale(pNewUserLocale: Locale): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return resources.configuration.locales.get(0) != pNewUserLocale
    } else {
        resources.configuration.locale != pNewUserLocale
    }
}

/**
 * Does nothing when the locale already matches; otherwise it edits the resources' own
 * configuration object and pushes it back with updateConfiguration, so resources read afterwards
 * through this context use the new locale.
 */
@Suppress("DEPRECATION")
fun Context.updateLocale(pNewUserLocale: Locale) {
    if (this.needUpdateLocale(pNewUserLocale)) {
        val configuration: Configuration = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(pNewUserLocale)
        } else {
            configuration.locale = pNewUserLocale
        }
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}

/**
 * White navigation bar with dark icons and dark status-bar text; keyboardEnable is forwarded to
 * ImmersionBar's keyboard handling, and init() must end the chain since it applies the settings.
 */
fun Fragment.setDefaultNavBar(keyboardEnable: Boolean = true) {
    ImmersionBar.with(this/*入參Activity或者Fragment*/)
            .navigationBarColor(android.R.color.white) // 導航欄顏色
            .navigationBarDarkIcon(true) // 導航欄圖標是深色，不寫默認為亮色
            .statusBarDarkFont(true)
            .keyboardEnable(keyboardEnable, 16) //解決軟鍵盤與底部輸入框衝突問題
            .init()
}

/**
 * Same as setDefaultNavBar, plus a status-bar color given as a color resource id, white by
 * default.
 */
fun Fragment.setNavBarColor(keyboardEnable: Boolean = true, color: Int = android.R.color.white) {
    ImmersionBar.with(this/*入參Activity或者Fragment*/)
            .statusBarColor(color)
            .navigationBarColor(android.R.color.white) // 導航欄顏色
            .navigationBarDarkIcon(true) // 導航欄圖標是深色，不寫默認為亮色
            .statusBarDarkFont(true)
            .keyboardEnable(keyboardEnable, 16) //解決軟鍵盤與底部輸入框衝突問題
            .init()
}


/**
 * Black status and navigation bars with light navigation icons; unlike the other bar setups, no
 * keyboard handling is configured here.
 */
fun Fragment.setBlackNavBar() {
    ImmersionBar.with(this/*入參Activity或者Fragment*/)
            .statusBarColor(android.R.color.black)
            .navigationBarColor(android.R.color.black) // 導航欄顏色
            .navigationBarDarkIcon(false) // 導航欄圖標是亮色
            .statusBarDarkFont(true)
            .init()
}


/**
 * Same as setDefaultNavBar, with the status bar set to the app's blue color resource.
 */
fun Fragment.setBlueNavBar(keyboardEnable: Boolean = true) {
    ImmersionBar.with(this/*入參Activity或者Fragment*/)
            .statusBarColor(com.brinetra.rds.R.color.color_1966FE)
            .navigationBarColor(android.R.color.white) // 導航欄顏色
            .navigationBarDarkIcon(true) // 導航欄圖標是深色，不寫默認為亮色
            .statusBarDarkFont(true)
            .keyboardEnable(keyboardEnable, 16) //解決軟鍵盤與底部輸入框衝突問題
            .init()
}

/**
 * Short toast through the etoast2 Toast class, passing the platform's LENGTH_SHORT constant.
 */
fun Context.toast(text: String) {
    Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show()
}

/**
 * Does nothing when the fragment has no context, as when it is detached.
 */
fun Fragment.toast(text: String) {
    context?.let { Toast.makeText(it, text, android.widget.Toast.LENGTH_SHORT).show() }
}

/**
 * Forwards to the Context version; a fragment without a context shows nothing.
 */
fun Fragment.toastSuc(text: String, duration: Int = 0) {
    context?.toastSuc(text, duration)
}

fun Fragment.toastErr(text: String, duration: Int = 0) {
    context?.toastErr(text, duration)
}

/**
 * Builds a centered toast whose view is inflated from view_toast_suc, then sets the text and the
 * success icon; the default duration 0 equals Toast.LENGTH_SHORT.
 */
@SuppressLint("InflateParams")
fun Context.toastSuc(content: String, duration: Int = 0) {
    val toast = android.widget.Toast(applicationContext)
    val view = android.view.View.inflate(this, com.brinetra.rds.R.layout.view_toast_suc, null)
    view.findViewById<TextView>(com.brinetra.rds.R.id.mTv)?.text = content
    view.findViewById<ImageView>(com.brinetra.rds.R.id.mImg)?.setImageResource(com.brinetra.rds.R.drawable.icon_toast_suc)
    toast.view = view
    toast.duration = duration
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

/**
 * Identical to toastSuc apart from the error icon; both share the same layout, so a layout change
 * affects both.
 */
@SuppressLint("InflateParams")
fun Context.toastErr(content: String, duration: Int = 0) {
    val toast = android.widget.Toast(applicationContext)
    val view = android.view.View.inflate(this, com.brinetra.rds.R.layout.view_toast_suc, null)
    view.findViewById<TextView>(com.brinetra.rds.R.id.mTv)?.text = content
    view.findViewById<ImageView>(com.brinetra.rds.R.id.mImg)?.setImageResource(com.brinetra.rds.R.drawable.icon_toast_err)
    toast.view = view
    toast.duration = duration
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

/**
 * Activity variant of the Context toast, with the same short duration.
 */
fun Activity.toast(text: String) {
    Toast.makeText(this, text, android.widget.Toast.LENGTH_SHORT).show()
}

/**
 * Snackbar.make throws when it finds no suitable parent above this view, and the catch then shows
 * the text as a toast instead.
 */
fun View.snackbar(text: String, duration: Int = Snackbar.LENGTH_SHORT) {
    try {
        Snackbar.make(this, text, duration).show()
    } catch (e: Exception) {
        this.context.toast(text)
    }
}

/**
 * Runs the package scan on a new thread and calls callback on that same thread, so any UI work
 * inside it must be posted to the main thread; the list holds non-system apps except this one,
 * preceded by an entry with package "-1", a fixed label and this app's icon.
 */
fun Context.getAppList(callback: (List<InstallApp>) -> Unit) {
    thread {
        val rv: MutableList<InstallApp> = mutableListOf()
        var ownIcon: Drawable? = null
        packageManager.getInstalledApplications(PackageManager.GET_META_DATA).forEachIndexed { index, element ->
            val isSystem: Boolean = 1 == (element.flags and ApplicationInfo.FLAG_SYSTEM)
            val name = packageManager.getApplicationLabel(element).toString()
            val icon = packageManager.getApplicationIcon(element)
            val packname = element.packageName
            // Logs every installed app, system ones included, at error level under the tag "***".
            Log.e("***", "index:$index name:$name  packname:$packname  icon:$icon ${element.flags} $isSystem")
            if (!isSystem) {
                // This app is kept out of the list; its icon is saved for the leading entry
                // instead.
                if (packname == packageName) {
                    ownIcon = icon
                } else {
                    rv.add(InstallApp(packname, name, icon))
                }

            }
        }
        // The leading entry always sits at index 0; its icon stays null if this app was not found
        // among the non-system apps.
        rv.add(0, InstallApp("-1", "内置浏览器", ownIcon))
        callback(rv)
    }
}
