package org.zenvenix.player.feature.category.repository

import app.player.core.callback.category.listener.CategoryInterface
import android.content.Context
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.CategoryRequestData
import org.zenvenix.player.restapi.model.CategoryResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * setCategoryInterface must be called before loadCategory, or the callbacks throw on the lateinit
 * listener.
 */
class CategoryRepository(context: Context) {
    private val allCategoryRepo = PlayerApiRepository.getInstance(context)
    private lateinit var mCategoryInterface: CategoryInterface

    fun setCategoryInterface(categoryInterface: CategoryInterface) {
        this.mCategoryInterface = categoryInterface
    }

    fun loadCategory(categoryId: String) {
        val categoryCall = CategoryRequestData(categoryId)

        // When getCategories returns null, nothing is subscribed and no callback ever fires.
        // Results arrive on the main thread.
        allCategoryRepo.getCategories(categoryCall)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryResponse?>() {
                override fun onSuccess(categoryResponse: CategoryResponse?) {
                    // A null response counts as a failure. An error flag or a missing category
                    // goes to onError with the first server message, or null if there are none.
                    if (categoryResponse != null) {
                        val category = categoryResponse.data?.category
                        if (!categoryResponse.error && category != null) {
                            mCategoryInterface.onSuccess(category)
                        } else {
                            val errorMessage = categoryResponse.message?.get(0)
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
