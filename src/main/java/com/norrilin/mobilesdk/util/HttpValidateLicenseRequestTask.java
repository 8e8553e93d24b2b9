/*
 * Fetches licence details from a cloud service on a background thread and hands the reply to a
 * listener. Set the cloud address, key and listener before calling execute. validateLicense then
 * sends a GET to that host's GetLicenseDetails address with the encoded key in the Authorization
 * header and returns the response body as text. A failure returns the exception message and sets
 * resultCode. onPostExecute passes the string and the code to the listener via deliverResult.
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

public class HttpValidateLicenseRequestTask extends AsyncTask<String, String, String> {

    private Context context;

    // where to go and check the License validity
    private String urlTemplate = "https://%s/CSSNService/CardProcessor/GetLicenseDetails";
    /**
     * Fills the only %s of urlTemplate; the key travels in the Authorization header, not in the
     * address.
     */
    private String cloudAddress = "";
    private String licenceKey = "";
    private static final String logTag = HttpValidateLicenseRequestTask.class.getName();

    //
    // default listener, a ref to the object we are going to call back
    public NetworkListener listener;
    /**
     * Stays NorrilinNoneError unless a failure path below sets it, and it reaches the listener
     * along with the result.
     */
    private int resultCode = ErrorType.NorrilinNoneError;

    public HttpValidateLicenseRequestTask(Context context) {
        this.context = context;

    }
    public void setCloudAddress(String cloudAddress) {
        this.cloudAddress = cloudAddress;
    }
    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }
    //
    // fetch the data from the internet.. get the licence's status
    protected String validateLicense(String... uri) {
        // early exit if there is no network connectivity
        if (!Utils.isNetworkAvailable(context)) {
            resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        OkHttpClient client = new OkHttpClient();
        String responseString = null;
        Formatter formatter = new Formatter();

        try {
            String validateLicenceURL = formatter.format(urlTemplate, cloudAddress).toString();
            // A null key makes getBytes throw NullPointerException, which the final catch turns
            // into NorrilinErrorUnknown and the exception's message.
            String encodedKey = Encoding.encode(this.licenceKey.getBytes());
            Request request = new Request.Builder()
                    .header("Authorization", "LicenseKey ".concat(encodedKey).replaceAll("\n", ""))
                    .url(validateLicenceURL)
                    .build();

            // Runs synchronously on the worker thread; the body is returned whatever the HTTP
            // status, with resultCode left unchanged.
            Response response = client.newCall(request).execute();
            responseString = response.body().string();
        }
        catch (ProtocolException e) {
            // Must come before the IOException catch, since ProtocolException is a subclass of it.
            Utils.appendLog(logTag, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        catch (IOException e) {
            e.printStackTrace();
            Utils.appendLog(logTag, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        catch (ParseException e) {
            Utils.appendLog(logTag,"failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        catch (Exception e) {
            Utils.appendLog(logTag, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }
        finally {
            // Closes the Formatter on every path, including the early returns from the catch
            // blocks.
            if (formatter != null) {
                formatter.close();
            }
        }

        return responseString;
    }

    protected void deliverResult(String result) {

        super.onPostExecute(result);
        // Without a listener the result is dropped.
        if (listener != null) {
            listener.onNetworkResponse(result, resultCode);
        }
    }
    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
    //
    // always one to be done, check the license's validity
    @Override
    protected String doInBackground(String... uri) {
        return validateLicense(uri);
    }
}
