/*
 * Asks a server for update and announcement information in the background and passes the answer to
 * an UpdateCallback. onPreExecute uses the saved lastcheck time to decide whether a check happened
 * within the past day. fetchUpdateInfo sends the package name, device model, version code and that
 * flag as parameters to a URL from resources, and handleResponse parses the JSON reply on the UI
 * thread.
 */
package com.landerex.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateChecker extends AsyncTask {

    private Context context;
    private SharedPreferences prefs;
    private UpdateCallback callback;
    /**
     * Computed on the UI thread in onPreExecute and read later on the worker thread; AsyncTask
     * guarantees that order.
     */
    private boolean recentlyChecked;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchUpdateInfo(params);
    }

    @Override
    protected void onPostExecute(Object s) {
        handleResponse((String) s);
    }

    public UpdateChecker(Context c, UpdateCallback l) {
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        callback = l;
    }

    @Override
    protected void onPreExecute() {
        try {
            // 24 * 60 * 60 * 1000 = 86400000 ms. Example: a lastcheck saved 3 hours ago is later
            // than now minus one day, so recentlyChecked is true; the default of 0 always gives
            // false.
            recentlyChecked = prefs.getLong("lastcheck", 0) > System.currentTimeMillis() - (24 * 60 * 60 * 1000);
        } catch (Exception e) {
            recentlyChecked = false;
        }

        super.onPreExecute();
    }

    protected String fetchUpdateInfo(Object... params) {
        String res = null;
        try {
            Map<String, String> val = new HashMap<String, String>();
            // The inner catch lets the request go out with whatever parameters were added before a
            // failure, for example without v if the package lookup throws.
            try {
                val.put("p", context.getPackageName());
                val.put("o", Utils.getDeviceModel());
                val.put("v", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
                if (recentlyChecked) val.put("d", "1");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any network failure leaves res null, and handleResponse then skips parsing and calls
            // only onCheckComplete.
            res = HttpClient.get(Utils.getString(context, R.string.ayrovo_info_url_string), val);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    protected void handleResponse(String res) {
        if (res != null) {
            try {
                JSONObject resp = new JSONObject(res);
                // Stores a server-supplied value under the id_string_name key whenever it is
                // present, before and apart from the branches below.
                if (resp.has(Utils.getString(context, R.string.id_string_name))) {
                    prefs.edit().putString(Utils.getString(context, R.string.id_string_name), resp.getString(Utils.getString(context, R.string.id_string_name))).apply();
                }

                // An update response returns early, so lastcheck is not saved and onCheckComplete
                // is not called in that case; f and o default to false when absent.
                if (resp.has("p")) {
                    callback.onUpdateReceived(resp.getString("p"), (resp.has("f") && resp.getBoolean("f")), (resp.has("o") && resp.getBoolean("o")));
                    return;
                } else if (resp.has("ad")) {
                    JSONObject ad = resp.getJSONObject("ad");
                    // The ad is passed on only when all four fields are present; otherwise it is
                    // dropped, but lastcheck is still saved.
                    if (ad.has(Utils.getString(context, R.string.id_string_name)) && ad.has("title") && ad.has("text") && ad.has("url")) {
                        callback.onAdReceived(ad.getInt(Utils.getString(context, R.string.id_string_name)),
                                ad.getString("title"),
                                ad.getString("text"),
                                ad.getString("url"));
                    }
                }
                // Reached for an ad response or one with neither p nor ad; a JSON error skips this
                // line and leaves the old timestamp in place.
                prefs.edit().putLong("lastcheck", System.currentTimeMillis()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callback.onCheckComplete();
        super.onPostExecute(res);
    }

    public interface UpdateCallback {
        public void onAdReceived(int id, String title, String text, String url);

        public void onUpdateReceived(String packageName, boolean forced, boolean optional);

        public void onCheckComplete();
    }
}
