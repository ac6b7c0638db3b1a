package org.fenrovik.expres.decorations

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/**
 * The theme's list divider between the rows of a vertical list.
 */
class DividerItemDecoration(context: Context) : DividerItemDecoration(context, RecyclerView.VERTICAL)
