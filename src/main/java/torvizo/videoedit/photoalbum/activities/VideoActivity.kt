/*
 * Reuses PhotoVideoActivity for videos by setting mIsVideo before base onCreate runs.
 */
package torvizo.videoedit.photoalbum.activities

import android.os.Bundle

class VideoActivity : PhotoVideoActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        mIsVideo = true
        super.onCreate(savedInstanceState)
    }
}
