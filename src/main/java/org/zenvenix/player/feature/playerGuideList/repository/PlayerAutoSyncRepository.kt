/*
 * Requests a JSON object from getOrgTimestamp for the given organization id and signature on a new
 * thread. It reports the result on the main thread to the stored AutoSyncInterface. A null body
 * goes to onFailure and a thrown error to onError with its message; nothing is reported if no
 * interface has been set by then.
 */
package org.zenvenix.player.feature.playerGuideList.repository

import android.content.Context
import app.network.api.PlayerApiRepository
import app.player.core.callback.autosync.AutoSyncInterface
import org.json.JSONObject
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Reads the organization's timestamp JSON from the CDN; an unreadable body reaches onFailure.
 */
class PlayerAutoSyncRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    private var autoSyncInterface: AutoSyncInterface? = null

    fun setAutoSyncInterface(autoSyncInterface: AutoSyncInterface) {
        this.autoSyncInterface = autoSyncInterface
    }

    fun requestAutoSync(organizationId: String?, cdnSignature: String?) {
        // Null arguments are passed on as given; a null Single from the API means no request and
        // no callback.
        cloud.getOrgTimestamp(organizationId, cdnSignature)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<JSONObject?>() {
                override fun onSuccess(value: JSONObject?) {
                    if (value != null) autoSyncInterface?.onSuccess(value) else autoSyncInterface?.onFailure()
                }

                override fun onError(error: Throwable?) {
                    autoSyncInterface?.onError(error?.message)
                }
            })
    }
}
