/*
 * scheduleJob registers one job that fires on changes under the image and video MediaStore
 * collections. When the job fires, onStartJob reads each changed item's file path on a background
 * thread. Media files become Medium rows through toMedium and go into mediaDB. Then, on the main
 * thread, the job is scheduled again and reported finished.
 */
package torvizo.videoedit.photoalbum.jobs

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import torvizo.videoedit.commons.helpers.ensureBackgroundThread
import torvizo.videoedit.photoalbum.extensions.mediaDB
import torvizo.videoedit.photoalbum.extensions.toMedium
import java.io.File

/** Run by JobScheduler when MediaStore reports new images or videos: records them in mediaDB, then waits for the next. */
class NewPhotoFetcher : JobService() {
    companion object {
        /**
         * One fixed id: scheduling again replaces the pending job, and isScheduled finds it by
         * this id alone.
         */
        const val PHOTO_VIDEO_CONTENT_JOB = 1
    }

    fun scheduleJob(context: Context) {
        val builder = JobInfo.Builder(PHOTO_VIDEO_CONTENT_JOB, ComponentName(context, NewPhotoFetcher::class.java))
        arrayOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).forEach {
            builder.addTriggerContentUri(JobInfo.TriggerContentUri(it, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
        }
        context.getSystemService(JobScheduler::class.java).schedule(builder.build())
    }

    fun isScheduled(context: Context) =
        context.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.id == PHOTO_VIDEO_CONTENT_JOB }

    override fun onStartJob(params: JobParameters): Boolean {
        ensureBackgroundThread {
            // A null list inserts nothing, but the job is still scheduled again below.
            params.triggeredContentUris?.forEach { uri ->
                contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    while (it.moveToNext()) {
                        File(it.getString(0)).toMedium()?.let { medium -> mediaDB.insert(medium) }
                    }
                }
            }
            Handler(Looper.getMainLooper()).post {
                scheduleJob(this)
                jobFinished(params, false)
            }
        }
        // True keeps the job running until jobFinished is called from the posted block.
        return true
    }

    // a stopped run is not retried: the job scheduled next catches the later changes
    override fun onStopJob(params: JobParameters) = false
}
