// Stand-in for the AutoLinkTextView library, which no registry serves here: a TextView that makes
// the matches of its added modes clickable and reports each tap with its mode and matched text.
// Written from the app's calls in FeedAdapter, FeedListAdapter and layout/feed_list_row.xml.
package com.luseen.autolinklibrary

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.TextView

enum class AutoLinkMode { MODE_URL, MODE_HASHTAG, MODE_NORMAL }

interface AutoLinkOnClickListener {
    fun onAutoLinkTextClick(autoLinkMode: AutoLinkMode?, matchedText: String?)
}

class AutoLinkTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    private val modes = LinkedHashSet<AutoLinkMode>()
    private var listener: AutoLinkOnClickListener? = null

    fun addAutoLinkMode(vararg autoLinkModes: AutoLinkMode) {
        modes.addAll(autoLinkModes)
    }

    fun setAutoLinkOnClickListener(listener: AutoLinkOnClickListener) {
        this.listener = listener
    }

    fun setAutoLinkText(text: String?) {
        val spannable = SpannableString(text.orEmpty())
        // MODE_NORMAL covers the whole text (a tap on plain text) and is added last: where spans
        // overlap, LinkMovementMethod clicks the first one, so URLs and hashtags win.
        for (mode in modes.sortedBy { it == AutoLinkMode.MODE_NORMAL }) {
            val ranges = when (mode) {
                AutoLinkMode.MODE_URL -> Patterns.WEB_URL.toRegex().findAll(spannable).map { it.range }
                AutoLinkMode.MODE_HASHTAG -> Regex("#\\w+").findAll(spannable).map { it.range }
                AutoLinkMode.MODE_NORMAL -> sequenceOf(spannable.indices).filter { !it.isEmpty() }
            }
            for (range in ranges) {
                val matched = spannable.substring(range)
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        listener?.onAutoLinkTextClick(mode, matched)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        if (mode != AutoLinkMode.MODE_NORMAL) super.updateDrawState(ds)
                    }
                }, range.first, range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        this.text = spannable
        movementMethod = LinkMovementMethod.getInstance()
    }
}
