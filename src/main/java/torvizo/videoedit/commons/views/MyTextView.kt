/*
 * A plain AppCompatTextView under this package's name, for use in layouts.
 */
package torvizo.videoedit.commons.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class MyTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs)
