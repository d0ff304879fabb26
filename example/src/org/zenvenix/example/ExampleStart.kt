/*
 * Runs the example end to end under Robolectric. It takes a signed-in host activity from
 * TestSupport and waits for the SDK's launcher to show. It then reads the session user and this
 * screen's guides, prints them, and saves the window as a PNG.
 */
package org.zenvenix.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zenvenix.player.TestSupport
import org.zenvenix.player.util.AppSessionManager

/**
 * README's start command (`mvn -B test -Dtest=ExampleStart`): runs the example host under Robolectric
 * against the stub server, prints what the SDK did and leaves target/example-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleStart {

    @Test
    fun start() {
        val host = TestSupport.signedInHost().get()
        val decor = host.window.decorView
        // 4989 is the id BinaryIndicatorChecker gives the launcher, so the test goes on only once
        // that view is visible.
        TestSupport.waitUntil("the SDK's launcher") { decor.findViewById<View>(4989)?.visibility == View.VISIBLE }
        val session = AppSessionManager(host)
        val user = session.user
        // This is the same filter as shouldShowIndicator: guides stored for this activity class
        // and package, with smart tips left out.
        val guides = session.getTours().filter {
            it.tour_url == host.javaClass.name && it.app_name == host.packageName && !it.tour_type.contains("smartTip")
        }
        println("Signed in as ${user.firstName} ${user.lastName} <${user.userEmail}> (${user.role}) of ${user.organization?.name}")
        println("Guides for ${host.javaClass.simpleName}: " + guides.joinToString { "${it.tour_title} (${it.tour_type})" })
        // The bitmap has the decor view's laid-out pixel size; at xhdpi that is two pixels per dp.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/example-screen.png")
        // The path is relative to the working directory, and the quality value is ignored because
        // PNG is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
