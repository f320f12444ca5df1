/*
 * Robolectric tests of the vault tab in MainActivity: each opens it through the bottom navigation,
 * then drives VaultMediaFragment by tapping its PIN keypad, pinching its grid or firing its
 * refresh listener, and checks views, MediaAdapter contents and DbHelper storage. The view helpers
 * look inside that fragment, so they need main set and the vault tab open first. Utils.isUnlock is
 * static state shared across the tests, and some set it to skip the PIN screen.
 */
package torvizo.videoedit.photoalbum

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import torvizo.videoedit.commons.views.FastScroller
import torvizo.videoedit.commons.views.MyRecyclerView
import torvizo.videoedit.photoalbum.Util.Utils
import torvizo.videoedit.photoalbum.activities.MainActivity
import torvizo.videoedit.photoalbum.activities.ViewPagerActivity
import torvizo.videoedit.photoalbum.adapters.MediaAdapter
import torvizo.videoedit.photoalbum.databases.DbHelper
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.fragments.VaultMediaFragment
import torvizo.videoedit.photoalbum.helpers.GridSpacingItemDecoration

class VaultTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * Indexed by digit, so keys[3] is the key for 3; type depends on this order.
     */
    private val keys = listOf(R.id.pin_tv_zero, R.id.pin_tv_one, R.id.pin_tv_two, R.id.pin_tv_three, R.id.pin_tv_four,
        R.id.pin_tv_five, R.id.pin_tv_six, R.id.pin_tv_seven, R.id.pin_tv_eight, R.id.pin_tv_nine)

    /**
     * Looks only inside the first VaultMediaFragment; first throws if none is attached and
     * requireView throws if it has no view yet.
     */
    private fun <T : View> find(id: Int) =
        main.supportFragmentManager.fragments.filterIsInstance<VaultMediaFragment>().first().requireView().findViewById<T>(id)

    /**
     * Selecting the vault item switches tabs; idle lets the queued work of that switch run before
     * any view is looked up.
     */
    private fun openVault() {
        main = startMain().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.bottom_navigation_vault
        idle()
    }

    /**
     * Each character becomes a key index by subtracting '0': for "12", '1' - '0' is 1 and '2' -
     * '0' is 2, so keys[1] then keys[2] are clicked; a non-digit falls outside 0..9 and throws.
     */
    private fun type(pin: String) = pin.forEach { find<View>(keys[it - '0']).performClick() }

    private fun prompt() = find<TextView>(R.id.pin_tv_appName).text.toString()

    private fun isUnlocked() = Utils.isUnlock && find<View>(R.id.pin_cl_main).visibility == View.GONE &&
            find<View>(R.id.media_refresh_layout).visibility == View.VISIBLE

    @Test
    fun firstPinIsTypedTwiceThenUnlocks() {
        openVault()
        assertEquals(app.getString(R.string.enter_first_Pin), prompt())
        type("12")
        val dots = listOf(R.id.pin_iv_pOne, R.id.pin_iv_pTwo, R.id.pin_iv_pThree, R.id.pin_iv_pFour)
            .map { shadowOf(find<ImageView>(it).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_circle_filled, R.drawable.ic_circle_filled, R.drawable.ic_dash, R.drawable.ic_dash), dots)
        find<View>(R.id.pin_iv_delete).performClick()
        assertEquals("1", find<EditText>(R.id.pin_edt_code).text.toString())
        // 234 brings the code to four digits, 1234, which ends the first entry and asks for
        // confirmation.
        type("234")
        assertEquals(app.getString(R.string.confirm_first_Pin), prompt())
        // The mismatched 1243 is rejected, and the next four digits are again checked against
        // 1234, which then unlock the vault.
        type("1243")
        assertEquals(app.getString(R.string.wrong_confirm_Pin), prompt())
        type("1234")
        assertTrue(isUnlocked())
        assertTrue(DbHelper(app).checkPin("1234"))
    }

    @Test
    fun wrongPinShakesAndClears() {
        DbHelper(app).insertPinCode("1111")
        openVault()
        assertEquals(app.getString(R.string.enter_Pin), prompt())
        type("2222")
        assertEquals(app.getString(R.string.wrong_Pin), prompt())
        assertNotNull(find<ImageView>(R.id.pin_iv_pOne).animation)
        // By 1000 ms the entered code has been cleared for a new try.
        idle(1000)
        assertEquals("", find<EditText>(R.id.pin_edt_code).text.toString())
        type("1111")
        assertTrue(isUnlocked())
    }

    @Test
    fun changingThePinAsksForTheCurrentOne() {
        DbHelper(app).insertPinCode("1111")
        openVault()
        // The forgot-PIN view starts a PIN change, which first asks for the current PIN and keeps
        // the vault locked until the new one is confirmed.
        find<View>(R.id.tv_forgot_pin).performClick()
        assertEquals(app.getString(R.string.enter_Pin), prompt())
        type("4321")
        assertEquals(app.getString(R.string.wrong_Pin), prompt())
        idle(1000)
        assertFalse(isUnlocked())
        type("1111")
        assertEquals(app.getString(R.string.enter_new_Pin), prompt())
        type("4321")
        assertEquals(app.getString(R.string.confirm_new_Pin), prompt())
        type("4321")
        assertTrue(isUnlocked())
        assertTrue(DbHelper(app).checkPin("4321"))
    }

    @Test
    fun leavingDuringTheFirstLoadStopsIt() {
        // The activity is torn down right after the vault is chosen, while its first load may
        // still be running; the real sleep gives background work time, and idle then runs what it
        // posted back, so the test passes as long as nothing throws.
        val controller = startMain()
        main = controller.get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.bottom_navigation_vault
        controller.pause().stop().destroy()
        Thread.sleep(500)
        idle()
    }

    // two fingers on the view, moved apart or together through the spans given
    private fun pinch(view: View, vararg spans: Float) {
        val time = SystemClock.uptimeMillis()
        fun event(action: Int, span: Float): MotionEvent {
            val pointers = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
            // Pointers sit on one horizontal line around x 300, half the span each side: a span of
            // 400 puts them at 100 and 500.
            val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 300f + (it - 0.5f) * span; y = 300f } }
            return MotionEvent.obtain(time, time, action, 2, pointers, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // The first finger goes down alone at the left pointer's place; the second joins as
        // pointer index 1, shifted into the action, and each later span arrives as a move.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300f - spans[0] / 2, 300f, 0))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0]))
        spans.drop(1).forEach { view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, it)) }
    }

    @Test
    fun unlockedVaultShowsItsMediaInDaySections() {
        Utils.isUnlock = true
        mediaFile(".mediaVaultData/a.jpg", 1_000_000)
        mediaFile(".mediaVaultData/b.mp4", 2_000_000)
        openVault()
        val grid = find<MyRecyclerView>(R.id.media_grid)
        waitFor { grid.adapter != null }
        val media = (grid.adapter as MediaAdapter).media
        // Position 0 is skipped: it spans all 3 columns, as the day section does, and b.mp4, given
        // the larger second argument, comes before a.jpg.
        assertEquals(listOf("b.mp4", "a.jpg"), media.drop(1).map { (it as torvizo.videoedit.photoalbum.models.Medium).name })
        val layoutManager = grid.layoutManager as GridLayoutManager
        assertEquals(3, layoutManager.spanSizeLookup.getSpanSize(0))
        assertTrue(grid.getItemDecorationAt(0) is GridSpacingItemDecoration)
        val scroller = find<FastScroller>(R.id.media_vertical_fastscroller)
        assertEquals(View.VISIBLE, scroller.visibility)
        assertTrue(ReflectionHelpers.getField<Int>(scroller, "contentHeight") > 0)
        assertEquals((media[1] as torvizo.videoedit.photoalbum.models.Medium).getBubbleText(app.config.sorting, app, app.config.dateFormat, "HH:mm"),
            (grid.adapter as MediaAdapter).getItemBubbleText(1, app.config.sorting, app.config.dateFormat, "HH:mm"))

        // Spans closing from 400 to 260 add a column, 3 to 4, also saved in config; opening from
        // 300 to 430 takes it back to 3.
        pinch(grid, 400f, 340f, 300f, 260f)
        assertEquals(4, layoutManager.spanCount)
        assertEquals(4, app.config.mediaColumnCnt)
        pinch(grid, 300f, 340f, 380f, 430f)
        assertEquals(3, layoutManager.spanCount)

        idle()
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ViewPagerActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("path")!!.endsWith(".mediaVaultData/b.mp4"))
    }

    @Test
    fun columnsStayWithinOneToTwenty() {
        Utils.isUnlock = true
        mediaFile(".mediaVaultData/a.jpg")
        app.config.mediaColumnCnt = 20
        openVault()
        val grid = find<MyRecyclerView>(R.id.media_grid)
        waitFor { grid.adapter != null }
        pinch(grid, 400f, 340f, 300f, 260f)
        assertEquals(20, (grid.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun emptyVaultSaysNoMediaThenRefreshesAndLists() {
        Utils.isUnlock = true
        openVault()
        waitFor { find<View>(R.id.media_empty_text_placeholder).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_media), find<TextView>(R.id.media_empty_text_placeholder).text)

        mediaFile(".mediaVaultData/a.jpg")
        val refresh = find<SwipeRefreshLayout>(R.id.media_refresh_layout)
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it runs
        // the refresh without a swipe gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        val grid = find<MyRecyclerView>(R.id.media_grid)
        waitFor { grid.adapter?.itemCount == 2 }

        // With viewTypeFiles 2 and the grid rebuilt by leaving the vault tab and coming back, item
        // 1 is expected to use the list layout.
        app.config.viewTypeFiles = 2
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        navigation.selectedItemId = R.id.bottom_navigation_photos
        navigation.selectedItemId = R.id.bottom_navigation_vault
        waitFor { grid.adapter != null }
        assertEquals(MediaAdapter.ITEM_MEDIUM_LIST, grid.adapter!!.getItemViewType(1))
    }

    @Test
    fun hiddenMediaMapping() {
        val db = DbHelper(app)
        db.insertHiddenMedia("/old/a.jpg", "/vault/a.jpg")
        db.insertHiddenMedia("/old/b.jpg", "/vault/b.jpg")
        // The newest insert comes first; ids run 1 and 2 in insert order, and the name is the file
        // name.
        assertEquals(listOf("b.jpg|/vault/b.jpg|2", "a.jpg|/vault/a.jpg|1"), db.allHiddenMedia.map { "${it.name}|${it.path}|${it.id}" })
        assertEquals("/old/a.jpg", db.getOldPath("/vault/a.jpg"))
        assertEquals("", db.getOldPath("/vault/c.jpg"))
        db.deleteItemHidden("/vault/a.jpg")
        assertEquals(listOf("/vault/b.jpg"), db.allHiddenMedia.map { it.path })
    }
}
