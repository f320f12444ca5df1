/*
 * Finishes at once when the intent has no data. Otherwise it fills the screen, without the action
 * bar, with an image or a started video built by createMediumView.
 */
package torvizo.videoedit.photoalbum.activities

import android.os.Bundle
import android.widget.VideoView
import torvizo.videoedit.photoalbum.extensions.createMediumView

/** Shows the image, or with mIsVideo plays the video, that another app opens with this one. */
open class PhotoVideoActivity : SimpleActivity() {
    /**
     * This is read only in onCreate, so it has to be set before that runs.
     */
    var mIsVideo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data ?: return finish()
        supportActionBar?.hide()
        val mediumView = createMediumView(uri, mIsVideo)
        setContentView(mediumView)
        (mediumView as? VideoView)?.start()
    }
}
