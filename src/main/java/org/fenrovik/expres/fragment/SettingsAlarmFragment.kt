/*
 * Shows the list of alarm sounds fetched from the remote service and downloads a chosen sound into
 * the public alarms directory through the system DownloadManager. onViewCreated sets up the list,
 * checks connectivity and starts the fetch. A row tap passes through the storage permission check
 * to downloadAlarm, which either offers to open the downloads view or enqueues a download and
 * registers the completion receiver. The receiver and downloadAlarm share downloadId and
 * downloadManager, and onStop unregisters the receiver.
 */
package org.fenrovik.expres.fragment

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import java.io.File

import kotlinx.android.synthetic.main.sett_alarm_frag.*

import org.koin.android.ext.android.inject
import org.fenrovik.expres.R
import org.fenrovik.expres.activities.AlarmActivity
import org.fenrovik.expres.adapters.AlarmAdapter
import org.fenrovik.expres.interfaces.AlarmDetailListener
import org.fenrovik.expres.utils.AnalyticsUtils
import org.fenrovik.expres.utils.isDownloaded
import org.fenrovik.expres.utils.openAppSettings
import org.fenrovik.expreslib.ExpresService
import org.fenrovik.expreslib.isNetworkAvailable
import org.fenrovik.expreslib.model.Alarm

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RuntimePermissions
class SettingsAlarmFragment : BaseFragment() {

    private val expresService: ExpresService by inject()

    /**
     * Id of the most recently enqueued download; each new download overwrites it, so the receiver
     * only ever checks the latest one.
     */
    private var downloadId: Long = 0
    /**
     * Set only by setData when the network is available or there is no context, so it stays null
     * if the screen opened offline.
     */
    private var downloadManager: DownloadManager? = null

    private val alarmAdapter by lazy {
        // Row taps go through the PermissionsDispatcher-generated check, which reaches
        // downloadAlarm once storage permissions are granted.
        AlarmAdapter { alarm -> downloadAlarmWithPermissionCheck(alarm) }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Ignores any other broadcast that reaches this receiver.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE != intent.action) return

                val query = DownloadManager.Query()
                // The completion broadcast can be for any download, so the query is limited to our
                // id; if that download has not finished, its status is not successful and nothing
                // happens.
                query.setFilterById(downloadId)

