package de.sytevia.tifosi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host here, Robolectric, does: the stand-in backend of stubs/ runs as the app's
 * HTTP proxy, Firebase's init provider runs, TifosiApp is created and MainActivity launched. Then the
 * screen goes to target/screen.png and its texts are printed. -Dtab=<bottom menu id> taps that tab first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            BackendServer(File("stubs/data")).useAsProxy()
        }
    }

    @Test
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "de.sytevia.tifosi.firebaseinitprovider")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("tab")?.let {
            activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId =
                    activity.resources.getIdentifier(it, "id", activity.packageName)
        }
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        printTexts(screen)
    }

    private fun printTexts(view: View) {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
