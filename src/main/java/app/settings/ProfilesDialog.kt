/*
 * Shows a dialog listing the user's profiles from the API, plus a trailing tile for creating a new
 * one. onViewCreated reads the launch arguments and the stored "show_profile" preference, wires
 * the checkbox and edit toggle, then loads the list. The list loads again whenever a
 * ReloadProfilesEvent arrives. The shared editing flag switches taps between opening
 * ManageProfileDialogFragment and applying a profile. Applying a profile posts it to the API,
 * saves the checkbox choice and dismisses; destroying the view posts a RefreshEvent. All
 * subscriptions go into disposables from DisposableFragment.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.ProfileItemBinding
import app.binding.ProfilesDialogBinding
import app.fragments.DisposableFragment
import settings.ManageProfileDialogFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RefreshEvent as ProfilesDialogEvent
import uz.allplay.apptv.util.ReloadProfilesEvent
import uz.allplay.base.api.model.Profile
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class ProfilesDialog : DisposableFragment() {
    private var _binding: ProfilesDialogBinding? = null

    /**
     * Throws if read while _binding is null, so use it only between onViewCreated and onDestroy.
     */
    private val binding get() = _binding!!
    private var editing = false
    private var currentProfile: Profile? = null
    /**
     * Starts from the stored preference in onViewCreated and is written back only after a profile
     * is applied successfully.
     */
    private var showProfile = false
    private val profileColors = listOf(
        R.color.profile_1,
        R.color.profile_2,
        R.color.profile_3,
        R.color.profile_4,
        R.color.profile_5,
        R.color.profile_6,
        R.color.profile_7,
        R.color.profile_8,
        R.color.profile_9,
        R.color.profile_10,
        R.color.profile_11,
        R.color.profile_12,
        R.color.profile_13,
        R.color.profile_14,
        R.color.profile_15,
        R.color.profile_16
    );

    override fun getTheme(): Int {
        return R.style.AppProfileDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profiles_dialog, container, false)
    }

    override fun onDestroy() {
        _binding = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Fires on every view teardown, whether or not a profile was applied.
        EventBus.post(ProfilesDialogEvent())
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = ProfilesDialogBinding.bind(view)
        val showAgain = this.arguments?.getBoolean("show_again") ?: false
        // From API 33 the typed getSerializable is used; older versions use a safe cast, so a
        // missing or mismatched value gives null.
        this.currentProfile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.arguments?.getSerializable("profile", Profile::class.java)
        } else {
            this.arguments?.getSerializable("profile") as? Profile
        }
        showProfile = AppContainer.instance.sharedPreferences.getBoolean("show_profile", true)
        // The checkbox is hidden unless the caller passed showAgain true, so showProfile then
        // keeps its stored value.
        binding.showAgain.visibility = if (showAgain) View.VISIBLE else View.GONE
        // A checked box means the dialog should not be shown again
        binding.showAgain.setOnCheckedChangeListener { _, isChecked ->
            showProfile = !isChecked
        }
        binding.edit.setOnClickListener {
            editing = !editing
            binding.edit.text = if (editing) getString(R.string.finish_profile_editing) else getString(R.string.manage_profiles)
            // Rebinds every item, including the add tile, because itemCount comes from the
            // adapter, so edit icons follow the new mode.
            binding.profiles.adapter?.notifyItemRangeChanged(0, binding.profiles.adapter?.itemCount ?: 0)
        }
        loadProfiles()
        val sub = EventBus.observe(ReloadProfilesEvent::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            loadProfiles()
        }
        sub.addTo(disposables)
    }

    private fun loadProfiles() {
        // Each successful load replaces the whole adapter. A response with null data leaves the
        // current list in place. Errors are only printed.
        val sub = AppContainer.apiService.getProfiles().observeOn(AndroidSchedulers.mainThread()).subscribe({
            val profiles = it.data ?: return@subscribe
            binding.profiles.adapter = ProfileAdapter(profiles)
            binding.profiles.requestFocus()
        }, {
            it.printStackTrace()
        })
        sub.addTo(disposables)
    }

    /**
     * Holds profiles.size + 1 items; the position equal to profiles.size is the create tile.
     */
    inner class ProfileAdapter(private val profiles: ArrayList<Profile>) : RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>() {
        inner class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val binding: ProfileItemBinding = ProfileItemBinding.bind(itemView)
            init {
                binding.root.setOnClickListener {
                    // With 3 profiles, position 3 is the create tile and opens an empty manage
                    // dialog. Positions 0 to 2 open that profile's manage dialog in editing mode,
                    // or apply it otherwise.
                    if (bindingAdapterPosition == profiles.size) {
                        ManageProfileDialogFragment.getInstance().show(requireActivity().supportFragmentManager, "create_profile_bottom_dialog_fragment")
                    } else {
                        val profile = profiles[bindingAdapterPosition]
                        if (editing) {
                            ManageProfileDialogFragment.getInstance(profile).show(requireActivity().supportFragmentManager, "create_profile_bottom_dialog_fragment")
                        } else {
                            applyProfile(profile)
                        }
                    }
                }
                binding.root.setOnFocusChangeListener { _, hasFocus ->
                    binding.focusedProfile.visibility = if (hasFocus) View.VISIBLE else View.GONE
                }
            }

            fun bind(profile: Profile) {
                binding.editIcon.visibility = if (editing) View.VISIBLE else View.GONE
                // Colours cycle by position, so position 17 uses index 1, profile_2.
                binding.posterBox.setCardBackgroundColor(ContextCompat.getColor(binding.root.context, profileColors[bindingAdapterPosition % 16]))
                binding.poster.setImageResource(R.drawable.ic_person_white_16dp)
                // Marks the profile whose id matches the one passed in the arguments.
                binding.defaultProfile.visibility = if (currentProfile != null && currentProfile?.id == profile.id) View.VISIBLE else View.GONE
                binding.nameView.text = profile.name
                val min = profile.minAge
                val max = profile.maxAge
                // Branches are checked in order. min 12 with no max gives "12+". min 0 and max 6
                // gives "6" plus the or_younger text, even when max is 0. Equal bounds 16 and 16
                // give the only text with "16+". min 7 and max 12 give "7-12". Any other mix, such
                // as a null min, gives an empty label.
                binding.age.text = if (min != null && max == null) {
                    "$min+"
                } else if (max != null && min == 0) {
                    "$max ${getString(R.string.or_younger)}"
                } else if (min != null && max != null) {
                    if (min == max) {
                        "${getString(R.string.only)} $max+"
                    } else {
                        "$min-$max"
                    }
                } else {
                    ""
                }
                // A null or empty label hides the age view.
                binding.age.visibility = if (binding.age.text?.isEmpty() != false) View.GONE else View.VISIBLE
            }

            /**
             * Resets the poster, colour, name, age and badge because a recycled holder may still
             * show a profile's values.
             */
            fun bindAddButton() {
                binding.poster.setImageResource(R.drawable.baseline_add_24)
                binding.posterBox.setCardBackgroundColor(ContextCompat.getColor(binding.root.context, R.color.color_add_profile))
                binding.nameView.text = "Создать"
                binding.age.text = ""
                binding.defaultProfile.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.profile_item, parent, false)
            return ProfileViewHolder(view)
        }

        override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
            if (position == profiles.size) {
                holder.bindAddButton()
            } else {
                holder.bind(profiles[position])
            }
        }

        // The last item is the "create profile" button
        override fun getItemCount(): Int {
            // One more than the profile count, so an empty list still shows the create tile.
            return profiles.size + 1
        }
    }

    private fun applyProfile(profile: Profile) {
        // On success the checkbox choice is saved and the dialog closes. On failure the error is
        // printed and the dialog stays open.
        val sub = AppContainer.apiService.postSetDeviceProfile(profile.id).observeOn(AndroidSchedulers.mainThread()).subscribe({
            val editor = AppContainer.instance.sharedPreferences.edit()
            editor.putBoolean("show_profile", showProfile);
            editor.apply()
            dismiss()
        }, {
            it.printStackTrace()
        })
        sub.addTo(disposables)
    }

    companion object {
        /**
         * The arguments are read back in onViewCreated. A null profile leaves no item marked as
         * current.
         */
        fun newInstance(profile: Profile?, showAgain: Boolean): ProfilesDialog {
            val fragment = ProfilesDialog()
            val args = Bundle()
            args.putSerializable("profile", profile)
            args.putBoolean("show_again", showAgain)
            fragment.arguments = args
            return fragment
        }
    }
}
