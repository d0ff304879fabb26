/*
 * Robolectric tests of sign-in through IPSDKPlayerHomeActivity. An expired session sends the user
 * from the application list to the login screen, and the form checks its input and shows server
 * errors. A two-step login passes through an OTP screen, and the application list pages and
 * refreshes. A screen is recognised by the simple class name of the fragment in R.id.container,
 * and view reads from that fragment, so every step must wait for the next screen before touching
 * its views. The paging test edits StubServer data in place.
 */
package org.zenvenix.player

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.zenvenix.player.feature.applications.view.PlayerApplicationListAdapter
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private lateinit var home: IPSDKPlayerHomeActivity
    /**
     * This is a getter, so each read builds a new AppSessionManager on the test context and sees
     * the values stored most recently.
     */
    private val session get() = AppSessionManager(TestSupport.context)
    private val top: Fragment? get() = home.supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Looks inside whichever fragment is currently in R.id.container, so an id is only found after
     * waitFor has seen that screen. A null top throws.
     */
    private fun <T : View> view(id: Int): T = top!!.requireView().findViewById(id)

    private fun openHome() {
        TestSupport.signedInHost()
        home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java).setup().get()
        TestSupport.waitUntil("guide list") { top?.view != null }
    }

    private fun showApplicationList() {
        home.supportFragmentManager.beginTransaction().add(R.id.container, PlayerApplicationListFragmentPlayer.newInstance())
            .addToBackStack(null).commit()
    }

    /**
     * A screen counts only when that exact fragment class is in the container and its view already
     * exists.
     */
    private fun waitFor(screen: String) = TestSupport.waitUntil(screen) { top?.javaClass?.simpleName == screen && top?.view != null }

    /**
     * Resets StubServer after the list fragment is added, then expects the login screen and the
     * session-expired toast.
     */
    private fun expiredSessionOpensLogin() {
        openHome()
        showApplicationList()
        StubServer.reset()
        waitFor("LoginFragmentPlayer")
        assertEquals(home.getString(R.string.ipsdk_session_expire), ShadowToast.getTextOfLatestToast())
    }

    private fun logIn(email: String, password: String) {
        view<EditText>(R.id.edt_LoginScreen_emailField).setText(email)
        view<EditText>(R.id.edt_LoginScreen_passwordField).setText(password)
        view<View>(R.id.btLogin).performClick()
    }

    /**
     * Waits for the toast, idles 300 ms and waits until the progress bar is no longer VISIBLE. It
     * then checks the latest toast again, so a later toast from the same request fails the check.
     */
    private fun assertToast(message: String) {
        TestSupport.waitUntil("toast $message") { ShadowToast.getTextOfLatestToast() == message }
        TestSupport.idleFor(300)
        TestSupport.waitUntil("request done") { view<View>(R.id.progress_bar).visibility != View.VISIBLE }
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }

    /**
     * Returns once the adapter reports exactly count items, so callers can wait for a page
     * boundary such as 10 and then 12.
     */
    private fun applications(count: Int): RecyclerView {
        waitFor("PlayerApplicationListFragmentPlayer")
        val list = view<RecyclerView>(R.id.rv_applicationList)
        TestSupport.waitUntil("$count applications") { list.adapter?.itemCount == count }
        return list
    }

    @Test
    fun expiredSessionLogsInInTwoStepsAndChoosesTheApplication() {
        expiredSessionOpensLogin()
        // Remember me is ticked before logging in. The savedEmail check shows the email is stored
        // by the time the OTP screen opens.
        view<CheckBox>(R.id.rememberMeCheckBox).isChecked = true
        logIn("otp@example.com", "Otp#202444")
        waitFor("DualAuthOtpFragmentPlayer")
        assertEquals("otp@example.com", session.savedEmail)
        // After resending, the button must be disabled. Idling the main looper 61 seconds must
        // bring the Resend label back.
        view<View>(R.id.tvResendOtp).performClick()
        assertToast(home.getString(R.string.ipsdk_otp_sends_successfully))
        assertTrue(!view<View>(R.id.tvResendOtp).isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("Resend", view<TextView>(R.id.tvResendOtp).text.toString())
        // A wrong code must give Invalid OTP and empty the OTP field.
        view<EditText>(R.id.etOtpNumber).setText("111111")
        view<View>(R.id.btOtpSend).performClick()
        assertToast("Invalid OTP")
        assertEquals("", view<EditText>(R.id.etOtpNumber).text.toString())
        // The right code is sent and back is pressed straight away. The test then logs in again
        // from the login screen, and this second OTP entry leads to the two applications.
        view<EditText>(R.id.etOtpNumber).setText("246810")
        view<View>(R.id.btOtpSend).performClick()
        home.onBackPressed()
        waitFor("LoginFragmentPlayer")
        TestSupport.idleFor(500)
        logIn("otp@example.com", "Otp#202444")
        waitFor("DualAuthOtpFragmentPlayer")
        view<EditText>(R.id.etOtpNumber).setText("246810")
        view<View>(R.id.btOtpSend).performClick()
        val list = applications(2)
        assertTrue(session.isLoggedIn)
        TestSupport.waitUntil("grid laid out") { list.findViewHolderForAdapterPosition(1) != null }
        // Choosing position 1 and pressing continue must store application id 2 and leave the role
        // as creator.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        view<View>(R.id.btn_applicationPage_continue).performClick()
        assertEquals("2", session.applicationId)
        assertEquals("creator", session.user.role)
    }

    @Test
    fun loginChecksItsInputAndShowsTheServersErrors() {
        expiredSessionOpensLogin()
        val invalidEmail = home.getString(R.string.ipsdk_invalid_email)
        // Each triple holds email, password and expected toast. An empty email and a domain-less
        // email both give the invalid email text, an empty password gives the required password
        // text, and a wrong password gives the server's message.
        for ((email, password, message) in listOf(Triple("", "User#20244", invalidEmail), Triple("user@example", "User#20244", invalidEmail),
                Triple("user@example.com", "", home.getString(R.string.ipsdk_require_password)),
                Triple("user@example.com", "Wrong#2024", "Invalid email or password"))) {
            logIn(email, password)
            assertToast(message)
        }
        logIn("user@example.com", "User#20244")
        applications(2)
    }

    @Test
    fun applicationListPagesByOffsetAndRefreshes() {
        openHome()
        val apps = StubServer.data().getAsJsonArray("organizations")[0].asJsonObject.getAsJsonArray("applications")
        // Adds ten copies of the first application with ids and titles 3 to 12, for 12
        // applications in all.
        for (i in 3..12) apps.add(apps[0].asJsonObject.deepCopy().apply { addProperty("application_id", "$i"); addProperty("title", "App $i") })
        showApplicationList()
        // The first page holds 10 items, and scrolling to position 9 loads the other 2.
        val list = applications(10)
        list.scrollToPosition(9)
        applications(12)
        val adapter = list.adapter as PlayerApplicationListAdapter
        // Creates and binds a fresh view holder for every position and reads its title, so the
        // order check covers all 12 rows without laying them out.
        val titles = { (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.title.text.toString() } }
        val all = listOf("Example App", "Other App") + (3..12).map { "App $it" }
        assertEquals(all, titles())
        // Reads the listener from SwipeRefreshLayout's private mListener field by reflection and
        // calls onRefresh directly, as a swipe would. After a refresh the list starts again at 10
        // items.
        val refresh = { (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(view(R.id.swipe_to_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        refresh()
        applications(10)
        list.scrollToPosition(9)
        applications(12)
        assertEquals(all, titles())
        // Without applications in the data the reload must fail. The test expects a toast, a
        // progress bar that is not visible, and swipe to refresh still enabled.
        StubServer.data().getAsJsonArray("organizations")[0].asJsonObject.remove("applications")
        refresh()
        TestSupport.waitUntil("failed reload") { ShadowToast.getTextOfLatestToast() != null && view<View>(R.id.progress_bar).visibility != View.VISIBLE }
        assertTrue(view<SwipeRefreshLayout>(R.id.swipe_to_refresh).isEnabled)
    }
}
