/*
 * Wraps the activity_password_recovery layout in six typed references to its text views and
 * buttons. The inflate overloads create the tree and hand its root to bind, which checks that
 * every required child exists before building the object. Once built, the binding just returns
 * those views through its public final fields and getRoot.
 */
package app.sytadex.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.sytadex.agent.R;

public final class ActivityPasswordRecoveryBinding implements ViewBinding {
  /**
   * Returned by getRoot with the ScrollView type that bind's cast guarantees.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView detail;

  @NonNull
  public final Button primaryAction;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final Button secondaryAction;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final Button tertiaryAction;

  /**
   * Private, so every instance has passed bind's non-null checks.
   */
  private ActivityPasswordRecoveryBinding(@NonNull ScrollView rootView, @NonNull TextView detail,
      @NonNull Button primaryAction, @NonNull TextView screenTitle,
      @NonNull Button secondaryAction, @NonNull TextView subtitle,
      @NonNull Button tertiaryAction) {
    this.rootView = rootView;
    this.detail = detail;
    this.primaryAction = primaryAction;
    this.screenTitle = screenTitle;
    this.secondaryAction = secondaryAction;
    this.subtitle = subtitle;
    this.tertiaryAction = tertiaryAction;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPasswordRecoveryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root is not attached and carries no container layout params;
    // the caller places getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPasswordRecoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches through LayoutInflater, since that would return the parent rather than the
    // ScrollView. Attaching manually below lets the same root reach bind in both cases.
    View root = inflater.inflate(R.layout.activity_password_recovery, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPasswordRecoveryBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so on a break it identifies the first child not found.
    int id;
    missingId: {
      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.primaryAction;
      Button primaryAction = ViewBindings.findChildViewById(rootView, id);
      if (primaryAction == null) {
        break missingId;
      }

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      id = R.id.secondaryAction;
      Button secondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (secondaryAction == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.tertiaryAction;
      Button tertiaryAction = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryAction == null) {
        break missingId;
      }

      return new ActivityPasswordRecoveryBinding((ScrollView) rootView, detail, primaryAction,
          screenTitle, secondaryAction, subtitle, tertiaryAction);
    }
    // Names only the first missing view. For example, if screenTitle is absent, the message ends
    // in a name like package:id/screenTitle even when later views are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
