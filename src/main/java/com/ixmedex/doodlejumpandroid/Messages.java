package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Codes are plain ints passed unchanged to native code through NotificationCenter, so each value
 * must stay unique and must not be renumbered. Codes are grouped by purpose, not by number.
 */
public class Messages {

    //MESSAGE CODES

    //One time operation messages - do not make frequent (per-frame) calls
    public static final int Msg_System_Configuration = 0;           //Initialize system configuration in client app (screen size, languages, etc.)

    public static final int Msg_Map_File_To_Memory = 1;             //Map file to memory (for faster reads)
    public static final int Msg_Close_Mapped_File = 2;              //Close memory-mapped file

    public static final int Msg_Load_Sound = 6;                     //Load sound file to memory
    public static final int Msg_Unload_Sound = 7;                   //Unload sound file from memory
    public static final int Msg_Stop_All_Sound = 14;                //Stop all sounds


    public static final int Msg_Generate_Scoremarker_Texture = 21;  //Generate texture for local scoremark list
    public static final int Msg_Generate_Currency_Texture = 63;     //Generate texture to have smooth shopping experience

    public static final int Msg_Load_Text_File = 18;                //Load text file from app's internal or external storage
    public static final int Msg_Save_Text_File = 17;                //Save text file to app's internal or external storage

    public static final int Msg_Vibrate = 19;                       //Vibrate for the specified amount of time

    public static final int Msg_Flurry_Log_Event = 20;              //Report users event (if possible)

    public static final int Msg_ABTesting_Config_Received = -10000; //AB Testing results
    public static final int Msg_COPPA_Config_Received = -10002; //COPPA certification results
    public static final int Msg_IAP_Config_Received = -10001;       //IAP items info
    public static final int Msg_Ads_Config_Received = -28;

    public static final int Msg_Android_Show_Support_Popup = -24;
    public static final int Msg_Android_Support_Message = -25;

    //Once for application execution
    public static final int Msg_Initialize_Native_Environment = -1; //Initialize native environment (on activity's thread)
    public static final int Msg_Native_Environment_Ready = -3;      //Native environment ready to inform native code

    public static final int Msg_Android_Request_Stored_Inventory = -26; //Send purchase and claim rewards transaction to server
    public static final int Msg_Android_Restore_Stored_Inventory = -27; //Restore transactions from Google Play for user to claim rewards
    public static final int Msg_Android_Check_Support_Data = -23;   //Check if support data is set up

    public static final int Msg_Services_GetStatus = 61;
    public static final int Msg_Services_Status = 60;

    public static final int Msg_Services_ShowAchievementsUI = 62;

    public static final int Msg_Android_Permissions_Settings_Ready = -12;
    public static final int Msg_Launch_Android_Permissions_Settings = -11; //Start settings activity
    public static final int Msg_Launch_Android_Settings = -9; //Start settings activity
    public static final int Msg_Android_Support_Message_Processed = -22;
    public static final int Msg_Cloud_Sync_Failed = -10;


    public static final int Msg_On_Back_Pressed = -7;               //Pass 'on back pressed' message to activity
    public static final int Msg_Show_Ad_Delayed = -8;               //Pass 'show ad delayed' message to activity

    public static final int Msg_On_Start = -4;                      //Pass 'on start' message to activity
    public static final int Msg_On_Stop = -5;                       //Pass 'on stop' message to activity
    public static final int Msg_On_Destroy = -6;                    //Pass 'on destroy' message to activity

    public static final int Msg_Android_Action_Stored_Data = -1000;
    public static final int Msg_Android_Support_Store_Config = -21;
    public static final int Msg_Consent_Popup_Finished = -29; //Consent popup dialog has been closed



    //Runtime messages (do not make frequent calls)

    public static final int Msg_Get_Highscores = 22;
    public static final int Msg_Highscores = 23;
    public static final int Msg_Submit_Highscore = 24;

    public static final int Msg_Show_Alert_Dialog = 25;             //Show native alert dialog
    public static final int Msg_Alert_Dialog_Result = 26;           //Receive results of the native alert dialog operation
    public static final int Msg_Does_File_Exist = 27;               //Does the file exist?

    //Frequent messages (can be called during each application loop and can be called even during the context destruction(!))

    public static final int Msg_Pause = 28;                         //Pause program execution
    public static final int Msg_Resume = 29;                        //Resume program execution
    public static final int Msg_Request_Ad_Status = 30;
    public static final int Msg_Show_Ad = 31;

