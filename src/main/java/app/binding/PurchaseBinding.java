/*
 * Binds the purchase screen layout, rooted at a FrameLayout, to typed fields for balance and user
 * info, period and card lists, promo code controls and action buttons. The static bind method
 * resolves child IDs one at a time in a fixed order with ViewBindings.findChildViewById. It builds
 * an instance through the private constructor only when every lookup succeeds. The first ID that
 * comes back null ends binding with a NullPointerException carrying that ID's resource name. The
 * root is held privately and also exposed as the public frame field.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class PurchaseBinding {
    private final FrameLayout rootView;

    public final Button addCard;

    public final TextView balance;

    public final Button buyBtn;

    public final Button cancelBtn;

    public final LinearLayout cardsContainer;

    /**
     * bind only finds this RecyclerView; no adapter or layout manager is assigned to it in this
     * class.
     */
    public final RecyclerView cardsView;

    public final LinearLayout cardsViewHolder;

    /**
     * The root itself under another name, obtained by cast rather than by ID search.
     */
    public final FrameLayout frame;

    public final TextView debitInfo;

    public final TextView description;

    public final TextView name;

    /**
     * Like cardsView, this list is located here but given no adapter or layout manager.
     */
    public final RecyclerView periods;

    public final ImageView profileImage;

    public final ProgressBar progressBar;

    public final TextView promoNote;

    public final Button promocodeBtn;

    public final TextView promocodeInfoView;

    public final Button promocodeRemoveBtn;

    public final LinearLayout promocodeView;

    public final TextView resultSummView;

    public final TextView userId;

    /**
     * Private, so instances come only from bind, which passes the root twice: as rootView and as
     * frame.
     */
    private PurchaseBinding(FrameLayout rootView, Button addCard, TextView balance, Button buyBtn,
            Button cancelBtn, LinearLayout cardsContainer, RecyclerView cardsView,
            LinearLayout cardsViewHolder, FrameLayout frame, TextView debitInfo,
            TextView description, TextView name, RecyclerView periods, ImageView profileImage,
            ProgressBar progressBar, TextView promoNote, Button promocodeBtn,
            TextView promocodeInfoView, Button promocodeRemoveBtn, LinearLayout promocodeView,
            TextView resultSummView, TextView userId) {
        this.rootView = rootView;
        this.addCard = addCard;
        this.balance = balance;
        this.buyBtn = buyBtn;
        this.cancelBtn = cancelBtn;
        this.cardsContainer = cardsContainer;
        this.cardsView = cardsView;
        this.cardsViewHolder = cardsViewHolder;
        this.frame = frame;
        this.debitInfo = debitInfo;
        this.description = description;
        this.name = name;
        this.periods = periods;
        this.profileImage = profileImage;
        this.progressBar = progressBar;
        this.promoNote = promoNote;
        this.promocodeBtn = promocodeBtn;
        this.promocodeInfoView = promocodeInfoView;
        this.promocodeRemoveBtn = promocodeRemoveBtn;
        this.promocodeView = promocodeView;
        this.resultSummView = resultSummView;
        this.userId = userId;
    }

    /**
     * rootView must be the inflated root of this layout and a ViewGroup. findChildViewById
     * searches only descendants, so with a plain View the first lookup, add_card, returns null and
     * that ID is reported.
     */
    public static PurchaseBinding bind(View rootView) {
        int id;
        // Label for the error exit: each break jumps past the return to the lines that report id,
        // which was set just before the failing lookup.
        missingId: {
            id = R.id.add_card;
            Button addCard = ViewBindings.findChildViewById(rootView, id);
            if (addCard == null) {
                break missingId;
            }

            id = R.id.balance;
            TextView balance = ViewBindings.findChildViewById(rootView, id);
            if (balance == null) {
                break missingId;
            }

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

            id = R.id.cards_container;
            LinearLayout cardsContainer = ViewBindings.findChildViewById(rootView, id);
            if (cardsContainer == null) {
                break missingId;
            }

            id = R.id.cards_view;
            RecyclerView cardsView = ViewBindings.findChildViewById(rootView, id);
            if (cardsView == null) {
                break missingId;
            }

            id = R.id.cards_view_holder;
            LinearLayout cardsViewHolder = ViewBindings.findChildViewById(rootView, id);
            if (cardsViewHolder == null) {
                break missingId;
            }

            // The cast runs after the seven lookups from add_card to cards_view_holder. A missing
            // view among those is therefore reported before a root that is not a FrameLayout
            // throws ClassCastException.
            FrameLayout frame = (FrameLayout) rootView;

            id = R.id.debit_info;
            TextView debitInfo = ViewBindings.findChildViewById(rootView, id);
            if (debitInfo == null) {
                break missingId;
            }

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

            id = R.id.promocode_btn;
            Button promocodeBtn = ViewBindings.findChildViewById(rootView, id);
            if (promocodeBtn == null) {
                break missingId;
            }

            id = R.id.promocode_info_view;
            TextView promocodeInfoView = ViewBindings.findChildViewById(rootView, id);
            if (promocodeInfoView == null) {
                break missingId;
            }

            id = R.id.promocode_remove_btn;
            Button promocodeRemoveBtn = ViewBindings.findChildViewById(rootView, id);
            if (promocodeRemoveBtn == null) {
                break missingId;
            }

            id = R.id.promocode_view;
            LinearLayout promocodeView = ViewBindings.findChildViewById(rootView, id);
            if (promocodeView == null) {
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

            // Reached only when no lookup returned null, so every field of the new instance is
            // non-null.
            return new PurchaseBinding((FrameLayout) rootView, addCard, balance, buyBtn, cancelBtn,
                    cardsContainer, cardsView, cardsViewHolder, frame, debitInfo, description, name,
                    periods, profileImage, progressBar, promoNote, promocodeBtn, promocodeInfoView,
                    promocodeRemoveBtn, promocodeView, resultSummView, userId);
        }
        // getResourceName renders id as package:id/entry, for example package:id/promo_note when
        // promo_note is absent. It throws Resources.NotFoundException if the ID is unknown to
        // these resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
