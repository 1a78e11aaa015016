/*
 * Binds the activity_main layout to typed fields, so callers can reach its thirteen child views
 * without looking each one up themselves. A caller either inflates the layout through one of the
 * inflate overloads or passes an already inflated root to bind. Both paths end in bind, which
 * finds each view by its resource id and builds the single instance. The fields are final and set
 * once in the constructor, so a binding keeps the views it found at bind time. A layout without
 * any required id fails at bind time with a NullPointerException that names that id.
 */
package in.torvara.mobirecover.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import in.torvara.mobirecover.companion.R;
import in.torvara.mobirecover.companion.ScanAnimationView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to FrameLayout, so a root of any other
   * type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout categories;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final MaterialButton denyButton;

  @NonNull
  public final MaterialButton exportButton;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final LinearLayout heroCard;

  @NonNull
  public final TextView heroMessage;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout page;

  @NonNull
  public final CircularProgressIndicator ring;

  @NonNull
  public final TextView ringLabel;

  /**
   * A custom view from this app's package, found by the same id lookup as the platform and
   * Material widgets.
   */
  @NonNull
  public final ScanAnimationView scanAnim;

  /**
   * Private, so bind is the only way to build a binding, and every field has already been found
   * before the object exists.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout categories,
      @NonNull LinearLayout content, @NonNull MaterialButton denyButton,
      @NonNull MaterialButton exportButton, @NonNull LinearLayout footer,
      @NonNull LinearLayout heroCard, @NonNull TextView heroMessage, @NonNull TextView heroTitle,
      @NonNull ImageView logo, @NonNull LinearLayout page, @NonNull CircularProgressIndicator ring,
      @NonNull TextView ringLabel, @NonNull ScanAnimationView scanAnim) {
    this.rootView = rootView;
    this.categories = categories;
    this.content = content;
    this.denyButton = denyButton;
    this.exportButton = exportButton;
    this.footer = footer;
    this.heroCard = heroCard;
    this.heroMessage = heroMessage;
    this.heroTitle = heroTitle;
    this.logo = logo;
    this.page = page;
    this.ring = ring;
    this.ringLabel = ringLabel;
    this.scanAnim = scanAnim;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root's layout params are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the layout's own root rather than the parent, and bind needs
    // that root. The parent still supplies layout params, and the optional attach is done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads pass through here.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so the break leaves id naming the view that failed. The
    // lookups run in the fixed order below, and later views are not checked once one is missing.
    missingId: {
      id = R.id.categories;
      // findChildViewById searches the root's descendants. Its generic result is cast to the
      // declared type on assignment, so an id that sits on a view of another type fails with a
      // ClassCastException instead of returning null.
      LinearLayout categories = ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.denyButton;
      MaterialButton denyButton = ViewBindings.findChildViewById(rootView, id);
      if (denyButton == null) {
        break missingId;
      }

      id = R.id.exportButton;
      MaterialButton exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.heroCard;
      LinearLayout heroCard = ViewBindings.findChildViewById(rootView, id);
      if (heroCard == null) {
        break missingId;
      }

      id = R.id.heroMessage;
      TextView heroMessage = ViewBindings.findChildViewById(rootView, id);
      if (heroMessage == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.page;
      LinearLayout page = ViewBindings.findChildViewById(rootView, id);
      if (page == null) {
        break missingId;
      }

      id = R.id.ring;
      CircularProgressIndicator ring = ViewBindings.findChildViewById(rootView, id);
      if (ring == null) {
        break missingId;
      }

      id = R.id.ringLabel;
      TextView ringLabel = ViewBindings.findChildViewById(rootView, id);
      if (ringLabel == null) {
        break missingId;
      }

      id = R.id.scanAnim;
      ScanAnimationView scanAnim = ViewBindings.findChildViewById(rootView, id);
      if (scanAnim == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned a view.
      return new ActivityMainBinding((FrameLayout) rootView, categories, content, denyButton,
          exportButton, footer, heroCard, heroMessage, heroTitle, logo, page, ring, ringLabel,
          scanAnim);
    }
    // getResourceName turns the int id into its readable resource name for the message. For
    // example, a layout without the scanAnim view reports that view's name, not a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
