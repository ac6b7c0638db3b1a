/*
 * Fetches the Expres feed page by page through FeedFragment, keeping the next page number in page
 * and turning each Feed into a News item whose card image comes from getFeedImage.
 */
package org.fenrovik.expres.fragment

import org.fenrovik.expres.enums.FeedType
import org.fenrovik.expreslib.Config
import org.fenrovik.expreslib.model.Feed
import org.fenrovik.expreslib.model.News
import retrofit2.Call

class FeedExpresFragment : FeedFragment<List<Feed>>() {
    private var page = 1

    override val feedType: FeedType
        get() = FeedType.FEED_EXPRES

    override val apiCall: Call<List<Feed>>
        get() = expresService.getFeedExpres(Config.PAGE_COUNT, page)

    override fun reset() {
        page = 1
    }

    override fun processResponse(body: List<Feed>, news: MutableList<News?>) {
        // FeedFragment calls this only for a successful response with a body, so a failed request
        // fetches the same page again; reset puts the counter back to 1.
        page++

        body.forEach {
            val item = News(it.title, it.content, it.date, it.url, getFeedImage(it.images))
            item.images = it.images
            item.amphtml = it.amphtml
            news.add(item)
        }
    }
}
