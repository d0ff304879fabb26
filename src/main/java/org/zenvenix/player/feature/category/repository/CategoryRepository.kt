/*
 * Loads a category by id through the shared API repository and turns the response into one of
 * three listener outcomes: the category, an error message or a failure. fetchCategory wraps
 * loadCategory, adapting lambda callbacks to CategoryInterface.
 */
package org.zenvenix.player.feature.category.repository

import app.player.core.callback.category.listener.CategoryInterface
import android.content.Context
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.CategoryData
import org.zenvenix.player.restapi.model.CategoryRequestData
import org.zenvenix.player.restapi.model.CategoryResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Each request reports to the listener it was started with.
 */
class CategoryRepository(context: Context) {
    private val allCategoryRepo = PlayerApiRepository.getInstance(context)

    /**
     * Both onError and onFailure reach onFail, and a failure arrives as null, the same value as an
     * error that carried no message.
     */
    fun fetchCategory(categoryId: String?, onCategory: (CategoryData) -> Unit, onFail: (String?) -> Unit) =
        loadCategory(categoryId, object : CategoryInterface {
            override fun onSuccess(category: CategoryData) = onCategory(category)
            override fun onError(errorMessage: String?) = onFail(errorMessage)
            override fun onFailure() = onFail(null)
        })

    fun loadCategory(categoryId: String?, mCategoryInterface: CategoryInterface) {
        val categoryCall = CategoryRequestData(categoryId)

        // The request runs on a new thread and the listener is called on the main thread; if
        // getCategories returns null, the safe calls skip the subscription and no callback fires.
        allCategoryRepo.getCategories(categoryCall)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryResponse?>() {
                override fun onSuccess(categoryResponse: CategoryResponse?) {
                    if (categoryResponse != null) {
                        val category = categoryResponse.data?.category
                        // A response counts as success only when error is false and data holds a
                        // category; otherwise the first entry of message, or null, is passed as
                        // the error.
                        if (!categoryResponse.error && category != null) {
                            mCategoryInterface.onSuccess(category)
                        } else {
                            val errorMessage = categoryResponse.message?.firstOrNull()
                            mCategoryInterface.onError(errorMessage)
                        }
                    } else {
                        mCategoryInterface.onFailure()
                    }
                }

                override fun onError(error: Throwable?) {
                    mCategoryInterface.onError(error?.message)
                }
            })
    }
}
