/*
 * Runs the media screens against real files written under Robolectric's external storage. It
 * covers the photo and video tabs, the settings switches and what the grid does with them, the
 * folder viewer, viewing intents from other apps, and NewPhotoFetcher recording an inserted
 * MediaStore row.
 */
package torvizo.videoedit.photoalbum

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.VideoView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import torvizo.videoedit.commons.views.MyRecyclerView
import torvizo.videoedit.photoalbum.activities.PhotoVideoActivity
import torvizo.videoedit.photoalbum.activities.VideoActivity
import torvizo.videoedit.photoalbum.activities.ViewPagerActivity
import torvizo.videoedit.photoalbum.adapters.MediaAdapter
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.fragments.MediaFragment
import torvizo.videoedit.photoalbum.fragments.SettingsFragment
import torvizo.videoedit.photoalbum.jobs.NewPhotoFetcher
import torvizo.videoedit.photoalbum.models.Medium

class MediaTest : AppTest() {
    @Test
    fun photosAndVideosTabsListTheirMediaNewestFirst() {
        // Modification times of 1,000,000 and 2,000,000 ms put new.gif first. The gif belongs to
        // the photos tab, the mp4 to videos, and the file in the dot-folder to neither.
        val old = mediaFile("DCIM/old.jpg", 1_000_000)
        mediaFile("Pictures/new.gif", 2_000_000)
        mediaFile("Movies/clip.mp4")
        mediaFile(".mediaVaultData/hidden.jpg")
        val main = startMain().get()
        // The destructuring relies on the photos fragment coming before the videos one.
        val (photos, videos) = main.supportFragmentManager.fragments.filterIsInstance<MediaFragment>().map {
            it.requireView().findViewById<MyRecyclerView>(R.id.media_grid)
        }
        // Section titles are dropped, leaving only file names.
        fun names(grid: MyRecyclerView) = (grid.adapter as MediaAdapter).media.filterIsInstance<Medium>().map { it.name }
        waitFor { photos.adapter != null }
        assertEquals(listOf("new.gif", "old.jpg"), names(photos))
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.bottom_navigation_videos
        // Waits again, as the videos list arrives through its own background fetch.
        waitFor { videos.adapter != null }
        assertEquals(listOf("clip.mp4"), names(videos))

        // after the day's title and new.gif
        photos.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // A tap on a Medium starts ViewPagerActivity carrying the file path.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ViewPagerActivity::class.java.name, intent.component!!.className)
        assertEquals(old.path, intent.getStringExtra("path"))
    }

    @Test
    fun settingsSwitchesStoreWhatTheMediaScreensFollow() {
        mediaFile("DCIM/a.jpg")
        val main = startMain().get()
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        navigation.selectedItemId = R.id.bottom_navigation_settings
        val settings = main.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().first()
        val list = (settings.requireView() as ScrollView).getChildAt(0) as ViewGroup
        // Keyed by label text, so these names are the English resource strings.
        val switches = (0 until list.childCount).associate { (list.getChildAt(it) as SwitchCompat).let { s -> s.text.toString() to s } }
        assertEquals(8, switches.size)
        // Crop thumbnails starts checked, its default of true, so one click stores false.
        assertTrue(switches.getValue("Crop thumbnails").isChecked)
        switches.getValue("Crop thumbnails").performClick()
        assertFalse(app.config.cropThumbnails)
        switches.getValue("Use the recycle bin").performClick()
        assertFalse(app.config.useRecycleBin)
        switches.getValue("List view").performClick()
        // The List view switch goes through useListView, writing VIEW_TYPE_LIST, which is 2.
        assertEquals(2, app.config.viewTypeFiles)

        navigation.selectedItemId = R.id.bottom_navigation_photos
        val photos = main.supportFragmentManager.fragments.filterIsInstance<MediaFragment>().first()
        val grid = photos.requireView().findViewById<MyRecyclerView>(R.id.media_grid)
        waitFor { grid.adapter != null }
        // Position 0 is the section title, so position 1 is a.jpg, now shown as a list row.
        assertEquals(MediaAdapter.ITEM_MEDIUM_LIST, grid.adapter!!.getItemViewType(1))
    }

    @Test
    fun viewerShowsTheMediumAndPagesItsFolder() {
        mediaFile("DCIM/a.jpg", 1_000_000)
        val clip = mediaFile("DCIM/b.mp4", 2_000_000)
        val intent = Intent(app, ViewPagerActivity::class.java).putExtra("path", clip.path)
        val pager = Robolectric.buildActivity(ViewPagerActivity::class.java, intent).setup().get().findViewById<ViewPager>(R.id.view_pager)
        assertEquals(2, pager.adapter!!.count)
        // Both files share DCIM; the viewer opens on the clip at index 0, so the newer file pages
        // first.
        assertEquals(0, pager.currentItem)
        assertTrue(pager.getChildAt(0) is VideoView)
        // The clip's page is a VideoView, the image's an ImageView.
        assertTrue(pager.getChildAt(1) is ImageView)
    }

    @Test
    fun otherAppsOpenVideosAndImages() {
        val video = Intent(Intent.ACTION_VIEW, Uri.fromFile(mediaFile("Movies/clip.mp4")))
        val videoActivity = Robolectric.buildActivity(VideoActivity::class.java, video).setup().get()
        // A file URI to an mp4 makes VideoActivity treat it as a video and show a VideoView.
        assertTrue(videoActivity.mIsVideo)
        assertTrue(videoActivity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is VideoView)

        val image = Intent(Intent.ACTION_VIEW, Uri.fromFile(mediaFile("DCIM/a.jpg")))
        val photoActivity = Robolectric.buildActivity(PhotoVideoActivity::class.java, image).setup().get()
        // A jpg opened the same way shows in an ImageView.
        assertTrue(photoActivity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is ImageView)
    }

    @Test
    fun newPhotoFetcherRecordsNewMediaAndWaitsAgain() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val fetcher = Robolectric.setupService(NewPhotoFetcher::class.java)
        assertFalse(fetcher.isScheduled(app))
        fetcher.scheduleJob(app)
        // Not pending before scheduleJob, pending after it.
        assertTrue(fetcher.isScheduled(app))
        // Cancelling clears the way, so the waitFor below sees only the job that onStartJob
        // schedules again.
        scheduler.cancelAll()

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "new.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // Reads back the file path Robolectric gave the new row, to compare with the stored one.
        val path = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        // Parameters as the system would pass them, with the new row's uri as the triggered
        // content.
        val params = JobParameters(null, null, NewPhotoFetcher.PHOTO_VIDEO_CONTENT_JOB, null, null, null, 0,
            false, false, false, arrayOf(uri), arrayOf(MediaStore.AUTHORITY), null)
        assertTrue(fetcher.onStartJob(params))
        // Rescheduling is posted after the inserts, so once the job is pending again the row is
        // written.
        waitFor { fetcher.isScheduled(app) }
        // One row holding the path and the file name.
        assertEquals(listOf("$path|${File(path).name}"), rows("SELECT full_path, filename FROM media"))
    }
}