    public static final int Msg_Ad_WillAppear = 32;
    public static final int Msg_Ad_DidDisappear = 33;
    public static final int Msg_Ad_Failed = 34;
    public static final int Msg_Ad_Rewarded = 35;

    public static final int Msg_Terminate = 36;                     //Stop program execution (due to unrecoverable error)

    /**
     * This code and Msg_System_Configuration are the only two that NotificationCenter.sendMessage
     * sends to native code synchronously, skipping the Java handlers.
     */
    public static final int Msg_Rebuild_Graphics_Data = 37;         //OpenGL context has been lost due to pause event, activity needs to re-create GL context

    public static final int Msg_IAP_QueryProductSkus = 38;          //Query for available IAP items
    public static final int Msg_IAP_ProductSkuStatus = 39;          //In-App Billing item information
    public static final int Msg_IAP_PurchaseItem = 40;              //Attempt to purchase an IAP item
    public static final int Msg_IAP_Transaction = 41;
    public static final int Msg_IAP_RestorePurchases = 42;

    public static final int Msg_Swap_Buffer = 43;                   //Swap buffer

    public static final int Msg_NewsPanel_Request = 44;
    public static final int Msg_NewsPanel_Result = 45;
    public static final int Msg_Navigate_Url = 46;

    public static final int Msg_Achievements_Read = 47;
    public static final int Msg_Achievements_Write = 48;
    public static final int Msg_Achievements_Update = 49;

    public static final int Msg_Sync_Properties_Read = 50;
    public static final int Msg_Sync_Properties_Write = 51;
    public static final int Msg_Sync_Properties_Update = 52;
    public static final int Msg_Icon_Badge_Update = 53;

    public static final int Msg_Gameplay_Active = 54;
    public static final int Msg_Gameplay_Inactive = 55;

    public static final int Msg_Generate_NewHighScoreShareImage = 57;
    public static final int Msg_Share_Message = 56;

    public static final int Msg_Services_Login =  58;
    public static final int Msg_Services_Logout =  59;


    public static final int Msg_Accel = 16;                         //Process accelerometer values (xValue, yValue, zValue)
    public static final int Msg_TouchEvent_TouchDown = 3;           //Process touch down event (xPos, yPos, index)
    public static final int Msg_TouchEvent_TouchMove = 4;           //Process touch move event (xPos, yPos, index)
    public static final int Msg_TouchEvent_TouchUp = 5;             //Process touch up event   (xPos, yPos, index)

    /**
     * NotificationCenter.receiveAudioMessageFromNative wraps Msg_Play_Sound in MsgPlaySoundData
     * and Msg_Set_Sound_Volume in MsgSoundVolumeData. Any other code gets MsgSoundIdData, which
     * carries the identifier only.
     */
    public static final int Msg_Set_Sound_Volume = 15;              //Set sound volume (long identifier, float volume)
    public static final int Msg_Play_Sound = 8;                     //Play sound (long identifier, float volume, int loop)
    public static final int Msg_Stop_Sound = 9;                     //Stop sound (long identifier)
    public static final int Msg_Pause_Sound = 10;                   //Pause sound (long identifier)
    public static final int Msg_Resume_Sound = 11;                  //Resume sound (long identifier)
    public static final int Msg_Pause_All_Sound = 12;               //Pause all sounds
    public static final int Msg_Resume_All_Sound = 13;              //Resume all sources

    public static final int Msg_Show_LegalDialogs = 66;
    public static final int Msg_UserAge_Set = 67;

    public static final int Msg_Show_StoragePermission_Suggestion = 68;

    public static final int Msg_Update_Notifications = 65;
    public static final int Msg_Notification_Data_Received = 64;
    /**
     * Msg_Is_DJ2_installed is one of the codes NotificationCenter handles on the calling thread
     * instead of posting it to the UI thread.
     */
    public static final int Msg_DJ2Promo_timer = 11000002;


    public static final int Msg_Is_DJ2_installed = 11000001;

    /**
     * These dialog ids are not message codes, and none of their values collides with a Msg_ code
     * above.
     */
    public static final int Dialog_PermissionStorageSuggest = 1000001;
    public static final int Dialog_PermissionStorageDeny = 1000002;
    public static final int Dialog_RestoreInventorySuggest = 1000003;
    public static final int Dialog_RestoreInventorySuggestAgain = 1000004;

