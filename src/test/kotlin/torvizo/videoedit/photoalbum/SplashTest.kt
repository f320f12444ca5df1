/*
 * Robolectric tests of the splash screen: each builds SplashActivity, lets its queued and delayed
 * work run, then checks what it started, the Config values it reset, the favorites table and the
 * MyPref shared preferences. The favourite tests seed the media database, and whether favourites
 * are copied turns on appRunCount. Remote values come from the properties file named by the
 * remote.config.file system property.
 */
package torvizo.videoedit.photoalbum

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import torvizo.videoedit.photoalbum.activities.MainActivity
import torvizo.videoedit.photoalbum.activities.SplashActivity
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.extensions.mediaDB
import torvizo.videoedit.photoalbum.helpers.defaultFileFilter
import torvizo.videoedit.photoalbum.models.Medium
import java.io.File

class SplashTest : AppTest() {
    private fun startSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private val myPref get() = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    @Test
    fun splashOpensMainAfterFiveSeconds() {
        app.config.showAll = true
        app.config.filterMedia = 1
        val splash = startSplash()
        val content = splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(app.getString(R.string.app_name), content.text)
        // Back is pressed early, yet nothing starts by 4900 ms and at 5000 MainActivity opens and
        // the splash finishes, so back does not cut the delay short.
        splash.onBackPressed()
        idle(4900)
        assertFalse(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        assertFalse(app.config.showAll)
        assertEquals(defaultFileFilter, app.config.filterMedia)
    }

    @Test
    fun favouritesAreCopiedOnceAfterTheFirstRun() {
        // A run count of 1 counts as a later run, when favourites are copied; only a.jpg is marked
        // favourite, so exactly one row is expected.
        app.config.appRunCount = 1
        app.mediaDB.insert(Medium(name = "a.jpg", path = "/p/a.jpg", parentPath = "/p", isFavorite = true))
        app.mediaDB.insert(Medium(name = "b.jpg", path = "/p/b.jpg", parentPath = "/p"))
        startSplash()
        waitFor { rows("SELECT full_path, filename, parent_path FROM favorites").isNotEmpty() }
        assertEquals(listOf("/p/a.jpg|a.jpg|/p"), rows("SELECT full_path, filename, parent_path FROM favorites"))
        assertTrue(app.config.wereFavoritesMigrated)

        // wereFavoritesMigrated is now set, so a second splash copies nothing, not even the new
        // favourite c.jpg.
        app.mediaDB.insert(Medium(name = "c.jpg", path = "/p/c.jpg", parentPath = "/p", isFavorite = true))
        startSplash()
        idle(5000)
        assertEquals(1, rows("SELECT full_path FROM favorites").size)
    }

    @Test
    fun firstRunCopiesNoFavourites() {
        // appRunCount stays at its default, the first run: migration is still marked done, yet no
        // row is copied.
        app.mediaDB.insert(Medium(name = "a.jpg", path = "/p/a.jpg", parentPath = "/p", isFavorite = true))
        startSplash()
        idle(5000)
        assertTrue(app.config.wereFavoritesMigrated)
        assertEquals(0, rows("SELECT full_path FROM favorites").size)
        // MainActivity counts the runs
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, app.config.appRunCount)
    }

    @Test
    fun remoteSettingsAreStoredInMyPref() {
        val file = File.createTempFile("remote", ".properties")
        file.writeText("update_package=com.example.app\nnative_enable=1\n")
        System.setProperty("remote.config.file", file.path)
        startSplash()
        idle()
        assertEquals("com.example.app", myPref.getString("update_package", null))
        assertEquals(1, myPref.getInt("native_enable", -1))

        // native_enable is now absent from the file and is stored as 0, so a missing key
        // overwrites the old value rather than keeping it.
        file.writeText("update_package=\n")
        startSplash()
        idle()
        assertEquals("", myPref.getString("update_package", null))
        assertEquals(0, myPref.getInt("native_enable", -1))
    }

    @Test
    fun failedFetchKeepsMyPref() {
        // commit writes synchronously, so these values are in place before the splash starts.
        myPref.edit().putString("update_package", "kept").putInt("native_enable", 5).commit()
        startSplash()
        idle()
        assertEquals("kept", myPref.getString("update_package", null))
        assertEquals(5, myPref.getInt("native_enable", -1))
    }
}
