package me.lanvatia.karaoke.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Shows a progress dialog on the given activity while doInBackground runs, then dismisses it and
 * hands the result to doStuffWithResult. Cancelling the dialog cancels the task.
 */
public abstract class LoadingDialog<Params, Result> extends AsyncTask<Params, Void, Result> {
    private Activity mActivity;
    private ProgressDialog mProgressDialog;

    public LoadingDialog(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate and cancelable: back dismisses the dialog and cancels the task.
        mProgressDialog = ProgressDialog.show(mActivity, null, null, true, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // After cancel, onCancelled runs instead of onPostExecute, so
                        // doStuffWithResult is never called.
                        cancel(true);
                    }
                });
    }

    @Override
    protected void onPostExecute(Result result) {
        mProgressDialog.dismiss();
        doStuffWithResult(result);
    }

    @Override
    protected void onCancelled() {
        // The only dismissal after a cancel, since onPostExecute does not run.
        mProgressDialog.dismiss();
    }

    public abstract void doStuffWithResult(Result result);
}
