/*
 * Shows a fixed list of TransactionData in a RecyclerView. Each row is inflated from
 * item_transaction, and binding copies the amount, remark and date into the row's three text
 * views. The list is only read: it is indexed by position and its size gives the row count.
 */
package com.zalrolin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TransactionAdapter(private val list: List<TransactionData>) : RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val tvRemark: TextView = view.findViewById(R.id.tvRemark)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false leaves attaching the row to the RecyclerView, which adds and recycles it
        // itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = list[position]
        // The amount is plain text, so "300" shows as "₹300", and an empty amount shows only the
        // sign.
        holder.tvAmount.text = ("₹" + data.amount)
        holder.tvRemark.text = data.remark
        holder.tvDate.text = data.date
    }

    override fun getItemCount(): Int = list.size
}
