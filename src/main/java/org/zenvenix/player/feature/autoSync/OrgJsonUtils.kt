/*
 * Keeps a locally cached organization, its applications, categories and tours in step with a
 * server timestamp JSON, and loads the full organization JSON when needed. syncTimestamp is the
 * entry point for a sync: it decides whether a full reload is needed or whether per-application
 * and per-category refreshes are enough. Category changes flow from syncCategories into
 * removeCategories and fetchCategoryTours, which zips one category request per changed category
 * and then replaces that category's tours. Every write goes through the AppSessionManager store
 * and is followed by a local broadcast, so listeners can redraw. storeOrganization flattens a full
 * response into that store, and fetchOrgJson requests that response and then updates the indicator
 * view.
 */
package org.zenvenix.player.feature.autoSync

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.sdk.core.common.ApplicationCallback
import app.sdk.core.common.constants.BroadcastAction
import app.callbacks.response.OrgJsonCallback
import app.callbacks.response.TourListCallback
import app.network.api.ApiClient
import app.sdk.core.ui.BinaryIndicatorChecker
import app.insight.analytics.AppUtils
import app.insight.analytics.InsightPushBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import org.json.JSONArray
import org.json.JSONObject
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.PlayerApplicationRepository
import org.zenvenix.player.feature.category.repository.CategoryRepository
import org.zenvenix.player.feature.playerGuideList.repository.IPSDKPlayerGuideRepository
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.restapi.model.CategoryData
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourRequest
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import rx.Observable
import rx.Observer
import rx.functions.FuncN
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Holds the store and the two mutable fields that fetchCategoryTours resets and the per-category
 * observables then read and fill.
 */
class OrgJsonUtils(var context: Context) {

    var appSessionManager: AppSessionManager = AppSessionManager(context)
    /**
     * Created again on each fetchCategoryTours call and used by createTourObservable through a
     * safe call, so it must be set before any of those observables is subscribed.
     */
    var categoryRepository: CategoryRepository? = null
    /**
     * Collects each category loaded during one zipped batch; the zip combiner returns this same
     * list instead of the zipped values.
     */
    var categoryList: MutableList<CategoryData>? = null

    /**
     * One shared instance for the process; it keeps the context it was first built with.
     */
    companion object {
        private var instance: OrgJsonUtils? = null
        fun getInstance(): OrgJsonUtils? {
            return instance
        }

        fun setInstance(instance: OrgJsonUtils?) {
            Companion.instance = instance
        }

        /**
         * Builds an instance only when none is held, so later calls ignore the context they pass;
         * setInstance(null) lets the next call build a new one with a new context.
         */
        fun getOrCreate( context: Context): OrgJsonUtils {
            if (getInstance() == null) {
                setInstance(OrgJsonUtils(context))
            }
            return getInstance()!!
        }

    }


    /**
     * Turns a numeric date string into an Int for comparisons, mapping null and unparsable text to
     * 0, so "abc" and null both give 0 and "1700" minus "" gives 1700.
     */
    private fun parseNumber(number: String?): Int {
        return try {
            number?.toInt() ?: 0
        } catch (e: Exception) {
            Timber.e("Exception caught in convertNumberStringToInt  ${e.message} --- Number - $number")
            0
        }
    }

    /**
     * For each application key, compares the timestamp JSON's modification_date with the cached
     * one and refetches the application only when the timestamp side is larger, e.g. "1700"
     * against "1650" gives 50 > 0, so that app is refreshed.
     */
    private fun refreshChangedApps(appList: List<String>, currentApplication: JSONObject, timeStampOrgJson: JSONObject) {
        appList.forEach { appKey ->
            val timestampAppDate = timeStampOrgJson.optJSONObject("applications")?.optJSONObject(appKey)?.optString("modification_date")
            val currentAppDate = currentApplication.optJSONObject(appKey).optString("modification_date")

            if (parseNumber(timestampAppDate) - parseNumber(currentAppDate) > 0) {
                refreshApplication(appKey)
            }

        }

    }

