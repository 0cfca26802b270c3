/*
 * Fetches the current image-recognition campaign from the loyalty API and downloads its data-set
 * pair (an XML file and a binary DAT file) into app-private storage. loadCampaign sends a GET to
 * <base>/imagerecognition/campaign, parseCampaign turns the JSON reply into a CampaignModel, and
 * LoadCampaignListener receives the result; an HTTP 404 is reported as "no campaign".
 * loadCampaignData then deletes old copies and queues both downloads in parallel, using the URLs
 * from that model. Each download listener writes its file and sets its flag, and
 * checkCampaignDataLoadingComplete fires onCompleted once both flags are set. Every request is
 * tagged with this controller, so stop cancels them together.
 */
package com.evvorix.loyaltyapp.imagerecognition;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.ByteArrayRequest;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignController  {

    private static final String TAG = CampaignController.class.getSimpleName();
    /**
     * Public names of the files in app-private storage that the two downloads write to.
     */
    public final static String VUFORIA_XML = "vuforia.xml";
    public final static String VUFORIA_DAT = "vuforia.dat";

    private Context mContext;
    /**
     * Per-download completion flags. loadCampaignData resets them, and each is set only after its
     * file has been written without error; onCompleted needs both to be true.
     */
    private boolean mCampaignXmlLoaded = false;
    private boolean mCampaignDatLoaded = false;
    /**
     * Response listeners read this field when the reply arrives, so a second loadCampaign call
     * redirects replies from an earlier request that is still running to the new listener.
     */
    private LoadCampaignListener mLoadCampaignListener;
    /**
     * loadCampaignData sets this, and loadCampaignDataFailed clears it to null after the first
     * failure.
     */
    private LoadCampaignDataListener mLoadCampaignDataListener;

    public CampaignController(Context context) {
        mContext = context;
    }

    /**
     * Cancels every queued or running request whose tag is this instance; Volley delivers no
     * callback for a cancelled request.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void loadCampaign(LoadCampaignListener listener) {

        mLoadCampaignListener = listener;

        // LOYALTY_URL is used as a format pattern into which LOYALTY_VERSION is substituted; the
        // two appended segments give <base>/imagerecognition/campaign.
        Uri.Builder ub = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        ub.appendPath("imagerecognition");
        ub.appendPath("campaign");

        LoadCampaignResponseListener response = new LoadCampaignResponseListener();
        // No body is sent with the GET, and the same listener object handles both success and
        // error.
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET,
                ub.build().toString(), null, response, response);

        // The tag lets stop and StopAllRequests cancel this request.
        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);

    }

    protected void StopAllRequests() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    protected class LoadCampaignResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            // A 404 response means the server has no campaign and is reported as onNoCampaign. Any
            // other status, and errors with no response at all such as timeouts, go to onFailed.
            if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                mLoadCampaignListener.onNoCampaign();
            } else {
                mLoadCampaignListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }
        }

        @Override
        public void onResponse(JSONObject response) {

            CampaignModel campaign = null;

            try {
                // The body carries its own status field. Only 200 counts as success; any other
                // value forwards the server's "message", localized.
                final int status = response.getInt("status");

                if (status == 200) {

                    final JSONObject result = response.getJSONObject("result");

                    final JSONObject campaignObject = result.getJSONObject("campaign");

                    campaign = parseCampaign(campaignObject);

                    mLoadCampaignListener.onCampaignLoaded(campaign);

                } else {
                    mLoadCampaignListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException e) {
                // A missing key or wrong type anywhere, including inside parseCampaign, is
                // reported as the generic "Fatal Error" text.
                mLoadCampaignListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }

        }

    }

    protected class LoadCampaignDatResponseListener implements Response.Listener<byte[]>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            loadCampaignDataFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(byte[] response) {

            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE creates the file or truncates an existing one, so the bytes replace
                // any earlier content.
                fos = mContext.openFileOutput(VUFORIA_DAT, Context.MODE_PRIVATE);

                fos.write(response);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
                // The flag stays false on a write error, so onCompleted cannot fire for this load.
                loadCampaignDataFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
                return;
            }

            // Whichever of the two downloads finishes second is the one whose check finds both
            // flags set.
            mCampaignDatLoaded = true;
            checkCampaignDataLoadingComplete();

        }
    }

    protected class LoadCampaignXmlResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            loadCampaignDataFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            BufferedWriter outPutStream = null;
            try {
                // OutputStreamWriter without a charset uses the platform default, which is UTF-8
                // on Android.
                outPutStream = new BufferedWriter(new OutputStreamWriter(mContext.openFileOutput(VUFORIA_XML, Context.MODE_PRIVATE)));
                outPutStream.write(response);
                outPutStream.flush();
                outPutStream.close();
            } catch (IOException e) {
                if (outPutStream != null) {
                    try {
                        outPutStream.close();
                    } catch (IOException ignored) {
                    }
                }
                loadCampaignDataFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
                return;
            }

            mCampaignXmlLoaded = true;
            checkCampaignDataLoadingComplete();
        }

    }

    /**
     * campaign must carry both data-set URLs, as produced by parseCampaign. The flags are reset
     * and the old files are deleted before anything is queued, so after a failed download that
     * file stays absent instead of holding data from an earlier campaign.
     */
    public void loadCampaignData(LoadCampaignDataListener loadCampaignDataListener, CampaignModel campaign) {
        mLoadCampaignDataListener = loadCampaignDataListener;
        mCampaignXmlLoaded = false;
        mCampaignDatLoaded = false;

        mContext.deleteFile(VUFORIA_DAT);
        mContext.deleteFile(VUFORIA_XML);

        LoadCampaignDatResponseListener datResponse = new LoadCampaignDatResponseListener();
        ByteArrayRequest datRequest = new ByteArrayRequest(Request.Method.GET, campaign.getDataSetDatUrl(),
                datResponse, datResponse);
        datRequest.setTag(this);

        LoadCampaignXmlResponseListener xmlResponse = new LoadCampaignXmlResponseListener();
        CustomStringRequest xmlRequest = new CustomStringRequest(Request.Method.GET, campaign.getDataSetXmlUrl(),
                xmlResponse, xmlResponse);
        xmlRequest.setTag(this);

        // Both requests are queued at once, and their completion order is not fixed.
        RequestManager.getRequestQueue(mContext).add(datRequest);
        RequestManager.getRequestQueue(mContext).add(xmlRequest);
    }

    /**
     * The listener is cleared after the first failure, so if both downloads fail, onFailed is
     * delivered only once.
     */
    public void loadCampaignDataFailed(String error) {
        if (mLoadCampaignDataListener != null) {
            mLoadCampaignDataListener.onFailed(error);
            mLoadCampaignDataListener = null;
        }
    }

    /**
     * Example: the DAT file finishes first, so dat is true and xml is false and nothing happens;
     * when the XML finishes, both are true and onCompleted runs.
     */
    public void checkCampaignDataLoadingComplete() {

        // Check dat and xml both loaded
        if (mCampaignDatLoaded && mCampaignXmlLoaded) {
            mLoadCampaignDataListener.onCompleted();
        }

    }

    /**
     * Every key is required, and getString throws JSONException if one is missing; org.json
     * coerces non-string values such as numbers to their text form.
     */
    public static CampaignModel parseCampaign(JSONObject campaignObject) throws JSONException {
        final String id = campaignObject.getString("id");
        final String dataSetName = campaignObject.getString("dataSetName");
        final String dataSetXmlUrl = campaignObject.getString("dataSetXmlUrl");
        final String dataSetDatUrl = campaignObject.getString("dataSetDatUrl");
        final String subject = campaignObject.getString("subject");
        final String message = campaignObject.getString("message");

        return new CampaignModel(id, dataSetName, dataSetXmlUrl, dataSetDatUrl, subject, message);
    }

    /**
     * Reports the outcome of loadCampaignData: onCompleted after both files are written, or
     * onFailed with a localized message.
     */
    public interface LoadCampaignDataListener {

        void onCompleted();
        void onFailed(String error);

    }

    /**
     * For each campaign response that is not cancelled, exactly one of these three callbacks runs.
     */
    public interface LoadCampaignListener {

        void onCampaignLoaded(CampaignModel campaign);
        void onNoCampaign();
        void onFailed(String error);

    }
}
