package sdk.player.core.ui.callback

import org.zenvenix.player.restapi.model.ApplicationData

interface ApplicationListCallback {
    fun onApplicationsLoaded(applications: List<ApplicationData>)
    fun onError(message: String?)
    fun loadNextPage()

    // Called when the server answers with its expired-session code; does nothing by default
    fun onSessionExpired() {}
}
