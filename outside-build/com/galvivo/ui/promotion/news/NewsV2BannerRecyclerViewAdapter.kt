/*
 * Shows a vertical list of banner rows with one footer row after them. getItemCount adds one slot
 * past the list, and getItemViewType marks that slot as the footer so onCreateViewHolder inflates
 * the footer layout for it. onBindViewHolder sizes each row as screen height times a float read
 * through Util.getFloat. Item rows whose pid is not in NewsV2Activity.downloadBannerList collapse
 * to zero height and their positions go into notDownloadIndex. The footer reads that list when
 * bound, so its state only reflects item rows bound before it; its refresh button clears the list
 * and rebinds every row.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

class NewsV2BannerRecyclerViewAdapter(private val mContext: Context,
                                      private val mItemList: ArrayList<BannerList.Banner>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Also returned for every position when mItemList is null, though getItemCount then reports no
     * rows at all.
     */
    private var TYPE_ITEM = 0
    private val TYPE_FOOTER = 1

    /**
     * Only its emptiness is read, so a position bound several times may appear more than once
     * without changing the result; only the footer's refresh button resets it.
     */
    private var notDownloadIndex = arrayListOf<Int>()

    private var itemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    /**
     * Holds views looked up once at creation so binding does not search the layout again.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val layout: ConstraintLayout =
            itemView.findViewById<View>(R.id.bannerItem_layout) as ConstraintLayout
        internal val itemImageView: AppCompatImageView =
            itemView.findViewById<View>(R.id.promotion_news_banner_item_imageView) as AppCompatImageView
        internal val giftImageView: AppCompatImageView =
            itemView.findViewById<View>(R.id.promotion_news_banner_item_gift_imageView) as AppCompatImageView

        init {
            // The position is read at click time rather than captured at bind time, because a
            // recycled holder can move; NO_POSITION means the holder is detached or mid-update,
            // and the click is dropped.
            itemView.setOnClickListener { v ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener?.onItemClick(v, position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        lateinit var holder: RecyclerView.ViewHolder
        // Any view type other than TYPE_ITEM builds a footer.
        if (viewType == TYPE_ITEM) {
            //일반적인 아이템 생성
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_item, parent, false)
            holder = ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_footer_item, parent, false)
            holder = FooterHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is NewsV2BannerRecyclerViewAdapter.ItemHolder) {
            val screenSize = Util.getScreenSize(mContext)
            val itemHolder: NewsV2BannerRecyclerViewAdapter.ItemHolder =
                holder as NewsV2BannerRecyclerViewAdapter.ItemHolder

            val params = (itemHolder.layout.layoutParams as ViewGroup.MarginLayoutParams)
            val value = Util.getFloat(mContext, "promotion_news_banner_item_height_percent")
            // For example, a screen height of 2000 px and a stored value of 0.25 gives a 500 px
            // row.
            val height: Int = (screenSize.y * value).toInt()
            params.height = height

            // Margins are set on every bind, including back to zero, because a recycled holder may
            // still carry the first row's top margin.
            if (position == 0 ) {
                val topMarginValue = Util.getFloat(mContext, "promotion_news_banner_item_marginTop_percent")
                val topMargin = (screenSize.y * topMarginValue).toInt()
                params.setMargins(0, topMargin, 0, 0)
            } else {
                params.setMargins(0, 0, 0, 0)
            }

            val mItemData = mItemList
            if (mItemData != null) {
                // A banner not yet downloaded is hidden by zero height instead of being removed,
                // so adapter positions stay aligned with mItemList.
                if(!NewsV2Activity.downloadBannerList.contains(mItemData[position].pid)) {
                    notDownloadIndex.add(position)
                    params.height = 0
                } else {
                    // Recycled holders can arrive in any state, so the row is made visible
                    // explicitly.
                    itemHolder.layout.visibility = View.VISIBLE
                    val url: String = mItemData[position].image
                    if(!url.isBlank()) {
                        val options = DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build()
                        ImageLoader.getInstance().displayImage(url, itemHolder.itemImageView, options)
                    }
                    // 자세히보기 아이콘에 따른 선물함 아이콘처리
                    itemHolder.giftImageView.visibility = View.GONE
                    if(NewsV2Activity.giftPidList?.contains(mItemData[position].pid) == true) {
                        NewsV2Activity.navigation?.apply {
                            if(giftBoxIconUrl.isNotBlank()) {
                                itemHolder.giftImageView.visibility = View.VISIBLE
                                ImageLoader.getInstance().displayImage(giftBoxIconUrl, itemHolder.giftImageView)
                            }
                        }
                    }
                }
            }
        } else if (holder is NewsV2BannerRecyclerViewAdapter.FooterHolder) {
            val screenSize = Util.getScreenSize(mContext)
            val footerHolder: NewsV2BannerRecyclerViewAdapter.FooterHolder =
                holder as NewsV2BannerRecyclerViewAdapter.FooterHolder
            val params = (footerHolder.layout.layoutParams as ViewGroup.MarginLayoutParams)
            val value = Util.getFloat(mContext, "promotion_news_banner_footer_item_height_percent")
            val height: Int = (screenSize.y * value).toInt()
            params.height = height

            val topMarginValue = Util.getFloat(mContext, "promotion_news_banner_item_marginTop_percent")
            // The footer's bottom margin reuses the item top-margin percentage, so the list has
            // matching space at both ends.
            val bottomMargin = (screenSize.y * topMarginValue).toInt()
            params.setMargins(0, 0, 0, bottomMargin)

            for(bannerList in NewsV2Activity.bannerLists) {
                bannerList.value.bannerList.size
            }

            // 다운로드되지 않은 배너가 있을 때만 새로고침 영역 표시
            if(notDownloadIndex.isEmpty()) {
                // INVISIBLE rather than GONE keeps the footer's sized space in the list.
                footerHolder.layout.visibility = View.INVISIBLE
            } else {
                footerHolder.layout.visibility = View.VISIBLE
            }

            footerHolder.refreshButton.setOnClickListener {
                // After clearing, notifyDataSetChanged rebinds all rows, which re-adds any
                // position whose pid is still missing from downloadBannerList, so the footer shows
                // again if banners remain undownloaded.
                notDownloadIndex = arrayListOf()
                notifyDataSetChanged()
            }
        }
    }

    inner class FooterHolder(footer: View) : RecyclerView.ViewHolder(footer) {
        internal val layout: ConstraintLayout =
            footer.findViewById<View>(R.id.footerItem_layout) as ConstraintLayout
        internal val refreshButton: AppCompatImageView =
            footer.findViewById<View>(R.id.refreshButton) as AppCompatImageView
    }

    override fun getItemViewType(position: Int): Int {
        return if(mItemList == null) {
            TYPE_ITEM
        } else {
            // The slot at index size exists only because getItemCount adds one, so it is the
            // footer.
            if(position == mItemList.size) TYPE_FOOTER else TYPE_ITEM
        }
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows with no footer, while an empty list yields one row, the
        // footer alone.
        return mItemList?.size?.plus(1) ?: 0
    }
}
