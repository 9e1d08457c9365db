/*
 * Renders a list of payments as rows showing amount, date and a coloured status, replacing the
 * whole list on each submitList.
 */
package com.mivano.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mivano.data.models.Payment
import com.mivano.databinding.ItemPaymentBinding

class PaymentsAdapter : RecyclerView.Adapter<PaymentsAdapter.ViewHolder>() {
    
    private var items = listOf<Payment>()
    
    fun submitList(list: List<Payment>) {
        // Keeps the caller's list reference without copying it and redraws every row.
        items = list
        notifyDataSetChanged()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemPaymentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
    
    override fun getItemCount(): Int = items.size
    
    class ViewHolder(private val binding: ItemPaymentBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(payment: Payment) {
            // The amount is shown as is, with a space and the rouble sign appended.
            binding.tvPaymentAmount.text = "${payment.amount} ₽"
            // Creates a new formatter on each bind and uses the device locale, for example
            // 05.03.2024 style day.month.year.
            binding.tvPaymentDate.text = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault()).format(payment.date)
            // Only the exact status "success" is translated and shown green; any other value, e.g.
            // "pending", appears raw in orange.
            binding.tvPaymentStatus.text = if (payment.status == "success") "Успешно" else payment.status
            binding.tvPaymentStatus.setTextColor(
                if (payment.status == "success") binding.root.context.getColor(android.R.color.holo_green_dark)
                else binding.root.context.getColor(android.R.color.holo_orange_dark)
            )
        }
    }
}
