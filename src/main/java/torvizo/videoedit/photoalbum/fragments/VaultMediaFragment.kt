/*
 * Shows a four-digit PIN pad over a media grid and reveals the grid once a new PIN is confirmed or
 * the stored one matches. Keypad clicks rebuild the text of a hidden EditText, and its TextWatcher
 * does two jobs: it redraws the four dot indicators and it moves the PIN flow forward (create and
 * confirm, validate, or check the current PIN before setting a new one). Media loading starts in
 * onResume. getMedia refuses to overlap fetches, GetMediaAsynctask hands its results to gotMedia,
 * and gotMedia stores them in the companion list, then on the UI thread toggles the placeholder,
 * grid and fast scrollers before setupAdapter builds or refreshes the adapter. Layout, spacing and
 * fast-scroller sizing follow the per-folder view type and the global config, and content size is
 * measured after the next layout pass.
 */
package torvizo.videoedit.photoalbum.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.vr.cardboard.ThreadUtils

import torvizo.videoedit.commons.activities.BaseSimpleActivity
import torvizo.videoedit.commons.extensions.beGoneIf
import torvizo.videoedit.commons.extensions.beVisibleIf
import torvizo.videoedit.commons.extensions.getAdjustedPrimaryColor
import torvizo.videoedit.commons.extensions.getTimeFormat
import torvizo.videoedit.commons.extensions.isGone
import torvizo.videoedit.commons.extensions.isVisible
import torvizo.videoedit.commons.models.FileDirItem
import torvizo.videoedit.commons.views.FastScroller
import torvizo.videoedit.commons.views.MyGridLayoutManager
import torvizo.videoedit.commons.views.MyRecyclerView
import torvizo.videoedit.commons.views.MyTextView
import torvizo.videoedit.photoalbum.R
import torvizo.videoedit.photoalbum.Util.Utils
import torvizo.videoedit.photoalbum.activities.ViewPagerActivity
import torvizo.videoedit.photoalbum.adapters.MediaAdapter
import torvizo.videoedit.photoalbum.asynctasks.GetMediaAsynctask
import torvizo.videoedit.photoalbum.databases.DbHelper
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.helpers.defaultFileFilter
import torvizo.videoedit.photoalbum.helpers.GridSpacingItemDecoration
import torvizo.videoedit.photoalbum.helpers.GROUP_BY_NONE
import torvizo.videoedit.photoalbum.helpers.SHOW_ALL
import torvizo.videoedit.photoalbum.helpers.VIEW_TYPE_GRID
import torvizo.videoedit.photoalbum.helpers.VIEW_TYPE_LIST
import torvizo.videoedit.photoalbum.interfaces.MediaOperationsListener
import torvizo.videoedit.photoalbum.models.Medium
import torvizo.videoedit.photoalbum.models.ThumbnailItem
import torvizo.videoedit.photoalbum.models.ThumbnailSection

import java.io.File

/**
 * Implements MediaOperationsListener so the adapter can call refreshItems back, and
 * View.OnClickListener so a single onClick handles every keypad key.
 */
class VaultMediaFragment : Fragment(), MediaOperationsListener, View.OnClickListener {

    /**
     * Directory scanned for media, set in onActivityCreated. It is also the key for per-folder
     * view type, sorting and grouping config, unless mShowAll switches that key to SHOW_ALL.
     */
    private var mPath = ""
    private var mIsGetImageIntent = false
    private var mIsGetVideoIntent = false
    private var mIsGetAnyIntent = false
    private var mAllowPickingMultiple = false
    private var mShowAll = false
    private var mLoadedInitialPhotos = false
    /**
     * Guard that stops getMedia from starting a second fetch. It is cleared by gotMedia when
     * results arrive and by onPause.
     */
    private var mIsGettingMedia = false
    /**
     * True only between onResume and onPause; refreshItems reloads media only while it is set.
     */
    private var mFragmentVisible = false
    /**
     * The mStored values are compared with the current config in onResume, and any differing
     * setting is pushed to the existing adapter.
     */
    private var mStoredAnimateGifs = true
    private var mStoredCropThumbnails = true
    private var mStoredScrollHorizontally = true
    private var mStoredShowFileTypes = true
    private var mStoredTextColor = 0
    private var mStoredThumbnailSpacing = 0
    private var mStoredRoundedCorners = false
    private var mStoredAdjustedPrimaryColor = 0
    /**
     * Date and time formats read in onResume and passed to the adapter for fast-scroller bubble
     * text.
     */
    private var mDateFormat = ""
    private var mTimeFormat = ""
    /**
     * First entry of a new PIN waiting for its confirmation. An empty string means no first entry
     * has been made yet in the current flow.
     */
    private var confirmPin = ""
    /**
     * Current media fetch. It is stopped before a new one starts and when the fragment pauses.
     */
    private var mCurrAsyncTask: GetMediaAsynctask? = null
    /**
     * Pinch listener handed to the adapter. It is non-null only for grid view.
     */
    private var mZoomListener: MyRecyclerView.MyZoomListener? = null
    /**
     * Set by the forgot-PIN link; it routes four-digit entries into the change-PIN flow instead of
     * plain validation.
     */
    private var isForgotPin = false
    /**
     * Becomes true once the current PIN has matched inside the forgot-PIN flow, so the following
     * entries are treated as the new PIN.
     */
    private var isOldPinChecked = false
    /**
     * Holds the result of checkSetupPin. When true, entries are validated against the stored PIN;
     * when false, the create-and-confirm flow runs.
     */
    private var isFirstSetup = false
    private lateinit var mDbHelper: DbHelper
    private lateinit var clMain: ConstraintLayout
    private lateinit var tvAppName: TextView
    private lateinit var etCode: EditText
    private lateinit var ivPOne: ImageView
    private lateinit var ivPTwo: ImageView
    private lateinit var ivPThree: ImageView
    private lateinit var ivPFour: ImageView
    /**
     * Keypad digit keys. Each click appends one digit through onClick and enterText.
     */
    private lateinit var tvOne: ImageView
    private lateinit var tvTwo: ImageView
    private lateinit var tvThree: ImageView
    private lateinit var tvFour: ImageView
    private lateinit var tvFive: ImageView
    private lateinit var tvSix: ImageView
    private lateinit var tvSeven: ImageView
    private lateinit var tvEight: ImageView
    private lateinit var tvNine: ImageView
    private lateinit var tvZero: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var tvForgetPin: TextView