    /**
     * Reads the cached application JSON when the request starts, then in the callback puts the
     * fetched application under its application_id and writes the whole object back.
     */
    private fun refreshApplication(appId: String) {
        val repository = PlayerApplicationRepository(context)
        val appObject = JSONObject(appSessionManager.getOrgJson())
        repository.setCallback(object : ApplicationCallback {
            override fun onSuccess(appData: ApplicationData) {
                appObject.put(appData.application_id, JSONObject(Gson().toJson(appData)))
                appSessionManager.setOrgJson(appObject.toString())
                Timber.e("Update App - $appObject")
            }

            override fun onError(message: String?) {
                Timber.e("Error found in Application Api - $message")
            }
        })
        repository.fetchApplication(appId)
    }

    /**
     * For each application, sorts the cached categories into removed, changed and unchanged
     * against the timestamp JSON's category list, treats fetched categories that match nothing
     * cached as new, deletes the removed ones and refetches the changed and new ones. Example:
     * cached {c1 date 10, c2} and timestamp {c1 date 12, c3} give c1 update, c2 removed, c3 added,
     * so c2 is deleted and c1 and c3 are fetched.
     */
    private fun syncCategories(appList: List<String>, timeStampOrgJson: JSONObject) {
        // Gson needs the full generic type to turn the JSON array into a list of CategoryData.
        val catListType: Type = object : TypeToken<List<CategoryData?>?>() {}.type

        appList.forEach { appKey ->
            val removedCategoryList = mutableListOf<CategoryData>() // categories which are not available in the timestamp json
            val updatedCategoryList = mutableListOf<CategoryData>() // categories which are having diff timestamp
            val currentCategoryList = mutableListOf<CategoryData>() // categories which still exist in the timestamp json
            val currentCategories = appSessionManager.getCategories().filterTo(mutableListOf<CategoryData>()) {
                it.getApplication_id() == appKey
            }
            // Applications without a categories array in the timestamp JSON are skipped entirely,
            // so nothing is removed or fetched for them.
            val categoriesJson: JSONArray? = timeStampOrgJson.optJSONObject("applications")?.optJSONObject(appKey)?.optJSONArray("categories")
            if (categoriesJson != null) {
                val fetchedCategoryList: MutableList<CategoryData> = Gson().fromJson(categoriesJson.toString(), catListType)
                // For matches, compareCategory returns the fetched instance, so
                // currentCategoryList holds the same objects as fetchedCategoryList and the
                // removeAll below can drop them.
                currentCategories.forEach { category ->
                    val compareResult = compareCategory(fetchedCategoryList, category)
                    if (compareResult.third) {
                        if (compareResult.first == "update") {
                            compareResult.second?.let { updatedCategoryList.add(it) }
                        }
                        compareResult.second?.let { currentCategoryList.add(it) }
                    } else {
                        compareResult.second?.let { removedCategoryList.add(it) }
                    }
                }
                Timber.e("Updated category List - ${Gson().toJson(updatedCategoryList)}")
                Timber.e("removed category List - ${Gson().toJson(removedCategoryList)}")
                Timber.e("currentCategory category List - ${Gson().toJson(currentCategoryList)}")
                // What stays in fetchedCategoryList after this are the categories new to the
                // cache, and they are appended to the fetch list.
                fetchedCategoryList.removeAll(currentCategoryList)
                Timber.e("added category List - ${Gson().toJson(fetchedCategoryList)}")
                updatedCategoryList.addAll(fetchedCategoryList)
                removeCategories(removedCategoryList)
                if (updatedCategoryList.isNotEmpty()) fetchCategoryTours(updatedCategoryList)
            }
        }
    }

    /**
     * Matches by category_id only; a match gives "update" when the modification dates differ and
     * "no_change" otherwise, both with the fetched object and true. No match gives "remove" with
     * the cached object and false.
     */
    private fun compareCategory(catList: MutableList<CategoryData>, catToCompair: CategoryData): Triple<String, CategoryData?, Boolean> {
        catList.forEach {
            if (it.getCategory_id() == catToCompair.getCategory_id()) {
                return if (it.getModification_date() != catToCompair.getModification_date())
                    Triple("update", it, true)
                else Triple("no_change", it, true)
            }
        }
        return Triple("remove", catToCompair, false)
    }

    /**
     * Builds new CategoryData objects carrying only the id and modification date, so the result
     * shares no instances with the input.
     */
    private fun copyCategories(catList: MutableList<CategoryData>): MutableList<CategoryData> {
        return catList.fold(mutableListOf()) { copiedList, category ->
            val copiedCat = CategoryData()
            copiedCat.setModification_date(category.getModification_date())
            copiedCat.setCategory_id(category.getCategory_id())
            copiedList.add(copiedCat)
            copiedList
        }
    }

