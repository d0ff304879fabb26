/*
 * Runs as a WorkManager worker that first refreshes the CDN signature and then requests auto sync
 * data. doWork starts runCdnSync, which checks for a stored user, sets the refresh token on
 * ApiClient and requests a signature. Only when that request succeeds does its listener call
 * runAutoSync, which reads the newly saved signature from the session and sends the auto sync
 * request. Both requests are asynchronous Rx calls, so their callbacks run on the main thread,
 * possibly after doWork has already returned. Each stage keeps its own retry counter, captured by
 * its listener.
 */
package org.zenvenix.player.feature.autoSync.worker

import app.player.core.callback.autosync.AutoSyncInterface
import app.player.core.callback.cdn.CDNInterface
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.network.api.ApiClient
import org.json.JSONObject
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.cdnSignature.PlayerCDNSignatureRepository
import org.zenvenix.player.feature.playerGuideList.repository.PlayerAutoSyncRepository
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import timber.log.Timber

class SyncWorker(var context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    /**
     * Reports success whatever the sync outcome, because the requests started by runCdnSync finish
     * later on their own threads.
     */
    override fun doWork(): Result {
        runCdnSync()
        Timber.e("Work Manager is called")
        return Result.success()
    }

    fun runCdnSync() {
        // Captured by the listener below, so it persists across retries: errors at counts 0 and 1
        // each trigger one more request, giving at most three signature requests in total.
        var cdnAPICallCount = 0

        // Get User Details
        val appSessionManager = AppSessionManager(context)
        if (appSessionManager.getUserDetails() == null) return

        Timber.e("PlayerAutoSync - CDN Executed")

        ApiClient.getInstance(context)?.setRefreshToken(appSessionManager.getUserDetails().refreshtoken)

        // Create CDN signature request call
        val cdnSignatureRepository = PlayerCDNSignatureRepository(context)
        cdnSignatureRepository.setCdnInterface(object : CDNInterface {
            override fun onSuccess() {
                // After Fetching CDN Signature, Call Auto Sync API
                runAutoSync()
            }

            override fun onError(errorMessage: String?) {
                Timber.e("Error Caught in CDNAPI $errorMessage")

                // Retry at most twice
                if (cdnAPICallCount < 2) {
                    cdnAPICallCount++
                    cdnSignatureRepository.requestCdnSignature(appSessionManager.getUserDetails().organizationId)
                }
            }
        })

        cdnSignatureRepository.requestCdnSignature(appSessionManager.getUserDetails().organizationId)
    }

    private fun runAutoSync(){
        var autoSyncAPICallCount = 0

        // Get User Details
        val appSessionManager = AppSessionManager(context)
        if (appSessionManager.getUserDetails() == null) return

        ApiClient.getInstance(context)?.setRefreshToken(appSessionManager.getUserDetails().refreshtoken)

        // Create Auto Sync request call
        val playerAutoSyncRepository = PlayerAutoSyncRepository(context)
        // The auto sync request sends the cdnSignature that the CDN repository saved just before
        // calling onSuccess, so this must run after that save.
        val userDetails: User = appSessionManager.getUserDetails() ?: return
        playerAutoSyncRepository.setAutoSyncInterface(object : AutoSyncInterface{
            override fun onSuccess(jsonResponse: JSONObject) {
                Timber.d(jsonResponse.toString())
                // Invoke Sync Timestamp function
                OrgJsonUtils.getOrCreate(context).syncTimestamp(jsonResponse)
            }

            // A failure, unlike an error, is only logged and never retried.
            override fun onFailure() {
                Timber.e("PlayerAutoSync API Failed")
            }

            override fun onError(errorMessage: String?) {
                // Retry at most twice
                if (autoSyncAPICallCount < 2) {
                    autoSyncAPICallCount++
                    playerAutoSyncRepository.requestAutoSync(userDetails.organizationId,userDetails.cdnSignature)
                }
                Timber.e("PlayerAutoSync Auto Sync API Error $errorMessage")
            }
        })

        playerAutoSyncRepository.requestAutoSync(userDetails.organizationId,userDetails.cdnSignature)
    }
}