    //MESSAGE CLASSES CONTAINING PARAMETERS

    public static class MsgCallClassData {
        public String className;
        public String methodName;
        public String methodParam;
    }

    /**
     * A single snapshot of device configuration. The constructor is private, so instances come
     * only from createSystemConfigurationMessage.
     */
    public static class MsgSystemConfigurationData {

        private MsgSystemConfigurationData () {

            // randomSeed is static, so each new instance overwrites the one seed shared by all
            // instances. Two instances created in the same millisecond get the same seed.
            Random randomGenerator = new Random(System.currentTimeMillis());
            randomSeed = randomGenerator.nextInt();

        }

        public int screenWidth;                         //Screen width
        public int screenHeight;                        //Screen height
        public int totalMemSize;                        //Total memory size
        public int numCpuCores;                         //Number of CPU cores available
        /**
         * This belongs to the class, not the message, so reading it through any instance gives the
         * latest seed.
         */
        public static int randomSeed;                   //Random seed
        public String locale;                           //ISO locale ID (en_US, fr_FR, etc.)
        public String country;                          //Two-letter ISO country code, lower case
        public String languageCode;                     //Current language code
        public boolean ifga;
        public boolean areAllThemesAvailable;           //All themes available (no in-app-purchase identifiers)
        public boolean enableSlowAppAlert;              //Enable slow app alert
        public int version;                             //Application version number

