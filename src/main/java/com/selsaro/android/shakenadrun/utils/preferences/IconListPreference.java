/*
 * A list preference whose choice dialog shows an icon left of each entry and saves the choice as
 * soon as a row is tapped. The icons must be set before the dialog opens, one per entry and in the
 * same order, because each row looks its icon up by position.
 */
package com.selsaro.android.shakenadrun.utils.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class IconListPreference extends ListPreference {
  /**
   * Indexed in step with getEntries(): if it is null or shorter than the entries, building a row
   * fails.
   */
  private Drawable[] entryIcons;

  public IconListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setEntryIcons(Drawable[] entryIcons) {
    this.entryIcons = entryIcons;
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
        android.R.layout.select_dialog_singlechoice, getEntries()) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Icon goes on the left only, at its own intrinsic size.
        row.setCompoundDrawablesWithIntrinsicBounds(entryIcons[position], null, null, null);
        return row;
      }
    };
    // findIndexOfValue gives -1 when the stored value is null or not among the entry values, so no
    // row starts checked.
    builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Saves straight from the tapped row, because the dialog has no confirm button.
        setValue(getEntryValues()[which].toString());
        dialog.dismiss();
      }
    });
    // Removes the OK button, so a single tap both chooses and closes.
    builder.setPositiveButton(null, null);
  }
}
