/*
 * Runs a subclass's doInBackgroundCustom on a background thread and hands the outcome back on the
 * UI thread. onPreExecute may show a progress dialog. doInBackground wraps the subclass's work and
 * keeps any thrown exception in error. onPostExecute or onCancelled then closes the dialog. The
 * listeners and dialog settings are plain fields read in those callbacks, so they have to be set
 * before execute.
 */
package radar.gps.free.gratis.moreapps;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.StringRes;

/**
 * An AsyncTask with a progress dialog (shown unless told not to) whose work may throw: the
 * exception's message goes to the error listener, otherwise the result goes to the operation
 * listener.
 */
public abstract class BaseCustomLoaderTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface OnOperationPerformedListener<Result> {
        void onOperationPerformed(Result result);
    }

    public interface OnLoaderErrorListener {
        void onLoaderError(String errorMessage);
    }

    protected final Context context;
    private boolean showDialog = true;
    @StringRes
    private int dialogMessage;
    private ProgressDialog dialog;
    private OnOperationPerformedListener<Result> onOperationPerformedListener;
    private OnLoaderErrorListener onLoaderErrorListener;
    /**
     * Written on the worker thread and read in onPostExecute; when it is non-null, the error
     * listener runs instead of the result listener.
     */
    private Exception error;

    public BaseCustomLoaderTask(Context context) {
        this.context = context;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setDialogMessage(@StringRes int dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    public void setOnOperationPerformedListener(OnOperationPerformedListener<Result> listener) {
        this.onOperationPerformedListener = listener;
    }

    public void setOnLoaderErrorListener(OnLoaderErrorListener listener) {
        this.onLoaderErrorListener = listener;
    }

    protected abstract Result doInBackgroundCustom(Params... params) throws Exception;

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            dialog = new ProgressDialog(context);
            // Zero means no message was set, so the dialog is shown without one.
            if (dialogMessage != 0) {
                dialog.setMessage(context.getString(dialogMessage));
            }
            // Not cancelable, so the back key cannot close it; only dismissDialog does.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doInBackgroundCustom(params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        dismissDialog();
        if (error != null) {
            if (onLoaderErrorListener != null) {
                // An exception may carry no message; toString then gives at least its class name,
                // e.g. java.util.concurrent.TimeoutException.
                onLoaderErrorListener.onLoaderError(error.getMessage() != null ? error.getMessage() : error.toString());
            }
        } else if (onOperationPerformedListener != null) {
            onOperationPerformedListener.onOperationPerformed(result);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task reaches neither listener; only the dialog is closed.
        dismissDialog();
    }

    private void dismissDialog() {
        // dialog stays null when showDialog was false, hence the null check.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
