package kotlinx.android.synthetic.main.sett_alarm_frag

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.fenrovik.expres.R

/*
 * The view accessors of layout sett_alarm_frag that the Kotlin Android Extensions plugin generates
 * in a Gradle build, written by hand for this build. Each looks the view up in the fragment's view.
 * progress, which the list's callback reads, is null once the fragment has no view, as there.
 */

val Fragment.alarm_list: RecyclerView get() = requireView().findViewById(R.id.alarm_list)

val Fragment.progress: View? get() = view?.findViewById(R.id.progress)

val Fragment.content_fail: View get() = requireView().findViewById(R.id.content_fail)

val Fragment.alarm_how_to: View get() = requireView().findViewById(R.id.alarm_how_to)
