/*
 * Inflates or binds the side info card layout, rooted at a LinearLayout, and exposes its image,
 * text views and info container as typed fields. The inflate overloads build the view tree from
 * R.layout.side_info_card and then hand it to bind. bind resolves each child ID in order and
 * throws a NullPointerException naming the first one missing. getRoot returns the same root View
 * that bind received.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class SideInfoCardBinding {
    private final LinearLayout rootView;

    /**
     * The root itself, cast rather than looked up, so container and getRoot() return the same
     * object.
     */
    public final LinearLayout container;

    public final TextView extraText;

    public final LinearLayout info;

    public final ImageView mainImage;

    public final TextView primaryText;

    public final TextView secondaryText;

    private SideInfoCardBinding(LinearLayout rootView, LinearLayout container, TextView extraText,
            LinearLayout info, ImageView mainImage, TextView primaryText, TextView secondaryText) {
        this.rootView = rootView;
        this.container = container;
        this.extraText = extraText;
        this.info = info;
        this.mainImage = mainImage;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and no attach, so the inflated root gets no layout params from a parent and
     * is left detached.
     */
    public static SideInfoCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SideInfoCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflated with attachToRoot false, so the inflated root, not the parent, is
        // returned and handed to bind. A non-null parent still supplies layout params.
        View root = inflater.inflate(R.layout.side_info_card, parent, false);
        // Attaching is done here by hand. When attachToParent is true, parent must not be null, or
        // addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SideInfoCardBinding bind(View rootView) {
        int id;
        missingId: {
            // First step, before any lookup, so a root that is not a LinearLayout fails with
            // ClassCastException before any missing child is checked.
            LinearLayout container = (LinearLayout) rootView;

            id = R.id.extra_text;
            TextView extraText = ViewBindings.findChildViewById(rootView, id);
            if (extraText == null) {
                break missingId;
            }

            id = R.id.info;
            LinearLayout info = ViewBindings.findChildViewById(rootView, id);
            if (info == null) {
                break missingId;
            }

            id = R.id.main_image;
            ImageView mainImage = ViewBindings.findChildViewById(rootView, id);
            if (mainImage == null) {
                break missingId;
            }

            id = R.id.primary_text;
            TextView primaryText = ViewBindings.findChildViewById(rootView, id);
            if (primaryText == null) {
                break missingId;
            }

            id = R.id.secondary_text;
            TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
            if (secondaryText == null) {
                break missingId;
            }

            return new SideInfoCardBinding((LinearLayout) rootView, container, extraText, info,
                    mainImage, primaryText, secondaryText);
        }
        // id holds the ID whose lookup returned null, since each assignment precedes its lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