    /**
     * Drops the cached categories whose ids are in the given list, then every cached tour with one
     * of those category ids, and saves both lists before one non-forced broadcast.
     */
    private fun removeCategories(removeCatList: MutableList<CategoryData>) {
        // Casts the stored lists to mutable lists so they can be edited in place before being
        // written back.
        val categoryList = appSessionManager.getCategories() as MutableList<CategoryData>
        val tourList = appSessionManager.getTours() as MutableList<Tour>
        val removedCategoryList = mutableListOf<CategoryData>()
        val tourToBeRemoved = mutableListOf<Tour>()

        removeCatList.forEach { removedCategory ->
            for (category in categoryList) {
                if (removedCategory.getCategory_id() == category.getCategory_id()) {
                    removedCategoryList.add(category)
                    break
                }
            }
        }

        categoryList.removeAll(removedCategoryList)
        appSessionManager.setCategories(categoryList)

        removeCatList.forEach { removedCategory ->
            tourList.forEach {
                if (removedCategory.getCategory_id() == it.getCategory_id()) {
                    tourToBeRemoved.add(it)
                }
            }
        }
        tourList.removeAll(tourToBeRemoved)
        appSessionManager.setTours(tourList)

        sendUpdateBroadcast(context, false)
    }

    /**
     * removeTourCache always returns true, so the filter selects tours by category id alone and,
     * as a side effect, drops each selected tour's entry from the tour cache object.
     */
    private fun removeToursForCategory(categoryId: String?) {
        val tourList = appSessionManager.getTours() as MutableList<Tour>
        val removedTours = tourList.filter { it.getCategory_id().equals(categoryId) && removeTourCache(it.getTour_id())}.toMutableList()
        tourList.removeAll(removedTours)
        appSessionManager.setTours(tourList)
        sendUpdateBroadcast(context, false)
    }

    private fun removeTourCache(tourId: String?):Boolean {
        val tourCache = appSessionManager.getTourCache()
        if (tourCache.has(tourId)) {
            tourCache.remove(tourId)
        }
        return true
    }

    /**
     * Appends without checking ids, so callers remove a category's old tours first, as fetchTours
     * does.
     */
    private fun addTours(list: MutableList<Tour>) {
        val tourList = appSessionManager.getTours() as MutableList<Tour>

        tourList.addAll(list)
        appSessionManager.setTours(tourList)
        sendUpdateBroadcast(context, false)
    }

    /**
     * Replaces the cached category with the same id or appends it when none matches; with several
     * matches, forEachIndexed leaves index at the last one, so only that entry is replaced.
     */
    private fun saveCategory(category: CategoryData) {
        val categoryList = appSessionManager.getCategories() as MutableList<CategoryData>
        var categoryExist = false
        var index = -1
        categoryList.forEachIndexed { i, cat ->
            if (cat.getCategory_id() == category.getCategory_id()) {
                categoryExist = true
                index = i
            }
        }
        if (categoryExist) categoryList[index] = category else categoryList.add(category)
        appSessionManager.setCategories(categoryList)
        sendUpdateBroadcast(context, false)
    }

    /**
     * Resets the shared repository and result list before building one observable per category,
     * since the observables read both fields when they run.
     */
    private fun fetchCategoryTours(list: MutableList<CategoryData>) {
        val categoryToursList = arrayListOf<Observable<CategoryData?>>()
        categoryRepository = CategoryRepository(context)
        categoryList = mutableListOf()
        list.forEach { categoryData ->
            categoryToursList.add(createTourObservable(categoryData.getCategory_id()))
        }
        zipAndSubscribe(categoryToursList)
    }

    /**
     * zip emits once every source has emitted; the combiner ignores the emitted values and returns
     * the shared categoryList. The requests subscribe on the io scheduler and results are observed
     * on a new thread.
     */
    private fun zipAndSubscribe(list: ArrayList<Observable<CategoryData?>>) {
        Observable.zip(list, object : FuncN<List<CategoryData>> {
            override fun call(vararg objects: Any?): List<CategoryData>? {
                return categoryList
            }
        }).doOnError { showError() }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(createObserver())
    }

    private fun showError() {
        Timber.e(context.getString(R.string.some_thing_went_wrong))
    }

