/*
 * Binds the OTP screen layout, rooted at a FrameLayout, to typed fields, including a custom
 * OtpView found under the code ID. bind resolves each child ID in turn and returns an instance
 * only when all of them are present. The first missing one ends binding with a
 * NullPointerException carrying its resource name. The root is kept privately and also published
 * as frame.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;
import uz.allplay.apptv.util.OtpView;

public final class OtpBinding {
    private final FrameLayout rootView;

    public final ImageView backgroundImage;

    /**
     * Typed as OtpView; if the view under this ID belongs to another class, the generic lookup's
     * cast in bind throws ClassCastException.
     */
    public final OtpView code;

    /**
     * The root itself, cast in bind rather than found by ID.
     */
    public final FrameLayout frame;

    public final TextView description;

    public final Button install;

    public final TextView name;

    public final ProgressBar progressBar;

    private OtpBinding(FrameLayout rootView, ImageView backgroundImage, OtpView code,
            FrameLayout frame, TextView description, Button install, TextView name,
            ProgressBar progressBar) {
        this.rootView = rootView;
        this.backgroundImage = backgroundImage;
        this.code = code;
        this.frame = frame;
        this.description = description;
        this.install = install;
        this.name = name;
        this.progressBar = progressBar;
    }

    public static OtpBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.backgroundImage;
            ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
            if (backgroundImage == null) {
                break missingId;
            }

            id = R.id.code;
            OtpView code = ViewBindings.findChildViewById(rootView, id);
            if (code == null) {
                break missingId;
            }

            // The root cast comes after the backgroundImage and code lookups, so their absence is
            // reported before a root that is not a FrameLayout fails the cast.
            FrameLayout frame = (FrameLayout) rootView;

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.install;
            Button install = ViewBindings.findChildViewById(rootView, id);
            if (install == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            return new OtpBinding((FrameLayout) rootView, backgroundImage, code, frame, description,
                    install, name, progressBar);
        }
        // id was set just before the lookup that failed, so it names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
