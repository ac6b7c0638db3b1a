/*
 * Loads a news feed into a RecyclerView in pages, with subclasses supplying the request, the
 * page-counter reset and the conversion of each response into News items. onCreateView wires up
 * the list, its layout manager and pull-to-refresh, and onViewCreated starts the first load.
 * reloadData runs every request, pads the results with null slots and passes them to the adapter.
 * After each full page a scroll listener asks for the next one near the end of the list, while
 * loadingInProcess and lastPageLoaded block overlapping or surplus requests. When isSmartphone()
 * is false, an AMP article opens in a side panel next to a one-column grid, and resetLayout undoes
 * this.
 */
package org.fenrovik.expres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import org.koin.android.ext.android.inject
import org.fenrovik.expres.R
import org.fenrovik.expres.activities.FeedDetailWebViewActivity
import org.fenrovik.expres.adapters.FeedListAdapter
import org.fenrovik.expres.decorations.DividerItemDecoration
import org.fenrovik.expres.enums.FeedType
import org.fenrovik.expres.interfaces.CustomItemClickListener
import org.fenrovik.expres.utils.openUrlInBrowser
import org.fenrovik.expres.views.CustomSwipeRefreshLayout
import org.fenrovik.expreslib.Config
import org.fenrovik.expreslib.ExpresService
import org.fenrovik.expreslib.model.Image
import org.fenrovik.expreslib.model.News
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

abstract class FeedFragment<T> : BaseFragment() {
    private var ltLoader: CustomSwipeRefreshLayout? = null
    private var ltListManager: RecyclerView.LayoutManager? = null
    /**
     * True from the start of a request until its callback, so scrolling cannot enqueue a second
     * page while one is in flight.
     */
    private var loadingInProcess = false
    /**
     * Set when a response brings fewer than Config.PAGE_COUNT entries; cleared by pull-to-refresh
     * or by a later full page.
     */
    private var lastPageLoaded = false
    protected var recyclerView: RecyclerView? = null
    private var networkFail: TextView? = null
    private var progress: View? = null
    protected var detail: View? = null

    protected val expresService: ExpresService by inject()

    /**
     * Created on first use in onCreateView, which reads feedType, so a subclass must have feedType
     * ready by then; the adapter outlives a destroyed view and is attached to the next one.
     */
    protected val feedAdapter: FeedListAdapter by lazy {
        FeedListAdapter(requireContext(), feedType)
    }

    protected abstract val feedType: FeedType

