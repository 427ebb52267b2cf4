/*
 * A dialog with its own layout that reads a check code from its edit box and passes it, with the
 * clicked view, to the registered listener. Its views are looked up by resource name through
 * EUExUtil.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Asks the user for the check code of the CA certificate; the OK button hands the typed code to
 * the listener.
 */
public class QueryUserCertDialog extends Dialog {

    /**
     * The listener is null until set, so clicks before then are ignored; the dialog does not close
     * itself on a click.
     */
    private OnDialogButtonClickListener mListener;

    public interface OnDialogButtonClickListener {
        void onDialogButtonClick(View v, String checkCode);
    }

    public QueryUserCertDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The content view must be set before findViewById, which would otherwise find nothing.
        setContentView(EUExUtil.getResLayoutID("plugin_uexemm_query_user_cert"));
        setTitle(EUExUtil.getString("plugin_uexemm_query_user_cert_title"));
        final EditText edit = findViewById(EUExUtil.getResIdID("plugin_uexemm_query_user_cert_edit"));
        findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn")).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onDialogButtonClick(v, edit.getText().toString());
            }
        });
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        mListener = listener;
    }
}
