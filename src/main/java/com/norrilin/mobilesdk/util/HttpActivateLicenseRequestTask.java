/*
 * Activates a licence key against a cloud service on a background thread and hands the reply to a
 * listener. Set the cloud address, key and listener before calling execute, because the request
 * reads those fields on the worker thread. doInBackground runs activateLicense, which sends one
 * GET to the formatted ActivateLicenseKey address and returns the response body as text. A failure
 * instead returns a message and sets resultCode. onPostExecute then passes the string and the code
 * together to the listener through deliverResult.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.ErrorType;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Formatter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//
// Activating the Licence key by using the resource $url/ActivateLicenseKey/$licenseKey
//
public class HttpActivateLicenseRequestTask extends AsyncTask<String, String, String> {

    private Context context;

    // where to go for activating the License Key
    private String urlTemplate = "https://%s/CSSNService/CardProcessor/ActivateLicenseKey/%s";
    private String cloudAddress = "";
    private String licenceKey = "";
    public NetworkListener listener;

    /**
     * Stays NorrilinNoneError unless a failure path sets it; it is written on the worker thread
     * and read in deliverResult on the main thread.
     */
    private int resultCode = ErrorType.NorrilinNoneError;

    // constructor for HttpActivateLicenseRequestTask
    public HttpActivateLicenseRequestTask(Context context) {
        this.context = context;
    }
    //
    // overrides from class init values
    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }
    //
    // this is where we add in the licenceKey value for activating
    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }
    //
    //
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }
    //
    // activate the License here, with fail-checks if needed
    protected String activateLicense(String... uri) {

        // early exit if there is no network connectivity
        if (!Utils.isNetworkAvailable(context)) {
            resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        OkHttpClient client = new OkHttpClient();
        Formatter formatter = new Formatter();
        String responseString;

        try {
            String activateLicenceURL = formatter.format(urlTemplate, cloudAddress, licenceKey).toString();
            Request request = new Request.Builder()
                    .url(activateLicenceURL)
                    .build();

            // Blocks the worker thread until the reply arrives; whatever HTTP status comes back,
            // its body is returned and resultCode stays NorrilinNoneError.
            Response response = client.newCall(request).execute();
            //
            // just return the body of the ActivateLicenseKey response
            responseString = response.body().string();
        }
        catch (ProtocolException e) {
            // ProtocolException extends IOException, so it has to be caught first; each catch
            // returns the exception message, which may be null.
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        catch (IOException e) {
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        catch (ParseException e) {
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        catch (Exception e) {
            // Also catches unchecked failures, such as an address that Request.Builder rejects as
            // not a valid URL.
            Utils.appendLog("debug:", "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        finally {
            // Runs on every path, including the returns inside the catch blocks.
            if (formatter != null) {
                formatter.close();
            }
        }

        return responseString;
    }

    protected void deliverResult(String result) {

        // Only a listener that has been set is notified; without one the result is dropped.
        super.onPostExecute(result);
        if (listener != null) {
            listener.onNetworkResponse(result, resultCode);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
    //
    // always just one to do, activate the license
    @Override
    protected String doInBackground(String... uri) {
        return activateLicense(uri);
    }
}
