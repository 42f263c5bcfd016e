/*
 * Binds each item of a RepaymentSource to a row of the hive_repayment_item layout. It reads the
 * source's list at each count and each bind, not a copy, so after a load replaces the items, the
 * rows show the new list once the adapter is redrawn.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource

/**
 * One row per refunded purchase: market, title, price, refund time and whether it is repaid.
 */
class RepaymentItemViewAdapter(
    private val activity: Activity,
    private val dataSource: RepaymentSource,
    private val listener: RepaymentListener?,
) : RecyclerView.Adapter<RepaymentItemViewAdapter.ItemViewHolder>() {

    /**
     * The five text views are looked up once per inflated row and reused each time RecyclerView
     * binds that row again.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val market: TextView = view.findViewById(R.id.hive_repayment_item_market)
        val title: TextView = view.findViewById(R.id.hive_repayment_item_title)
        val price: TextView = view.findViewById(R.id.hive_repayment_item_price)
        val refundTime: TextView = view.findViewById(R.id.hive_repayment_item_refund_time)
        val state: TextView = view.findViewById(R.id.hive_repayment_item_state)
    }

    /**
     * Inflated with the activity's inflater and attachToRoot false, since RecyclerView attaches
     * the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.hive_repayment_item, parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = dataSource.items[position]
        holder.market.text = item.marketName
        holder.title.text = item.title
        holder.price.text = item.displayPrice
        holder.refundTime.text = item.refundTime
        // The state text comes from the activity's resources, so it follows the activity's locale;
        // any state but COMPLETE shows the incomplete text.
        holder.state.text = activity.resources.getString(
            if (item.state == RepaymentState.COMPLETE) R.string.hive_repayment_state_complete
            else R.string.hive_repayment_state_incomplete
        )
    }

    override fun getItemCount(): Int = dataSource.items.size
}
