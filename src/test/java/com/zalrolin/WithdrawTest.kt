/*
 * Robolectric tests of the Withdraw screen against a real HTTP process that starts once for the
 * whole class. startBackend runs stubs/Backend.java on a free port, seeds four phone numbers with
 * balances, and reads back the URL that @Before puts into Config.BASE_URL. open stores the phone
 * and language in preferences and builds the activity. waitFor drives the main looper until a
 * condition holds. withdraw fills in the form, taps and returns the dialog that follows. Balances
 * and requests persist for the whole class, so each test that withdraws uses a number of its own.
 */
package com.zalrolin

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WithdrawTest {
    companion object {
        private lateinit var backend: Process
        private lateinit var url: String

        // The backend stand-in, started as the README starts it, on a free port
        @BeforeClass @JvmStatic
        fun startBackend() {
            // The running JDK's java launches the source file directly, so the working directory
            // must contain stubs/. Port 0 asks for any free port, and each later argument seeds
            // phone=balance.
            backend = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java", "0",
                "9000000001=750", "9000000002=1000", "9000000003=200", "9000000004=1000").start()
            url = backend.inputStream.bufferedReader().readLine().substringAfter(" on ")
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.destroy()
    }

    @Before
    fun pointAtBackend() {
        // Config is a process-wide object, so the URL is reset before every test and a test such
        // as balanceErrorShowsToast cannot leave a dead address behind.
        Config.BASE_URL = url
    }

    private fun open(mobile: String, lang: String = "en"): Withdraw {
        // commit writes synchronously, so the phone and language are stored before the activity is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("myApp", Context.MODE_PRIVATE).edit()
            .putString("mobile", mobile).putString("lang", lang).commit()
        return Robolectric.buildActivity(Withdraw::class.java).setup().get()
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls every 10 ms for up to 10 s. The condition is checked before the deadline, so one
        // that holds exactly at the deadline still passes.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Under Robolectric, work posted to the main thread does not run by itself, so each
            // idle lets replies reach the views.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Fills in the form, taps Withdraw and returns the view of the dialog that follows
    private fun withdraw(activity: Withdraw, amount: String, method: Int): View {
        activity.findViewById<EditText>(R.id.amount).setText(amount)
        activity.findViewById<Spinner>(R.id.spRemark).setSelection(method)
        // Idling here lets the spinner's selection settle before the tap.
        shadowOf(Looper.getMainLooper()).idle()
        // Remembers the current dialog so that the wait ends only when a new one appears, even if
        // an earlier withdraw left a dialog behind.
        val before = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.btnWithdraw).performClick()
        waitFor { ShadowDialog.getLatestDialog() != before }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun View.ok() {
        // button1 is the positive button of an AlertDialog.
        findViewById<View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsBalance() {
        val screen = open("9000000001").window.decorView
        // The balance arrives from the backend after the screen opens, so the test waits for the
        // text rather than reading it at once.
        waitFor { screen.text(R.id.tvWallet).isNotEmpty() }
        assertEquals("₹750", screen.text(R.id.tvWallet))
        assertEquals("₹750", screen.text(R.id.tvWallet1))
        assertEquals("Current Balance", screen.text(R.id.tvInstantSub))
    }

    @Test
    fun balanceErrorShowsToast() {
        // Nothing listens on port 1, so the request fails.
        Config.BASE_URL = "http://localhost:1/"
        open("9000000001")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Register error"))
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "h640dp") // room for both rows
    fun historyListsRequestsAndHidesWhenNone() {
        // Before any request this number has none, and the list is expected to be hidden.
        val none = open("9000000002").findViewById<RecyclerView>(R.id.transactionRecycle)
        waitFor { none.visibility == View.GONE }
        // Each withdraw uses a fresh activity. Positions 1 and 4 give the remarks checked below,
        // and the balance goes from 1000 to 1000 - 300 - 200 = 500.
        withdraw(open("9000000002"), "300", 1)
        withdraw(open("9000000002"), "200", 4)
        val screen = open("9000000002").window.decorView
        val rows = screen.findViewById<RecyclerView>(R.id.transactionRecycle)
        // childCount counts only the rows that are laid out, which is why the taller screen is
        // needed.
        waitFor { rows.childCount == 2 && screen.text(R.id.tvWallet).isNotEmpty() }
        assertEquals("₹500", screen.text(R.id.tvWallet))
        assertEquals("₹300", rows.getChildAt(0).text(R.id.tvAmount))
        assertEquals("Paytm(Pay Through)", rows.getChildAt(0).text(R.id.tvRemark))
        // The backend stamps each request with its own LocalDate.now(), so the test expects
        // today's date.
        assertEquals(java.time.LocalDate.now().toString(), rows.getChildAt(0).text(R.id.tvDate))
        assertEquals("Account(Pay Through)", rows.getChildAt(1).text(R.id.tvRemark))
    }

    @Test
    fun withdrawChecksAmountAndMethod() {
        val activity = open("9000000003")
        // With an empty amount, the tap is expected to set a field error and open no dialog.
        activity.findViewById<View>(R.id.btnWithdraw).performClick()
        assertEquals("Amount is Required.", activity.findViewById<EditText>(R.id.amount).error.toString())
        // Spinner position 0 gives a prompt to pick a remark instead of a request.
        assertEquals("Select Remark First.", withdraw(activity, "100", 0).text(android.R.id.message))
    }

    @Test
    fun withdrawOverBalanceOffersAdd() {
        val activity = open("9000000003")
        // The backend sends none of its messages for this, so the screen is expected to reject the
        // amount by itself and offer Add on OK.
        val dialog = withdraw(activity, "10000000000", 2) // more than an Int holds
        assertEquals("in sufficient Fund.", dialog.text(android.R.id.message))
        dialog.ok()
        assertEquals(Add::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun withdrawAnswersWithBackendMessage() {
        val activity = open("9000000004")
        // 50 is under the backend's minimum of 100, so it answers success "0" with its range
        // message, which appears under "Info !".
        val info = withdraw(activity, "50", 1)
        assertEquals("Info !", info.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Withdraw between ₹100 and ₹10000.", info.text(android.R.id.message))
        // 400 lies within range and within the 1000 balance, so the backend answers success "1",
        // and OK is expected to close the screen.
        val dialog = withdraw(activity, "400", 1)
        assertEquals("Success !", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Withdraw request of ₹400 sent.", dialog.text(android.R.id.message))
        dialog.ok()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesAndTilesOpenTheirScreens() {
        val activity = open("9000000001")
        val tiles = mapOf(R.id.ivPaytm to Paytm::class.java, R.id.ivPhonepe to Phonepe::class.java,
            R.id.ivGpay to GPay::class.java, R.id.ivAccount to Account::class.java)
        for ((id, screen) in tiles) {
            activity.findViewById<View>(id).performClick()
            // nextStartedActivity takes the oldest queued intent off the queue, so each check sees
            // only the tile just tapped.
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        activity.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun languagePreferenceSetsLocale() {
        assertEquals("hi", open("9000000001", "hi").resources.configuration.locales[0].language)
    }
}
