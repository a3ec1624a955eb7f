package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds the waiting screen (waiting_sub_fragment): a LinearLayout root with the countdown text.
 */
public final class PreloaderBinding {
    private final LinearLayout rootView;

    public final TextView time;

    private PreloaderBinding(LinearLayout rootView, TextView time) {
        this.rootView = rootView;
        this.time = time;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static PreloaderBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }

            return new PreloaderBinding((LinearLayout) rootView, time);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
