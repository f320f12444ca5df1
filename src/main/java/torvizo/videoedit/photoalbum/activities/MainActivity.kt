/*
 * Runs the app's main screen: a ViewPager of four tabs kept in step with a bottom navigation bar,
 * plus housekeeping at launch and at teardown. On a fresh launch it resets temporary config flags,
 * deletes an empty temp folder, schedules a delayed recycle-bin purge and schedules a background
 * photo fetch job. Tab changes flow both ways: a swipe selects the matching menu item, and a menu
 * tap scrolls the pager. The preferences file "MyPref" holds an "update_package" value that opens
 * a blocking update dialog, and a "rated" flag that decides whether leaving from the first tab
 * asks for an in-app review.
 */
package torvizo.videoedit.photoalbum.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.review.ReviewManagerFactory

import torvizo.videoedit.commons.extensions.appLaunched
import torvizo.videoedit.commons.extensions.getDoesFilePathExist
import torvizo.videoedit.commons.extensions.getProperSize
import torvizo.videoedit.commons.extensions.getFileCount
import torvizo.videoedit.commons.extensions.toFileDirItem
import torvizo.videoedit.commons.extensions.toast
import torvizo.videoedit.commons.helpers.ensureBackgroundThread
import torvizo.videoedit.commons.helpers.isNougatPlus
import torvizo.videoedit.photoalbum.R
import torvizo.videoedit.photoalbum.adapters.MainPagerAdapter
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.extensions.mediaDB
import torvizo.videoedit.photoalbum.extensions.updateWidgets
import torvizo.videoedit.photoalbum.extensions.tryDeleteFileDirItem
import torvizo.videoedit.photoalbum.helpers.defaultFileFilter
import torvizo.videoedit.photoalbum.jobs.NewPhotoFetcher
import torvizo.videoedit.photoalbum.models.MainScreen
import torvizo.videoedit.photoalbum.models.getMainScreenForMenuItem

import java.io.File

