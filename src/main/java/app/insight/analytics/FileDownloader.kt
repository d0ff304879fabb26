package app.insight.analytics

import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * @suppress
 * A utility class to download files asynchronously and return an `InputStream` via a listener.
 *
 * @param downloadListener The listener that will receive the result.
 */
class FileDownloader(downloadListener: DownloadListener) {

    /**
     * A single worker thread, so downloads run one at a time in the order they were requested.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var handler: Handler = Handler(Looper.getMainLooper())
    private val listener: DownloadListener = downloadListener

    /**
     * Downloads a file from a given URL asynchronously.
     *
     * @param fileUrl The URL of the file to download.
     */
    fun download(fileUrl: String) {
        executor.execute(DownloadTask(fileUrl))
    }

    /**
     * Listener for receiving the result of the file download.
     */
    interface DownloadListener {

        /**
         * Called on the main thread once the download attempt has finished.
         *
         * @param inputStream The `InputStream` of the downloaded file, or null if nothing was downloaded.
         */
        fun onDownloaded(inputStream: InputStream?)

        /**
         * Called when the file download fails.
         */
        fun onFailed()
    }

    /**
     * Task to download a file in a background thread.
     *
     * @param fileUrl The URL of the file to download.
     */
    inner class DownloadTask(private val fileUrl: String) : Runnable {
        override fun run() {
            var inputStream: InputStream? = null
            try {
                val url = URL(fileUrl)
                val urlConnection: HttpURLConnection = url.openConnection() as HttpURLConnection
                val statusCode: Int = urlConnection.responseCode
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    // The stream stays open and the connection is not disconnected here. The
                    // listener owns the stream and must close it.
                    inputStream = BufferedInputStream(urlConnection.inputStream)
                }
            } catch (e: Exception) {
                Timber.e("File downloading failed due to ${e.message}")
                // onFailed runs on the worker thread. onDownloaded(null) is still posted to the
                // main thread afterwards.
                listener.onFailed()
            }
            // A non-200 status gives onDownloaded(null) without any call to onFailed.
            handler.post(ResultPoster(inputStream))
        }

        /**
         * Posts the result of the download back to the main thread.
         *
         * @param inputStream The `InputStream` of the downloaded file, or null if the download failed.
         */
        inner class ResultPoster(private val inputStream: InputStream?) : Runnable {
            override fun run() {
                listener.onDownloaded(inputStream)
            }
        }
    }
}
