/*
 * Binds the activity_employee_access layout to eleven typed fields: three text inputs, three
 * buttons, four text views and one LinearLayout group. The inflate overloads create the view tree
 * and delegate to bind, which either finds every child under the root or throws naming the first
 * one missing. Callers keep the returned object and reach views through its public final fields.
 * The root comes back from getRoot, and nothing here changes after construction.
 */
package app.sytadex.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.sytadex.agent.R;

public final class ActivityEmployeeAccessBinding implements ViewBinding {
  /**
   * Only getRoot exposes the root, typed as ScrollView because bind casts the bound view to that
   * class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout employeeNameGroup;

  @NonNull
  public final EditText employeeNameInput;

  @NonNull
  public final Button forgotPasswordAction;

  @NonNull
  public final TextView modeSubtitle;

  @NonNull
  public final TextView modeTitle;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final Button primaryAction;

  @NonNull
  public final TextView registerHelper;

  @NonNull
  public final Button switchModeAction;

  @NonNull
  public final EditText usernameInput;

  @NonNull
  public final TextView validationMessage;

  /**
   * Private: bind is the single path to an instance, and it calls this only once all eleven
   * lookups have returned non-null views.
   */
  private ActivityEmployeeAccessBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout employeeNameGroup, @NonNull EditText employeeNameInput,
      @NonNull Button forgotPasswordAction, @NonNull TextView modeSubtitle,
      @NonNull TextView modeTitle, @NonNull EditText passwordInput,
      @NonNull Button primaryAction, @NonNull TextView registerHelper,
      @NonNull Button switchModeAction, @NonNull EditText usernameInput,
      @NonNull TextView validationMessage) {
    this.rootView = rootView;
    this.employeeNameGroup = employeeNameGroup;
    this.employeeNameInput = employeeNameInput;
    this.forgotPasswordAction = forgotPasswordAction;
    this.modeSubtitle = modeSubtitle;
    this.modeTitle = modeTitle;
    this.passwordInput = passwordInput;
    this.primaryAction = primaryAction;
    this.registerHelper = registerHelper;
    this.switchModeAction = switchModeAction;
    this.usernameInput = usernameInput;
    this.validationMessage = validationMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmployeeAccessBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates without a parent, so the root is left unattached and has
    // no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmployeeAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only helps build layout params for the root. Attaching is always
    // deferred to the check below, because LayoutInflater would otherwise return the parent and
    // bind would search the wrong root.
    View root = inflater.inflate(R.layout.activity_employee_access, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmployeeAccessBinding bind(@NonNull View rootView) {
    // Updated ahead of each lookup, so a break leaves it holding the id that failed.
    int id;
    // Children are fetched in field-name order, and a break skips the remaining lookups and the
    // constructor. A view that has the right id but a different class fails the implicit cast on
    // assignment with ClassCastException rather than reaching this block's exit.
    missingId: {
      id = R.id.employeeNameGroup;
      LinearLayout employeeNameGroup = ViewBindings.findChildViewById(rootView, id);
      if (employeeNameGroup == null) {
        break missingId;
      }

      id = R.id.employeeNameInput;
      EditText employeeNameInput = ViewBindings.findChildViewById(rootView, id);
      if (employeeNameInput == null) {
        break missingId;
      }

      id = R.id.forgotPasswordAction;
      Button forgotPasswordAction = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordAction == null) {
        break missingId;
      }

      id = R.id.modeSubtitle;
      TextView modeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (modeSubtitle == null) {
        break missingId;
      }

      id = R.id.modeTitle;
      TextView modeTitle = ViewBindings.findChildViewById(rootView, id);
      if (modeTitle == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.primaryAction;
      Button primaryAction = ViewBindings.findChildViewById(rootView, id);
      if (primaryAction == null) {
        break missingId;
      }

      id = R.id.registerHelper;
      TextView registerHelper = ViewBindings.findChildViewById(rootView, id);
      if (registerHelper == null) {
        break missingId;
      }

      id = R.id.switchModeAction;
      Button switchModeAction = ViewBindings.findChildViewById(rootView, id);
      if (switchModeAction == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.validationMessage;
      TextView validationMessage = ViewBindings.findChildViewById(rootView, id);
      if (validationMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the view handed to bind is not a ScrollView.
      return new ActivityEmployeeAccessBinding((ScrollView) rootView, employeeNameGroup,
          employeeNameInput, forgotPasswordAction, modeSubtitle, modeTitle, passwordInput,
          primaryAction, registerHelper, switchModeAction, usernameInput, validationMessage);
    }
    // For example, with employeeNameGroup and employeeNameInput present but forgotPasswordAction
    // absent, id holds R.id.forgotPasswordAction and the message ends in a name like
    // package:id/forgotPasswordAction. Later missing views go unreported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
