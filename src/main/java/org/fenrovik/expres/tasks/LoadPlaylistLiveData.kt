package org.fenrovik.expres.tasks

import android.os.AsyncTask
import android.os.Handler

import androidx.lifecycle.LiveData

import org.koin.core.KoinComponent
import org.koin.core.inject
import org.fenrovik.expreslib.Config
import org.fenrovik.expreslib.ExpresService
import org.fenrovik.expreslib.model.Stream

import timber.log.Timber

class LoadPlaylistLiveData : LiveData<Stream>() {

    private val handler = Handler()
    private val statusChecker = object : Runnable {
        override fun run() {
            // Polls every STREAM_REFRESH_INTERVAL (10 s), but the next poll is posted only after a
            // non-null result, so a failed load stops polling until reloadImmediately() or
            // reactivation.
            loadPlaylistAsyncTask = LoadPlaylistAsyncTask(onPostExecute = { stream: Stream ->
                value = stream
                handler.postDelayed(this, Config.STREAM_REFRESH_INTERVAL)
            })

            loadPlaylistAsyncTask?.execute()
        }
    }

    // Keep reference of the network async task, so we can cancel it on demand.
    private var loadPlaylistAsyncTask: LoadPlaylistAsyncTask? = null

    fun reloadImmediately() {
        // Removing the pending poll and cancelling a load in flight keeps a second polling chain
        // from starting.
        handler.removeCallbacks(statusChecker)
        loadPlaylistAsyncTask?.cancel(true)
        handler.post(statusChecker)
    }

    override fun onActive() {
        handler.post(statusChecker)
    }

    override fun onInactive() {
        handler.removeCallbacks(statusChecker)

        // A cancelled task skips its callback, so no value is set and no poll is rescheduled.
        loadPlaylistAsyncTask?.cancel(true)
    }

    /**
     * Async task to load the stream from the network in a separate thread.
     */
    internal class LoadPlaylistAsyncTask(val onPostExecute: (Stream) -> Unit) : AsyncTask<Void, Void, Stream>(), KoinComponent {
        val service: ExpresService by inject()

        override fun doInBackground(vararg params: Void?): Stream? {
            // Network errors are logged and turned into a null result.
            val response = kotlin.runCatching { service.getStream().execute() }.apply {
                exceptionOrNull()?.let {
                    Timber.e(it)
                }
            }.getOrNull()
            return response?.body()
        }

        override fun onPostExecute(result: Stream?) {
            if (!isCancelled) {
                result?.let(onPostExecute)
            }
        }
    }
}
