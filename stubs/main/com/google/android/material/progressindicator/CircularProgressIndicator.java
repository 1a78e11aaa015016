// Stand-in for Material Components' CircularProgressIndicator (its AAR can't be linked by Debian's
// aapt): a plain ProgressBar, as the project calls only ProgressBar's own members.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircularProgressIndicator extends ProgressBar {

  public CircularProgressIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
