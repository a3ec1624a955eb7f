/*
 * Binds an already-inflated cancel-reason layout, whose root is a FrameLayout, to typed fields so
 * callers reach its views without repeated lookups. The static bind method walks the expected
 * child IDs in a fixed order, resolving each with ViewBindings.findChildViewById. Only when all of
 * them are found does it pass them to the private constructor. The first ID that resolves to null
 * stops the walk and is reported by resource name in a NullPointerException. Every field is final
 * and assigned once in the constructor.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class CancelReasonBinding {
    /**
     * The inflated root, held privately; the public frame field refers to this same object,
     * because bind passes the one View for both.
     */
    private final FrameLayout rootView;

    public final LinearLayout alternativeIssueHolder;

    public final RadioButton alternativeRadioBtn;

    public final Button cancelBtn;

    /**
     * Alias of the root view rather than a separate child: bind obtains it by casting the root,
     * since findChildViewById searches only below the root and would never match the root's own
     * ID.
     */
    public final FrameLayout frame;

    public final LinearLayout costIssueHolder;

    public final RadioButton costRadioBtn;

    public final LinearLayout declineHolder;

    public final RadioButton declineRadioBtn;

    public final TextView description;

    public final TextView name;

    public final LinearLayout otherIssueHolder;

    public final RadioButton otherRadioBtn;

    public final EditText otherReasonText;

    public final ProgressBar progressBar;

    public final EditText technicalIssue;

    public final LinearLayout technicalIssueHolder;

    public final RadioButton technicalRadioBtn;

    public final LinearLayout useIssueHolder;

    public final RadioButton useRadioBtn;

    public final TextView useServiceDesc;

    /**
     * Private, so instances come only from bind, which has already checked that every looked-up
     * child argument is non-null.
     */
    private CancelReasonBinding(FrameLayout rootView, LinearLayout alternativeIssueHolder,
            RadioButton alternativeRadioBtn, Button cancelBtn, FrameLayout frame,
            LinearLayout costIssueHolder, RadioButton costRadioBtn, LinearLayout declineHolder,
            RadioButton declineRadioBtn, TextView description, TextView name,
            LinearLayout otherIssueHolder, RadioButton otherRadioBtn, EditText otherReasonText,
            ProgressBar progressBar, EditText technicalIssue, LinearLayout technicalIssueHolder,
            RadioButton technicalRadioBtn, LinearLayout useIssueHolder, RadioButton useRadioBtn,
            TextView useServiceDesc) {
        this.rootView = rootView;
        this.alternativeIssueHolder = alternativeIssueHolder;
        this.alternativeRadioBtn = alternativeRadioBtn;
        this.cancelBtn = cancelBtn;
        this.frame = frame;
        this.costIssueHolder = costIssueHolder;
        this.costRadioBtn = costRadioBtn;
        this.declineHolder = declineHolder;
        this.declineRadioBtn = declineRadioBtn;
        this.description = description;
        this.name = name;
        this.otherIssueHolder = otherIssueHolder;
        this.otherRadioBtn = otherRadioBtn;
        this.otherReasonText = otherReasonText;
        this.progressBar = progressBar;
        this.technicalIssue = technicalIssue;
        this.technicalIssueHolder = technicalIssueHolder;
        this.technicalRadioBtn = technicalRadioBtn;
        this.useIssueHolder = useIssueHolder;
        this.useRadioBtn = useRadioBtn;
        this.useServiceDesc = useServiceDesc;
    }

    /**
     * rootView must be the root of this layout and a ViewGroup, because findChildViewById searches
     * only its children's subtrees; with a plain View the first lookup returns null and
     * alternative_issue_holder is reported. Each found view is cast to its field type by the
     * generic return, so a view of another class under the same ID throws ClassCastException.
     */
    public static CancelReasonBinding bind(View rootView) {
        // Holds the ID about to be looked up. It is assigned before each lookup so that, after a
        // break, it names exactly the view that was missing.
        int id;
        // Labeled block used as a forward jump: any break skips the return and lands on the error
        // path after the block. Checks run in source order, so if both cancel_btn and name are
        // absent, only cancel_btn is reported.
        missingId: {
            id = R.id.alternative_issue_holder;
            LinearLayout alternativeIssueHolder = ViewBindings.findChildViewById(rootView, id);
            if (alternativeIssueHolder == null) {
                break missingId;
            }

            id = R.id.alternative_radio_btn;
            RadioButton alternativeRadioBtn = ViewBindings.findChildViewById(rootView, id);
            if (alternativeRadioBtn == null) {
                break missingId;
            }

            id = R.id.cancel_btn;
            Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
            if (cancelBtn == null) {
                break missingId;
            }

            // Taken from the root by cast with no null check. It runs after the first three
            // lookups, so a missing view among those is reported before a root that is not a
            // FrameLayout could throw ClassCastException.
            FrameLayout frame = (FrameLayout) rootView;

            id = R.id.cost_issue_holder;
            LinearLayout costIssueHolder = ViewBindings.findChildViewById(rootView, id);
            if (costIssueHolder == null) {
                break missingId;
            }

            id = R.id.cost_radio_btn;
            RadioButton costRadioBtn = ViewBindings.findChildViewById(rootView, id);
            if (costRadioBtn == null) {
                break missingId;
            }

            id = R.id.decline_holder;
            LinearLayout declineHolder = ViewBindings.findChildViewById(rootView, id);
            if (declineHolder == null) {
                break missingId;
            }

            id = R.id.decline_radio_btn;
            RadioButton declineRadioBtn = ViewBindings.findChildViewById(rootView, id);
            if (declineRadioBtn == null) {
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

            id = R.id.other_issue_holder;
            LinearLayout otherIssueHolder = ViewBindings.findChildViewById(rootView, id);
            if (otherIssueHolder == null) {
                break missingId;
            }

            id = R.id.other_radio_btn;
            RadioButton otherRadioBtn = ViewBindings.findChildViewById(rootView, id);
            if (otherRadioBtn == null) {
                break missingId;
            }

            id = R.id.other_reason_text;
            EditText otherReasonText = ViewBindings.findChildViewById(rootView, id);
            if (otherReasonText == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.technical_issue;
            EditText technicalIssue = ViewBindings.findChildViewById(rootView, id);
            if (technicalIssue == null) {
                break missingId;
            }

            id = R.id.technical_issue_holder;
            LinearLayout technicalIssueHolder = ViewBindings.findChildViewById(rootView, id);
            if (technicalIssueHolder == null) {
                break missingId;
            }

            id = R.id.technical_radio_btn;
            RadioButton technicalRadioBtn = ViewBindings.findChildViewById(rootView, id);
            if (technicalRadioBtn == null) {
                break missingId;
            }

            id = R.id.use_issue_holder;
            LinearLayout useIssueHolder = ViewBindings.findChildViewById(rootView, id);
            if (useIssueHolder == null) {
                break missingId;
            }

            id = R.id.use_radio_btn;
            RadioButton useRadioBtn = ViewBindings.findChildViewById(rootView, id);
            if (useRadioBtn == null) {
                break missingId;
            }

            id = R.id.use_service_desc;
            TextView useServiceDesc = ViewBindings.findChildViewById(rootView, id);
            if (useServiceDesc == null) {
                break missingId;
            }

            // Reached only when no child lookup returned null, so every field of the new instance
            // is non-null. rootView is cast again here for the private field and is the same
            // object as frame.
            return new CancelReasonBinding((FrameLayout) rootView, alternativeIssueHolder,
                    alternativeRadioBtn, cancelBtn, frame, costIssueHolder, costRadioBtn,
                    declineHolder, declineRadioBtn, description, name, otherIssueHolder,
                    otherRadioBtn, otherReasonText, progressBar, technicalIssue,
                    technicalIssueHolder, technicalRadioBtn, useIssueHolder, useRadioBtn,
                    useServiceDesc);
        }
        // getResourceName turns the integer ID into its full name, in the form
        // package:id/cancel_btn, so the error identifies the view by name rather than by number.
        // It throws Resources.NotFoundException if the ID is unknown to these resources.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException, so bind never returns a partly
        // filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
