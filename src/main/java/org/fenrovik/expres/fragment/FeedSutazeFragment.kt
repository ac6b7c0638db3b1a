package org.fenrovik.expres.fragment

import org.fenrovik.expres.enums.FeedType
import org.fenrovik.expreslib.Config
import org.fenrovik.expreslib.model.Feed
import org.fenrovik.expreslib.model.News

import retrofit2.Call

class FeedSutazeFragment : FeedFragment<List<Feed>>() {

    private var page = 1

    override val apiCall: Call<List<Feed>>
        get() = expresService.getFeedSutaze(Config.PAGE_COUNT, page)

    override val feedType: FeedType
        get() = FeedType.FEED_SUTAZE

    override fun processResponse(body: List<Feed>, news: MutableList<News?>) {
        // Advancing after each response makes the next apiCall request the following page of
        // 20. For example, the first load asks for page 1 and the next asks for page 2.
        page++
        for (feed in body) {
            val theFeed = News(
                feed.title,
                feed.content,
                feed.date,
                feed.url,
                getFeedImage(feed.images)
            ).apply {
                this.images = feed.images
                this.amphtml = feed.amphtml
            }
            news.add(theFeed)
        }
    }

    override fun reset() {
        // Next load starts again from the first page.
        page = 1
    }
}
