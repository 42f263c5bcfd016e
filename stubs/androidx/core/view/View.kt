// Stand-in for androidx.core.view.isVisible (androidx.core, an AAR Maven Central does not serve):
// true when the view is VISIBLE; setting false makes it GONE.
package androidx.core.view

import android.view.View

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
