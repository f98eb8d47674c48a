/*
 * Edit text whose keyboard enter key keeps the field's editor action.
 */
package com.pririvia.bestdriver.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ActionEditText extends EditText {
  public ActionEditText (Context context) {
    super(context);
  }

  public ActionEditText (Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ActionEditText (Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);
  }

  public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
    InputConnection connection = super.onCreateInputConnection(outAttrs);
    // The superclass fills outAttrs first and sets this flag for multi-line fields. Clearing it
    // afterwards lets the keyboard show the configured action, such as done, instead of a plain
    // newline.
    outAttrs.imeOptions &= ~(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    return connection;
  }
}
