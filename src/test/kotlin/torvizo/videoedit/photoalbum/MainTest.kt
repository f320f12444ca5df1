/*
 * Exercises MainActivity: bottom navigation and pager kept in step, settings reset on resume, the
 * update dialog, back handling and the review prompt, temp-folder cleanup, the daily recycle-bin
 * purge, job scheduling, widget updates, MediaStore observers, and a refused storage permission.
 * Each test starts the activity through AppTest.startMain and checks the effects through
 * Robolectric shadows, the database or the preferences.
 */
package torvizo.videoedit.photoalbum

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import torvizo.videoedit.photoalbum.activities.MainActivity
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.extensions.mediaDB
import torvizo.videoedit.photoalbum.fragments.MediaFragment
import torvizo.videoedit.photoalbum.helpers.defaultFileFilter
import torvizo.videoedit.photoalbum.jobs.NewPhotoFetcher
import torvizo.videoedit.photoalbum.models.Medium
import torvizo.videoedit.photoalbum.models.getMainScreenForMenuItem
import java.io.File

class MainTest : AppTest() {
    /**
     * A preferences file separate from Config, holding update_package and rated.
     */
    private val myPref get() = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE)

    private fun MainActivity.pager() = findViewById<ViewPager>(R.id.view_pager)

    private fun MainActivity.navigation() = findViewById<BottomNavigationView>(R.id.bottom_navigation_view)

    @Test
    fun tabsFollowTapsAndSwipes() {
        val controller = startMain()
        val main = controller.get()
        val menu = main.navigation().menu
        assertEquals(listOf("Photos", "Videos", "Vault", "Settings"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        main.navigation().selectedItemId = R.id.bottom_navigation_vault
        // Selecting a menu item moves the pager, and moving the pager below selects the matching
        // item and title.
        assertEquals(2, main.pager().currentItem)
        assertEquals("Vault", main.supportActionBar!!.title)
        main.pager().currentItem = 3
        assertEquals(R.id.bottom_navigation_settings, main.navigation().selectedItemId)
        assertEquals("Settings", main.supportActionBar!!.title)
        assertNull(getMainScreenForMenuItem(R.id.view_pager))

        app.config.showAll = true
        app.config.filterMedia = 1
        // A pause and resume puts showAll back to false and filterMedia back to the default 7.
        controller.pause().resume()
        assertFalse(app.config.showAll)
        assertEquals(defaultFileFilter, app.config.filterMedia)
    }

    @Test
    fun updateDialogOpensTheStore() {
        myPref.edit().putString("update_package", "com.example.app").commit()
        // Starting an intent that nothing resolves now throws, so the ResolveInfo entries decide
        // which store link the dialog can open.
        shadowOf(app).checkActivities(true)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"))
        val packageManager = shadowOf(app.packageManager)
        // Only the web link resolves at first, so the button falls back to it.
        packageManager.addResolveInfoForIntent(web, ResolveInfo())

        var main = startMain().get()
        var dialog = ShadowDialog.getLatestDialog()
        // Back does not close the dialog.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.findViewById<android.view.View>(R.id.btnGoogle).performClick()
        assertEquals(web.data, shadowOf(main).nextStartedActivity.data)

        // Once the store scheme resolves too, the button prefers it.
        packageManager.addResolveInfoForIntent(market, ResolveInfo())
        main = startMain().get()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnGoogle).performClick()
        assertEquals(market.data, shadowOf(main).nextStartedActivity.data)

        main = startMain().get()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.view.View>(R.id.btnLater).performClick()
        assertFalse(dialog.isShowing)
        // Later closes the dialog and finishes the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun backGoesToTheFirstTabThenAsksForAReview() {
        val main = startMain().get()
        main.pager().currentItem = 2
        main.onBackPressed()
        // Back from another tab returns to the first one instead of leaving.
        assertEquals(0, main.pager().currentItem)
        main.onBackPressed()
        // On the first tab, back does not finish at once.
        assertFalse(main.isFinishing)
        // no store here to show a review: the app leaves and asks again next time
        waitFor { main.isFinishing }
        assertFalse(myPref.getBoolean("rated", false))

        myPref.edit().putBoolean("rated", true).commit()
        val rated = startMain().get()
        rated.onBackPressed()
        // Once rated, back on the first tab finishes at once.
        assertTrue(rated.isFinishing)
    }

    @Test
    fun freshStartClearsTheTempFolder() {
        val full = File(app.filesDir, "full").apply { mkdirs() }
        File(full, "a.jpg").writeText("a")
        app.config.tempFolderPath = full.path
        startMain()
        // A temp folder that still holds files is kept, but its path is cleared anyway.
        assertTrue(full.exists())
        assertEquals("", app.config.tempFolderPath)

        val empty = File(app.filesDir, "empty").apply { mkdirs() }
        app.config.tempFolderPath = empty.path
        startMain()
        // An empty one is deleted, with a toast naming its path.
        assertFalse(empty.exists())
        assertEquals(app.getString(R.string.deleting_folder, empty.path), ShadowToast.getTextOfLatestToast())
        assertEquals("", app.config.tempFolderPath)
    }

    @Test
    fun oldRecycleBinItemsArePurgedOnceADay() {
        // One day in milliseconds.
        val day = 86400000L
        val now = System.currentTimeMillis()
        // Rows deleted 31 days ago, a day ago, and never.
        app.mediaDB.insert(Medium(path = "/old.jpg", deletedTS = now - 31 * day))
        app.mediaDB.insert(Medium(path = "/new.jpg", deletedTS = now - day))
        app.mediaDB.insert(Medium(path = "/kept.jpg"))
        startMain()
        idle(2900)
        // At 2.9 s of looper time the purge has not run; by 3 s it has started on a background
        // thread, hence the waitFor.
        assertEquals(3, rows("SELECT full_path FROM media").size)
        idle(100)
        waitFor { rows("SELECT full_path FROM media").size == 2 }
        // Only the 31-day row goes; the others stay, in insert order.
        assertEquals(listOf("/new.jpg", "/kept.jpg"), rows("SELECT full_path FROM media ORDER BY id"))

        app.mediaDB.insert(Medium(path = "/old.jpg", deletedTS = now - 31 * day))
        startMain()
        // A second start within the same day does not purge again; the sleep gives a background
        // purge time to show if one ran.
        idle(3000)
        Thread.sleep(100)
        assertEquals(3, rows("SELECT full_path FROM media").size)
    }

    @Test
    fun newPhotoFetcherIsScheduledOnce() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        startMain()
        // Starting MainActivity leaves a pending job with content triggers.
        assertTrue(scheduler.getPendingJob(NewPhotoFetcher.PHOTO_VIDEO_CONTENT_JOB)!!.triggerContentUris!!.isNotEmpty())

        val other = JobInfo.Builder(NewPhotoFetcher.PHOTO_VIDEO_CONTENT_JOB, ComponentName(app, NewPhotoFetcher::class.java))
            .setMinimumLatency(1000).build()
        scheduler.schedule(other)
        startMain()
        // A job already pending under the same id is kept, even without triggers, because
        // isScheduled matches by id alone.
        assertNull(scheduler.getPendingJob(NewPhotoFetcher.PHOTO_VIDEO_CONTENT_JOB)!!.triggerContentUris)
    }

    @Test
    fun widgetsAreAskedToUpdate() {
        val widget = ComponentName(app, "torvizo.videoedit.photoalbum.Widget")
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(AppWidgetProviderInfo().apply { provider = widget })
        startMain()
        // The installed provider gets an update broadcast aimed at its component.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.component == widget })
    }

    @Test
    fun mediaStoreChangesRefreshTheMediaTabs() {
        val controller = startMain()
        val photos = controller.get().supportFragmentManager.fragments.filterIsInstance<MediaFragment>().first()
        val grid = photos.requireView().findViewById<RecyclerView>(R.id.media_grid)
        // Waits out the first load, which ends with an adapter or a hidden grid.
        waitFor { grid.adapter != null || grid.visibility != android.view.View.VISIBLE }
        mediaFile("DCIM/a.jpg")
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        // A MediaStore change reloads the tab: the day's section title plus a.jpg make two items.
        waitFor { grid.adapter?.itemCount == 2 }

        controller.destroy()
        // Destroying the activity unregisters its observer.
        assertTrue(shadowOf(app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty())
    }

    @Test
    fun refusedStoragePermissionCloses() {
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = startMain().get()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(2, request.requestCode)
        // Denying request code 2 shows the toast and finishes the activity.
        main.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.no_storage_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
    }
}
