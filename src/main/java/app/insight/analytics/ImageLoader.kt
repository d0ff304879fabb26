package app.insight.analytics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL
import org.zenvenix.player.util.CommonUtil
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Fetches an image off the main thread and sets it on the view on the main thread.
 */
object ImageLoader {

    interface ImageLoadListener {
        fun onImageLoaded(bitmap: Bitmap)
    }

    /**
     * The listener hears of the bitmap after it is set; a failed fetch is only logged.
     */
    fun load(context: Context?, urlOrPath: String?, imageView: ImageView, listener: ImageLoadListener? = null) {
        Single.fromCallable { URL(urlOrPath).openStream().use { BitmapFactory.decodeStream(it) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                bitmap?.let {
                    imageView.setImageBitmap(it)
                    listener?.onImageLoaded(it)
                }
            }, { if (CommonUtil.isLogEnabled) Timber.e("Exception caught in ImageLoader.load %s", it.message) })
    }

    /**
     * Shows the placeholder until the image arrives.
     */
    fun load(context: Context?, urlOrPath: String?, imageView: ImageView, placeholder: Int) =
        load(context, urlOrPath, imageView.apply { setImageResource(placeholder) })
}
