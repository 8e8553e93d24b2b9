/*
 * Posts card images to a card-processing web service on a background thread and hands the reply to
 * a listener. The constructor captures the bitmaps, card type, region, licence key and barcode
 * text. The first argument to execute is the URL the form is posted to. doInBackground runs
 * processImages, which writes the images as JPEG files in the app cache, picks the request body by
 * card type and region, and sends it with a licence-key Authorization header. It returns the body
 * of a 200 response; any failure returns a message or error name instead and sets resultCode,
 * which onPostExecute passes with the string to the listener.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.ErrorType;
import com.norrilin.mobilesdk.Region;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//
// send Multipart Form Data to get back processed results from the CardProcessing WebApi
//
public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {

    private Context context;
    /**
     * Replaced in processImages by a client with connect, write and read timeouts before the call
     * is made.
     */
    private OkHttpClient client;
    private Bitmap frontImage;
    private Bitmap backImage;
    private String licenseKey;
    private int cardType;
    private int cardRegion;
    /**
     * Sent as a text file part only in the barcode branch of processImages.
     */
    private String pdf417Data;
    protected NetworkListener listener;
    /**
     * Set only on failure paths; it is read on the main thread when the result is delivered.
     */
    private int resultCode = ErrorType.NorrilinNoneError;
    private static final String logTag = HttpProcessImageRequestTask.class.getName();

    public HttpProcessImageRequestTask(Context context, Bitmap frontImage, Bitmap backImage, int cardType, int cardRegion, String licenseKey, String pdf417Data) {
        this.context = context;
        client = new OkHttpClient();
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.cardType = cardType;
        this.cardRegion = cardRegion;
        this.licenseKey = licenseKey;
        this.pdf417Data = pdf417Data;
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    // send the card images (or the front image and the barcode text) to the
    // CardProcessing (aka CSSN) webapi and return its response
    protected String processImages(String... uri) {

        // early exit if there is no network connectivity
        if (!Utils.isNetworkAvailable(context)) {
            resultCode = ErrorType.NorrilinErrorCouldNotReachServer;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");

        String responseString = null;
        try {
            // create a file to write bitmap data
            File f = new File(context.getCacheDir(), "frontSideCardPhoto.JPEG");
            // createNewFile leaves an existing file in place, but the FileOutputStream below
            // truncates it, so each call overwrites the previous photo.
            f.createNewFile();

            //Convert front bitmap to byte array
            ByteArrayOutputStream frontBos = new ByteArrayOutputStream();
            // A null image leaves the byte array empty, so an empty file is written and is still
            // sent wherever a part refers to it.
            if (frontImage != null) {
                frontImage.compress(Bitmap.CompressFormat.JPEG, 75, frontBos);
            }
            byte[] frontBitmapdata = frontBos.toByteArray();

            // create a file to write bitmap data
            File f2 = new File(context.getCacheDir(), "backSideCardPhoto.JPEG");
            f2.createNewFile();

            //Convert back bitmap to byte array
            ByteArrayOutputStream backBos = new ByteArrayOutputStream();
            if (backImage != null) {
                backImage.compress(Bitmap.CompressFormat.JPEG, 75, backBos);
            }
            byte[] backBitmapdata = backBos.toByteArray();

            //write front image bitmap
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(frontBitmapdata);
            fos.close();

            //write back image bitmap
            FileOutputStream fos2 = new FileOutputStream(f2);
            fos2.write(backBitmapdata);
            fos2.close();

            RequestBody formBody;

            // With cardType 1, or cardType 0 on the ProcessDLDuplex address, the front image and,
            // if present, the back image are sent.
            if (cardType == CardType.MEDICAL_INSURANCE) {

                // The second part is added only when a back image exists; otherwise the form
                // carries just the front part.
                if (backImage != null) {
                    formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", "frontSideCardPhoto.JPEG",
                                    RequestBody.create(MEDIA_TYPE_PNG, f))
                            .addFormDataPart("file2", "backSideCardPhoto.JPEG",
                                    RequestBody.create(MEDIA_TYPE_PNG, f2))
                            .build();
                }
                else {
                    formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", "frontSideCardPhoto.JPEG",
                                    RequestBody.create(MEDIA_TYPE_PNG, f))
                            .build();
                }
            }
            else if (cardType == CardType.DRIVERS_LICENSE) {

                // As the controller picks ProcessDLDuplexBS (region 0, or region 1 with barcode
                // text), the front image goes with the barcode text instead of a back image.
                if (cardRegion != Region.REGION_UNITED_STATES && (cardRegion != Region.REGION_CANADA || pdf417Data == null)) {

                    // This images branch is taken for a region that is neither
                    // REGION_UNITED_STATES nor REGION_CANADA, or for REGION_CANADA with null
                    // barcode text; REGION_UNITED_STATES always goes to the barcode branch below.
                    if (backImage != null) {
                        formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", "frontSideCardPhoto.JPEG",
                                        RequestBody.create(MEDIA_TYPE_PNG, f))
                                .addFormDataPart("file2", "backSideCardPhoto.JPEG",
                                        RequestBody.create(MEDIA_TYPE_PNG, f2))
                                .build();
                    }
                    else {
                        formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", "frontSideCardPhoto.JPEG",
                                        RequestBody.create(MEDIA_TYPE_PNG, f))
                                .build();
                    }
                }
                else {

                    // A missing or empty value is sent as "NA", so the text part always carries
                    // some content.
                    if (pdf417Data == null || pdf417Data.isEmpty()) {
                        pdf417Data = "NA";
                    }
                    File textFile = new File(context.getCacheDir(), "barcodeString.txt");
                    textFile.createNewFile();

                    FileOutputStream textFileOS = new FileOutputStream(textFile);
                    // getBytes uses the platform charset, which is UTF-8 on Android.
                    textFileOS.write(pdf417Data.getBytes());
                    textFileOS.close();

                    // Here the front part is named photo1.JPEG rather than
                    // frontSideCardPhoto.JPEG, though it reads the same cache file.
                    formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", "photo1.JPEG",
                                    RequestBody.create(MEDIA_TYPE_PNG, f))
                            .addFormDataPart("file2", "barcodeString.txt",
                                    RequestBody.create(MEDIA_TYPE_TEXT, textFile))
                            .build();
                }
            }
            else {
                // Any other card type sends the front JPEG file as the whole request body rather
                // than as a multipart form.
                formBody = RequestBody.create(MEDIA_TYPE_PNG, f);
            }

            //add the authorization header
            String authorization = "NA";

            // Without a key, the header carries the literal NA instead of a LicenseKey value.
            if (licenseKey != null) {
                authorization = "LicenseKey " + Encoding.encode(licenseKey.getBytes());
                // Line breaks are removed from the encoded key because an HTTP header value may
                // not contain them.
                authorization = authorization.replaceAll("\n","");

            }

            String headerAccept = "*/*";

            String acceptLanguage = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";
            // The User-Agent is a fixed prefix joined to the platform's http.agent property.
            String http_agent = System.getProperty("http.agent");
            String userAgent = "idScanGO/".concat(http_agent);

            // build the request with its headers; OkHttp asks for gzip itself and unpacks the answer
            Request request = new Request.Builder()
                    .header("Accept", headerAccept)
                    .addHeader("Authorization", authorization)
                    .addHeader("User-Agent", userAgent)
                    .addHeader("Accept-Language", acceptLanguage)
                    .url(uri[0])
                    .post(formBody)
                    .build();

            // declare webservices call timeouts
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // an unsuccessful response is treated as an error
            Response response = client.newCall(request).execute();
            // A status outside 200–299, such as 500, is logged and its response closed. The
            // IOException thrown here is caught below, so the listener gets the "Unexpected code"
            // message with NorrilinErrorUnknown.
            if (!response.isSuccessful()) {
                Utils.appendLog(logTag, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // Past the check above, only a 200 returns the body; another success code, such as
            // 204, reaches the final else and returns NorrilinErrorUnknown.
            if (response.code() == 200) {
                responseString = response.body().string();
            }
            else if (response.code() == 408) {
                Utils.appendLog(logTag,"webservice call, request timed out.");
                resultCode = ErrorType.NorrilinErrorTimedOut;
                return "NorrilinErrorTimedOut";
            }
            else {
                Utils.appendLog(logTag,"failed: " + response.toString());
                resultCode = ErrorType.NorrilinErrorUnknown;
                return "NorrilinErrorUnknown";
            }
        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so it must be caught first; it covers the
            // connect, write and read limits set above.
            Utils.appendLog(logTag, "webservice call, request timed out.");
            resultCode = ErrorType.NorrilinErrorTimedOut;
            return "NorrilinErrorTimedOut";
        }
        catch (IOException e) {
            // Also receives failures from writing the cache files and the exception thrown for an
            // unsuccessful status.
            Utils.appendLog(logTag, "failed: " + e.getMessage());
            resultCode = ErrorType.NorrilinErrorUnknown;
            return e.getMessage();
        }

        return responseString;
    }

    protected void deliverResult(String result) {

        super.onPostExecute(result);
        // The listener, if set, gets the body or error text together with resultCode.
        if (listener != null) {
            listener.onNetworkResponse(result, resultCode);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected String doInBackground(String... uri) {
        // this call sets the result code
        return processImages(uri);
    }
}
