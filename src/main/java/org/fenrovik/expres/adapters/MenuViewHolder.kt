/*
 * Holds the icon, name label and container views of one menu row, looking each up once when the
 * holder is created so later binding can reuse them.
 */
package org.fenrovik.expres.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.fenrovik.expres.R

class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val imgIcon: ImageView = view.findViewById(R.id.imgIcon)
    val txtName: TextView = view.findViewById(R.id.txtName)
    val ltCnt: LinearLayout = view.findViewById(R.id.ltCnt)


}
