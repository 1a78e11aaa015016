// Stand-in for Material Components' MaterialButton (its AAR can't be linked by Debian's aapt): a
// plain Button, as the project calls only Button's own members.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {

  public MaterialButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
