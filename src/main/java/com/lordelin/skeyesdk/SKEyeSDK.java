/*
 * Wraps a remote image-recognition service for Android callers: SKEyeSDKInit stores the API key
 * and secret and builds a device tag, SKEyeSDKColorCast sets per-channel color factors, and the
 * SKEyeSDK_Image overloads send one image per call. Every overload checks the key and secret
 * first, then its own input, and reports failures as ConstConfig strings rather than exceptions.
 * URL, file-path and NV21 YUV inputs become either a Base64 URL field or a Bitmap. Bitmaps pass
 * through size checks, getLessBmp, an optional color change and Base64 encoding before
 * NetRequest_Post posts a form body. Overloads either return the response string or hand it to an
 * ImageCallback, and the request runs on the calling thread, so SKEyeSDKInit must run before any
 * image call.
 */
package com.lordelin.skeyesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lordelin.skutils.BitmapUtils;
import com.lordelin.skutils.ConstConfig;
import com.lordelin.skutils.judgeParaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SKEyeSDK {

    /**
     * Only used by SKEyeSDKInit to reach the telephony service, so it must not be null when
     * SKEyeSDKInit runs.
     */
    private Context mContext;
    /**
     * Key and secret stay null until SKEyeSDKInit. Every image overload passes them to
     * judgeApiKeyAndApiSecret before anything else, and later to NetRequest_Post.
     */
    private String mApi_key;
    private String mApi_secret;
    /**
     * Copied from ConstConfig.SKEyeSDK_VERSION by SKEyeSDKInit and used only as the last field of
     * deviceInfo.
     */
    private String sdkVersion;
    private String deviceImei;
    private String systemType;
    private String deviceType;
    /**
     * Built once by SKEyeSDKInit as <imei|Android release|model|sdk version> and sent as the
     * device_info field of every request. Before SKEyeSDKInit it is null, and string concatenation
     * then writes the text null into the body.
     */
    private String deviceInfo;

    /**
     * Per-channel multipliers handed to changePicRGB; when all three equal 1.0f the color step is
     * skipped. SKEyeSDKInit resets them, so SKEyeSDKColorCast only takes effect if it is called
     * after SKEyeSDKInit.
     */
    private float redRateValue=1.0f;
    private float greenRateValue=1.0f;
    private float blueRateValue=1.0f;



    /**
     * Keeps only the Context; no credentials or device data are read until SKEyeSDKInit.
     */
    public SKEyeSDK(Context c){
        mContext = c;
    }

    // The method is used to change the color of the photo
    public void SKEyeSDKColorCast(float r, float g, float b) {
        // 1.0f sets the channel back to unchanged.
        redRateValue = r;
        greenRateValue = g;
        blueRateValue = b;

    }
    
    // The method is init for SDK
    public void SKEyeSDKInit(String api_key,String api_secret) {
        // Stores the credentials as given; they are only checked later, at the start of each image
        // call.
        mApi_key = api_key;
        mApi_secret = api_secret;
        sdkVersion = ConstConfig.SKEyeSDK_VERSION;

        // The telephony service supplies the first field of deviceInfo.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            deviceImei = telephonyManager.getDeviceId(); // Requires READ_PHONE_STATE
        } catch (SecurityException e) {
            // Android 10 and newer refuse the IMEI to ordinary apps; the placeholder below is used.
            deviceImei = null;
        }
        // Each null or empty field is replaced by a fixed word, so the device tag always has four
        // non-empty fields before the version.
        systemType = Build.VERSION.RELEASE;
        deviceType = Build.MODEL;
        if (deviceType == null || deviceType.equals("")) {
            deviceType = "unknownDeviceType";
        }

        if (systemType == null || systemType.equals("")) {
            systemType = "unknownSystemType";
        }

        if (deviceImei == null || deviceImei.equals("")) {
            deviceImei = "unknownDevice";
        }

        // Example: IMEI refused, release 10 and model ModelA give
        // <unknownDevice|Android10|ModelA|v>, where v is the SDK version string.
        deviceInfo = "<" + deviceImei + "|Android" + systemType + "|" + deviceType + "|" + sdkVersion + ">";

        // Re-initialising clears any color cast set earlier.
        redRateValue = 1.0f;
        greenRateValue = 1.0f;
        blueRateValue = 1.0f;
    }

    /**
     * @param recognition_type:the type of recognition, @param image_data: a bitmap
     * @return String: the string of json type. A blocking method: you should use another thread to call this method.
     */
    public String SKEyeSDK_Image(String recognition_type, Bitmap image_data) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {
        String return_data;

        // Checks run in a fixed order: key and secret first, then recognition type and bitmap. The
        // first non-OK string becomes the result and nothing is sent.
        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        // The comparison is with the literal OK; any other string from the checker is treated as
        // an error and returned as it is.
        if (return_data.equals("OK")) {

            return_data = judgeParaUtils.judgeImageTagOfImageData(recognition_type, image_data);

            if (return_data.equals("OK")) {

                // The caller's bitmap is size-checked before getLessBmp, and getLessBmp's result
                // is checked again. A failure in the first check reports REQUEST_IMAGE_TOO_SMALL;
                // a failure in the second reports NO_RECOGNITION_RESULT.
                if (BitmapUtils.judgeBmpIsTooSmall(image_data)) {

                    return_data = ConstConfig.REQUEST_IMAGE_TOO_SMALL;
                } else {
                    // imageData starts empty, so if getLessBmp returns null the request is still
                    // sent with an empty image_data field.
                    String imageData = "";
                    Bitmap handledBmp = null;
                    Bitmap tmpBmp= BitmapUtils.getLessBmp(image_data);

                    if (tmpBmp != null) {
                        if (BitmapUtils.judgeBmpIsTooSmall(tmpBmp)) {
                            return_data = ConstConfig.NO_RECOGNITION_RESULT;
                            return return_data;
                        } else {
                            // This is an exact comparison with 1.0f: any other factor, even 1.01f,
                            // routes the bitmap through changePicRGB.
                            if (redRateValue != 1.0f || greenRateValue != 1.0f || blueRateValue != 1.0f) {

                                // changePicRGB receives the bitmap from getLessBmp, not the
                                // caller's original.
                                handledBmp = BitmapUtils.changePicRGB(tmpBmp, redRateValue, greenRateValue, blueRateValue);
                            } else {
                                handledBmp = tmpBmp;
                            }
                            // Preset so the OutOfMemoryError handler can return it; on success it
                            // is replaced by the server response.
                            return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;
                            try {
                                imageData = BitmapUtils.bitmapToBase64(handledBmp);
                            }catch (OutOfMemoryError e){
                                return return_data;
                            }
                        }
                    }

                    // The form body joins device_info and the Base64 image with & in that order.
                    String data = "device_info=" + deviceInfo + "&image_data=" + imageData;

                    // The first five characters of the endpoint string pick the sender: https
                    // selects SendHttpsRequest, anything else SendHttpRequest.
                    String strEndTag = "https://api.vision.example/".substring(0, 5);

                    if (strEndTag.startsWith("https")) {
                        // Blocks on the calling thread until a response arrives. IOException and
                        // the TLS exceptions propagate to the caller.
                        return_data = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data, recognition_type);
                    } else {
                        return_data = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data, recognition_type);
                    }

                }
            }
        }

        // return_data holds the last value set: a check result, an error constant or the server
        // response.
        return return_data;
    }


    /**
     * @param recognition_type:the type of recognition, @param image_data: a bitmap
     * @return String: the string of json type. A blocking method: you should use another thread to call this method.
     */
    public String SKEyeSDK_Image(String image_id, String recognition_type, Bitmap image_data) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {
        String return_data;
        // Same pipeline as the two-argument bitmap overload; only the form body differs, by an
        // extra image_id field.
        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (return_data.equals("OK")) {

            return_data = judgeParaUtils.judgeImageTagOfImageData(recognition_type, image_data);

            if (return_data.equals("OK")) {

                if (BitmapUtils.judgeBmpIsTooSmall(image_data)) {

                    return_data = ConstConfig.REQUEST_IMAGE_TOO_SMALL;
                } else {
                    String imageData = "";
                    Bitmap handledBmp = null;
                    Bitmap tmpBmp= BitmapUtils.getLessBmp(image_data);

                    if (tmpBmp != null) {
                        if (BitmapUtils.judgeBmpIsTooSmall(tmpBmp)) {
                            return_data = ConstConfig.NO_RECOGNITION_RESULT;
                            return return_data;
                        } else {
                            if (redRateValue != 1.0f || greenRateValue != 1.0f || blueRateValue != 1.0f) {

                                handledBmp = BitmapUtils.changePicRGB(tmpBmp, redRateValue, greenRateValue, blueRateValue);
                            } else {
                                handledBmp = tmpBmp;
                            }

                            // Preset for the OutOfMemoryError handler below, which returns it
                            // without sending anything.
                            return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;
                            try {
                                imageData = BitmapUtils.bitmapToBase64(handledBmp);
                            }catch (OutOfMemoryError e){
                                return return_data;
                            }
                        }
                    }

                    // image_id goes last and is not encoded; a null id becomes the text null
                    // through string concatenation.
                    String data = "device_info=" + deviceInfo + "&image_data=" + imageData + "&image_id=" + image_id;
                    String strEndTag = "https://api.vision.example/".substring(0, 5);

                    if (strEndTag.startsWith("https")) {
                        return_data = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data,
                            recognition_type);
                    } else {
                        return_data = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data,
                            recognition_type);
                    }

                }
            }
        }

        return return_data;
    }


    /**
     * @param recognition_type:the type of recognition, @param image_data: a bitmap, @param imageCallback: a interface to user
     * The result is passed to imageCallback. A blocking method: you should use another thread to call this method.
     */
    public void SKEyeSDK_Image(String recognition_type, Bitmap image_data,
                               ImageCallback imageCallback) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {

        String return_data;
        // Each branch ends in exactly one recognitionInfo call, carrying either a ConstConfig
        // error string or the server response. Exceptions from the request are thrown instead, and
        // the callback is then not called.
        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (!return_data.equals("OK")) {

            imageCallback.recognitionInfo(return_data);

        } else {

            return_data = judgeParaUtils.judgeImageTagOfImageData(recognition_type, image_data);

            if (!return_data.equals("OK")) {

                imageCallback.recognitionInfo(return_data);

            } else {

                if (BitmapUtils.judgeBmpIsTooSmall(image_data)) {

                    return_data = ConstConfig.REQUEST_IMAGE_TOO_SMALL;
                    imageCallback.recognitionInfo(return_data);
                } else {
                    String imageData = "";
                    Bitmap handledBmp = null;
                    Bitmap tmpBmp= BitmapUtils.getLessBmp(image_data);

                    if (tmpBmp != null) {
                        // The early return keeps the request from being sent after the callback
                        // has already received NO_RECOGNITION_RESULT.
                        if (BitmapUtils.judgeBmpIsTooSmall(tmpBmp)) {
                            return_data = ConstConfig.NO_RECOGNITION_RESULT;
                            imageCallback.recognitionInfo(return_data);
                            return;
                        } else {
                            if (redRateValue != 1.0f || greenRateValue != 1.0f || blueRateValue != 1.0f) {

                                handledBmp = BitmapUtils.changePicRGB(tmpBmp, redRateValue, greenRateValue, blueRateValue);
                            } else {
                                handledBmp = tmpBmp;
                            }
                            // Here the error string is set only inside the handler, because the
                            // result travels through the callback rather than through return_data.
                            try {
                                imageData = BitmapUtils.bitmapToBase64(handledBmp);
                            }catch (OutOfMemoryError e){
                                return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;
                                imageCallback.recognitionInfo(return_data);
                                return;
                            }
                        }
                    }

                    // Same body as the returning overload; imageData stays empty when getLessBmp
                    // returned null.
                    String data = "device_info=" + deviceInfo + "&image_data=" + imageData;
                    String strEndTag = "https://api.vision.example/".substring(0, 5);
                    String info;

                    if (strEndTag.startsWith("https")) {
                        info = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data, recognition_type);
                    } else {
                        info = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data, recognition_type);
                    }

                    // The raw response string is passed through unchanged.
                    imageCallback.recognitionInfo(info);

                }
            }
        }
    }

    /**
     * @param recognition_type:the type of recognition, @param image_data: a bitmap, @param imageCallback: a interface to user
     * The result is passed to imageCallback. A blocking method: you should use another thread to call this method.
     */
    public void SKEyeSDK_Image(String image_id, String recognition_type, Bitmap image_data,
                               ImageCallback imageCallback) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {
        String return_data;

        // Mirrors the three-argument callback overload and adds image_id at the end of the form
        // body.
        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (!return_data.equals("OK")) {

            imageCallback.recognitionInfo(return_data);

        } else {

            return_data = judgeParaUtils.judgeImageTagOfImageData(recognition_type, image_data);

            if (!return_data.equals("OK")) {

                imageCallback.recognitionInfo(return_data);

            } else {

                if (BitmapUtils.judgeBmpIsTooSmall(image_data)) {

                    return_data = ConstConfig.REQUEST_IMAGE_TOO_SMALL;
                    imageCallback.recognitionInfo(return_data);
                } else {
                    String imageData = "";
                    Bitmap handledBmp = null;
                    Bitmap tmpBmp= BitmapUtils.getLessBmp(image_data);

                    if (tmpBmp != null) {
                        if (BitmapUtils.judgeBmpIsTooSmall(tmpBmp)) {
                            return_data = ConstConfig.NO_RECOGNITION_RESULT;
                            imageCallback.recognitionInfo(return_data);
                            // Returning here stops the method from also posting the image and
                            // calling the callback a second time.
                            return;
                        } else {
                            if (redRateValue != 1.0f || greenRateValue != 1.0f || blueRateValue != 1.0f) {

                                handledBmp = BitmapUtils.changePicRGB(tmpBmp, redRateValue, greenRateValue, blueRateValue);
                            } else {
                                handledBmp = tmpBmp;
                            }
                            try {
                                imageData = BitmapUtils.bitmapToBase64(handledBmp);
                            }catch (OutOfMemoryError e){
                                return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;
                                imageCallback.recognitionInfo(return_data);
                                return;
                            }
                        }
                    }

                    // A null image_id is written as null, and the id is not encoded.
                    String data = "device_info=" + deviceInfo + "&image_data=" + imageData + "&image_id=" + image_id;
                    String strEndTag = "https://api.vision.example/".substring(0, 5);
                    String info;

                    if (strEndTag.startsWith("https")) {
                        info = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data, recognition_type);
                    } else {
                        info = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data, recognition_type);
                    }

                    imageCallback.recognitionInfo(info);

                }
            }
        }
    }


    /**
     * @param recognition_type:the type of recognition, @param image_url: a String
     * @return String: the string of json type. A blocking method: you should use another thread to call this method.
     */
    public String SKEyeSDK_Image(String recognition_type, String image_url) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {

        String return_data;

        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (return_data.equals("OK")) {

            // URL inputs use judgeImageTagOfImageUrl rather than the bitmap check.
            return_data = judgeParaUtils.judgeImageTagOfImageUrl(recognition_type, image_url);

            if (return_data.equals("OK")) {

                // A string that judgeParaUtils.isUrl accepts is sent as a URL for the server to
                // fetch; any other string is read as a local file path.
                if (judgeParaUtils.isUrl(image_url)) {

                    // Base64 of the URL's bytes in the platform default charset, using
                    // Base64.DEFAULT, which puts line terminators in its output.
                    String url = android.util.Base64.encodeToString(image_url.getBytes(), android.util.Base64.DEFAULT);

                    String data = "device_info=" + deviceInfo + "&image_url=" + url;
                    // Same sender selection as the bitmap overloads.
                    String strEndTag = "https://api.vision.example/".substring(0, 5);

                    if (strEndTag.startsWith("https")) {
                        return_data = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data,
                            recognition_type);
                    } else {
                        return_data = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data,
                            recognition_type);
                    }

                } else {

                    // Preset so an OutOfMemoryError while decoding the file can be returned
                    // directly.
                    return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;

                    Bitmap tempBitmap;

                    try {
                        tempBitmap = BitmapUtils.getDiskBitmap(image_url);
                    }catch (OutOfMemoryError e){
                        return return_data;
                    }

                    // A null from getDiskBitmap maps to INVALID_IMAGE_URL_ERROR.
                    if (tempBitmap == null) {

                        return_data = ConstConfig.INVALID_IMAGE_URL_ERROR;
                        return return_data;
                    } else {

                        // Delegating re-runs the key and tag checks on the decoded bitmap, then
                        // the size, color and encoding steps.
                        return_data = SKEyeSDK_Image(recognition_type, tempBitmap);
                    }
                }
            }
        }

        return return_data;
    }

    /**
     * @param recognition_type:the type of recognition, @param image_url: a String
     * @return String: the string of json type. A blocking method: you should use another thread to call this method.
     */
    public String SKEyeSDK_Image(String image_id, String recognition_type, String image_url) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {

        String return_data;

        // Same as the two-argument URL overload, with image_id appended to the URL body. For file
        // paths the id is passed on to the bitmap overload.
        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (return_data.equals("OK")) {

            return_data = judgeParaUtils.judgeImageTagOfImageUrl(recognition_type, image_url);

            if (return_data.equals("OK")) {

                if (judgeParaUtils.isUrl(image_url)) {

                    String url = android.util.Base64.encodeToString(image_url.getBytes(), android.util.Base64.DEFAULT);

                    String data = "device_info=" + deviceInfo + "&image_url=" + url + "&image_id=" + image_id;
                    String strEndTag = "https://api.vision.example/".substring(0, 5);

                    if (strEndTag.startsWith("https")) {
                        return_data = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data,
                            recognition_type);
                    } else {
                        return_data = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data,
                            recognition_type);
                    }

                } else {

                    return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;

                    Bitmap tempBitmap;
                    try {
                        tempBitmap = BitmapUtils.getDiskBitmap(image_url);
                    }catch (OutOfMemoryError e){
                        return return_data;
                    }

                    if (tempBitmap == null) {

                        return_data = ConstConfig.INVALID_IMAGE_URL_ERROR;

                        return return_data;
                    } else {

                        // Delegates to the returning bitmap overload with the same id, so the id
                        // reaches the body in both branches.
                        return_data = SKEyeSDK_Image(image_id, recognition_type, tempBitmap);
                    }
                }
            }
        }

        return return_data;
    }

    /**
     * Callback form of the URL overload: every branch that does not throw calls recognitionInfo
     * once, with an error string or the server response.
     */
    public void SKEyeSDK_Image(String recognition_type, String image_url,
                               ImageCallback imageCallback) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {
        String return_data;

        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (!return_data.equals("OK")) {

            imageCallback.recognitionInfo(return_data);

        } else {

            return_data = judgeParaUtils.judgeImageTagOfImageUrl(recognition_type, image_url);

            if (!return_data.equals("OK")) {

                imageCallback.recognitionInfo(return_data);

            } else {

                String info;

                // URLs are posted for the server to fetch; other strings are decoded from disk.
                if (judgeParaUtils.isUrl(image_url)) {

                    String url = android.util.Base64.encodeToString(image_url.getBytes(), android.util.Base64.DEFAULT);

                    String data = "device_info=" + deviceInfo + "&image_url=" + url;
                    String strEndTag = "https://api.vision.example/".substring(0, 5);


                    if (strEndTag.startsWith("https")) {
                        info = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data, recognition_type);

                    } else {
                        info = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data, recognition_type);

                    }

                    imageCallback.recognitionInfo(info);
                } else {

                    Bitmap tempBitmap;
                    try{
                        // An OutOfMemoryError while reading the file is reported as
                        // REQUEST_ENTITY_TOO_LARGE through the callback.
                        tempBitmap = BitmapUtils.getDiskBitmap(image_url);
                    }catch (OutOfMemoryError e){
                        return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;
                        imageCallback.recognitionInfo(return_data);
                        return;
                    }


                    if (tempBitmap == null) {

                        return_data = ConstConfig.INVALID_IMAGE_URL_ERROR;
                        imageCallback.recognitionInfo(return_data);

                        return;

                    } else {

                        // The returning bitmap overload is used, not the callback one, so in the
                        // file branch the callback is called here and only here.
                        info = SKEyeSDK_Image(recognition_type, tempBitmap);

                        imageCallback.recognitionInfo(info);


                    }
                }
            }
        }
    }

    /**
     * Same as the callback URL overload with image_id added to the body. For file paths the id is
     * forwarded to the returning bitmap overload.
     */
    public void SKEyeSDK_Image(String image_id, String recognition_type, String image_url,
                               ImageCallback imageCallback) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {
        String return_data;

        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (!return_data.equals("OK")) {

            imageCallback.recognitionInfo(return_data);

        } else {

            return_data = judgeParaUtils.judgeImageTagOfImageUrl(recognition_type, image_url);

            if (!return_data.equals("OK")) {

                imageCallback.recognitionInfo(return_data);

            } else {

                String info;

                if (judgeParaUtils.isUrl(image_url)) {

                    String url = android.util.Base64.encodeToString(image_url.getBytes(), android.util.Base64.DEFAULT);

                    String data = "device_info=" + deviceInfo + "&image_url=" + url + "&image_id=" + image_id;
                    String strEndTag = "https://api.vision.example/".substring(0, 5);


                    if (strEndTag.startsWith("https")) {
                        info = NetRequest_Post.SendHttpsRequest(mApi_key, mApi_secret, data, recognition_type);

                    } else {
                        info = NetRequest_Post.SendHttpRequest(mApi_key, mApi_secret, data, recognition_type);

                    }

                    imageCallback.recognitionInfo(info);
                } else {

                    Bitmap tempBitmap;
                    try{
                        tempBitmap = BitmapUtils.getDiskBitmap(image_url);

                    }catch (OutOfMemoryError e){
                        return_data = ConstConfig.REQUEST_ENTITY_TOO_LARGE;
                        imageCallback.recognitionInfo(return_data);
                        return;
                    }

                    if (tempBitmap == null) {

                        return_data = ConstConfig.INVALID_IMAGE_URL_ERROR;
                        imageCallback.recognitionInfo(return_data);

                        return;

                    } else {

                        // The returning overload gives back a string, so only this method calls
                        // recognitionInfo for the file branch.
                        info = SKEyeSDK_Image(image_id, recognition_type, tempBitmap);

                        imageCallback.recognitionInfo(info);


                    }
                }
            }
        }
    }


    /**
     * @param recognition_type  this parameter is the type of recognition,
     *                          @param image_YUVData: a byte[] of YUVData.
     * @param image_width  the width of the frame
     * @param image_height  the height of the frame
     * @return String: the string of json type.<p>
     **/
    public String SKEyeSDK_Image(String recognition_type, byte[] image_YUVData, int image_width, int image_height) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {

        String return_data;

        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (return_data.equals("OK")) {

            // judgeImageTagOfYuv checks the type, buffer and dimensions before any decoding.
            return_data = judgeParaUtils.judgeImageTagOfYuv(recognition_type,image_YUVData,image_width,image_height);

            if (return_data.equals("OK")) {
                // The buffer is read as NV21: width*height luma bytes followed by half as many
                // interleaved chroma bytes, so a 640x480 frame needs 460800 bytes.
                YuvImage image = new YuvImage(image_YUVData, ImageFormat.NV21, image_width, image_height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The whole frame is compressed to JPEG in memory and decoded back, yielding a
                // Bitmap the bitmap overloads can process.
                image.compressToJpeg(new Rect(0, 0, image_width, image_height), 70, stream); // JPEG quality
                byte[] rawImage = stream.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                // The bitmap overload repeats the key check, then runs the full size, color,
                // encode and post pipeline.
                return_data= SKEyeSDK_Image(recognition_type,bmp);
            }
        }

        return return_data;

    }

    /**
     * @param image_id  the id of the image
     * @param recognition_type  this parameter is the type of recognition,
     *                          @param image_YUVData: a byte[] of YUVData.
     * @param image_width  the width of the frame
     * @param image_height  the height of the frame
     * @return String: the string of json type.<p>
     **/
    public String SKEyeSDK_Image(String image_id, String recognition_type, byte[] image_YUVData, int image_width, int image_height) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {

        String return_data;

        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (return_data.equals("OK")) {

            // Same conversion as the four-argument YUV overload; image_id is handed to the bitmap
            // overload, which appends it to the body.
            return_data = judgeParaUtils.judgeImageTagOfYuv(recognition_type,image_YUVData,image_width,image_height);

            if (return_data.equals("OK")) {
                YuvImage image = new YuvImage(image_YUVData, ImageFormat.NV21, image_width, image_height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, image_width, image_height), 70, stream); // JPEG quality
                byte[] rawImage = stream.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                return_data= SKEyeSDK_Image(image_id, recognition_type, bmp);

            }
        }

        return return_data;

    }

    /**
     * @param recognition_type  this parameter is the type of recognition,
     *                          @param image_YUVData: a byte[] of YUVData.
     * @param image_width  the width of the frame
     * @param imageCallback  receives the string of json type
     **/
    public void SKEyeSDK_Image(String recognition_type, byte[] image_YUVData, int image_width, int image_height,
                               ImageCallback imageCallback) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {

        String return_data;

        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (!return_data.equals("OK")) {

            imageCallback.recognitionInfo(return_data);

        } else {

            // Failures before the conversion go straight to the callback. After the conversion,
            // the bitmap callback overload calls it.
            return_data = judgeParaUtils.judgeImageTagOfYuv(recognition_type,image_YUVData,image_width,image_height);

            if (!return_data.equals("OK")) {

                imageCallback.recognitionInfo(return_data);

            } else {
                YuvImage image = new YuvImage(image_YUVData, ImageFormat.NV21, image_width, image_height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, image_width, image_height), 70, stream); // JPEG quality
                byte[] rawImage = stream.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                // No result is returned here; the delegate calls recognitionInfo once on every
                // path that does not throw.
                SKEyeSDK_Image(recognition_type,bmp, imageCallback);

            }
        }

    }

    /**
     * @param image_id  the id of the image
     * @param recognition_type  this parameter is the type of recognition,
     *                          @param image_YUVData: a byte[] of YUVData.
     * @param image_width  the width of the frame
     * @param imageCallback  receives the string of json type
     **/
    public void SKEyeSDK_Image(String image_id, String recognition_type, byte[] image_YUVData, int image_width, int image_height,
                               ImageCallback imageCallback) throws IOException, JSONException, KeyManagementException, NoSuchAlgorithmException {

        String return_data;

        // Mirrors the YUV callback overload and forwards image_id so that it ends up in the form
        // body.
        return_data = judgeParaUtils.judgeApiKeyAndApiSecret(mApi_key, mApi_secret);

        if (!return_data.equals("OK")) {

            imageCallback.recognitionInfo(return_data);

        } else {

            return_data = judgeParaUtils.judgeImageTagOfYuv(recognition_type, image_YUVData, image_width, image_height);

            if (!return_data.equals("OK")) {

                imageCallback.recognitionInfo(return_data);

            } else {
                YuvImage image = new YuvImage(image_YUVData, ImageFormat.NV21, image_width, image_height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compressToJpeg(new Rect(0, 0, image_width, image_height), 70, stream); // JPEG quality
                byte[] rawImage = stream.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
                // The delegate reports through imageCallback, including the too-small and
                // out-of-memory cases.
                SKEyeSDK_Image(image_id, recognition_type, bmp, imageCallback);

            }
        }

    }



}
