/*
 * Shows one intro page by inflating a layout with an image, a title and a text, then filling them
 * from the fragment arguments under the keys "title", "text" and "image". The image is a drawable
 * resource id that Picasso loads. Without arguments, the views keep whatever the layout gives
 * them.
 */
package org.fenrovik.expres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import org.fenrovik.expres.R

class IntroFragment : Fragment() {

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.intro_tab_fragment, container, false)

        val ivImage: ImageView = root.findViewById(R.id.intro_image)
        val tvTitle: TextView = root.findViewById(R.id.intro_title)
        val tvText: TextView = root.findViewById(R.id.intro_text)

        val bundle: Bundle? = arguments
        if (bundle != null) {
            var title: String? = bundle.getString("title")
            var text: String? = bundle.getString("text")
            // getInt returns 0 when the "image" key is absent.
            var image: Int = bundle.getInt("image")
            tvTitle.text = title
            tvText.text = text
            Picasso.get().load(image).into(ivImage)
        }

        return root
    }
}
