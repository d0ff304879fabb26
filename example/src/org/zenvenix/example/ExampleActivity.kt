/*
 * A host screen for the example that lays out a name field and an order button with framework ids,
 * then starts the SDK with the keys held in its companion object.
 */
package org.zenvenix.example

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import org.zenvenix.player.PlayerSDK

/** A minimal host app: two views for guides to point at, and the SDK started with the stub organization's keys. */
class ExampleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity needs an AppCompat theme in place before super.onCreate runs, or it
        // throws.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(EditText(this@ExampleActivity).apply { id = android.R.id.edit; hint = "Your name" })
            addView(Button(this@ExampleActivity).apply { id = android.R.id.button1; text = "Order" })
        })
        // Starts the SDK after the content view is set.
        PlayerSDK.initializePlayerSDK(this, ORGANIZATION_KEY, SECRET_KEY)
    }

    companion object {
        const val ORGANIZATION_KEY = "zx-org-key-0001"
        const val SECRET_KEY = "zx-org-secret-0001"
    }
}
