/*
 * Copy-button handler that puts the caller's number on the clipboard. It prefers the formatted
 * form from PhoneNumbers.displayNumber and falls back to the raw phoneNumber when that returns
 * null.
 */
package app.callerid;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import phone.PhoneNumbers;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

public final class CopyNumberClickListener implements View.OnClickListener {

    public final CallerIdOverlay host;

    public CopyNumberClickListener(CallerIdOverlay host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        // If the themed context returns no clipboard service, nothing is copied, yet the toast
        // below still appears on older versions.
        ClipboardManager clipboardManager = host.themedContext.getSystemService(ClipboardManager.class);
        if (clipboardManager != null) {
            String formatted = PhoneNumbers.displayNumber(host.phoneNumber);
            clipboardManager.setPrimaryClip(
                    ClipData.newPlainText("Phone", formatted != null ? formatted : host.phoneNumber));
        }

        // Android 13+ shows its own confirmation for clipboard copies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(host.appContext, "Number copied", Toast.LENGTH_SHORT).show();
        }
    }
}
