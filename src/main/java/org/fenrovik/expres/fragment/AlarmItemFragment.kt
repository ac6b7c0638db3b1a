/*
 * Shows one how-to page with a title and an image drawable, both read from the fragment's
 * arguments. newInstance packs them into the bundle, so the values survive when the system
 * recreates the fragment.
 */
package org.fenrovik.expres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf

import com.squareup.picasso.Picasso

import org.fenrovik.expres.R

class AlarmItemFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.alarm_tab_fragment, container, false)

        val imageView = view.findViewById<ImageView>(R.id.intro_image)
        val textView = view.findViewById<TextView>(R.id.intro_title)

        // Both keys must match the ones set in newInstance, and the fragment throws if it has no
        // arguments.
        val title = arguments!!.getString("title")
        val image = arguments!!.getInt("image")

        textView.text = title

        Picasso.get().load(image).into(imageView)

        return view
    }

    companion object {

        fun newInstance(title: String, imageDrawableId: Int): AlarmItemFragment {

            return AlarmItemFragment().apply {
                arguments = bundleOf("title" to title, "image" to imageDrawableId)
            }
        }
    }
}