                // Without a manager no download was enqueued through it, so there is nothing to
                // check.
                val downloadManager = this@SettingsAlarmFragment.downloadManager ?: return
                // `use` closes the cursor even if reading it throws.
                downloadManager.query(query)
                        .use { cursor ->
                            if (cursor.moveToFirst()) {
                                val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                                    alarmAdapter.notifyDataSetChanged()
                                    openDownloadsFolder()
                                }
                            }
                        }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private var alarmDetailListener: AlarmDetailListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sett_alarm_frag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        alarm_list.layoutManager = LinearLayoutManager(activity)
        alarm_list.adapter = alarmAdapter

        setData()

        // The spinner is hidden on both failure and response.
        progress?.visibility = View.VISIBLE
        expresService.getAlarms().enqueue(object : Callback<List<Alarm>> {
            override fun onFailure(call: Call<List<Alarm>>, t: Throwable) {
                progress?.visibility = View.GONE
            }

            override fun onResponse(call: Call<List<Alarm>>, response: Response<List<Alarm>>) {
                progress?.visibility = View.GONE
                // A missing body, as on an error response, shows an empty list instead of failing.
                alarmAdapter.submitList(response.body() ?: listOf())
            }
        })

        AnalyticsUtils.logLaunchNastaveniaBudik(activity!!)
    }

    private fun setData() {
        val context = context
        // A null context is treated as online, so the list stays visible.
        if (context != null && !context.isNetworkAvailable()) {
            content_fail.visibility = View.VISIBLE
            alarm_list.visibility = View.GONE
        } else {
            content_fail.visibility = View.GONE
            alarm_list.visibility = View.VISIBLE
            alarm_how_to.setOnClickListener {
                // On a smartphone the help opens in its own activity; otherwise it goes to the
                // listener set by setAlarmDetailListener, if any.
                if (isSmartphone()) {
                    val intent = Intent(this.context, AlarmActivity::class.java)
                    intent.putExtra("activeMenu", R.id.settings)
                    startActivity(intent)
                } else {
                    alarmDetailListener?.displayDetail()
                }
            }
            downloadManager = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when no download started, so that case is ignored.
            activity?.unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            // ignored
        }
    }

    fun setAlarmDetailListener(alarmDetailListener: AlarmDetailListener) {
        this.alarmDetailListener = alarmDetailListener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back from the downloads view rebinds the rows.
        if (requestCode == OPEN_DOWNLOADS_REQUEST_CODE) {
            alarmAdapter.notifyDataSetChanged()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passes the result to the overload that PermissionsDispatcher generates for this class,
        // which calls the annotated methods below.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    internal fun downloadAlarm(alarm: Alarm) {
        // An alarm that is already downloaded is not fetched again; the user is offered the
        // downloads view instead.
        if (alarm.isDownloaded()) {
            openDownloadsFolder()
        } else {
            activity?.registerReceiver(broadcastReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS)
            path.mkdirs()
            // Create a file to hold the output
            val url = Uri.parse(alarm.audio)
            // The file is named after the URL's last path segment, so ".../sounds/ring.mp3" is
            // saved as ring.mp3 in the alarms directory; a URL with no path segment throws here.
            val fileUri = Uri.fromFile(File(path, url.lastPathSegment!!))
            val request = DownloadManager.Request(Uri.parse(alarm.audio))
                    .setDestinationUri(fileUri)
            // With no manager the id falls back to 0.
            downloadId = downloadManager?.enqueue(request) ?: 0
        }
        // Rebinds rows right after enqueueing, before the download completes; the receiver rebinds
        // them again on success.
        alarmAdapter.notifyDataSetChanged()
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    internal fun onPermissionsDenied() {
        // Runs when the user declines the system prompt.
        Toast.makeText(requireContext(), R.string.permissions_alarm_denied, Toast.LENGTH_LONG).show()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    internal fun onPermissionsPermanentlyDenied() {
        // Runs when the permission is permanently denied; the positive button leads to the app's
        // system settings.
        AlertDialog.Builder(requireContext())
                .setMessage(R.string.permissions_alarm_newer_ask_again)
                .setPositiveButton(R.string.permissions_settings) { _, _ -> context?.openAppSettings() }
                .setNegativeButton(R.string.permissions_close) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    internal fun showRationaleForExternalStorage(request: PermissionRequest) {
        // Proceeding triggers the system prompt, and cancelling goes to onPermissionsDenied.
        AlertDialog.Builder(requireContext())
                .setMessage(R.string.permissions_alarm_rationale)
                .setPositiveButton(R.string.permissions_allow) { _, _ -> request.proceed() }
                .setNegativeButton(R.string.permissions_deny) { _, _ -> request.cancel() }
                .show()
    }

    private fun openDownloadsFolder() {
        // Both buttons share this listener, but only "yes" acts; "no" just lets the dialog close.
        val onClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    try {
                        // Exceptions, such as no app handling the downloads view, are swallowed.
                        startActivityForResult(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), OPEN_DOWNLOADS_REQUEST_CODE)
                    } catch (ignore: Exception) {
                    }
                }
            }
        }

        AlertDialog.Builder(requireContext())
                .setMessage(R.string.alarm_download_success)
                .setPositiveButton(R.string.yes, onClickListener)
                .setNegativeButton(R.string.no, onClickListener)
                .show()

    }

    companion object {
        /**
         * Used only to recognise the return from the downloads view in onActivityResult.
         */
        private const val OPEN_DOWNLOADS_REQUEST_CODE = 0
    }
}
