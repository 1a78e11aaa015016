// Stand-in for androidx.viewbinding (not served by a registry here): only what databinding/ calls.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: typed handles to a layout's views under one root. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
