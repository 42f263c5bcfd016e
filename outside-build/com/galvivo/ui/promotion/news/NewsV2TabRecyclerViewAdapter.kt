/*
 * Shows a list of tab items, each with a title and an icon that switches between an on URL and an
 * off URL, and tracks one selected tab. Each bind sizes the item from screen dimensions and
 * orientation, resets it to the off look, then re-selects it if its position matches the stored
 * selection. Clicking an item makes it the selected holder, records its position and forwards the
 * click to the registered listener. The stored position and the holder reference are shared
 * between binding and clicks, so the selection survives holders being rebound.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

/**
 * The index argument is the position shown as selected until the user clicks another item.
 */
class NewsV2TabRecyclerViewAdapter(
    private val mContext: Context,
    private val mItemList: ArrayList<Navigation.Menu>,
    private val index: Int
) :
    RecyclerView.Adapter<NewsV2TabRecyclerViewAdapter.TabItemHolder>() {
    private var itemClickListener: OnItemClickListener? = null
    /**
     * The one holder currently drawn in the on state; selecting another holder turns this one off
     * first, so at most one holder shown through it is on.
     */
    private var selectedItemHolder: TabItemHolder? = null
    /**
     * Starts as the index passed in, so that tab shows as selected on first bind, and is
     * updated on click, so the clicked position is restored when holders rebind.
     */
    private var isSelectedItem = index

    /**
     * Clicks do nothing until this is called, because the click handler checks for a listener
     * before changing the selection.
     */
    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabItemHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.promotion_news_tab_item, parent, false)
        return TabItemHolder(view)
    }

    /**
     * Works in pixels from the screen size and writes straight into the existing layout params. An
     * item whose layout params are not margin params would throw at the cast below.
     */
    override fun onBindViewHolder(holder: TabItemHolder, position: Int) {
        val screenSize = Util.getScreenSize(mContext)
        val params = holder.layout.layoutParams as ViewGroup.MarginLayoutParams

        // Only landscape sets a height, taken as a fraction of screen height read from Util by
        // key; portrait leaves the inflated height.
        if(!Util.isPortrait(mContext)) {
            val percent = Util.getFloat(mContext, "promotion_news_tab_item_height_percent")
            params.height = (screenSize.y * percent).toInt()
        }

        // A missing icon gives an empty URL rather than null, so offItem and onItem always pass a
        // string to the loader.
        holder.onIconUrl = mItemList[position].icon?.onLightDark ?: ""
        holder.offIconUrl = mItemList[position].icon?.offLight ?: ""
        holder.name.text = mItemList[position].title

        // Each bind starts in the off state; only the position matching isSelectedItem is switched
        // on below, so a recycled holder shows no stale selection.
        holder.offItem()

        params.setMargins(0, 0, 0, 0)

        if (Util.isPortrait(mContext)) {
            if (Util.isTable(mContext)) {
                // Dividing a pixel size by scaledDensity turns it into sp, the unit this setter
                // takes; for example, 2000 px height times 0.0176 is 35.2 px, which at
                // scaledDensity 2 is 17.6 sp.
                holder.name.textSize = screenSize.y * 0.0176f / mContext.resources.displayMetrics.scaledDensity

                // Only the first and last items get an outer margin; margins are cleared earlier
                // in each bind, so a recycled holder keeps no edge margin from an earlier bind.
                val lastIndex = mItemList.size - 1

                // In a one-item list, position 0 is also the last index, so only the first-item
                // branch runs and only the start margin is set.
                if(position == 0)
                    params.setMargins((screenSize.x * 0.031666f).toInt(), 0, 0, 0)
                else if(position == lastIndex)
                    params.setMargins(0, 0, (screenSize.x * 0.031666f).toInt(), 0)
            } else {
                holder.name.textSize = screenSize.x * 0.034375f / mContext.resources.displayMetrics.scaledDensity

                val lastIndex = mItemList.size - 1

                if(position == 0)
                    // For example, a width of 1080 px gives 1080 × 0.03125 = 33.75, truncated to a
                    // 33 px margin.
                    params.setMargins((screenSize.x * 0.03125f).toInt(), 0, 0, 0)
                else if(position == lastIndex)
                    params.setMargins(0, 0, (screenSize.x * 0.03125f).toInt(), 0)
            }
        } else {
            if (Util.isTable(mContext)) {
                holder.name.textSize = screenSize.y * 0.0235f / mContext.resources.displayMetrics.scaledDensity

                val lastIndex = mItemList.size - 1

                // Landscape puts the edge margins on the top of the first item and the bottom of
                // the last, instead of on the left and right.
                if(position == 0)
                    params.setMargins(0, (screenSize.y * 0.022135f).toInt(), 0, 0)
                else if(position == lastIndex)
                    params.setMargins(0, 0, 0, (screenSize.y * 0.022135f).toInt())
            } else {
                holder.name.textSize = screenSize.y * 0.034375f / mContext.resources.displayMetrics.scaledDensity

                val lastIndex = mItemList.size - 1

                if(position == 0)
                    params.setMargins(0, (screenSize.y * 0.03125f).toInt(), 0, 0)
                else if(position == lastIndex)
                    params.setMargins(0, 0, 0, (screenSize.y * 0.03125f).toInt())
            }
        }

        if (isSelectedItem == position) {
            setSelectedItemHolder(holder)
        }
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }

    /**
     * Turns the old holder off before turning the new one on, so when the same holder is passed
     * again it ends up on.
     */
    private fun setSelectedItemHolder(holder: TabItemHolder) {
        if (selectedItemHolder != null) {
            selectedItemHolder?.offItem()
        }
        selectedItemHolder = holder
        selectedItemHolder?.onItem()
    }

    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    inner class TabItemHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        internal var onIconUrl = ""
        internal var offIconUrl = ""

        internal val layout: ConstraintLayout = itemView.findViewById(R.id.tabItem_layout)
        internal val background: AppCompatImageView = itemView.findViewById(R.id.tabItem_background)
        internal val icon: AppCompatImageView = itemView.findViewById(R.id.tabItem_icon)
        internal val badge: AppCompatImageView = itemView.findViewById(R.id.tabItem_badge)
        internal val name: AppCompatTextView = itemView.findViewById(R.id.tabItem_textView)
        /**
         * Orientation is read once, when the holder is created, so in landscape this stays null
         * and the visibility changes below are skipped.
         */
        internal var textViewLayout: ConstraintLayout? = if (Util.isPortrait(mContext)) itemView.findViewById(R.id.tabItem_textView_layout) else null

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // With no listener the click is ignored entirely, and the selection and stored
                    // position stay as they were.
                    if (itemClickListener != null) {
                        setSelectedItemHolder(this@TabItemHolder)
                        // Stored so that later binds re-select this position even after this
                        // holder is recycled.
                        isSelectedItem = bindingAdapterPosition
                        itemClickListener!!.onItemClick(
                            v,
                            bindingAdapterPosition
                        )
                    }
                }
            })
        }

        /**
         * Any exception here is printed and swallowed, so a failed styling step leaves the item
         * partly updated rather than crashing the list.
         */
        fun onItem() {
            try {
                background.visibility = View.VISIBLE
                name.setTextColor(mContext.resources.getColor(R.color.colorWhite))
                // The loader fills the icon asynchronously; the empty listener only meets the
                // interface and reacts to no outcome.
                ImageLoader.getInstance().displayImage(onIconUrl, icon, object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String?, view: View?) {}
                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {}
                    override fun onLoadingCancelled(imageUri: String?, view: View?) {}
                })
                if (Util.isPortrait(mContext)) {
                    textViewLayout?.visibility = View.VISIBLE
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Mirrors onItem with the off color, the off icon, a hidden background and, in portrait, a
         * text layout set to GONE so it takes no space.
         */
        fun offItem() {
            try {
                background.visibility = View.INVISIBLE
                name.setTextColor(mContext.resources.getColor(R.color.com_galvivo_sdk_promotion_news_tab_item_off_color))
                ImageLoader.getInstance().displayImage(offIconUrl, icon, object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String?, view: View?) {}
                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {}
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {}
                    override fun onLoadingCancelled(imageUri: String?, view: View?) {}
                })
                if (Util.isPortrait(mContext)) {
                    textViewLayout?.visibility = View.GONE
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
