/*
 * Serves as the base of the Robolectric tests. Once per JVM it starts the stub backend from
 * stubs/data and sets it as the app's proxy before each test class. Before each test it clears
 * Firebase's static state, and after each test it sets the proxy again, so a test that changed it
 * leaves nothing behind. launch starts Firebase's init provider before MainActivity, and waitUntil
 * advances the main looper together with real time so that background loads can finish.
 */
package de.sytevia.tifosi

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import backend.BackendServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** The host's part for the tests: the stand-in backend as the app's proxy, Firebase, the launch. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as TifosiApp

    /** Firebase keeps its apps, and its topic store of the last test's app, in static fields. */
    @Before
    fun clearFirebase() {
        FirebaseApp.clearInstancesForTest()
        // Reflection clears the static weak reference, so the topic store is created anew for the
        // new test's app.
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference")
                .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun restoreBackend() {
        // Undoes any proxy change a test made, for example pointing at closedPort.
        backend.useAsProxy()
    }

    fun startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "de.sytevia.tifosi.firebaseinitprovider")
    }

    /**
     * The init provider must run before the activity, which uses Firebase while being set up.
     */
    fun launch() = startFirebase().let { Robolectric.buildActivity(MainActivity::class.java).setup() }

    fun MainActivity.select(menuId: Int) = apply {
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = menuId
        // Idling runs the posted fragment work, so the selected tab's fragment exists on return.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The last subscribe (S) or unsubscribe (U) that Firebase queued for each topic. */
    fun topics() = app.getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")!!
            .split(",").filter { it.isNotEmpty() }.associate { it.substringAfter("!") to it[0] }

    /**
     * Binds a free ephemeral port and closes it at once, giving a port number where nothing
     * listened at that moment.
     */
    fun closedPort() = ServerSocket(0).use { it.localPort }.toString()

    fun waitUntil(condition: () -> Boolean) {
        // At most 200 rounds of 20 ms looper time and 20 ms real sleep, about 4 s of each, before
        // failing.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Takes the first match in the depth-first order of allFragments and throws if no fragment of
     * type T exists.
     */
    inline fun <reified T : Fragment> MainActivity.fragment(): T = allFragments(supportFragmentManager).filterIsInstance<T>().first()

    /**
     * Lists each fragment before its own child fragments, recursively.
     */
    fun allFragments(fragmentManager: FragmentManager): List<Fragment> =
            fragmentManager.fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager) }

    companion object {
        lateinit var backend: BackendServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // The backend lives in the companion, so every test class in the JVM reuses the one
            // server.
            if (!::backend.isInitialized) backend = BackendServer(File("stubs/data"))
            backend.useAsProxy()
        }
    }
}