    /**
     * Shared by every instance of the fragment. gotMedia replaces it, onDestroy clears it, and
     * setupAdapter hands the adapter a clone of it.
     */
    companion object {
        var mMedia = ArrayList<ThumbnailItem>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.vault_media_fragment, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // PIN storage behind checkSetupPin, checkPin, insertPinCode and updatePin. It is created
        // before the watcher and keys can use it.
        mDbHelper = DbHelper(context)
        clMain = view.findViewById(R.id.pin_cl_main)
        tvAppName = view.findViewById(R.id.pin_tv_appName)
        etCode = view.findViewById(R.id.pin_edt_code)
        ivPOne = view.findViewById(R.id.pin_iv_pOne)
        ivPTwo = view.findViewById(R.id.pin_iv_pTwo)
        ivPThree = view.findViewById(R.id.pin_iv_pThree)
        ivPFour = view.findViewById(R.id.pin_iv_pFour)
        ivDelete = view.findViewById(R.id.pin_iv_delete)
        tvOne = view.findViewById(R.id.pin_tv_one)
        tvTwo = view.findViewById(R.id.pin_tv_two)
        tvThree = view.findViewById(R.id.pin_tv_three)
        tvFour = view.findViewById(R.id.pin_tv_four)
        tvFive = view.findViewById(R.id.pin_tv_five)
        tvSix = view.findViewById(R.id.pin_tv_six)
        tvSeven = view.findViewById(R.id.pin_tv_seven)
        tvEight = view.findViewById(R.id.pin_tv_eight)
        tvNine = view.findViewById(R.id.pin_tv_nine)
        tvZero = view.findViewById(R.id.pin_tv_zero)
        tvForgetPin = view.findViewById(R.id.tv_forgot_pin)

        // Restarts the change-PIN flow from its first step. Any half-entered new PIN is dropped,
        // and clearing the field fires afterTextChanged with empty text, which resets the dots to
        // dashes. The next four digits are then checked against the current PIN.
        tvForgetPin.setOnClickListener {
            isForgotPin = true
            isOldPinChecked = false
            confirmPin = ""
            etCode.text.clear()
            tvAppName.text = getString(R.string.enter_Pin)
        }

        // This watcher is the only place where the PIN flow advances. enterText and every clear go
        // through it, so each setText or clear leads to exactly one afterTextChanged.
        etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables", "NewApi")
            override fun afterTextChanged(s: Editable?) {
                Log.e("TAG", "afterTextChanged: " + s.toString().length)
                // Redraws the four indicators: one filled image per typed digit and a dash for the
                // rest. For example, "37" fills the first two and dashes the last two, and empty
                // text dashes all four.
                if (s.toString().trim { it <= ' ' }.isEmpty()) {
                    ivPOne.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                    ivPTwo.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                    ivPThree.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                    ivPFour.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                } else if (s.toString().trim { it <= ' ' }.length == 1) {
                    ivPOne.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPTwo.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                    ivPThree.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                    ivPFour.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                } else if (s.toString().trim { it <= ' ' }.length == 2) {
                    ivPOne.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPTwo.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPThree.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                    ivPFour.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                } else if (s.toString().trim { it <= ' ' }.length == 3) {
                    ivPOne.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPTwo.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPThree.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPFour.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_dash
                        )
                    )
                } else if (s.toString().trim { it <= ' ' }.length == 4) {
                    ivPOne.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPTwo.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPThree.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                    ivPFour.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_circle_filled
                        )
                    )
                }
                // Only a complete four-digit entry moves the flow forward; shorter entries stop
                // here after the dots are updated.
                if (s.toString().trim { it <= ' ' }.length != 4) {
                    return
                }
                // No PIN is stored, so a new one is created in two steps: a first entry, then a
                // matching confirmation.
                if (!isFirstSetup) {
                    // A second entry is compared with the first. For example, 1234 then 1234 saves
                    // the PIN, sets Utils.isUnlock and swaps the pad for the grid. 1234 then 1243
                    // clears the field and shows the wrong-confirm prompt but keeps confirmPin, so
                    // the next entry is compared with 1234 again.
                    if (confirmPin != "") {
                        if (s.toString().trim { it <= ' ' } == confirmPin) {
                            mDbHelper.insertPinCode(s.toString().trim { it <= ' ' })
                            requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).visibility =
                                View.VISIBLE
                            clMain.visibility = View.GONE
                            Utils.isUnlock = true
                        } else {
                            etCode.text.clear()
                            tvAppName.text = getString(R.string.wrong_confirm_Pin)
                        }
                    } else {
                        // Stores the first entry and clears the field for the confirmation. That
                        // clear re-enters this watcher with empty text, which only resets the dots
                        // and returns at the length check.
                        confirmPin = s.toString().trim { it <= ' ' }
                        etCode.text.clear()
                        tvAppName.text = getString(R.string.confirm_first_Pin)
                    }
                } else {
                    if (isForgotPin) {
                        // the current PIN comes first, so the lock can't be reset without it
                        if (!isOldPinChecked) {
                            // The result of checkPin is stored directly. On a match the prompt
                            // asks for the new PIN; on a mismatch, validate runs the same check
                            // again and plays the wrong-PIN feedback.
                            isOldPinChecked = mDbHelper.checkPin(s.toString().trim { it <= ' ' })
                            if (isOldPinChecked) {
                                etCode.text.clear()
                                tvAppName.text = getString(R.string.enter_new_Pin)
                            } else {
                                validate(s.toString().trim { it <= ' ' })
                            }
                            // Return here so the entry that was just checked as the current PIN is
                            // never also taken as the first entry of the new PIN.
                            return
                        }
                        // Same confirm step as in creation, except that a matching confirmation
                        // replaces the stored PIN through updatePin instead of inserting one. A
                        // mismatch keeps confirmPin for the next try.
                        if (confirmPin != "") {
                            if (s.toString().trim { it <= ' ' } == confirmPin) {
                                mDbHelper.updatePin("1", s.toString().trim { it <= ' ' })
                                requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).visibility =
                                    View.VISIBLE
                                clMain.visibility = View.GONE
                                Utils.isUnlock = true
                            } else {
                                etCode.text.clear()
                                tvAppName.text = getString(R.string.wrong_confirm_Pin)
                            }
                        } else {
                            confirmPin = s.toString().trim { it <= ' ' }
                            etCode.text.clear()
                            tvAppName.text = getString(R.string.confirm_new_Pin)
                        }
                        // Keeps the change-PIN flow from falling through to validate below.
                        return
                    }
                    // A PIN is already stored and no change is in progress, so this is a plain
                    // unlock attempt.
                    validate(s.toString().trim { it <= ' ' })
                }

            }
        })

        // All keys share onClick, which maps each view id to the digit it appends.
        tvOne.setOnClickListener(this)
        tvTwo.setOnClickListener(this)
        tvThree.setOnClickListener(this)
        tvFour.setOnClickListener(this)
        tvFive.setOnClickListener(this)
        tvSix.setOnClickListener(this)
        tvSeven.setOnClickListener(this)
        tvEight.setOnClickListener(this)
        tvNine.setOnClickListener(this)
        tvZero.setOnClickListener(this)
        ivDelete.setOnClickListener(this)

        // Decides both the starting prompt and which branch of afterTextChanged will handle
        // complete entries.
        isFirstSetup = mDbHelper.checkSetupPin()
        if (isFirstSetup) {
            tvAppName.text = getString(R.string.enter_Pin)
        } else {
            tvAppName.text = getString(R.string.enter_first_Pin)
        }

    }

    /**
     * Checks an entry against the stored PIN. On a match it sets Utils.isUnlock, which onResume
     * reads to keep the grid showing on later resumes, and hides the pad. On a mismatch it shakes
     * the dots and shows the wrong-PIN prompt.
     */
    fun validate(pin: String?) {
        if (mDbHelper.checkPin(pin)) {
            Utils.isUnlock = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).visibility =
                View.VISIBLE
            clMain.visibility = View.GONE
        } else {
            val shakeAnimation = AnimationUtils.loadAnimation(
                requireContext(),
                R.anim.shake_anim_pin
            )
            // A repeatCount of zero plays the shake once. The same Animation object drives all
            // four dots, so they move together.
            shakeAnimation.repeatCount = 0
            ivPOne.startAnimation(shakeAnimation)
            ivPTwo.startAnimation(shakeAnimation)
            ivPThree.startAnimation(shakeAnimation)
            ivPFour.startAnimation(shakeAnimation)
            // Clearing is delayed by one second so the filled dots stay visible while they shake.
            // The clear then fires the watcher, which resets them to dashes. The wrong-PIN prompt
            // stays until another prompt replaces it.
            Handler().postDelayed(
                { etCode.text.clear() },
                1000
            )
            tvAppName.text = getString(R.string.wrong_Pin)
        }

    }

    /**
     * Maps key ids to digits. Delete is passed on only when the trimmed field is non-empty, so
     * enterText never takes a character off an empty string.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.pin_tv_one -> {
                enterText("1")
            }
            R.id.pin_tv_two -> {
                enterText("2")
            }
            R.id.pin_tv_three -> {
                enterText("3")
            }
            R.id.pin_tv_four -> {
                enterText("4")
            }
            R.id.pin_tv_five -> {
                enterText("5")
            }
            R.id.pin_tv_six -> {
                enterText("6")
            }
            R.id.pin_tv_seven -> {
                enterText("7")
            }
            R.id.pin_tv_eight -> {
                enterText("8")
            }
            R.id.pin_tv_nine -> {
                enterText("9")
            }
            R.id.pin_tv_zero -> {
                enterText("0")
            }
            R.id.pin_iv_delete -> {
                if (etCode.text.toString().trim { it <= ' ' }.length > 0) {
                    enterText("del")
                }
            }
        }
    }

    /**
     * Rebuilds the field from its trimmed text with setText, which fires afterTextChanged once.
     * "del" drops the last character, so "123" becomes "12"; any other text is appended, so "12"
     * plus "7" becomes "127".
     */
    private fun enterText(text: String) {
        if (text == "del") {
            val enterText = etCode.text.toString().trim { it <= ' ' }
            etCode.setText(enterText.substring(0, enterText.length - 1))
        } else {
            val enterText = etCode.text.toString().trim { it <= ' ' }
            etCode.setText(enterText + text)
        }
    }


    /**
     * Runs before onResume, so mPath is already set when onResume makes the first getMedia call.
     * Pull-to-refresh triggers the same getMedia guard.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).setOnRefreshListener { getMedia() }

        val dir = Environment.getExternalStorageDirectory()
        mPath = dir.path + File.separator + ".mediaVaultData"

    }

    override fun onResume() {
        super.onResume()

        // Utils.isUnlock decides whether the pad or the grid shows. Once it is set, later resumes
        // go straight to the grid.
        if (Utils.isUnlock) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).visibility =
                View.VISIBLE
            clMain.visibility = View.GONE
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).visibility =
                View.GONE
            clMain.visibility = View.VISIBLE
        }

        mFragmentVisible = true

        mDateFormat = requireContext().config.dateFormat
        mTimeFormat = requireContext().getTimeFormat()
        // Resets the media filter to defaultFileFilter on every resume, before the fetch below
        // reads the config.
        requireContext().config.filterMedia = defaultFileFilter

        // Pushes changed display settings to an adapter if one exists; when there is no adapter,
        // the ?. calls do nothing.
        if (mStoredAnimateGifs != requireContext().config.animateGifs) {
            getMediaAdapter()?.updateAnimateGifs(requireContext().config.animateGifs)
        }

        if (mStoredCropThumbnails != requireContext().config.cropThumbnails) {
            getMediaAdapter()?.updateCropThumbnails(requireContext().config.cropThumbnails)
        }
        // A change of scroll direction only clears mLoadedInitialPhotos; the direction itself is
        // applied when setupAdapter rebuilds the layout.
        if (mStoredScrollHorizontally != requireContext().config.scrollHorizontally) {
            mLoadedInitialPhotos = false
        }

        if (mStoredShowFileTypes != requireContext().config.showThumbnailFileTypes) {
            getMediaAdapter()?.updateShowFileTypes(requireContext().config.showThumbnailFileTypes)
        }

        if (mStoredTextColor != requireContext().config.textColor) {
            getMediaAdapter()?.updateTextColor(requireContext().config.textColor)
        }

        // The fast scrollers get the adjusted primary color, while the adapter gets the raw config
        // primaryColor.
        val configPrimaryColor = requireContext().getAdjustedPrimaryColor()
        if (mStoredAdjustedPrimaryColor != configPrimaryColor) {
            getMediaAdapter()?.updatePrimaryColor(requireContext().config.primaryColor)
            requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller)
                .updatePrimaryColor(configPrimaryColor)
            requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller)
                .updatePrimaryColor(configPrimaryColor)
        }

        requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller)
            .updateBubbleColors()
        requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller)
            .updateBubbleColors()
        requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).isEnabled =
            requireContext().config.enablePullToRefresh
        requireView().findViewById<MyTextView>(R.id.media_empty_text_placeholder)
            .setTextColor(requireContext().config.textColor)

        // Dropping the adapter sends the next setupAdapter down its creation path, which rebuilds
        // the zoom listener, layout manager, spacing and measurement from the current config.
        requireView().findViewById<MyRecyclerView>(R.id.media_grid).adapter = null
        getMedia()
    }

    /**
     * Resets the fetch guard and the refresh spinner, and stops the running task, so the getMedia
     * call in the next onResume starts a fresh fetch.
     */
    override fun onPause() {
        super.onPause()
        mFragmentVisible = false
        mIsGettingMedia = false
        requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).isRefreshing =
            false

        mCurrAsyncTask?.stopFetching()
    }

    /**
     * Clears the companion list, which every instance of this fragment shares.
     */
    override fun onDestroy() {
        super.onDestroy()
        mMedia.clear()
    }

    /**
     * The as? cast yields null when no adapter is set or it is another type, which is why every
     * caller uses ?.
     */
    private fun getMediaAdapter() =
        requireView().findViewById<MyRecyclerView>(R.id.media_grid).adapter as? MediaAdapter

    /**
     * Builds the adapter the first time and updates it after that. The creation path sets up the
     * zoom listener, layout manager, spacing and content measurement. The update path only calls
     * updateMedia. Scroll direction is applied in both cases.
     */
    private fun setupAdapter() {
        val currAdapter = requireView().findViewById<MyRecyclerView>(R.id.media_grid).adapter
        if (currAdapter == null) {
            initZoomListener()
            val fastscroller =
                requireView().findViewById<FastScroller>(if (requireContext().config.scrollHorizontally) R.id.media_horizontal_fastscroller else R.id.media_vertical_fastscroller)
            MediaAdapter(
                activity = activity as BaseSimpleActivity,
                media = mMedia.clone() as ArrayList<ThumbnailItem>,
                listener = this,
                isAGetIntent = mIsGetImageIntent || mIsGetVideoIntent || mIsGetAnyIntent,
                allowMultiselect = true,
                allowPickingMultiple = mAllowPickingMultiple,
                path = mPath,
                recyclerView = requireView().findViewById(R.id.media_grid),
                fastScroller = fastscroller
            ) {
                // Only Medium items open the viewer, so taps on section headers are ignored.
                // Nothing opens while the activity is finishing.
                if (it is Medium && requireActivity().isFinishing.not()) {
                    itemClicked(it.path)
                }
            }.apply {
                setupZoomListener(mZoomListener)
                requireView().findViewById<MyRecyclerView>(R.id.media_grid).adapter = this
            }

            // List view plays the grid's layout animation when the adapter is first attached.
            if (requireContext().config.getFolderViewType(if (mShowAll) SHOW_ALL else mPath) == VIEW_TYPE_LIST) {
                requireView().findViewById<MyRecyclerView>(R.id.media_grid).scheduleLayoutAnimation()
            }

            setupLayoutManager()
            handleGridSpacing()
            measureRecyclerViewContent(mMedia)
        } else {
            (currAdapter as MediaAdapter).updateMedia(mMedia)
        }

        setupScrollDirection()
    }

    /**
     * Exactly one fast scroller is shown. The horizontal one appears only when the config scrolls
     * horizontally and the folder uses grid view; list view always gets the vertical one. The
     * sorting value is read once here and used by every bubble update.
     */
    private fun setupScrollDirection() {
        val viewType =
            requireContext().config.getFolderViewType(if (mShowAll) SHOW_ALL else mPath)
        val allowHorizontalScroll =
            requireContext().config.scrollHorizontally && viewType == VIEW_TYPE_GRID
        requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller)
            .isHorizontal = false
        requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller).beGoneIf(
            allowHorizontalScroll
        )

        requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller).isHorizontal =
            true
        requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller)
            .beVisibleIf(allowHorizontalScroll)

        val sorting =
            requireContext().config.getFolderSorting(if (mShowAll) SHOW_ALL else mPath)
        if (allowHorizontalScroll) {
            requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller).setViews(
                requireView().findViewById<MyRecyclerView>(R.id.media_grid),
                requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout)
            ) {
                requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller)
                    .updateBubbleText(getBubbleTextItem(it, sorting))
            }
        } else {
            requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller).setViews(
                requireView().findViewById<MyRecyclerView>(R.id.media_grid),
                requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout)
            ) {
                requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller)
                    .updateBubbleText(getBubbleTextItem(it, sorting))
            }
        }
    }

    /**
     * If the index is a section title, the bubble uses the next item, so index 0 on a title shows
     * item 1's text. Without an adapter the bubble text is an empty string.
     */
    private fun getBubbleTextItem(index: Int, sorting: Int): String {
        val mediaAdapter = getMediaAdapter()
        val realIndex = if (mediaAdapter?.isASectionTitle(index) == true) index + 1 else index
        return mediaAdapter?.getItemBubbleText(
            realIndex,
            sorting,
            mDateFormat,
            mTimeFormat
        ) ?: ""
    }

    /**
     * A fetch already in progress makes this a no-op. gotMedia or onPause clears the guard.
     */
    private fun getMedia() {
        if (mIsGettingMedia) {
            return
        }

        mIsGettingMedia = true
        startAsyncTask()
    }

    /**
     * Any earlier task is stopped before it is replaced. The new task gets the application context
     * rather than the fragment's, and its callback passes results to gotMedia with isFromCache set
     * to false.
     */
    private fun startAsyncTask() {
        mCurrAsyncTask?.stopFetching()
        mCurrAsyncTask = GetMediaAsynctask(
            requireContext().applicationContext,
            mPath,
            mIsGetImageIntent,
            mIsGetVideoIntent,
            mShowAll
        ) {
            gotMedia(it, false)
        }
        mCurrAsyncTask!!.execute()
    }

    /**
     * Chooses the grid or list layout from the folder's view type, keyed by SHOW_ALL or mPath.
     */
    private fun setupLayoutManager() {
        val viewType =
            requireContext().config.getFolderViewType(if (mShowAll) SHOW_ALL else mPath)
        if (viewType == VIEW_TYPE_GRID) {
            setupGridLayoutManager()
        } else {
            setupListLayoutManager()
        }
    }

    /**
     * Zeroes the margins that list view sets. The span count comes from mediaColumnCnt, which the
     * zoom handlers also write.
     */
    private fun setupGridLayoutManager() {
        val layoutManager =
            requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutManager as MyGridLayoutManager
        val layoutParams = requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = 0
        layoutParams.bottomMargin = 0

        if (requireContext().config.scrollHorizontally) {
            layoutManager.orientation = RecyclerView.HORIZONTAL
        } else {
            layoutManager.orientation = RecyclerView.VERTICAL
        }

        layoutManager.spanCount = requireContext().config.mediaColumnCnt
        val mediaAdapter = getMediaAdapter()
        // section titles span the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Uses the adapter captured when the layout manager was set up; if it was null, every
            // item gets one span. With 4 columns, a title takes all 4 spans and a thumbnail takes
            // 1.
            override fun getSpanSize(position: Int): Int {
                return if (mediaAdapter?.isASectionTitle(position) == true) {
                    layoutManager.spanCount
                } else {
                    1
                }
            }
        }
    }

    /**
     * Columns are ceil(size / spanCount), and spacing counts only between columns. For example, 10
     * items with 4 spans, a thumbnail width of 100 and spacing of 2 give (9/4+1)=3 columns, so
     * 3*102-2 = 304. The thumbnail width is taken from the first laid-out child and is 0 if none
     * exists.
     */
    private fun calculateContentWidth(media: ArrayList<ThumbnailItem>) {
        val layoutManager =
            requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutManager as MyGridLayoutManager
        val thumbnailWidth = layoutManager.getChildAt(0)?.width ?: 0
        val spacing = requireContext().config.thumbnailSpacing
        val fullWidth = ((media.size - 1) / layoutManager.spanCount + 1) * (thumbnailWidth + spacing) - spacing
        requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller)
            .setContentWidth(fullWidth)
        requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller)
            .setScrollToX(requireView().findViewById<MyRecyclerView>(R.id.media_grid).computeHorizontalScrollOffset())
    }

    /**
     * Sums section title heights plus the rows of each section. Title height comes from child 0
     * and thumbnail height from child 1 when sections exist; otherwise child 0 is a thumbnail. For
     * example, with span 3, title 40, thumbnail 100, spacing 0 and items [S,a,b,c,d,S,e], the
     * result is 40, then 40 plus 2 rows (200), then the last section adds 1 row (100), for 380.
     */
    private fun calculateContentHeight(media: ArrayList<ThumbnailItem>) {
        val layoutManager =
            requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutManager as MyGridLayoutManager
        // An empty mPath falls back to the SHOW_ALL grouping key.
        val pathToCheck = if (mPath.isEmpty()) SHOW_ALL else mPath
        // Sections count only when the grouping bitmask has no GROUP_BY_NONE bit and scrolling is
        // vertical.
        val hasSections = (requireContext().config.getFolderGrouping(pathToCheck) and GROUP_BY_NONE) == 0 &&
                !requireContext().config.scrollHorizontally
        val sectionTitleHeight = if (hasSections) layoutManager.getChildAt(0)?.height ?: 0 else 0
        val thumbnailHeight = if (hasSections) {
            layoutManager.getChildAt(1)?.height ?: 0
        } else {
            layoutManager.getChildAt(0)?.height ?: 0
        }

        var fullHeight = 0
        var curSectionItems = 0
        for (med in media) {
            if (med is ThumbnailSection) {
                fullHeight += sectionTitleHeight
                if (curSectionItems != 0) {
                    val rows = ((curSectionItems - 1) / layoutManager.spanCount) + 1
                    fullHeight += rows * thumbnailHeight
                }
                curSectionItems = 0
            } else {
                curSectionItems++
            }
        }

        val spacing = requireContext().config.thumbnailSpacing
        // The trailing section's rows are added after the loop, because a section's rows are only
        // counted when the next header arrives.
        fullHeight += ((curSectionItems - 1) / layoutManager.spanCount + 1) * (thumbnailHeight + spacing) - spacing

        requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller)
            .setContentHeight(fullHeight)
        requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller)
            .setScrollToY(requireView().findViewById<MyRecyclerView>(R.id.media_grid).computeVerticalScrollOffset())
    }

    /**
     * Runs only for grid view. The decoration at index 0 is taken to be a
     * GridSpacingItemDecoration and gets the new items. A fresh decoration is built and compared
     * with it by toString, and replaced only when they differ, so repeated calls do not stack
     * decorations. Positions follow the grid when the list starts with a section.
     */
    private fun handleGridSpacing(media: ArrayList<ThumbnailItem> = mMedia) {
        val viewType =
            requireContext().config.getFolderViewType(if (mShowAll) SHOW_ALL else mPath)
        if (viewType == VIEW_TYPE_GRID) {
            val spanCount = requireContext().config.mediaColumnCnt
            val spacing = requireContext().config.thumbnailSpacing
            val useGridPosition = media.firstOrNull() is ThumbnailSection

            var currentGridDecoration: GridSpacingItemDecoration? = null
            if (requireView().findViewById<MyRecyclerView>(R.id.media_grid).itemDecorationCount > 0) {
                currentGridDecoration = requireView().findViewById<MyRecyclerView>(R.id.media_grid)
                    .getItemDecorationAt(0) as GridSpacingItemDecoration
                currentGridDecoration.items = media
            }

            val newGridDecoration = GridSpacingItemDecoration(
                spanCount,
                spacing,
                requireContext().config.scrollHorizontally,
                requireContext().config.fileRoundedCorners,
                media,
                useGridPosition
            )
            if (currentGridDecoration.toString() != newGridDecoration.toString()) {
                if (currentGridDecoration != null) {
                    requireView().findViewById<MyRecyclerView>(R.id.media_grid)
                        .removeItemDecoration(currentGridDecoration)
                }
                requireView().findViewById<MyRecyclerView>(R.id.media_grid)
                    .addItemDecoration(newGridDecoration)
            }
        }
    }

    /**
     * Pinch changes the column count within 1 to 20: zoomIn removes a column and zoomOut adds one.
     * Each change also ends the adapter's action mode. List view gets no listener.
     */
    private fun initZoomListener() {
        val viewType =
            requireContext().config.getFolderViewType(if (mShowAll) SHOW_ALL else mPath)
        if (viewType == VIEW_TYPE_GRID) {
            val layoutManager =
                requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutManager as MyGridLayoutManager
            mZoomListener = object : MyRecyclerView.MyZoomListener {
                override fun zoomIn() {
                    if (layoutManager.spanCount > 1) {
                        reduceColumnCount()
                        getMediaAdapter()?.finishActMode()
                    }
                }

                override fun zoomOut() {
                    if (layoutManager.spanCount < 20) {
                        increaseColumnCount()
                        getMediaAdapter()?.finishActMode()
                    }
                }
            }
        } else {
            mZoomListener = null
        }
    }

    /**
     * List view uses a single vertical span with small top and bottom margins, and turns pinch
     * zoom off.
     */
    private fun setupListLayoutManager() {
        val layoutManager =
            requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutManager as MyGridLayoutManager
        layoutManager.spanCount = 1
        layoutManager.orientation = RecyclerView.VERTICAL
        val configTopMargin = resources.getDimension(R.dimen.small_margin).toInt()
        val layoutParams = requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = configTopMargin
        layoutParams.bottomMargin = configTopMargin
        mZoomListener = null
    }

    /**
     * Inside config.apply, mediaColumnCnt is the config property, so the new span count is saved
     * and the next grid setup starts from it.
     */
    private fun increaseColumnCount() {
        requireContext().config.apply {
            val layoutManager =
                requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutManager as MyGridLayoutManager
            layoutManager.spanCount = layoutManager.spanCount + 1
            mediaColumnCnt = layoutManager.spanCount
            columnCountChanged()
        }
    }

    /**
     * Mirrors increaseColumnCount; the zoomIn handler only calls it while the span count is above
     * 1.
     */
    private fun reduceColumnCount() {
        requireContext().config.apply {
            val layoutManager =
                requireView().findViewById<MyRecyclerView>(R.id.media_grid).layoutManager as MyGridLayoutManager
            layoutManager.spanCount = layoutManager.spanCount - 1
            mediaColumnCnt = layoutManager.spanCount
            columnCountChanged()
        }
    }

    /**
     * Rebuilds spacing for the new span count, rebinds every adapter item and measures the content
     * again for the fast scroller.
     */
    private fun columnCountChanged() {
        handleGridSpacing()
        getMediaAdapter()?.apply {
            notifyItemRangeChanged(0, media.size)
            measureRecyclerViewContent(media)
        }
    }

    /**
     * Adapter callbacks reload media only while the fragment is visible; onResume fetches in any
     * case.
     */
    override fun refreshItems() {
        if (mFragmentVisible) {
            getMedia()
        }
    }

    override fun tryDeleteFiles(fileDirItems: ArrayList<FileDirItem>) {
        TODO("Not yet implemented")
    }

    override fun selectedPaths(paths: ArrayList<String>) {
        TODO("Not yet implemented")
    }

    override fun updateMediaGridDecoration(media: ArrayList<ThumbnailItem>) {
        TODO("Not yet implemented")
    }

    /**
     * Opens the viewer in vault mode. The favorites and recycle-bin flags are true only when mPath
     * equals those exact keys.
     */
    private fun itemClicked(path: String) {
        Intent(requireContext(), ViewPagerActivity::class.java).apply {
            putExtra("skip_authentication", false)
            putExtra("is_vault", true)
            putExtra("path", path)
            putExtra("show_all", mShowAll)
            putExtra("show_favorites", mPath == "favorites")
            putExtra("show_recycle_bin", mPath == "recycle_bin")
            startActivity(this)
        }
    }

    private fun measureRecyclerViewContent(media: ArrayList<ThumbnailItem>) {
        val grid = requireView().findViewById<MyRecyclerView>(R.id.media_grid)
        // measured once the grid has laid out its rows
        grid.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so the measurement runs once for
                // each request.
                grid.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The check guards requireContext, which throws once the fragment is no longer
                // added.
                if (isAdded) {
                    if (requireContext().config.scrollHorizontally) calculateContentWidth(media) else calculateContentHeight(media)
                }
            }
        })
    }

    /**
     * Called from the fetch callback. The guard is cleared and the shared list is replaced before
     * the UI work, which is posted to the UI thread.
     */
    internal fun gotMedia(media: ArrayList<ThumbnailItem>, isFromCache: Boolean) {
        mIsGettingMedia = false
        mMedia = media

        ThreadUtils.runOnUiThread {
            requireView().findViewById<SwipeRefreshLayout>(R.id.media_refresh_layout).isRefreshing =
                false
            // The placeholder shows only for an empty result. The grid is visible exactly when the
            // placeholder is gone, and each fast scroller follows the grid's visibility and the
            // scroll direction.
            requireView().findViewById<MyTextView>(R.id.media_empty_text_placeholder)
                .beVisibleIf(media.isEmpty())
            if (requireView().findViewById<MyTextView>(R.id.media_empty_text_placeholder).isVisible()) {
                requireView().findViewById<MyTextView>(R.id.media_empty_text_placeholder).text =
                    getString(R.string.no_media)
            }

            requireView().findViewById<MyRecyclerView>(R.id.media_grid)
                .beVisibleIf(requireView().findViewById<MyTextView>(R.id.media_empty_text_placeholder).isGone())

            val viewType =
                requireContext().config.getFolderViewType(if (mShowAll) SHOW_ALL else mPath)
            val allowHorizontalScroll =
                requireContext().config.scrollHorizontally && viewType == VIEW_TYPE_GRID
            requireView().findViewById<FastScroller>(R.id.media_vertical_fastscroller).beVisibleIf(
                requireView().findViewById<MyRecyclerView>(R.id.media_grid).isVisible() && !allowHorizontalScroll
            )

            requireView().findViewById<FastScroller>(R.id.media_horizontal_fastscroller)
                .beVisibleIf(
                    requireView().findViewById<MyRecyclerView>(R.id.media_grid)
                        .isVisible() && allowHorizontalScroll
                )

            // Runs after the visibility updates, so the adapter is built or updated with the new
            // mMedia.
            setupAdapter()
        }
    }

}
