/*
 * Binds the activity_shell layout, whose root is a LinearLayout rather than a ScrollView, to
 * thirteen typed fields: four LinearLayouts, three text views, one ImageView, five buttons and the
 * root. The inflate overloads build the tree and pass the root to bind, which requires each child
 * to exist and throws on the first absent one. A returned binding only hands out these same views,
 * through its fields and getRoot.
 */
package app.sytadex.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.sytadex.agent.R;

public final class ActivityShellBinding implements ViewBinding {
  /**
   * Exposed by getRoot as a LinearLayout, the class bind casts the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout brandHeader;

  @NonNull
  public final TextView emptyBody;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final TextView headerUsername;

  @NonNull
  public final ImageView logoColumn;

  @NonNull
  public final Button stageAction;

  /**
   * stageAction and stageAction2 are separate ids, each looked up and required on its own.
   */
  @NonNull
  public final Button stageAction2;

  @NonNull
  public final LinearLayout stageActions;

  @NonNull
  public final TextView stageTitle;

  @NonNull
  public final LinearLayout tabBar;

  @NonNull
  public final Button tabPermissions;

  @NonNull
  public final Button tabRecordings;

  @NonNull
  public final Button tabUserWork;

  /**
   * Private, so an instance exists only after all thirteen lookups in bind have found their views.
   */
  private ActivityShellBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout brandHeader, @NonNull TextView emptyBody,
      @NonNull TextView emptyTitle, @NonNull TextView headerUsername,
      @NonNull ImageView logoColumn, @NonNull Button stageAction, @NonNull Button stageAction2,
      @NonNull LinearLayout stageActions, @NonNull TextView stageTitle,
      @NonNull LinearLayout tabBar, @NonNull Button tabPermissions, @NonNull Button tabRecordings,
      @NonNull Button tabUserWork) {
    this.rootView = rootView;
    this.brandHeader = brandHeader;
    this.emptyBody = emptyBody;
    this.emptyTitle = emptyTitle;
    this.headerUsername = headerUsername;
    this.logoColumn = logoColumn;
    this.stageAction = stageAction;
    this.stageAction2 = stageAction2;
    this.stageActions = stageActions;
    this.stageTitle = stageTitle;
    this.tabBar = tabBar;
    this.tabPermissions = tabPermissions;
    this.tabRecordings = tabRecordings;
    this.tabUserWork = tabUserWork;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShellBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and lacks container layout params until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // LayoutInflater would return the parent if it attached the view itself. Attaching manually
    // below keeps the inflated LinearLayout as the view bind receives.
    View root = inflater.inflate(R.layout.activity_shell, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShellBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that, after a break, it holds the id of the first view not
    // found.
    int id;
    // Lookups run in field-name order, from brandHeader to tabUserWork. A view found under a
    // matching id but of another class fails the implicit cast with ClassCastException before
    // reaching the break.
    missingId: {
      id = R.id.brandHeader;
      LinearLayout brandHeader = ViewBindings.findChildViewById(rootView, id);
      if (brandHeader == null) {
        break missingId;
      }

      id = R.id.emptyBody;
      TextView emptyBody = ViewBindings.findChildViewById(rootView, id);
      if (emptyBody == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.headerUsername;
      TextView headerUsername = ViewBindings.findChildViewById(rootView, id);
      if (headerUsername == null) {
        break missingId;
      }

      id = R.id.logoColumn;
      ImageView logoColumn = ViewBindings.findChildViewById(rootView, id);
      if (logoColumn == null) {
        break missingId;
      }

      id = R.id.stageAction;
      Button stageAction = ViewBindings.findChildViewById(rootView, id);
      if (stageAction == null) {
        break missingId;
      }

      id = R.id.stageAction2;
      Button stageAction2 = ViewBindings.findChildViewById(rootView, id);
      if (stageAction2 == null) {
        break missingId;
      }

      id = R.id.stageActions;
      LinearLayout stageActions = ViewBindings.findChildViewById(rootView, id);
      if (stageActions == null) {
        break missingId;
      }

      id = R.id.stageTitle;
      TextView stageTitle = ViewBindings.findChildViewById(rootView, id);
      if (stageTitle == null) {
        break missingId;
      }

      id = R.id.tabBar;
      LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tabPermissions;
      Button tabPermissions = ViewBindings.findChildViewById(rootView, id);
      if (tabPermissions == null) {
        break missingId;
      }

      id = R.id.tabRecordings;
      Button tabRecordings = ViewBindings.findChildViewById(rootView, id);
      if (tabRecordings == null) {
        break missingId;
      }

      id = R.id.tabUserWork;
      Button tabUserWork = ViewBindings.findChildViewById(rootView, id);
      if (tabUserWork == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a LinearLayout, for example a
      // ScrollView-rooted view from one of the other layouts.
      return new ActivityShellBinding((LinearLayout) rootView, brandHeader, emptyBody, emptyTitle,
          headerUsername, logoColumn, stageAction, stageAction2, stageActions, stageTitle, tabBar,
          tabPermissions, tabRecordings, tabUserWork);
    }
    // For example, with the first six views present but stageAction2 absent, id is
    // R.id.stageAction2 and the message ends in a name like package:id/stageAction2. Any later
    // missing tabs are not reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
