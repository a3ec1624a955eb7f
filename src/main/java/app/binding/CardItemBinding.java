/*
 * Binds a card list item layout, rooted at a LinearLayout, to typed fields through the static bind
 * method. Lookups run in a fixed order, and the first missing child ID aborts binding with a
 * NullPointerException that names it. Otherwise the private constructor receives every view, none
 * of them null. getRoot hands back the same root View that was passed to bind.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class CardItemBinding {
    private final LinearLayout rootView;

    public final LinearLayout cardBodyView;

    /**
     * Same object as the one getRoot returns, obtained in bind by casting the root rather than by
     * an ID search.
     */
    public final LinearLayout holder;

    public final TextView expireView;

    public final TextView isDefaultView;

    public final TextView isDisabled;

    public final TextView numberView;

    public final RadioButton radioBtn;

    private CardItemBinding(LinearLayout rootView, LinearLayout cardBodyView, LinearLayout holder,
            TextView expireView, TextView isDefaultView, TextView isDisabled, TextView numberView,
            RadioButton radioBtn) {
        this.rootView = rootView;
        this.cardBodyView = cardBodyView;
        this.holder = holder;
        this.expireView = expireView;
        this.isDefaultView = isDefaultView;
        this.isDisabled = isDisabled;
        this.numberView = numberView;
        this.radioBtn = radioBtn;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * rootView must be a LinearLayout holding every child ID checked below. The cast for holder
     * comes after the card_body_view lookup, so a missing card_body_view is reported before a root
     * of the wrong type throws ClassCastException.
     */
    public static CardItemBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.card_body_view;
            LinearLayout cardBodyView = ViewBindings.findChildViewById(rootView, id);
            if (cardBodyView == null) {
                break missingId;
            }

            LinearLayout holder = (LinearLayout) rootView;

            id = R.id.expire_view;
            TextView expireView = ViewBindings.findChildViewById(rootView, id);
            if (expireView == null) {
                break missingId;
            }

            id = R.id.is_default_view;
            TextView isDefaultView = ViewBindings.findChildViewById(rootView, id);
            if (isDefaultView == null) {
                break missingId;
            }

            id = R.id.is_disabled;
            TextView isDisabled = ViewBindings.findChildViewById(rootView, id);
            if (isDisabled == null) {
                break missingId;
            }

            id = R.id.number_view;
            TextView numberView = ViewBindings.findChildViewById(rootView, id);
            if (numberView == null) {
                break missingId;
            }

            id = R.id.radio_btn;
            RadioButton radioBtn = ViewBindings.findChildViewById(rootView, id);
            if (radioBtn == null) {
                break missingId;
            }

            return new CardItemBinding((LinearLayout) rootView, cardBodyView, holder, expireView,
                    isDefaultView, isDisabled, numberView, radioBtn);
        }
        // id still holds the last ID tried, which is the one whose lookup returned null, so the
        // message names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
