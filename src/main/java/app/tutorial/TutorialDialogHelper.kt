/*
 * Parses a tour from JSON with Gson and shows it in a fresh tutorial dialog tagged with the
 * dialog's class name; failures are only logged.
 */
package app.tutorial

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog
import org.zenvenix.player.restapi.model.Tour
import timber.log.Timber

object TutorialDialogHelper {
	fun showTutorial(activity: Activity, tutorialString: String) {
		try {
			// A new dialog for every call, as a fragment can be added only once.
			val tutorialDialog = IPSDKTutorialDialog()
			val tour = Gson().fromJson(tutorialString, Tour::class.java)
			tutorialDialog.setTour(tour)
			tutorialDialog.show(
				(activity as AppCompatActivity).supportFragmentManager,
				IPSDKTutorialDialog::class.java.name
			)
		} catch (e: Exception) {
			// Reached on a failed parse, on an activity that is not an AppCompatActivity, or when
			// the fragment manager refuses to show the dialog.
			Timber.e("Exception caught in tutorialDialog ${e.message}")
		}
	}
}
