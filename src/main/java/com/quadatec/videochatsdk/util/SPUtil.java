/*
 * Holds call settings and string keys as static fields. The final fields are fixed constants.
 * videoCodec, the video sizes, videoStartBitrate, preview_call_on, noAudioProcessing, maxMemberNum
 * and tv_platform are mutable statics shared by the whole process, so a write anywhere changes the
 * value every later reader sees. The SUPPORTED_ arrays list the choices for codec, resolution and
 * start bitrate, and the remaining constants are key and value names grouped by prefix.
 */
package com.quadatec.videochatsdk.util;

public class SPUtil {

  public static final int HEART_BEART_ELAPSE = 10;
  public static final int IDLE_TIMES_MAX = 3;
  public static final boolean IS_LOOPBACK = false;
  public static final boolean IS_VIDEOCALL_ENABLED = true;
  
  /**
   * The default "H264" equals the first entry of SUPPORTED_VIDEO_CODEC.
   */
  public static String videoCodec = "H264";
  public static final String AUDIO_CODEC = "opus";

  /**
   * The 640 by 480 default matches the "640X480" entry of SUPPORTED_RESOLUTION, and the screen
   * size defaults below match "1280X720".
   */
  public static int videoWidth = 640;
  public static int videoHeight = 480;
  public static int screenVideoWidth = 1280;
  public static int screenVideoHeight = 720;
  public static final int CAMERA_FPS = 10;
  /**
   * The default 1000 equals the last entry of SUPPORTED_VIDEO_START_BITRATE, which stores its
   * choices as strings rather than ints.
   */
  public static int videoStartBitrate = 1000;
  public static final int AUDIO_START_BITRATE = 100;

  //是否进入预览模式
  public static boolean preview_call_on = false;
  public static final boolean IS_HW_CODEC = true;
  public static final boolean IS_CPU_OVER_USEDETECTION = false;
  
  public static boolean noAudioProcessing = false;
  public static int maxMemberNum = 4;
  public static int tv_platform = -1;

  public static final  String KEY_CALLER = "caller";
  public static final String KEY_CALLER_DEVID = "callerdevid";
  public static final String KEY_IS_TV = "isTV";
  public static final String KEY_HAS_CAMERA = "hascamera";
  public static final String KEY_HAS_MIC = "hasmic";
  public static final String KEY_DEV_MODEL = "devmodel";
  public static final String KEY_DEV_TYPE = "DeviceType";
  public static final String KEY_CALLER_ICON_URL = "caller_icon_url";
  public static final String KEY_MAX_MEMBER_NUM_LIMIT ="MaxMemberNum";
  /**
   * Resolution entries are written width first with an uppercase X, as in "1280X720".
   */
  public static final String[] SUPPORTED_VIDEO_CODEC = { "H264", "VP8" };
  public static final String[] SUPPORTED_RESOLUTION = { "1280X720", "640X480", "320X240" };
  public static final String[] SUPPORTED_VIDEO_START_BITRATE = { "200", "400", "600", "800", "1000" };

  public static final String SP_NAME = "video_face_sp";
  public static final String KEYPREF_VIDEOCALL_ENABLED = "videocall_preference";
  public static final String KEYPREF_RESOLUTION = "resolution_preference";
  public static final String KEYPREF_FPS = "fps_preference";
  public static final String KEYPREF_VIDEO_BITRATETYPE = "startvideobitrate_preference";
  public static final String KEYPREF_VIDEO_BITRATEVALUE = "startvideobitratevalue_preference";
  public static final String KEYPREF_VIDEO_CODEC = "videocodec_preference";
  public static final String KEYPREF_AUDIO_BITRATETYPE = "startaudiobitrate_preference";
  public static final String KEYPREF_AUDIO_BITRATEVALUE = "startaudiobitratevalue_preference";
  public static final String KEYPREF_AUDIO_CODEC = "audiocodec_preference";
  public static final String KEYPREF_HWCODEC_ACCELERATION = "hwcodec_preference";
  public static final String KEYPREF_CPU_USAGE_DETECTION = "cpu_usage_detection";
  public static final String KEYPREF_DISPLAY_HUD = "displayhud_preference";
  public static final String KEYPREF_ROOM_SERVER_URL = "room_server_url_preference";
  public static final String KEYPREF_ROOM = "room_preference";
  public static final String KEYPREF_ROOM_LIST = "room_list_preference";
  public static final String KEYPREF_REGIST_ID = "pref_regist_id_preference";
  public static final String KEYPREF_DEVID = "pref_devid_id_preference";
  public static final String KEYPREF_REGISTER_NAME = "pref_register_name_preference";
  public static final String KEYPREF_MISTRUST = "mistrust_preference";
  /**
   * Several constants share one string value: KEY_CALLER_TYPE and KEY_CALL_TYPE are both
   * "call_type", KEY_ISPREVIEW_CALL and VALUE_PREVIEWCALL are both "preview_call", and
   * VALUE_VIDEOCHAT equals KEY_IS_SUPPORT_VIDEOCHAT. The two constants in each pair compare equal
   * to each other, and editing one literal splits them.
   */
  public static final String KEY_CALLER_TYPE = "call_type";
  public static final String KEY_ISPREVIEW_CALL = "preview_call";
  public static final String VALUE_VIDEOCHAT = "video_chat";
  public static final String VALUE_REMOTECONTROL = "remote_control";
  public static final String VALUE_PREVIEWCALL = "preview_call";


  public static final String KEY_FEATURE = "feature";
  public static final String KEY_SUPPORT_FEATURE = "supportFeature";
  public static final String KEY_IS_SUPPORT_VIDEOCHAT = "video_chat";
  /**
   * KEY_IS_SUPPORT_REMOTECONTROL, VALUE_REMOTECONTROL and VALUE_CALL_TYPE_REMOTE_CONTROL all hold
   * "remote_control", so they are interchangeable in comparisons.
   */
  public static final String KEY_IS_SUPPORT_REMOTECONTROL = "remote_control";
  public static final String KEY_CALL_TYPE = "call_type";
  public static final String VALUE_CALL_TYPE_REMOTE_CONTROL = "remote_control";
  public static final String KEY_CONTROL_CONTROLLER = "controller";
  public static final String KEY_SCREEN_WIDTH = "key_screen_width";
  public static final String KEY_SCREEN_HEIGHT = "key_screen_height";
  public static final String KEY_DENY_CALL_REASON = "key_deny_call_reason";

}
