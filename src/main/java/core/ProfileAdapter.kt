/*
 * Lists the profiles from OptimizeActivity.profiles and marks the one that Settings.currentProfile
 * returns. Each bind reads both again, so after a pick notifyDataSetChanged redraws every row with
 * the new mark.
 */
package core

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torverix.popplayer.OptimizeActivity
import com.torverix.popplayer.R

/**
 * Una fila por perfil de [OptimizeActivity.profiles]; el actual lleva "✓". Variante 1: elegir una
 * fila guarda el perfil y llama a [OptimizeActivity.updateDisplay].
 */
class ProfileAdapter(private val activity: OptimizeActivity, private val variant: Int) :
    RecyclerView.Adapter<ProfileAdapter.Holder>() {

    class Holder(val label: TextView) : RecyclerView.ViewHolder(label)

    /**
     * The cast is unchecked: a list of another type fails only where an element is used as a
     * Profile.
     */
    @Suppress("UNCHECKED_CAST")
    private fun profiles() = activity.profiles.value as List<Profile>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false) as TextView)

    override fun getItemCount() = profiles().size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val p = profiles()[position]
        val current = p == Settings.currentProfile(activity)
        holder.label.text = (if (current) "✓ " else "") + activity.getString(p.label)
        // The selected state follows the check mark.
        holder.label.isSelected = current
        holder.label.setOnClickListener { pick(p) }
    }

    /**
     * Only variant 1 reacts. The profile is saved before the rows are redrawn, so each rebind sees
     * the new current profile.
     */
    private fun pick(p: Profile) {
        when (variant) {
            1 -> {
                Settings.setCurrentProfile(activity, p)
                notifyDataSetChanged()
                activity.updateDisplay(p)
            }
        }
    }
}
