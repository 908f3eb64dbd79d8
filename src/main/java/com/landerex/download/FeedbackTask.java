/*
 * Sends a feedback text to a URL taken from a string resource on a background thread, then reports
 * the outcome through FeedbackCallback on the UI thread. AsyncTask calls doInBackground, which
 * delegates to sendFeedback, then onPostExecute, which casts the result to String and passes it to
 * onFeedbackResult.
 */
package com.landerex.download;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class FeedbackTask extends AsyncTask {
    private Context context;
    private FeedbackCallback callback;
    private String feedbackText;

    public FeedbackTask(Context context, FeedbackCallback callback, String feedbackText) {
        this.context = context;
        this.callback = callback;
        this.feedbackText = feedbackText;
    }

    protected String sendFeedback(Object... args) {
        String feedbackResult = null;
        try {
            // Posts the text as form field "t". Any exception is logged and turns into a null
            // result.
            Map<String, String> requestData = new HashMap<>();
            requestData.put("t", feedbackText);
            feedbackResult = HttpClient.post(Utils.getString(context, R.string.ayrovo_feedback_url_string), requestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feedbackResult;
    }

    protected void onFeedbackResult(String result) {
        // Any non-empty response counts as success. Null from a failed request, or an empty body,
        // counts as failure.
        if (result != null && result.length() > 0) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
        super.onPostExecute(result);
    }

    public interface FeedbackCallback {
        void onSuccess();
        void onFailure();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendFeedback(params);
    }

    @Override
    protected void onPostExecute(Object s) {
        onFeedbackResult((String) s);
    }
}