    protected abstract val apiCall: Call<T>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.feed_tab_fragment, container, false)

        findViews(view)

        feedAdapter.customItemClickListener = object : CustomItemClickListener {
            override fun onItemClick(position: Int) {
                feedAdapter[position]?.let { news ->
                    goToDetail(position, news)
                }
            }
        }

        // With isSmartphone() the list is a single column with dividers; otherwise it is a
        // staggered grid of NUMBER_COLUMNS columns, which goToDetail and resetLayout later
        // reshape.
        if (isSmartphone()) {
            ltListManager = LinearLayoutManager(activity)
            recyclerView?.addItemDecoration(DividerItemDecoration(requireContext()))
        } else {
            ltListManager = StaggeredGridLayoutManager(NUMBER_COLUMNS, StaggeredGridLayoutManager.VERTICAL)
        }

        recyclerView?.layoutManager = ltListManager
        recyclerView?.adapter = feedAdapter

        ltLoader?.setOnRefreshListener {
            // Clearing lastPageLoaded and resetting the subclass page counter first makes this
            // reload fetch the first page again.
            lastPageLoaded = false

            reset()

            reloadData(isPagination = false)

            ltLoader!!.isRefreshing = true
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A view made again for the same fragment starts from the first page too.
        reset()
        reloadData(isPagination = false)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Example: 20 items, 6 attached children and a first visible position of 14 give 6 +
            // 14 >= 20, so the next page loads; the grid uses the first span's position, and -1
            // (nothing visible) is excluded below.
            val visibleItemCount = ltListManager!!.childCount
            val totalItemCount = ltListManager!!.itemCount

            val firstVisibleItem = if (isSmartphone()) {
                (ltListManager as LinearLayoutManager).findFirstVisibleItemPosition()
            } else {
                val positions = (ltListManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(null)
                positions[0]
            }

            if (!loadingInProcess
                    && !lastPageLoaded
                    && visibleItemCount + firstVisibleItem >= totalItemCount
                    && firstVisibleItem >= 0
            ) {
                reloadData(true)
            }
        }
    }

    private fun reloadData(isPagination: Boolean) {
        loadingInProcess = true
        // The progress view stays hidden while the swipe spinner is showing, so only one loading
        // indicator appears.
        progress?.isGone = ltLoader?.isRefreshing ?: false

        // apiCall is read once per reload; FeedExpresFragment's getter builds a fresh Call with
        // its current page number each time.
        apiCall.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful && response.body() != null) {
                    val result = mutableListOf<News?>()

                    this@FeedFragment.processResponse(response.body()!!, result)

                    // The padding happens before the adapter sees the list, so adapter positions
                    // include the null slots.
                    fillFeeds(result)

                    feedAdapter.setData(result, isPagination)

                    // Removing first keeps the listener from being registered twice; it is added
                    // back only when a page comes back full.
                    recyclerView?.removeOnScrollListener(scrollListener)

                    // result already holds the null slots from fillFeeds, so this size counts them
                    // along with the News items.
                    lastPageLoaded = if (result.size >= Config.PAGE_COUNT) {
                        recyclerView?.addOnScrollListener(scrollListener)
                        false
                    } else {
                        true
                    }

                    loadingInProcess = false

                    networkFail?.isVisible = false
                    recyclerView?.isVisible = true
                } else {
                    // A non-2xx reply or an empty body swaps the list for the failure message, and
                    // lastPageLoaded keeps its old value.
                    networkFail?.isVisible = true
                    recyclerView?.isVisible = false
                    loadingInProcess = false
                }

                ltLoader?.isRefreshing = false
                progress?.isVisible = false
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                Timber.e(t)

                // Unlike an unsuccessful response, a transport failure leaves the list visible
                // alongside the failure message.
                recyclerView?.visibility = View.VISIBLE
                progress?.visibility = View.GONE
                networkFail?.visibility = View.VISIBLE
                ltLoader?.isRefreshing = false
                loadingInProcess = false
            }
        })
    }

    private fun findViews(view: View) {
        recyclerView = view.findViewById(R.id.feed_list)
        ltLoader = view.findViewById(R.id.ltLoader)
        detail = view.findViewById(R.id.detail_layout)
        progress = view.findViewById(R.id.progress)
        networkFail = view.findViewById(R.id.feed_fail)
    }

    /**
     * The new fragment replaces whatever detail_frame holds through the child fragment manager, so
     * only the latest tapped article is shown.
     */
    private fun initWebViewFragment(url: String) {
        val fragmentManager = childFragmentManager
        val ft = fragmentManager.beginTransaction()

        val fragment = FeedDetailWebViewFragment.newInstance(url)
        ft.replace(R.id.detail_frame, fragment)

        ft.commit()
    }

    protected open fun goToDetail(position: Int, news: News) {
        if (news.amphtml != null) {
            if (isSmartphone()) {
                FeedDetailWebViewActivity.startFeedDetailAMPActivity(requireContext(), news.amphtml)
            } else {
                // The grid drops to one column while the detail panel is shown; resetLayout
                // restores NUMBER_COLUMNS.
                initWebViewFragment(news.amphtml)

                if (!isSmartphone()) {
                    val layoutManager = ltListManager as StaggeredGridLayoutManager
                    layoutManager.spanCount = 1
                    feedAdapter.displayDetail(position)
                    detail?.isVisible = true
                }
            }
        } else {
            // Items without an AMP address skip the in-app viewer and go straight to the browser.
            context?.openUrlInBrowser(news.url)
        }
    }

    /**
     * Example: 5 images pick index 3 when isSmartphone() is true and index 2 otherwise; 3 images
     * pick index 2; 2 images pick the last one, index 1; null or empty gives null.
     */
    protected fun getFeedImage(images: List<Image>?): String? {
        return if (images.isNullOrEmpty()) {
            null
        } else if (isSmartphone() && images.size >= 4) {
            images.getOrNull(3)?.url
        } else if (images.size >= 3) {
            images.getOrNull(2)?.url
        } else {
            images[images.size - 1].url
        }
    }

    protected abstract fun reset()

    protected abstract fun processResponse(body: T, news: MutableList<News?>)

    // inserts empty (null) slots at fixed positions of the list
    private fun fillFeeds(feeds: MutableList<News?>) {
        // count is fixed before the loop, so inserted slots do not extend it, and positions refer
        // to the list as it grows. Example: 10 items get nulls at 1, 5 and 9, each insert shifting
        // later items, for 13 entries in all.
        val count = feeds.size
        var i = 0

        while (i < count) {
            if (i != 0 && i != 2 && (i == 1 || (i - 5) % 4 == 0)) {
                feeds.add(i, null)
            }
            i++
        }
    }

    /**
     * Scrolls to the top in every layout, but only the staggered grid gets its column count back,
     * gap handling turned off and the detail panel hidden.
     */
    fun resetLayout() {
        recyclerView?.scrollToPosition(0)

        val layoutManager = ltListManager

        if (layoutManager is StaggeredGridLayoutManager) {
            layoutManager.spanCount = NUMBER_COLUMNS
            layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
            recyclerView?.layoutManager = layoutManager

            detail?.isVisible = false
        }
    }

    companion object {
        /**
         * Column count of the grid, restored by resetLayout after a detail view has narrowed it to
         * one.
         */
        const val NUMBER_COLUMNS = 3
    }
}
