/*
 * Base for the Robolectric tests. Before each test it resets state kept outside the app's data,
 * Utils.isUnlock and a system property, and grants storage permission. The helpers advance the
 * main looper, poll for background results, start MainActivity, read GalleryDatabase rows, and
 * write media files under external storage.
 */
package torvizo.videoedit.photoalbum

import android.Manifest
import android.os.Environment
import android.os.Looper
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import torvizo.videoedit.photoalbum.Util.Utils
import torvizo.videoedit.photoalbum.activities.MainActivity
import torvizo.videoedit.photoalbum.databases.GalleryDatabase
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** What the tests share: the app, its main screen, time on the main looper, media files. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetProcess() {
        Utils.isUnlock = false
        System.clearProperty("remote.config.file")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // for work done on background threads
    fun waitFor(condition: () -> Boolean) {
        // Up to 300 rounds of at least 10 ms each, about three seconds. Each round first runs the
        // due main-looper tasks, so results posted back from a background thread arrive.
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Each row becomes its columns joined with a bar, as path|name.
     */
    fun rows(sql: String) = GalleryDatabase(app).readableDatabase.use { db ->
        db.rawQuery(sql, null).use { c -> List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString("|") { c.getString(it) } } }
    }

    fun mediaFile(path: String, modified: Long = System.currentTimeMillis()) =
        File(Environment.getExternalStorageDirectory(), path).apply {
            parentFile!!.mkdirs()
            // images are real ones, for the decoders
            if (name.endsWith(".mp4")) writeText(name) else ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this)
            // Set after writing, since writing moves the modification time to now.
            setLastModified(modified)
        }
}