class MainActivity : SimpleActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    private lateinit var viewPager: ViewPager
    private lateinit var bottomNavigationView: BottomNavigationView
    /**
     * Both preference fields are set in onCreate before any other method reads them; the editor is
     * used later to store the "rated" flag.
     */
    private var pref: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null
    private var updateDialog: Dialog? = null
    private lateinit var mainPagerAdapter: MainPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        appLaunched("torvizo.videoedit.photoalbum")
        this.pref = this.applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        this.editor = pref!!.edit()
        // A null bundle means a real launch rather than a recreation such as a rotation, so the
        // housekeeping below runs once per launch.
        if (savedInstanceState == null) {
            config.temporarilyShowHidden = false
            config.tempSkipDeleteConfirmation = false
            removeTempFolder()
            checkRecycleBinItems()
            startNewPhotoFetcher()
        }

        // If the callback reports the permission as refused, the activity shows a toast and
        // finishes.
        handlePermission(2) {
            if (!it) {
                toast(R.string.no_storage_permissions)
                finish()
            }
        }

        updateWidgets()
        registerFileUpdateListener()
        viewPager = findViewById(R.id.view_pager)
        bottomNavigationView = findViewById(R.id.bottom_navigation_view)
        mainPagerAdapter = MainPagerAdapter(supportFragmentManager)
        mainPagerAdapter.items =
            arrayListOf(
                MainScreen.PHOTOS,
                MainScreen.VIDEOS,
                MainScreen.VAULT,
                MainScreen.SETTINGS,
            )
        // PHOTOS is index 0, which is already the pager's current item, so scrollToScreen changes
        // nothing here; the next two calls set the selected menu item and the title.
        val screen = MainScreen.PHOTOS
        scrollToScreen(screen)
        selectBottomNavigationViewMenuItem(screen.menuItemId)
        supportActionBar?.setTitle(screen.titleStringId)
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        viewPager.adapter = mainPagerAdapter
        // Every tab keeps its view, so a media fetch that ends after its tab is left still finds it.
        viewPager.offscreenPageLimit = mainPagerAdapter.items.size - 1
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            // Keeps the bottom bar and the title in step when the user swipes between pages.
            override fun onPageSelected(position: Int) {
                val screen = mainPagerAdapter.items[position]
                selectBottomNavigationViewMenuItem(screen.menuItemId)
                supportActionBar?.setTitle(screen.titleStringId)
            }
        })

        // A missing key returns the empty default, so the dialog opens only when a package name
        // has been stored.
        if (pref!!.getString("update_package", "") != "") {
            initUpdateDialog()
        }

    }

    /**
     * The dialog cannot be cancelled, so the user must choose. "Later" closes the whole activity.
     * The store button opens the stored package's page through the market scheme and falls back to
     * the https store URL when no app handles that scheme.
     */
    private fun initUpdateDialog() {
        updateDialog = Dialog(this, R.style.MyAlertDialogTheme)
        updateDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        updateDialog!!.setCancelable(false)
        updateDialog!!.setContentView(R.layout.dialog_update_other_app)
        val btnLater = updateDialog!!.findViewById<TextView>(R.id.btnLater)
        val btnGoogle = updateDialog!!.findViewById<TextView>(R.id.btnGoogle)

        btnLater.setOnClickListener {
            updateDialog!!.dismiss()
            finish()
        }

        btnGoogle.setOnClickListener {
            updateDialog!!.dismiss()
            val appPckName = pref!!.getString("update_package", "")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPckName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPckName")))
            }
        }

        updateDialog!!.show()
    }

    /**
     * On any other tab, back jumps to the first tab. On the first tab it either asks for a review,
     * if the app is not yet rated, or finishes.
     */
    override fun onBackPressed() {
        // Go back to the first tab before leaving the app
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            if (!pref!!.getBoolean("rated", false)) {
                askForReview()
            } else {
                finish()
            }

        }
    }

    /**
     * Every path through the review request ends in finish(). The "rated" flag is written only in
     * the launched flow's completion listener, with a synchronous commit, so later back presses on
     * the first tab finish at once.
     */
    private fun askForReview() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val reviewInfo = request.result
                val flow = manager.launchReviewFlow(this, reviewInfo)
                flow.addOnFailureListener {
                    Log.d("sampleuser", "In-app review request failed, reason=$it")
                    finish()
                }
                flow.addOnCompleteListener {
                    Log.d("sampleuser", "In-app review finished")
                    editor!!.putBoolean("rated", true)
                    editor!!.commit()
                    finish()
                }
            } else {
                Log.d("sampleuser", "In-app review request failed, reason=${request.exception}")
                finish()
            }
        }

    }

    /**
     * Each return to the foreground resets showAll and the media filter to their defaults.
     */
    override fun onResume() {
        super.onResume()

        config.showAll = false
        config.filterMedia = defaultFileFilter
    }


    /**
     * The folder is deleted only if it exists, is a directory, lists no entries, and has both zero
     * size and zero file count. The stored path is cleared in every case, so the check is not
     * repeated on the next launch.
     */
    private fun removeTempFolder() {
        if (config.tempFolderPath.isNotEmpty()) {
            val file = File(config.tempFolderPath)
            if (getDoesFilePathExist(file.absolutePath) && file.isDirectory) {
                val files = file.list()
                // File.list() returns null on an I/O error, and that case skips deletion.
                if (files != null && files.isEmpty()) {
                    val size = file.getProperSize(true)
                    if (size == 0L && file.getFileCount(true) == 0) {
                        val deletingItem = String.format(getString(R.string.deleting_folder), config.tempFolderPath)
                        toast(deletingItem, Toast.LENGTH_LONG)
                        tryDeleteFileDirItem(file.toFileDirItem(applicationContext), true, true)
                    }
                }
            }

            config.tempFolderPath = ""
        }
    }

    private fun checkRecycleBinItems() {
        // 86400000 ms is 24 hours, so the purge runs at most once a day. The timestamp is updated
        // before the purge, so a failed purge is not retried until a day has passed.
        if (config.useRecycleBin && config.lastBinCheck < System.currentTimeMillis() - 86400000) {
            config.lastBinCheck = System.currentTimeMillis()
            // The purge starts 3 seconds later and runs off the main thread. It removes bin items
            // older than 2592000000 ms, which is 30 days, and any exception is swallowed.
            Handler().postDelayed({
                ensureBackgroundThread {
                    try {
                        mediaDB.deleteOldRecycleBinItems(System.currentTimeMillis() - 2592000000L)
                    } catch (ignored: Exception) {
                    }
                }
            }, 3000L)
        }
    }

    @SuppressLint("NewApi")
    private fun startNewPhotoFetcher() {
        // The job is scheduled only on Nougat and later, and only if it is not already scheduled,
        // so repeat launches do not schedule it again.
        if (isNougatPlus()) {
            val newPhotoFetcher = NewPhotoFetcher()
            if (!newPhotoFetcher.isScheduled(applicationContext)) {
                newPhotoFetcher.scheduleJob(applicationContext)
            }
        }
    }

    /**
     * The page is changed only when the target index differs from the current page.
     */
    private fun scrollToScreen(mainScreen: MainScreen) {
        val currentItemIndex = mainPagerAdapter.items.indexOf(mainScreen)
        if (currentItemIndex != viewPager.currentItem) {
            viewPager.currentItem = currentItemIndex
        }
    }

    /**
     * The listener is detached while the selection is set in code, so onNavigationItemSelected
     * does not run and scroll the pager again in a loop.
     */
    private fun selectBottomNavigationViewMenuItem(menuItemId: Int) {
        bottomNavigationView.setOnNavigationItemSelectedListener(null)
        bottomNavigationView.selectedItemId = menuItemId
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
    }

    /**
     * Returning false for an id that maps to no screen tells the bottom bar not to show that item
     * as selected.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        val mainScreen = getMainScreenForMenuItem(menuItem.itemId)
        return if (mainScreen != null) {
            scrollToScreen(mainScreen)
            supportActionBar?.setTitle(mainScreen.titleStringId)
            true
        } else {
            false
        }
    }

 

    /**
     * When the activity is only being recreated for a configuration change, the temp folder and
     * the file listener are left alone; cleanup runs only on a real teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) {
            removeTempFolder()
            unregisterFileUpdateListener()
        }
    }


}
