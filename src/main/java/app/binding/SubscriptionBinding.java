/*
 * Binds the subscription screen layout, rooted at a FrameLayout, to typed fields for its buy and
 * cancel buttons, name and description, periods list, profile image, progress bar, and the promo
 * note, result sum and user id texts. bind looks up each child ID in a fixed order and constructs
 * the binding only after all of them succeed. The first ID that returns null is turned into its
 * resource name and thrown in a NullPointerException. The root is kept privately and also
 * published as frame.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class SubscriptionBinding {
    private final FrameLayout rootView;

    public final Button buyBtn;

    public final Button cancelBtn;

    /**
     * Refers to the root View itself. bind casts the root rather than searching for it, since
     * findChildViewById looks only below the root.
     */
    public final FrameLayout frame;

    public final TextView description;

    public final TextView name;

    /**
     * bind finds this list but assigns no adapter or layout manager to it.
     */
    public final RecyclerView periods;

    public final ImageView profileImage;

    public final ProgressBar progressBar;

    public final TextView promoNote;

    public final TextView resultSummView;

    public final TextView userId;

    /**
     * Private, so instances come only from bind, after every child lookup has returned non-null.
     */
    private SubscriptionBinding(FrameLayout rootView, Button buyBtn, Button cancelBtn,
            FrameLayout frame, TextView description, TextView name, RecyclerView periods,
            ImageView profileImage, ProgressBar progressBar, TextView promoNote,
            TextView resultSummView, TextView userId) {
        this.rootView = rootView;
        this.buyBtn = buyBtn;
        this.cancelBtn = cancelBtn;
        this.frame = frame;
        this.description = description;
        this.name = name;
        this.periods = periods;
        this.profileImage = profileImage;
        this.progressBar = progressBar;
        this.promoNote = promoNote;
        this.resultSummView = resultSummView;
        this.userId = userId;
    }

    /**
     * Expects the inflated root of this layout. Lookups stop at the first null, so if, for
     * example, both buy_btn and name are absent, only buy_btn is reported.
     */
    public static SubscriptionBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.buy_btn;
            Button buyBtn = ViewBindings.findChildViewById(rootView, id);
            if (buyBtn == null) {
                break missingId;
            }

            id = R.id.cancel_btn;
            Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
            if (cancelBtn == null) {
                break missingId;
            }

            // Cast after the buy_btn and cancel_btn lookups, so their absence is reported before a
            // root that is not a FrameLayout throws ClassCastException.
            FrameLayout frame = (FrameLayout) rootView;

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.periods;
            RecyclerView periods = ViewBindings.findChildViewById(rootView, id);
            if (periods == null) {
                break missingId;
            }

            id = R.id.profileImage;
            ImageView profileImage = ViewBindings.findChildViewById(rootView, id);
            if (profileImage == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.promo_note;
            TextView promoNote = ViewBindings.findChildViewById(rootView, id);
            if (promoNote == null) {
                break missingId;
            }

            id = R.id.result_summ_view;
            TextView resultSummView = ViewBindings.findChildViewById(rootView, id);
            if (resultSummView == null) {
                break missingId;
            }

            id = R.id.user_id;
            TextView userId = ViewBindings.findChildViewById(rootView, id);
            if (userId == null) {
                break missingId;
            }

            // rootView is cast a second time here for the private field and is the same object as
            // frame.
            return new SubscriptionBinding((FrameLayout) rootView, buyBtn, cancelBtn, frame,
                    description, name, periods, profileImage, progressBar, promoNote,
                    resultSummView, userId);
        }
        // Converts the integer held in id into its package:id/entry name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
