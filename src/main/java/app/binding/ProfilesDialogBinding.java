/*
 * Binds the profiles dialog layout, rooted at a LinearLayout, to its edit button, name text,
 * profiles RecyclerView and showAgain check box. bind checks these IDs in that order and
 * constructs the binding only when all of them resolve. Otherwise it throws a NullPointerException
 * naming the first missing ID.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class ProfilesDialogBinding {
    /**
     * Set from the View passed to bind, cast to LinearLayout only in the final return. A root of
     * another type therefore throws ClassCastException only after every child lookup has
     * succeeded.
     */
    private final LinearLayout rootView;

    public final Button edit;

    public final TextView name;

    public final RecyclerView profiles;

    public final CheckBox showAgain;

    private ProfilesDialogBinding(LinearLayout rootView, Button edit, TextView name,
            RecyclerView profiles, CheckBox showAgain) {
        this.rootView = rootView;
        this.edit = edit;
        this.name = name;
        this.profiles = profiles;
        this.showAgain = showAgain;
    }

    public static ProfilesDialogBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.edit;
            Button edit = ViewBindings.findChildViewById(rootView, id);
            if (edit == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.profiles;
            RecyclerView profiles = ViewBindings.findChildViewById(rootView, id);
            if (profiles == null) {
                break missingId;
            }

            id = R.id.show_again;
            CheckBox showAgain = ViewBindings.findChildViewById(rootView, id);
            if (showAgain == null) {
                break missingId;
            }

            return new ProfilesDialogBinding((LinearLayout) rootView, edit, name, profiles,
                    showAgain);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