    /**
     * The observer only logs errors; the completion and result callbacks do nothing, because the
     * work is done as each category arrives.
     */
    private fun createObserver(): Observer<List<CategoryData>> {
        return object : Observer<List<CategoryData>> {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                Timber.e(e)
            }

            override fun onNext(categories: List<CategoryData>) {
            }
        }
    }

    private fun createTourObservable(cateId: String?): Observable<CategoryData?> {
        // Loads the category, stores it and its tours, then emits it
        return Observable.create<CategoryData?> { subscriber ->
            categoryRepository?.fetchCategory(cateId, { category ->
                categoryList?.add(category)
                // Saves the category before its tours are requested; fetchTours finishes on its
                // own callback, so the emit below does not wait for the tours.
                saveCategory(category)
                fetchTours(category)
                subscriber.onNext(category)
                subscriber.onCompleted()
            }, { message ->
                subscriber.onError(Throwable(message))
            })
        }.doOnError { Timber.e(it) }
    }

    /**
     * Requests every published mobile tour of the category from offset 0, using the category's
     * published tour count as the limit. On success it replaces that category's cached tours with
     * the result.
     */
    private fun fetchTours(category: CategoryData) {
        val tourRepository = IPSDKPlayerGuideRepository(context)
        tourRepository.setCallback(object : TourListCallback {
            override fun onSuccess(tourList: MutableList<Tour>) {
                // An empty result leaves the cached tours as they are, because no category id can
                // be taken from it.
                if (tourList.isNotEmpty()) {
                    // Takes the category id from the first returned tour and assumes all returned
                    // tours share it.
                    val catID = tourList[0].getCategory_id()
                    removeToursForCategory(catID)
                    addTours(tourList)
                    Timber.e("tourList ${Gson().toJson(tourList)}")
                }
            }

            override fun onError(message: String?) {
                Timber.e("get Error on call tourAPi $message")
            }
        })
        val tourRequest = TourRequest()
        tourRequest.setCategoryId(category.getCategory_id())
        tourRequest.setApplicationId(category.getApplication_id())
        tourRequest.setOrganizationId(category.getOrganization_id())
        tourRequest.setLimit(category.getTotal_publish_tour())
        tourRequest.setOffset("0")
        tourRequest.setPublishedGuides("1")
        tourRequest.setType("mobile")
        tourRepository.fetchTours(tourRequest)
    }

    /**
     * Passes isForceUpdate as an extra: syncTimestamp's reload branches send true, and every
     * incremental store update sends false.
     */
    private fun sendUpdateBroadcast(context: Context, isForceUpdate: Boolean) {
        val intent = Intent(BroadcastAction.action)
        intent.putExtra(BroadcastAction.extraKey, isForceUpdate)
        AppUtils.sendLocalBroadcast(context, intent)
    }
    /**
     * Returns true when the cached organization was cleared for a full reload. It does so when the
     * organization modification date grew (e.g. "120" against "100" gives 20 > 0) or when a cached
     * application key is missing from the timestamp JSON, e.g. cached [a, b] against timestamp
     * [a]. Extra keys on the timestamp side do not force a reload.
     */
    fun syncTimestamp(timeStampOrgJson: JSONObject):Boolean {
        val orgJson = appSessionManager.getOrgJsonResponse()
        val lastUpdatedTimeStamp = timeStampOrgJson.optString("last_updated_time")
        // Stores the last updated time before any branch runs, so it is kept even when a full
        // reload follows.
        appSessionManager.setLastUpdatedTime(lastUpdatedTimeStamp)
        val currentOrgJson = JSONObject(appSessionManager.getOrgJson())
        val timeStampModificationDate = timeStampOrgJson.optString("modification_date")

        val timeStampAppKeyList = timeStampOrgJson.optJSONObject("applications")?.keys()
        val currentAppKeyList = currentOrgJson.keys()
        val timeStampAppList = mutableListOf<String>()
        val currentAppList = mutableListOf<String>()
        timeStampAppKeyList?.forEach { timeStampAppList.add(it) }
        currentAppKeyList?.forEach { currentAppList.add(it) }
        // intersect keeps the order of currentAppList, so its list equals currentAppList exactly
        // when every cached key is present in the timestamp JSON.
        val intersectList = currentAppList.intersect(timeStampAppList)

        // Without a stored response it broadcasts a forced update but does not return, so the
        // category sync below still runs and the result is false.
        if (appSessionManager.getOrgJsonResponse() == null) {
            sendUpdateBroadcast(context, true)
            Timber.e("OrgJson is null")
        } else if (parseNumber(timeStampModificationDate) - parseNumber(orgJson?.getOrganization()?.getModificationDate()) > 0) {
            appSessionManager.setOrgJsonResponse(null)
            sendUpdateBroadcast(context, true)
            Timber.e("OrgJson Updated")
            return true
        } else if (intersectList.toList() != currentAppList || currentAppList.isEmpty()) {
            appSessionManager.setOrgJsonResponse(null)
            Timber.e("Appkey different Updated")
            sendUpdateBroadcast(context, true)
            return true
        } else if (intersectList.toList() == currentAppList) {
            refreshChangedApps(currentAppList, currentOrgJson, timeStampOrgJson)
        }
        syncCategories(currentAppList, timeStampOrgJson)
        return false
    }
    /**
     * Only ensures the analytics instance exists; the context argument is not used.
     */
    private fun initAnalytics(context: Context) {
        InsightPushBuilder.getOrCreateInstance()
    }
    /**
     * Splits the response into four store entries: tours lifted out of categories, categories
     * lifted out of applications, and applications as JSON keyed by application_id. The
     * organization itself is stored with its applications set to null, so none of these objects is
     * held twice.
     */
    fun storeOrganization(orgJsonResponse: OrgJsonResponse){
        val tourList = mutableListOf<Tour>()
        val categoryList = mutableListOf<CategoryData>()
     val tempAppJson = JSONObject()
        orgJsonResponse.getOrganization().getApplications()?.forEach { application ->
            application.categories?.forEach { category ->
                category.getTours()?.let { tourList.addAll(it) }
                category.setTours(null)
                categoryList.add(category)
            }
            application.categories = null
            tempAppJson.put(application.application_id, JSONObject(Gson().toJson(application)))
        }
        orgJsonResponse.getOrganization().setApplications(null)
        appSessionManager.setOrgJsonResponse(orgJsonResponse)
        appSessionManager.setOrgJson(tempAppJson.toString())
        appSessionManager.setTours(tourList)
        appSessionManager.setCategories(categoryList)
        // Selects the application of the first tour whose app name equals this package name;
        // without such a tour, the selected app id is left unchanged.
        tourList.find { it.getApp_name() == context.packageName }?.also {
                appSessionManager.setSelectedAppId(it.getApplication_id())
        }
    }

    /**
     * Does nothing when the stored user has no organization id; offline it only shows a dialog
     * that can be dismissed.
     */
    fun fetchOrgJson(context: Context) {
        if (AppUtils.isNetworkAvailable(context)) {
            val repository = IPSDKPlayerGuideRepository(context)
            val orgId = appSessionManager.getUser()?.organizationId
            // Sets the access token on the API client before the request is sent.
            ApiClient.getInstance(context)?.accessToken = appSessionManager.getUser()?.accesstoken
            if (orgId != null) {
                repository.setCallback(object : OrgJsonCallback {
                    // Stores the response first, so updateBinaryIndicator sees the new tours, then
                    // sets up analytics.
                    override fun onSuccess(orgJsonResponse: OrgJsonResponse) {
                        storeOrganization(orgJsonResponse)
                        updateBinaryIndicator(context)
                        initAnalytics(context)
                    }

                    override fun onError(message: String?) {
                        Timber.e("Exception found in JsonAPi $message")
                    }

                })
                repository.loadGuides(orgId, "android")
            }

        } else {
            val updateListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            CommonUtil.showDialog(context, context.getString(R.string.no_internet_message), context.getString(R.string.ipsdk_ok), updateListener, false)
        }
    }

    /**
     * Needs an Activity context, since the cast throws otherwise; the indicator view may be
     * absent, so it is accessed with safe calls, and nothing changes when no tours are stored.
     */
    fun updateBinaryIndicator(context: Context) {
        if (appSessionManager.getTours() != null) {
            val activity = context as Activity
            val isEnabled = BinaryIndicatorChecker().shouldShowIndicator(activity)
            val tvBinaryIndicator = activity.findViewById<AppCompatTextView>(R.id.tv_binaryIndicator)
            if (isEnabled) {
                tvBinaryIndicator?.visibility = View.VISIBLE
            } else {
                tvBinaryIndicator?.visibility = View.GONE
            }
        }

    }

}