        /**
         * The screen size comes from the caller. Core count, RAM, model flag and version are
         * probed here, and version falls back to 0 when the package lookup fails.
         */
        public static MsgSystemConfigurationData createSystemConfigurationMessage (Context rootContext, int screenWidth, int screenHeight) {

            MsgSystemConfigurationData infoMessage = new MsgSystemConfigurationData();

            //Get system metrics
            infoMessage.screenWidth = screenWidth;
            infoMessage.screenHeight = screenHeight;
            infoMessage.locale = Locale.getDefault().toString();
            // Country comes from the context's resource configuration, while locale above comes
            // from Locale.getDefault(), so the two can disagree.
            infoMessage.country = rootContext.getResources().getConfiguration().locale.getCountry().toLowerCase();
            infoMessage.languageCode = Util.getSystemLanguageCode();
            infoMessage.ifga = Util.ifga(rootContext);

            infoMessage.areAllThemesAvailable = true;


            //Get number of cores
            int numCores;
            try {
                // listFiles returns null when the directory cannot be read. files.length then
                // throws, the catch below handles it, and the count falls back to 1.
                File fCPUInfo = new File("/sys/devices/system/cpu/");
                File[] files = fCPUInfo.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Pattern.matches must match the whole name, so cpufreq and cpuidle are
                        // rejected and only cpu0 to cpu9 count. For example, cpu0 to cpu7 give 8.
                        // A readable directory with no match gives 0, not 1.
                        return Pattern.matches("cpu[0-9]", pathname.getName());
                    }
                });
                numCores = files.length;
            } catch (Exception e) {
                numCores = 1;
            }
            infoMessage.numCpuCores = numCores;

            infoMessage.totalMemSize = Util.deviceRamSize();

            // ==== SLOW ANDROID DEVICES ALERT ====

            //Get Android Model Number -- multiple versions of the devices
            String deviceModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
            Log.i("INFO", "Model Number: "+deviceModel);

            // List of devices that get the slow app alert
            // SAMSUNG Galaxy S III
            String[] slowDevices = new String[] {"gt-i9300", "gt-i9305", "shv-e210", "sgh-t999", "sgh-i747", "sgh-i747", "sgh-n064", "sc-06d", "sgh-n035", "sc-03e", "sch-j021", "scl21", "sch-r530", "sch-i535", "sph-l710", "gt-i9308", "sch-i939"};
            // Galaxy S IV
            String[] slowerDevices = new String[] {"gt-i9500", "shv-e300k", "gt-i9505", "sgh-i337", "sgh-m919", "sch-i545", "sph-l720", "sch-r970", "gt-i9508", "sch-i959", "gt-i9502", "sgh-n045", "sc-04e"};

            // boolean result remains false until device is proven to be included in either list
            boolean enableSlowAppAlert = false;

            // This is a substring match on the model lowercased with Locale.ENGLISH, so
            // "SGH-I747M" matches "sgh-i747". Both lists set the same flag, and the repeated
            // "sgh-i747" entry changes nothing.
            for (String i : slowDevices) {

                if (deviceModel.indexOf(i) != -1) {
                    enableSlowAppAlert = true;
                    break;
                }
            }

            // This loop runs even when the first list already matched. A match in either list
            // gives the same true.
            for (String i : slowerDevices) {

                if (deviceModel.indexOf(i) != -1) {
                    enableSlowAppAlert = true;
                    break;
                }
            }

            infoMessage.enableSlowAppAlert = enableSlowAppAlert;

            //Application version number
            int mAppVersion = 0;
            try {
                PackageInfo packageInfo = rootContext.getPackageManager().getPackageInfo(rootContext.getPackageName(), 0);
                // The version stays 0 when NameNotFoundException is thrown.
                mAppVersion = packageInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException ex) {
            }
            infoMessage.version = mAppVersion;

            return infoMessage;

        }

    }

    public static class MsgMapFileToMemoryData {

        public java.nio.Buffer buffer = null;
        public int handle;
        public int status;
        public long offset;
        public int length;
        public String filename;

    }

    public static class MsgCloseMappedFileData {

        public int handle;

    }


    public static class MsgLoadSoundData {

        public String filename;
        public boolean isLooping;
        public long identifier;

    }


    public static class MsgSoundIdData {

        public long identifier;

    }


    public static class MsgSoundVolumeData {

        public long identifier;
        public float volume;

    }


    public static class MsgPlaySoundData {

        public long identifier;
        public float volume;
        public int loop;

    }


    public static class MsgSaveTextFileData {

        public int status;
        public String filename;
        public String text;

    }


    public static class MsgLoadTextFileData {

        public String filename;
        public int status;
        public String text;
        public int text_size;

    }

    public static class MsgVibrateData {

        public long milliseconds;

    }

    public static class MsgFlurryLogEventData {

        public String event;
        public String[] params;

    }


    public static class MsgGenerateScoremarkerTextureData {

        public int width;
        public int height;
        public int texture_id;
        public float texture_multiplier;
        public String[] local_names;
        public String[] recent_names;
        public int status;

    }

    public static class MsgGenerateCurrencyTextureData {

        public int width;
        public int height;
        public int texture_id;
        public float texture_multiplier;
        public String[] texts;
        public int status;

    }

    public static class MsgGetHighscoresData {

        public int request_id;
        public int leaderboard_id;

    }

    public static class MsgHighscoresData {

        public int requestId;
        public int status;
        public int[] themes;        //Characteristic of the board (e.g. theme)
        public String[] names;
        public int[] scores;

    }

    public static class MsgShareMessageData {

        /**
         * These are the values for shareType. They are static but not final, so any code can
         * reassign them.
         */
        public static int typeScore = 0;
        public static int typeLevelUp = 1;

        public int shareType;               //Type of sharing data (levelup/score)
        public String value;                //Default message for the UI
        public String image;                //Generated image path for temporary store

    }

    public static class MsgSubmitHighscoreData {

        public String dev_id;               //C-String - account ID
        public String player_name;          //C-String - player name
        public int theme_mode;              //Characteristic of the board (e.g. theme)
        public int score;                   //Score
        public String fault_code_hash;      //C-String - fault code hash
        public int average_fps;
        public int game_duration;           //Game duration
        public int this_version;            //Current game version

    }

    public static class MsgShowAlertDialogData {

        public int alert_dialog_id;         //iD of the alert dialog
        public String title;                //Main title to be displayed in the alert dialog
        public String message;              //Text to display in the dialog
        public String positive_button_text;    //positive button text (can be null if no)
        public String negative_button_text;    //negative button text (can be null if no)
        public String neutral_button_text;    //neutral button text (can be null if no)
        public Object user_data;            //Data object that can be used to store user information

    }

    public static class MsgDoesFileExistData {

        public boolean file_exists;         //Whether the file exist in memory storage
        public String filename;             //Filename to query

    }

    public static class MsgAdStatusData {

        public int adTypesAvailable;        //Combination of values of different ad types available for playback
        public int adTypeSelected;          //Ad type to start playing immediately
        public int status;                  //Status of the ad play request

    }

    public static class MsgPermissionSuggestionData {
        public int status;
        public int suggestPermission;
    }

    public static class MsgShowAdData {

        public int adType;

        public int status;

    }

    public static class MsgProductSkuStatusData {

        public int status;
        public SkuData[] skus;

    }

    public static class MsgQueryProductSkusData {

        public String[] skus;               //List of SKUs

    }

    public static class MsgIAPPurchaseItemData {

        public String sku;                  //sku of the item request purchase for
        public int status;                  //Status of the purchase request

    }

    public static class MsgIAPTransactionData {

        public String sku;                  //sku of the purchased item (can be used as both request/response)
        public int status;                  //Status of the transaction

    }

    public static class MsgNewsPanelRequestData {
        public boolean metadata_only;       //If true, no image gets loaded and returned
    }

    public static class MsgNewsPanelResultData {

        public int news_id;
        public int status;
        public String news_link;            //Link target for news items
        public java.nio.Buffer image;
        public int image_length;

    }

    public static class MsgNavigateUrlData {

        public String url;                  //Target url to open in the browser

    }


    public static class MsgNewHighScoreShareImageData {

        public String theme_asset_path;
        public String doodler_asset_path;
        public String generated_file_path;
        public String font_asset_path;

        public float[] font_chars;
        public float font_rotation;
        public int [] font_color;

    }


    public static class MsgServerAdsConfiguration {
        public String[] params;
    }

    public static class MsgAndroidSupportInfoData {

        public int totalPlayTime;               //Total play time
        public int numberOfAchievements;
        public int numberOfSessions;
        public String inventory;
    }

    public static class MsgStringMessageData {

        public String message_text;    //text to display in the dialog

    }

    public static class MsgServicesStatusData {

        public boolean connecting;
        public boolean connected;
        public boolean user_declined;

    }

    /**
     * keys and values are parallel arrays, so values[i] belongs to keys[i], and both must keep the
     * same length.
     */
    public static class MsgSyncPropertiesData {

        public String[] keys;               //Property keys (e.g. total time played)
        public SyncVariant[] values;        //Property values (e.g. 872)

        /**
         * This field is package-private and neither constructor sets it, so it starts false.
         */
        boolean executeWriteOperation;

        public MsgSyncPropertiesData(Map<String, SyncVariant> sync_data) {

            //Copy all values to the arrays for modification
            sync_data.size();
            // Both arrays are sized from the map. The loop fills exactly size() slots, in the
            // map's own iteration order, which is unspecified for a HashMap.
            keys = new String[sync_data.size()];
            values = new SyncVariant[sync_data.size()];

            int i = 0;
            Set<String> coll = sync_data.keySet();
            for (Iterator<String> it = coll.iterator(); it.hasNext();) {
                keys[i] = it.next();
                values[i] = sync_data.get(keys[i]);
                i++;
            }

        }

        /**
         * Returns a new map each call. If either array is null or the lengths differ, nothing is
         * copied and the map is empty. If a key repeats, the later index wins.
         */
        public Map<String, SyncVariant> toMap() {

            //Create map w/ data from
            Map<String, SyncVariant> sync_map = new HashMap<String, SyncVariant>();

            //Protect from NPEs
            if (keys != null && values != null && keys.length == values.length) {

                int count = keys.length;
                for (int i = 0; i < count; i++) {
                    sync_map.put(keys[i], values[i]);
                }

            }

            return sync_map;

        }

        /**
         * Empty arrays rather than nulls, so toMap returns an empty map.
         */
        public MsgSyncPropertiesData() {

            keys = new String[0];
            values = new SyncVariant[0];

        }

    }

    /**
     * numericInfo is package-private, so only classes in this package can set it.
     */
    public static class MsgIconBadgeData  {

        int numericInfo;

    }


    public static class MsgAchievementsStatusData {

        public AchievementData[] achievements;

    }

    public static class MsgNotificationData {
        public int[] themes;
        public long timeInMilliseconds;
        public int id;
        public String message;
    }

    public static class MsgUserData {
        public int userAge;
        public boolean isFirstCall;
        public boolean isAdultUser;
    }

    public static class MsgNotificationReceivedData {

        public int id;
        public int storeId;
        public int themeId;
        public int rewardItemId;
        public int rewardItemAmount;
    }

    public static class MsgWithFloat {
        public float value;
    }

    public static class MsgWithBoolean {
        public boolean value;
    }

    public static class MsgServerTimeResponseData {
        public int status;
        public long serverTime;
    }

}
