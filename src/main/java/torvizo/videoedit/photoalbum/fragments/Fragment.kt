package torvizo.videoedit.photoalbum.fragments

import androidx.fragment.app.Fragment

/** The activity the fragment is attached to, or null. */
fun Fragment.getLifecycleActivity() = activity
