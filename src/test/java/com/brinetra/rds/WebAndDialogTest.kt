/*
 * Robolectric tests of two shared views. WebFragment is checked for loading its url, hiding the
 * progress bar once the page finishes, keeping redirects in place, and using web history for back.
 * UploadCheckDialog is checked for refusing a wrong code and accepting the right one. Both tests
 * launch without a user, so the app sits at login underneath.
 */
package com.brinetra.rds

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brinetra.rds.base.common.WebFragment
import com.brinetra.rds.base.view.CommonInputLayout
import com.brinetra.rds.base.view.UploadCheckDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebAndDialogTest {

    // Job 17: WebFragment loads its url, hides the progress bar when the page is done, back walks its history.
    @Test
    fun webFragmentLoadsUrlAndGoesBackInHistory() {
        // With no saved user the welcome screen ends on LoginFragment, which WebFragment is pushed
        // over.
        val activity = launch()
        waitUntil { activity.top() is LoginFragment }
        val url = "http://127.0.0.1:15001/index.html"
        activity.start(WebFragment.newInstance(url))
        waitUntil { activity.top() is WebFragment }
        val page = activity.top()!!.requireView()
        // The WebView is added in code as the first child of wvContentLayout rather than declared
        // in the layout.
        val web = page.findViewById<LinearLayout>(R.id.wvContentLayout).getChildAt(0) as WebView
        val bar = page.findViewById<ProgressBar>(R.id.mProgressBar)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, bar.visibility)
        // The page never loads under Robolectric, so the test calls the client's callback itself.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertEquals(View.GONE, bar.visibility)
        // A server redirect to another http address stays in this web view.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "$url?moved"))
        assertNull(shadowOf(App.INSTANCE).nextStartedActivity)

        // Two history entries let the first back step stay in the web view. At the first entry it
        // can no longer go back, so the second back pops the fragment.
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).pushEntryToHistory("$url#next")
        activity.onBackPressed()
        assertTrue(activity.top() is WebFragment)
        assertEquals(url, web.url)
        activity.onBackPressed()
        waitUntil { activity.top() is LoginFragment }
    }

    // Job 18: a wrong code is refused with a toast and the dialog stays; the right one goes on.
    @Test
    fun uploadCheckRefusesWrongCodeAndAcceptsRightOne() {
        val activity = launch()
        var confirmed = false
        // The confirm listener must run only after a correct code.
        UploadCheckDialog.builder(activity).setTitle("上传").addConfirmListener { confirmed = true }.show()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<CommonInputLayout>(R.id.input_content_cil).edt
        val ok = dialog.findViewById<View>(R.id.edt_tv)
        input.setText("AXUS654321")
        ok.performClick()
        // The toast's text sits in R.id.mTv of its custom view.
        assertEquals("验证码不正确", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.mTv).text.toString())
        assertTrue(dialog.isShowing)
        assertFalse(confirmed)
        // The spaces around the code are accepted, so the input is trimmed before it is compared.
        input.setText(" AXUS123456 ")
        ok.performClick()
        assertTrue(confirmed)
        assertFalse(dialog.isShowing)
    }
}
