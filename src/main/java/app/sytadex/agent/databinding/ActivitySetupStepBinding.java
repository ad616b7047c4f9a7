/*
 * Binds the activity_setup_step layout, a ScrollView holding two LinearLayout containers, four
 * text views and three buttons, to typed fields. The inflate overloads create the view tree and
 * hand its root to bind. bind checks all nine required children in field-name order and throws on
 * the first one absent. The resulting object never changes and gives callers the containers and
 * widgets directly, with the root available from getRoot.
 */
package app.sytadex.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.sytadex.agent.R;

public final class ActivitySetupStepBinding implements ViewBinding {
  /**
   * Accessible only via getRoot, typed as ScrollView because bind casts to it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * extraActions and rows are held as LinearLayouts, so a caller can add or remove child views in
   * them directly.
   */
  @NonNull
  public final LinearLayout extraActions;

  @NonNull
  public final TextView footer;

  @NonNull
  public final Button primaryAction;

  @NonNull
  public final LinearLayout rows;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final Button secondaryAction;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView support;

  @NonNull
  public final Button tertiaryAction;

  /**
   * Private: bind creates instances only after confirming each of the nine views exists.
   */
  private ActivitySetupStepBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout extraActions, @NonNull TextView footer,
      @NonNull Button primaryAction, @NonNull LinearLayout rows, @NonNull TextView screenTitle,
      @NonNull Button secondaryAction, @NonNull TextView subtitle, @NonNull TextView support,
      @NonNull Button tertiaryAction) {
    this.rootView = rootView;
    this.extraActions = extraActions;
    this.footer = footer;
    this.primaryAction = primaryAction;
    this.rows = rows;
    this.screenTitle = screenTitle;
    this.secondaryAction = secondaryAction;
    this.subtitle = subtitle;
    this.support = support;
    this.tertiaryAction = tertiaryAction;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupStepBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root stays detached and gets no container layout params, so the caller
    // must place getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // LayoutInflater is never asked to attach, since it would then return the parent. The manual
    // addView below keeps bind working on the ScrollView root whether or not the caller wants it
    // attached.
    View root = inflater.inflate(R.layout.activity_setup_step, parent, false);
    if (attachToParent) {
      // A null parent here, with attachToParent true, throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupStepBinding bind(@NonNull View rootView) {
    // Set before each lookup so a break leaves the id of the first missing child.
    int id;
    missingId: {
      id = R.id.extraActions;
      LinearLayout extraActions = ViewBindings.findChildViewById(rootView, id);
      if (extraActions == null) {
        break missingId;
      }

      id = R.id.footer;
      TextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.primaryAction;
      Button primaryAction = ViewBindings.findChildViewById(rootView, id);
      if (primaryAction == null) {
        break missingId;
      }

      id = R.id.rows;
      LinearLayout rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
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

      id = R.id.support;
      TextView support = ViewBindings.findChildViewById(rootView, id);
      if (support == null) {
        break missingId;
      }

      id = R.id.tertiaryAction;
      Button tertiaryAction = ViewBindings.findChildViewById(rootView, id);
      if (tertiaryAction == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a ScrollView.
      return new ActivitySetupStepBinding((ScrollView) rootView, extraActions, footer,
          primaryAction, rows, screenTitle, secondaryAction, subtitle, support, tertiaryAction);
    }
    // For example, if extraActions through primaryAction are found but rows is not, id is
    // R.id.rows and the message ends in a name like package:id/rows. No later lookups run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
