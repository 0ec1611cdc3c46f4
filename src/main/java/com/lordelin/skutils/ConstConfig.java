/*
 * Holds shared constants: key names for passing image and device data, the service base address
 * and SDK version text, recognition service names, ready-made JSON error bodies, and request codes
 * for choosing a photo source.
 */
package com.lordelin.skutils;

public class ConstConfig {
    // 任务处理结果

    public static final String OK = "OK";

    /**
     * Key strings; each value is the lower-case text under which the matching item is stored or
     * looked up, except IMAGE_YUVDATA, whose value keeps mixed case.
     */
    public static final String BITMAP = "bitmap";
    public static final String DEVICE_INFO = "device_info";
    public static final String SERVICE_NAME = "service_name";
    public static final String IMAGE_DATA = "image_data";
    public static final String IMAGE_YUVDATA = "image_YUVData";
    public static final String IMAGE_WIDTH = "image_width";
    public static final String IMAGE_HEIGHT = "image_height";
    public static final String IMAGE_ID = "image_id";
    public static final String IMAGE_URL = "image_url";
    public static final String APP_KEY = "app_key";
    public static final String APP_SECRET = "api_secret";

    /**
     * Ends with a slash, so a path such as a service name can be joined to it directly.
     */
    public static final String API_SKEYESDK = "https://api.vision-service.example/"; // 点睛API
    public static final String SKEyeSDK_VERSION = "Va1.0.4";


    /**
     * One-word service names that select which kind of recognition is requested.
     */
    public static final String SKEyeSDK_SERVICE_NAME_OBJECT = "objects"; //物体识别
    public static final String SKEyeSDK_SERVICE_NAME_FRUITS = "fruits";  //果蔬识别
    public static final String SKEyeSDK_SERVICE_NAME_VEHICLE = "vehicle";  //车型识别
    public static final String SKEyeSDK_SERVICE_NAME_INGREDIENTS = "ingredients";  //食材识别
    public static final String SKEyeSDK_SERVICE_NAME_WINE = "wine";  //葡萄酒识别
    public static final String SKEyeSDK_SERVICE_NAME_BEVERAGE = "beverage";  //饮料识别
    public static final String SKEyeSDK_SERVICE_NAME_PLANT = "plant";  //植物识别
    /**
     * Its value is its own constant name, unlike SERVICE_NAME above, so the two keys never
     * collide.
     */
    public static final String SKEyeSDK_SERVICE_NAME = "SKEyeSDK_SERVICE_NAME";



    /**
     * Each complete error body is a JSON object holding an error_code and an error_msg.
     */
    public static final String API_NOT_FOUND = "{\"error_code\": 10020,\"error_msg\": \"API_NOT_FOUND\"}";


    public static final String INVALID_IMAGE_URL_ERROR = "{\"error_code\": 10013,\"error_msg\": \"INVALID_IMAGE_URL_ERROR\"}";

    public static final String NO_RECOGNITION_RESULT = "{\"error_code\": 10019,\"error_msg\": \"NO_RECOGNITION_RESULT\"}";

    /**
     * Ends after ":<" with no closing quote or brace, so it is not complete JSON by itself and
     * needs appended text to finish the object; ARGUMENTS_PARSE_ERROR below is built the same way.
     */
    public static final String PARAMETER_EMPTY_ERROR = "{\"error_code\": 10014,\"error_msg\": \"PARAMETER_EMPTY_ERROR:<";

    public static final String ARGUMENTS_PARSE_ERROR = "{\"error_code\": 10006,\"error_msg\": \"ARGUMENTS_PARSE_ERROR:<";
    // 描述：您请求的图片大小小于配置的最小值
    public static final String REQUEST_IMAGE_TOO_SMALL = "{\"error_code\": 10008,\"error_msg\": \"REQUEST_IMAGE_TOO_SMALL\"}";
    // HTTP状态码413: Request Entity Too Large 请求的实体过大
    public static final String REQUEST_ENTITY_TOO_LARGE = "{\"error_code\": 10009,\"error_msg\": \"REQUEST_ENTITY_TOO_LARGE\"}";
    // 描述：网络超时，或者网络不可用
    public static final String NETWORK_REQUEST_TIMEOUT = "{\"error_code\": 10002,\"error_msg\": \"NETWORK_REQUEST_TIMEOUT\"}";

    /**
     * Distinct values 1 to 3 let a result handler tell which request returned.
     */
    public static final int PHOTO_REQUEST_LOCALGALLERY = 1;// 本地图库
    public static final int PHOTO_REQUEST_SYSTEMCAREMA = 2;// 拍照
    public static final int PHOTO_REQUEST_CUT = 3;// 结果

}
