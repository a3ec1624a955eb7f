/*
 * Shows a dialog form to create a profile or, when given one, to edit or delete it, with a name
 * field and a row of age tiles that select a minimum-to-maximum age range. Tile clicks go through
 * updateAgeRange, which edits the shared minAge and maxAge. isAgeSelected then reads those two
 * values to tint every tile. Submit chooses create or edit, depending on whether a profile arrived
 * in the arguments, and sends the name and bounds to the API. Success callbacks post a reload
 * event and dismiss, while failures re-enable the form.
 */
package settings

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.children
import api.client.ApiError
import api.client.DataResponse
import app.binding.ProfileFormBinding
import com.jakewharton.rxbinding3.view.clicks
import app.fragments.DisposableFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.ReloadProfilesEvent
import uz.allplay.base.api.model.Profile
import uz.allplay.apptv.util.ReloadProfilesEvent as ProfilesChangedEvent

class ManageProfileDialogFragment : DisposableFragment() {

    private lateinit var binding: ProfileFormBinding

    /**
     * The first and last entries mark the open ends: updateAgeRange stores a bound equal to 0 or
     * 18 as null, and onSubmitClick fills a missing lower bound with the first entry.
     */
    private val ageSteps = listOf(0, 6, 12, 16, 18)
    /**
     * Both bounds null means no age limit, which isAgeSelected shows as every tile highlighted.
     */
    private var minAge: Int? = null
    private var maxAge: Int? = null

    /**
     * A single listener instance is shared by the five age tiles wired in onViewCreated.
     */
    private val ageClickListener by lazy {
        View.OnClickListener { onAgeClick(it) }
    }

    private fun onAgeClick(v: View) {
        // Each tile's tag must be a numeric String, or the cast or toInt throws. After the range
        // changes, every child is tested again, so all tiles are recoloured and not only the
        // clicked one.
        updateAgeRange((v.tag as String).toInt())

        binding.agesHolder.children.forEach { child ->
            val selected = isAgeSelected((child.tag as String).toInt())

            ContextCompat.getColorStateList(
                requireContext(),
                if (selected) R.color.accent else R.color.secondary_button_color
            ).let { color: ColorStateList? -> child.backgroundTintList = color }
        }
    }

    // A null bound means the range is open at that end (lowest or highest step).
    private fun updateAgeRange(newAge: Int) {
        // Working copies replace open bounds by the extreme steps, so "no limit" reads as 0..18
        // and is never treated as a single-age pick.
        var minAge: Int? = this.minAge ?: ageSteps[0]
        var maxAge: Int? = this.maxAge ?: ageSteps.last()

        // Trace from no limits: clicking 12 sees 0..18, which is not equal, so the else branch
        // picks 12..12. Clicking 6 then extends the min, giving 6..12. Clicking 16 falls to else
        // and resets to 16..16. Clicking 16 again clears both bounds.
        when {
            minAge == maxAge && newAge < minAge!! -> minAge = newAge
            minAge == maxAge && newAge > maxAge!! -> maxAge = newAge
            minAge == maxAge -> {
                minAge = null
                maxAge = null
            }
            else -> {
                minAge = newAge
                maxAge = newAge
            }
        }

        // Folding the extremes back to null keeps one form for open ends; picking 0 alone is
        // stored as min null, max 0.
        this@ManageProfileDialogFragment.minAge = if (minAge == ageSteps[0]) null else minAge
        this@ManageProfileDialogFragment.maxAge = if (maxAge == ageSteps.last()) null else maxAge
    }

    /**
     * Covers the four null combinations of the two bounds; with min null and max 0, only the 0
     * tile counts as selected.
     */
    private fun isAgeSelected(value: Int): Boolean {

        if (minAge == null && maxAge == null) {
            return true
        }

        if (minAge != null && maxAge == null) {
            return value >= minAge!!
        }

        if (minAge == null && maxAge != null) {
            return value <= maxAge!!
        }

        return value >= minAge!! && value <= maxAge!!
    }

