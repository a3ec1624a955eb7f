/*
 * Holds typed references to the views of a layout with card-number, month, year and code inputs,
 * several buttons, a save-card checkbox and a progress bar. The static bind method looks up each
 * required child of a given root by id, in a fixed order, and passes the results to the private
 * constructor. If a view is missing, the lookups stop and bind throws a NullPointerException
 * naming that id, so no partly filled instance is ever returned.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class AddCardBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button addCard;

  @NonNull
  public final LinearLayout buttonsHolder;

  /**
   * Bound to R.id.cancel_btn, so a layout change must keep that id rather than one matching this
   * field name.
   */
  @NonNull
  public final Button cancelButton;

  @NonNull
  public final EditText cardNumber;

  /**
   * Bound to R.id.code.
   */
  @NonNull
  public final EditText codeInput;

  @NonNull
  public final Button confirmCode;

  /**
   * Not a child lookup. This is the root view itself cast to FrameLayout, so it and rootView refer
   * to the same object.
   */
  @NonNull
  public final FrameLayout rootFrame;

  @NonNull
  public final TextView debitInfo;

  @NonNull
  public final LinearLayout enterCardHolder;

  @NonNull
  public final LinearLayout enterCodeView;

  @NonNull
  public final EditText month;

  /**
   * Bound to R.id.name.
   */
  @NonNull
  public final TextView nameView;

  @NonNull
  public final TextView phone;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Bound to R.id.resend.
   */
  @NonNull
  public final Button resendButton;

  @NonNull
  public final LinearLayout saveCard;

  @NonNull
  public final CheckBox saveCardCheckbox;

  @NonNull
  public final EditText year;

  /**
   * Only stores the references and checks nothing. bind calls it only after each lookup has
   * returned a non-null view.
   */
  private AddCardBinding(@NonNull FrameLayout rootView, @NonNull Button addCard,
      @NonNull LinearLayout buttonsHolder, @NonNull Button cancelButton,
      @NonNull EditText cardNumber, @NonNull EditText codeInput, @NonNull Button confirmCode,
      @NonNull FrameLayout rootFrame, @NonNull TextView debitInfo,
      @NonNull LinearLayout enterCardHolder, @NonNull LinearLayout enterCodeView,
      @NonNull EditText month, @NonNull TextView nameView, @NonNull TextView phone,
      @NonNull ProgressBar progressBar, @NonNull Button resendButton, @NonNull LinearLayout saveCard,
      @NonNull CheckBox saveCardCheckbox, @NonNull EditText year) {
    this.rootView = rootView;
    this.addCard = addCard;
    this.buttonsHolder = buttonsHolder;
    this.cancelButton = cancelButton;
    this.cardNumber = cardNumber;
    this.codeInput = codeInput;
    this.confirmCode = confirmCode;
    this.rootFrame = rootFrame;
    this.debitInfo = debitInfo;
    this.enterCardHolder = enterCardHolder;
    this.enterCodeView = enterCodeView;
    this.month = month;
    this.nameView = nameView;
    this.phone = phone;
    this.progressBar = progressBar;
    this.resendButton = resendButton;
    this.saveCard = saveCard;
    this.saveCardCheckbox = saveCardCheckbox;
    this.year = year;
  }

  /**
   * Resolves seventeen ids with ViewBindings.findChildViewById under rootView, in the order
   * written. Each result is narrowed to the type of its local variable, so a view of another class
   * under one of these ids fails with ClassCastException instead of being reported as missing.
   */
  @NonNull
  public static AddCardBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // Only one id is reported, even when several views are absent. For example, if add_card,
    // buttons_holder and cancel_btn are found but card_number is not, id equals R.id.card_number
    // when the block is left, and the ids after it are never looked up.
    missingId: {
      id = R.id.add_card;
      Button addCard = ViewBindings.findChildViewById(rootView, id);
      if (addCard == null) {
        break missingId;
      }

      id = R.id.buttons_holder;
      LinearLayout buttonsHolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonsHolder == null) {
        break missingId;
      }

      id = R.id.cancel_btn;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.card_number;
      EditText cardNumber = ViewBindings.findChildViewById(rootView, id);
      if (cardNumber == null) {
        break missingId;
      }

      id = R.id.code;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.confirm_code;
      Button confirmCode = ViewBindings.findChildViewById(rootView, id);
      if (confirmCode == null) {
        break missingId;
      }

      // This cast sits between the confirm_code and debit_info checks. A root that is not a
      // FrameLayout therefore throws ClassCastException here, after six lookups succeed and before
      // the remaining eleven run.
      FrameLayout rootFrame = (FrameLayout) rootView;

      id = R.id.debit_info;
      TextView debitInfo = ViewBindings.findChildViewById(rootView, id);
      if (debitInfo == null) {
        break missingId;
      }

      id = R.id.enter_card_holder;
      LinearLayout enterCardHolder = ViewBindings.findChildViewById(rootView, id);
      if (enterCardHolder == null) {
        break missingId;
      }

      id = R.id.enter_code_view;
      LinearLayout enterCodeView = ViewBindings.findChildViewById(rootView, id);
      if (enterCodeView == null) {
        break missingId;
      }

      id = R.id.month;
      EditText month = ViewBindings.findChildViewById(rootView, id);
      if (month == null) {
        break missingId;
      }

      id = R.id.name;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.phone;
      TextView phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.resend;
      Button resendButton = ViewBindings.findChildViewById(rootView, id);
      if (resendButton == null) {
        break missingId;
      }

      id = R.id.save_card;
      LinearLayout saveCard = ViewBindings.findChildViewById(rootView, id);
      if (saveCard == null) {
        break missingId;
      }

      id = R.id.save_card_checkbox;
      CheckBox saveCardCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (saveCardCheckbox == null) {
        break missingId;
      }

      id = R.id.year;
      EditText year = ViewBindings.findChildViewById(rootView, id);
      if (year == null) {
        break missingId;
      }

      // rootView is cast again for the private field; it is the same object as rootFrame.
      return new AddCardBinding((FrameLayout) rootView, addCard, buttonsHolder, cancelButton,
          cardNumber, codeInput, confirmCode, rootFrame, debitInfo, enterCardHolder, enterCodeView,
          month, nameView, phone, progressBar, resendButton, saveCard, saveCardCheckbox, year);
    }
    // getResourceName turns the numeric id into its full resource name so the message is readable.
    // It throws Resources.NotFoundException if the id has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    // In the card_number case above, the message ends with the full resource name of card_number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
