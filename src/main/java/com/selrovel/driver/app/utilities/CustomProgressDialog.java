/*
 * Builds a progress dialog from dialog_progress that cannot be cancelled and shows the message
 * line only when there is text.
 */
package com.selrovel.driver.app.utilities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selrovel.driver.app.R;

/** Modal dialog with a spinning progress bar and an optional message. */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, String message, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_progress);
        // Back and outside taps cannot close it, so the caller must call dismiss.
        setCancelable(false);
        TextView tvMessage = findViewById(R.id.tv_progress_message);
        tvMessage.setText(message);
        // A null or empty message hides the line, leaving just the progress bar.
        tvMessage.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
