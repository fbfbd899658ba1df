/*
 * Lets the user ask to withdraw money from their wallet, shows the current balance and lists their
 * past withdrawal requests. onCreate binds the views, sets the payment-method rows to open their
 * own screens, fills the method spinner, and fires two independent POSTs: showWallet for the
 * balance and getHistory for the list. The withdraw button checks the amount and the chosen
 * method, then checkWallet fetches the balance again and calls sendRequest only when it covers the
 * amount. Every request identifies the user by the "mobile" value in the "myApp" preferences.
 * amountValue and remarkValue carry the click handler's input into the later network callbacks.
 */
package com.zalrolin

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.button.MaterialButton

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Withdraw : AppCompatActivity() {
    var amount: AppCompatEditText? = null
    private var btnWithdraw: MaterialButton? = null
    lateinit var sharedPreferences: SharedPreferences
    private var transactionRecycle: RecyclerView? = null
    /**
     * Set by the withdraw click handler and read later in checkWallet's response callback, so it
     * must be assigned before checkWallet runs.
     */
    var amountValue: String = ""
    /**
     * Built in the click handler and sent as the "remark" form field by sendRequest's getParams.
     */
    var remarkValue: String = ""
    private lateinit var spRemark: Spinner
    /**
     * Index 0 is a placeholder prompt, and positions 1 to 4 are the real choices read back by
     * onItemSelected.
     */
    private val items: List<String> = listOf("Select Payment Method","Paytm", "Phonepe", "Gpay", "Account")
    /**
     * Assigned only when a non-placeholder item is picked, so the click handler tests
     * isInitialized. Picking the placeholder again later keeps the earlier choice.
     */
    private  lateinit var paymentApp: String
    lateinit var ivBack:ImageView
    lateinit var ivPaytm:LinearLayout
    lateinit var ivPhonePe:LinearLayout
    lateinit var ivGpay:LinearLayout
    lateinit var ivAccount:LinearLayout
    lateinit var tvWallet1:TextView
    lateinit var tvWallet:TextView
    lateinit var tvInstantSub:TextView
    /**
     * The locale is applied here, before onCreate, so layouts inflated afterwards use the stored
     * "lang" setting. It falls back to "en" when nothing is stored.
     */
    override fun attachBaseContext(newBase: Context) {
        val sharedPreferences = newBase.getSharedPreferences("myApp", MODE_PRIVATE)
        val lang = sharedPreferences.getString("lang", "en")
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang ?: "en"))

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        // These preferences supply "mobile" for every request's parameters, and checkWallet writes
        // the fetched "wallet" back into them.
        sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE)
        amount = findViewById(R.id.amount)
        btnWithdraw = findViewById(R.id.btnWithdraw)
        spRemark = findViewById(R.id.spRemark)
        ivBack = findViewById(R.id.ivBack)
        ivPaytm= findViewById(R.id.ivPaytm)
        ivPhonePe= findViewById(R.id.ivPhonepe)
        ivGpay= findViewById(R.id.ivGpay)
        ivAccount= findViewById(R.id.ivAccount)
        tvWallet1=findViewById(R.id.tvWallet1)
        tvWallet = findViewById(R.id. tvWallet)
        tvInstantSub= findViewById(R.id. tvInstantSub)
        transactionRecycle = findViewById(R.id.transactionRecycle)

        ivBack.setOnClickListener {
            finish()
        }
        // Each of the four option rows opens a separate screen and leaves this one on the back
        // stack.
        ivPaytm.setOnClickListener {
            val intent = Intent(this, Paytm::class.java)
            startActivity(intent)
        }
        ivPhonePe.setOnClickListener {
            val intent = Intent(this, Phonepe::class.java)
            startActivity(intent)
        }
        ivGpay.setOnClickListener {
            val intent = Intent(this, GPay::class.java)
            startActivity(intent)
        }
        ivAccount.setOnClickListener {
            val intent = Intent(this, Account::class.java)
            startActivity(intent)
        }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spRemark.adapter = adapter
        // Starting on the placeholder makes the spinner report position 0, which the listener
        // below ignores.
        spRemark.setSelection(0)
        spRemark.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Position 0 is the "Select Payment Method" placeholder
                if (position != 0) {
                    paymentApp = items[position]


                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        // Both calls queue their own requests, so the balance and history responses can arrive in
        // either order.
        showWallet()
        getHistory()

        btnWithdraw!!.setOnClickListener {
            // The trim predicate removes all leading and trailing characters at or below the space
            // character, not just plain spaces.
            amountValue = amount!!.text.toString().trim { it <= ' ' }

            if (TextUtils.isEmpty(amountValue)) {
                amount!!.error = "Amount is Required."
                return@setOnClickListener
            }else {
                // For example, choosing "Gpay" gives "Gpay(Pay Through)". With no method chosen
                // the value is empty and the info dialog is shown instead.
                remarkValue = if (::paymentApp.isInitialized) "$paymentApp(Pay Through)" else ""
                if (TextUtils.isEmpty(remarkValue) || remarkValue == "Select Mode") {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Info !")
                    builder.setMessage("Select Remark First.")
                    builder.setPositiveButton("OK") { dialog: DialogInterface, id: Int -> dialog.cancel() }
                    builder.show()
                }else{
                    // The balance is fetched fresh here rather than read from the on-screen text,
                    // and the withdrawal is only sent from inside that response.
                    checkWallet()
                }
            }

        }
    }
    /**
     * Posts the phone number to the wallet endpoint, caches the returned balance and compares it
     * with amountValue. If "data" or "wallet" is missing, the JSONException is caught and no
     * withdrawal is sent.
     */
    private fun checkWallet() {

        val stringRequest = object : StringRequest(
            Method.POST, Config.WALLET_API,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    val data = json.getJSONObject("data")

                    val editor = sharedPreferences.edit()
                    editor.putString("wallet", data.getString("wallet"))
                    editor.apply()

                    val wallet = data.optString("wallet")

                    // BigDecimal comparison ignores scale, so a wallet of "150.00" against an
                    // amount of "150" counts as enough. A wallet of "99.5" against "100" opens the
                    // dialog below.
                    if (wallet.toBigDecimal() >= amountValue.toBigDecimal()) {
                      sendRequest()
                    }else{
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Info !")
                        builder.setMessage("in sufficient Fund.")
                        builder.setPositiveButton("OK") { dialog, id ->
                            startActivity(Intent(this, Add::class.java))
                            dialog.cancel()
                        }
                        builder.show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(
                    applicationContext,
                    "Register error$error",
                    Toast.LENGTH_LONG
                ).show()
            }) {

            // A missing "mobile" preference sends an empty phone_number rather than leaving the
            // field out.
            public override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["phone_number"] = sharedPreferences.getString("mobile", "").toString()
                return params
            }

        }
        // A new request queue is created for each call instead of sharing one.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    /**
     * Uses the same endpoint as checkWallet but only shows the balance in both wallet labels,
     * without caching or comparing it.
     */
    private fun showWallet() {
        val stringRequest = object : StringRequest(
            Method.POST,
            Config.WALLET_API,
            Response.Listener { response: String ->
                try {
                    val json = JSONObject(response)
                    val result = json.getJSONObject("data")

                    // optString yields an empty string when "wallet" is absent, so the label then
                    // shows the rupee sign alone.
                    tvWallet.text=("₹"+result.optString("wallet"))
                    tvWallet1.text=("₹"+result.optString("wallet"))

                    tvInstantSub.text=("Current Balance")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(
                    applicationContext,
                    "Register error$error",
                    Toast.LENGTH_LONG
                ).show()
            }) {

            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["phone_number"] = sharedPreferences.getString("mobile", "").toString()
                return params
            }

        }
        Volley.newRequestQueue(this).add(stringRequest)

    }




    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Posts the withdrawal and shows the server's "msg" in a dialog. It is reached only from
     * checkWallet after the balance check passes.
     */
    private fun sendRequest() {

        val requestQueue = Volley.newRequestQueue(applicationContext)
        val stringRequest = object : StringRequest(
            Method.POST, Config.WITHDRAW_API,
            Response.Listener { response: String ->
                try {
                    val json = JSONObject(response)
                    // optString turns a numeric 1 into "1" as well, so both a number and a string
                    // in "success" are treated as success.
                    if (json.optString("success") == "1") {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Success !")
                        builder.setMessage(json.optString("msg"))
                        // On success, OK closes this screen and returns to the previous one.
                        builder.setPositiveButton("OK") { dialog, id -> finish()
                            dialog.cancel() }
                        builder.show()
                    } else {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Info !")
                        builder.setMessage(json.optString("msg"))
                        builder.setPositiveButton("OK") { dialog, id -> dialog.cancel() }
                        builder.show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Register error$e", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(
                    applicationContext,
                    "Register error$error",
                    Toast.LENGTH_LONG
                ).show()
            }) {

            public override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["phone_number"] = sharedPreferences.getString("mobile", "").toString()
                // The amount is read from the input field again rather than from amountValue,
                // using the same trimming, so both hold the same text unless the field changed
                // meanwhile.
                params["amount"] = amount!!.text.toString().trim { it <= ' ' }
                params["remark"] = remarkValue
                return params
            }

        }
        // Raises the per-attempt timeout to 60 seconds and keeps Volley's default retry count and
        // backoff multiplier.
        val socketTimeout = 60000
        val policy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        stringRequest.setRetryPolicy(policy)
        requestQueue.add(stringRequest)
    }

    /**
     * Replaced with a fresh list on every history response, so results never pile up across calls.
     */
    var list: MutableList<TransactionData> = ArrayList()
    private fun getHistory() {

        val requestQueue = Volley.newRequestQueue(applicationContext)
        val stringRequest = object : StringRequest(
            Method.POST, Config.WITHDRAW_REQUEST_API,
            Response.Listener { response: String ->
                try {

                    val json = JSONObject(response)

                    list = ArrayList()
                    // getString returns the array's JSON text, so an empty result compares equal
                    // to "[]". The list view is then hidden and parsing stops.
                    if (json.getString("result").equals("[]", ignoreCase = true)) {
                        transactionRecycle!!.visibility = View.GONE;
                        return@Listener

                    }else{
                        transactionRecycle!!.visibility = View.VISIBLE;
                    }
                    // Each entry must have "amount", "remark" and "date". One missing key throws
                    // JSONException, and the adapter is then never set for that response.
                    val array = JSONArray(json.getString("result"))
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        val data = TransactionData()
                        data.amount = obj.getString("amount")
                        data.remark = obj.getString("remark")
                        data.date = obj.getString("date")
                        list.add(data)
                    }
                    val adapter = TransactionAdapter(list)
                    transactionRecycle!!.adapter = adapter
                    // A span count of 1 lays the history out as a single vertical column.
                    val layoutManager = GridLayoutManager(this, 1)
                    transactionRecycle!!.layoutManager = layoutManager

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { }) {

            // This declares the form encoding that Volley's StringRequest uses for the body built
            // from getParams.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded; charset=UTF-8"
            }


            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["phone_number"] = sharedPreferences.getString("mobile", "").toString()
                return params
            }

        }

        val socketTimeout = 60000
        val policy = DefaultRetryPolicy(
            socketTimeout,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        stringRequest.setRetryPolicy(policy)
        requestQueue.add(stringRequest)
    }
}
