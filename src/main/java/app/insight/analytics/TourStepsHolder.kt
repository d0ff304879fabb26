package app.insight.analytics

import org.zenvenix.player.restapi.model.TourSteps

/**
 * @suppress
 * Holder object for the list of tour steps.
 */
object TourStepsHolder {
    /**
     * The list of tour steps. Must be initialized before it is read.
     */
    lateinit var steps: List<TourSteps>
}
