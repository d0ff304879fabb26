/*
 * Reports a category request: its CategoryData, an error message or failure.
 */
package app.player.core.callback.category.listener

import org.zenvenix.player.restapi.model.CategoryData

interface CategoryInterface {
    fun onSuccess(category: CategoryData)
    fun onError(errorMessage: String?)
    fun onFailure()
}
