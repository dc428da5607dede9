/*
 * Shows live traffic statistics for a running VPN session and offers logout, quit, log sending and
 * version info through the options menu. onCreate fills the address and version fields from the
 * launch intent, registers a local receiver and posts a delayed message to a main-looper handler.
 * Each time that message fires, handleStatisticsMsg asks the service for statistics and reposts
 * itself, and handleStatsIntent formats the STATS_INTENT replies into the two stored text views.
 * Each exit path sets a RESULT_OK result whose Intent.flags holds one of the companion exit codes
 * and then finishes, so the launching activity can tell logout, quit and re-login apart.
 */
package com.quamenix.anandaui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList

class LogOutActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so handleStatisticsMsg and any view work it triggers run on the UI
     * thread; messages are told apart only by arg1.
     */
    inner class StatisticsHandler(looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Only messages whose arg1 equals statisticsCommand (0) are polling ticks; any other
            // message is logged and dropped.
            if (msg.arg1 == statisticsCommand) {
                handleStatisticsMsg()
            } else {
                Log.e(
                    "LogOutActivity",
                    "handleMessage received unknown message: $msg"
                )
            }
        }

    }

    internal var handler: StatisticsHandler? = null
    /**
     * Registered in onCreate for STATS_INTENT and LOGIN_REQUIRED_INTENT, and unregistered in
     * onDestroy.
     */
    private val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            val action = intent.action
            if (action == AnandaVpnService.STATS_INTENT) {
                handleStatsIntent(intent)
            } else if (action == LOGIN_REQUIRED_INTENT) {
                handleLoginRequiredIntent()
            }
        }
    }

    /**
     * Only closes the screen with LOGOUT_EXIT_CODE in the result flags; MainActivity then sends
     * the actual logout broadcast.
     */
    private fun logout() {
        val intent = Intent()
        intent.flags = LOGOUT_EXIT_CODE
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun quit() {
        val intent = Intent()
        intent.flags = QUIT_EXIT_CODE
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Builds one multi-attachment send intent from the files in filesDir/logs whose names start
     * with "ananda". If the directory can't be listed, list() returns null and nothing is sent; if
     * no names match, the intent is still started with an empty stream list.
     */
    private fun sendLogs() {
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.type = "vnd.android.cursor.dir/email"
        // Receivers need read access to the content URIs because the files live in the app's
        // private storage.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ananda log files")
        val fileDir = File(filesDir, "logs")
        val files = fileDir.list()
        files?.let {
            val fileUris = ArrayList<Uri>()
            for(fileName in it){
                if(fileName.startsWith("ananda")) {
                    val file = File(fileDir, fileName)
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // paths configured for that provider authority; such files are logged and
                    // skipped rather than aborting the whole send.
                    val uri: Uri? = try {
                        FileProvider.getUriForFile(
                            applicationContext,
                            "com.quamenix.fileprovider",
                            file
                        )
                    } catch (e: IllegalArgumentException) {
                        Log.e(
                            "File Selector",
                            "The selected file can't be shared: $file"
                        )
                        null
                    }
                    if (uri != null) {
                        fileUris.add(uri)
                    }
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
            startActivity(emailIntent)
        }
    }

    @SuppressLint("InflateParams")
    private fun about() {
        // The popup shows the version strings read from the launch intent in onCreate; either can
        // be null if that extra was absent.
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.about_popup, null, false)
        val coreTextView = popupView.findViewById<TextView>(R.id.core_edit_text)
        coreTextView.text = coreVersion
        val appTextView = popupView.findViewById<TextView>(R.id.app_edit_text)
        appTextView.text = appVersion
        // Focusable so the popup window takes input focus while it is shown.
        val focusable = true

        // create the popup window
        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        val popupWindow = PopupWindow(popupView, width, height, focusable)

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.showAtLocation(
            findViewById<android.view.View>(R.id.logout_layout),
            Gravity.CENTER,
            0,
            0
        )
    }

    /**
     * On LOGIN_REQUIRED_INTENT the screen closes with LOGIN_EXIT_CODE, which makes MainActivity
     * start the login flow again.
     */
    private fun handleLoginRequiredIntent() {
        val toast = Toast.makeText(applicationContext, getString(R.string.login_required), Toast.LENGTH_SHORT)
        toast.show()
        val intent = Intent()
        intent.flags = LOGIN_EXIT_CODE
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Polling interval in milliseconds: one statistics request every 5 seconds.
     */
    private val statisticsTimeout = 5000.toLong()
    /**
     * Tag carried in arg1 of polling messages. Its value 0 also equals the default Message.what of
     * those messages, which is the field removeMessages in onDestroy matches on.
     */
    private var statisticsCommand = 0
    /**
     * One polling tick: requests fresh statistics by local broadcast, then schedules the next
     * tick, so the chain keeps running until onDestroy removes the pending message. The reply
     * arrives asynchronously as STATS_INTENT.
     */
    private fun handleStatisticsMsg() {
        val intent = Intent(AnandaVpnService.STATS_REQUEST_INTENT)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        val msg = Message()
        msg.arg1 = statisticsCommand
        handler?.sendMessageDelayed(msg, statisticsTimeout)
    }

    private fun handleStatsIntent(intent: Intent) {
        try {
            // Counters are divided by 1,000,000 to give MB; a missing extra reads as 0.
            var downloadData = intent.getLongExtra(AnandaVpnService.STATS_DOWNLOAD_DATA, 0) / 1000000.toDouble()
            var uploadData = intent.getLongExtra(AnandaVpnService.STATS_UPLOAD_DATA, 0) / 1000000.toDouble()
            val GB = 1000.toDouble()
            var downUnit = "GB"
            var upUnit = "GB"
            // Values above 1000 MB switch to GB, while exactly 1000 stays MB. Example:
            // 2,500,000,000 gives 2500 MB, shown as 2.5 GB; 750,000,000 stays 750 MB.
            if(uploadData > GB) {
                uploadData /= GB
            } else {
                upUnit = "MB"
            }
            if(downloadData > GB) {
                downloadData /= GB
            } else {
                downUnit = "MB"
            }
            // Up to two decimals, truncated rather than rounded, with trailing zeros dropped:
            // 1.239 shows as 1.23 and 0 shows as 0, not the 0.00 placeholder set in onCreate.
            val df = DecimalFormat("#.##")
            df.roundingMode = RoundingMode.FLOOR
            val downloadString = "${df.format(downloadData)} $downUnit"
            val uploadString = "${df.format(uploadData)} $upUnit"
            downloadView!!.setText(downloadString)
            uploadView!!.setText(uploadString)
        } catch (e: java.lang.Exception) {
            Log.e(
                "LogOutActivity",
                "handleStatsIntent, " + "error: " + Log.getStackTraceString(e)
            )
            return
        }
    }

    companion object {
        /**
         * Exit codes travel in the result Intent's flags field and are compared in
         * MainActivity.onActivityResult, which treats any code other than LOGIN_EXIT_CODE and
         * QUIT_EXIT_CODE as a logout.
         */
        var LOGOUT_EXIT_CODE = 1
        var QUIT_EXIT_CODE = 2
        var LOGIN_EXIT_CODE = 3
        /**
         * Local broadcast action that closes this screen with LOGIN_EXIT_CODE.
         */
        var LOGIN_REQUIRED_INTENT = "LOGIN_REQUIRED_INTENT"
    }

    private var coreVersion: String? = null
    private var appVersion: String? = null
    /**
     * Kept so handleStatsIntent can update the counters; null until onCreate runs.
     */
    private var downloadView : TextView? = null
    private var uploadView : TextView? = null

    @SuppressLint("SetTextI18n")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_out)
        // The toolbar is reached through the root view of the address field and installed as the
        // action bar so the options menu appears.
        val toolbar = findViewById<TextView>(R.id.ip_edit_text).rootView.findViewById<Toolbar>(R.id.app_bar)
        setSupportActionBar(toolbar)
        // Both counters show a placeholder until the first statistics reply arrives.
        val downloadTextView = findViewById(R.id.edit_text_download) as TextView
        downloadTextView.text = "0.00 MB"
        downloadView = downloadTextView
        val uploadTextView = findViewById(R.id.edit_text_upload) as TextView
        uploadTextView.text = "0.00 MB"
        uploadView = uploadTextView
        val addressTextView = findViewById(R.id.ip_edit_text) as TextView
        // These extras are copied by MainActivity.startLogoutActivity from the intent that
        // reported the logged-in state.
        addressTextView.text = intent.getStringExtra(MainActivity.ANANDA_IP_ADDRESS_DATA)
        appVersion = intent.getStringExtra(MainActivity.APP_VERSION_DATA)
        coreVersion = intent.getStringExtra(MainActivity.CORE_VERSION_DATA)
        val looper = Looper.getMainLooper()
        handler = StatisticsHandler(looper)
        val intentFilter = IntentFilter(AnandaVpnService.STATS_INTENT)
        intentFilter.addAction(LOGIN_REQUIRED_INTENT)
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadCastReceiver, intentFilter)
        // start periodical statistics downloading.
        val msg = Message()
        msg.arg1 = statisticsCommand
        // The first request waits one full interval, so the counters keep the placeholder for
        // about 5 seconds.
        handler?.sendMessageDelayed(msg, statisticsTimeout)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.options_menu, menu)
        return true
    }

    /**
     * Unregistering and removing the pending tick ends the polling chain; otherwise
     * handleStatisticsMsg would keep reposting itself on the main looper after the activity is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadCastReceiver)
        handler?.removeMessages(statisticsCommand)
    }

    /**
     * Tells the service the UI is visible; onPause sends the same action with false.
     */
    public override fun onResume() {
        super.onResume()
        val intent =
            Intent(AnandaVpnService.APP_FOREGROUND_INTENT)
        intent.putExtra(
            AnandaVpnService.FOREGROUND_DATA,
            true
        )
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    public override fun onPause() {
        super.onPause()
        val intent =
            Intent(AnandaVpnService.APP_FOREGROUND_INTENT)
        intent.putExtra(
            AnandaVpnService.FOREGROUND_DATA,
            false
        )
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Each handled item returns true to consume the selection; unknown ids fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.about -> {
                about()
                true
            }
            R.id.logout -> {
                logout()
                true
            }
            R.id.quit -> {
                quit()
                true
            }
            R.id.send_logs -> {
                sendLogs()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