    private fun saveNewProfile() {

        // Either the async callbacks or the else branch must undo the progress bar and disabled
        // button that onSubmitClick set before calling here.
        if (!binding.profileName.text.isNullOrEmpty()) {
            AppContainer.Instance.apiService
                .postProfileCreate(
                    binding.profileName.text.trim().toString(), minAge, maxAge
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCreateSuccess, this::onCreateError)
                .addTo(disposables)

        } else {
            // Restores the form so the user can correct the name and submit again.
            binding.progressBar.visibility = View.GONE
            binding.createBtn.isEnabled = true
            Toast.makeText(
                requireContext(),
                getString(R.string.profile_name_must_be_filled),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onCreateError(throwable: Throwable) {
        throwable.printStackTrace()
        // The button is re-enabled so the same request can be retried from the form.
        ApiError.showError(throwable, requireContext())
        binding.progressBar.visibility = View.GONE
        binding.createBtn.isEnabled = true
    }

    private fun onCreateSuccess(res: DataResponse<Profile>) {
        // The button is left disabled, since the dialog closes right after this.
        binding.progressBar.visibility = View.GONE
        // Subscribers of ReloadProfilesEvent on EventBus get the signal to refresh their profile
        // data.
        EventBus.post(ReloadProfilesEvent())
        Toast.makeText(
            requireContext(),
            getString(R.string.profile_successfully_created),
            Toast.LENGTH_SHORT
        ).show()
        dismiss()
    }

    private fun updateProfile(id: Int) {
        if (!binding.profileName.text.isNullOrEmpty()) {
            // Values may be null here, so min_age and max_age carry null for open bounds.
            val data: HashMap<String, Any?> = HashMap()
            data["name"] = binding.profileName.text.trim().toString()
            data["min_age"] = minAge
            data["max_age"] = maxAge

            AppContainer.apiService.postProfileEdit(id, data as HashMap<String, Any>)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUpdateSuccess, this::onUpdateError)
                .addTo(disposables)
        } else {
            binding.createBtn.isEnabled = true
            binding.progressBar.visibility = View.GONE
            Toast.makeText(
                requireContext(),
                getString(R.string.profile_name_must_be_filled),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun onUpdateSuccess(res: DataResponse<Profile>) {
        Toast.makeText(requireContext(), "Профиль успешно изменен", Toast.LENGTH_SHORT).show()
        binding.progressBar.visibility = View.GONE
        EventBus.post(ReloadProfilesEvent())
        dismiss()
    }

    private fun onUpdateError(error: Throwable) {
        error.printStackTrace()
        ApiError.showError(error, requireContext())
        binding.createBtn.isEnabled = true
        binding.progressBar.visibility = View.GONE
    }

    /**
     * The positive button runs the delete; the negative one only closes the alert and leaves this
     * dialog open.
     */
    private fun showDeleteConfirmation(profile: Profile, it: Any) {
        AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AppTrackDialog
            )
        )
            .setTitle(getString(R.string.delete_profile))
            .setMessage(getString(R.string.are_you_sure_delete_profile))
            .setPositiveButton(R.string.yes) { _, _ -> onDeleteConfirmed(profile, it) }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun onDeleteConfirmed(profile: Profile, it: Any) {
        // Delete never shows the progress bar or disables a button, so its error path has no UI
        // state to restore.
        AppContainer.Instance.apiService.postProfileDestroy(profile.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onDeleteSuccess, this::onDeleteError)
            .addTo(disposables)
    }

    private fun onDeleteSuccess(res: Any) {
        Toast.makeText(
            requireContext(),
            getString(R.string.profile_successfully_deleted),
            Toast.LENGTH_SHORT
        ).show()
        // ProfilesChangedEvent is an import alias of ReloadProfilesEvent, so this posts the same
        // event type as create and edit.
        EventBus.post(ProfilesChangedEvent())
        dismiss()
    }

    private fun onDeleteError(error: Throwable) {
        error.printStackTrace()
        ApiError.showError(error, requireContext())
    }

    private fun onSubmitClick(profile: Profile?, it: Any) {
        // With only an upper bound set, the lower bound is written as the first step, so the
        // request carries 0 instead of null. This value stays in minAge after submit, and
        // updateAgeRange treats it like null.
        if (maxAge != null && minAge == null) {
            minAge = ageSteps[0]
        }

        binding.progressBar.visibility = View.VISIBLE
        // A disabled view emits no clicks, so a second submit cannot start while a request or
        // validation is pending.
        binding.createBtn.isEnabled = false

        // A null profile means create mode; otherwise its id selects the profile to edit.
        if (profile == null) {
            saveNewProfile()
        } else updateProfile(profile.id)
    }

    override fun getTheme(): Int {
        return R.style.AppProfileDialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.create_profile_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = ProfileFormBinding.bind(view)

        // The API 33+ overload is typed. Older levels use the untyped call with a safe cast, so a
        // value of the wrong type yields null and create mode.
        val profile: Profile? = if (arguments != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getSerializable("profile", Profile::class.java)
            } else {
                requireArguments().getSerializable("profile") as? Profile
            }
        } else {
            null
        }

        if (profile != null) {
            binding.name.text = getString(R.string.edit_profile)
            binding.profileName.setText(profile.name)
            binding.deleteBtn.visibility = View.VISIBLE
            binding.createBtn.text = getString(R.string.edit)

            // Bounds are loaded as received, without folding; for these steps a bound of 0 or 18
            // behaves like null in both isAgeSelected and updateAgeRange.
            minAge = profile.minAge
            maxAge = profile.maxAge

            // Sets the initial tint so the tiles show the stored range before any click.
            binding.agesHolder.children.forEach { child ->
                val selected = isAgeSelected((child.tag as String).toInt())

                ContextCompat.getColorStateList(
                    requireContext(),
                    if (selected) R.color.accent else R.color.secondary_button_color
                ).let { color: ColorStateList? -> child.backgroundTintList = color }
            }

            // Delete is wired only in edit mode, because it needs the profile's id.
            binding.deleteBtn.clicks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showDeleteConfirmation(profile, it) }
                .addTo(disposables)
        }

        binding.age0.setOnClickListener(ageClickListener)
        binding.age6.setOnClickListener(ageClickListener)
        binding.age12.setOnClickListener(ageClickListener)
        binding.age16.setOnClickListener(ageClickListener)
        binding.age18.setOnClickListener(ageClickListener)

        // The submit handler captures this profile, so the mode stays fixed for the life of the
        // view.
        binding.createBtn.clicks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onSubmitClick(profile, it) }
            .addTo(disposables)
    }

    companion object Factory {
        fun getInstance(
            profile: Profile? = null,
        ): ManageProfileDialogFragment {
            val args = Bundle()
            // A null profile still writes the key; onViewCreated then reads null and opens in
            // create mode.
            args.putSerializable("profile", profile)
            val fragment = ManageProfileDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
