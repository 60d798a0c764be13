package com.ixmedex.doodlejumpandroid;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static hub that passes messages between native code, the UI thread, the GL thread and the
 * registered Java handlers.
 */
public class NotificationCenter {

    /**
     * Handlers are called in the order they were registered. The list is copied on each change, so
     * the UI thread may register or unregister while native or GL threads dispatch.
     */
    private static List<MessageHandler> messageHandlers = new CopyOnWriteArrayList<MessageHandler>();
    /**
     * Null until initialize runs. receiveMessageFromNative and sendMessageThreadSafe dereference
     * it, so they must not be called before that.
     */
    public static LocalMessageHandler mUIThreadHandler;
    public static AssetManager assetManager = null;
    public static GLSurfaceView mSurfaceView;

    public static Object getAssetManager() { return assetManager; }

    //Initialize the native environment by storing important information references
    public static void initialize(AssetManager newManager) {

        // Set before the native call below, so getAssetManager already returns it during that
        // call.
        assetManager = newManager;
        // A Handler built with no arguments binds to the Looper of the current thread. initialize
        // must therefore run on the main thread for messages posted here to reach the UI thread.
        mUIThreadHandler = new LocalMessageHandler();

        //Inform native code that environment is ready
        sendMessageNative(Messages.Msg_Initialize_Native_Environment, null, 0, 0);

    }

    public static void registerMessageHandler(MessageHandler handler) {
        // A handler that is already registered, by equals, is not added again.
        if (!messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }

    /**
     * Always returns 0. Codes in the first group run now on the native caller's thread, and all
     * other codes are posted to the UI thread.
     */
    public static int receiveMessageFromNative(int eventType, Object jsonData, int senderId, int targetId) {
        switch (eventType) {
            //Execute some message handling methods on the calling thread rather than UI thread
            case Messages.Msg_Map_File_To_Memory:
            case Messages.Msg_Generate_Scoremarker_Texture:
            case Messages.Msg_Generate_Currency_Texture:
            case Messages.Msg_Does_File_Exist:
            case Messages.Msg_Save_Text_File:
            case Messages.Msg_Load_Text_File:
            case Messages.Msg_Request_Ad_Status:
            case Messages.Msg_Show_Ad:
            case Messages.Msg_Swap_Buffer:
            case Messages.Msg_Show_StoragePermission_Suggestion:
            case Messages.Msg_Is_DJ2_installed:
            {
                // Runs before this method returns, so handlers can fill result fields in jsonData
                // before native code reads them.
                handleNativeMessage(eventType, jsonData, senderId, targetId);
            }
                break;
            //Execute it as it is
            default: {

                //Handle message on the UI thread
                android.os.Message msg = mUIThreadHandler.obtainMessage();
                // arg1 carries senderId and arg2 carries targetId. LocalMessageHandler reads them
                // back from the same slots.
                msg.what = eventType;
                msg.arg1 = senderId;
                msg.arg2 = targetId;
                msg.obj = jsonData;

                //Send to UI thread for processing
                mUIThreadHandler.sendMessage(msg);

            }
            break;
        }

        return 0;

    }

    private static native int sendMessageNative(int eventType, Object jsonData, int senderId, int targetId);


    /**
     * loops is used only for Msg_Play_Sound, and volume only for play and set-volume. No audio
     * code is in the synchronous group, so each one is posted to the UI thread.
     */
    public static int receiveAudioMessageFromNative(int eventType, long identifier, float volume, int loops) {

        switch (eventType) {

            case Messages.Msg_Play_Sound: {
                Messages.MsgPlaySoundData audioMessage = new Messages.MsgPlaySoundData();
                audioMessage.identifier = identifier;
                audioMessage.volume = volume;
                audioMessage.loop = loops;
                receiveMessageFromNative(eventType, audioMessage, 0, 0);
            }
            break;

            case Messages.Msg_Set_Sound_Volume: {
                Messages.MsgSoundVolumeData audioMessage = new Messages.MsgSoundVolumeData();
                audioMessage.identifier = identifier;
                audioMessage.volume = volume;
                receiveMessageFromNative(eventType, audioMessage, 0, 0);
            }
            break;

            default: {
                Messages.MsgSoundIdData audioMessage = new Messages.MsgSoundIdData();
                audioMessage.identifier = identifier;
                receiveMessageFromNative(eventType, audioMessage, 0, 0);
            }
            break;

        }

        return 0;

    }



    /**
     * Java handlers run first on the calling thread, then the message is queued for native code on
     * the GL thread. The two codes in the else branch reach native code only, and synchronously.
     */
    public static int sendMessage(int eventType, Object jsonData, int senderId, int targetId) {

        //Send message to GL thread for processing
        if (eventType != Messages.Msg_System_Configuration && eventType != Messages.Msg_Rebuild_Graphics_Data) {
            //Handle message on the current thread immediately
            for (int i = 0, count = messageHandlers.size(); i < count; ++i) {
                messageHandlers.get(i).handleMessage(eventType, jsonData, targetId);
            }
            //Send to native thread continue processing
            if (mSurfaceView != null) {
                // While mSurfaceView is null, either before it is set or after onDestroy, native
                // code never receives these messages.
                mSurfaceView.queueEvent(new Message(eventType, jsonData, senderId, targetId));
            }
        } else {
            //Send message synchronously for execution
            sendMessageNative(eventType, jsonData, senderId, targetId);
        }

        return 0;

    }

    //Dispatches messages posted to the UI thread to the registered handlers
    public static class LocalMessageHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            handleNativeMessage(msg.what, msg.obj, msg.arg1, msg.arg2);
        }

    }

    /**
     * Unlike sendMessage, the handlers run later on the UI thread, and native delivery is queued
     * on its own. Neither is ordered before the other.
     */
    public static int sendMessageThreadSafe(int eventType, Object jsonData, int senderId, int targetId) {

        android.os.Message msg = mUIThreadHandler.obtainMessage();
        msg.what = eventType;
        msg.arg1 = senderId;
        msg.arg2 = targetId;
        msg.obj = jsonData;

        //Send to UI thread for processing
        mUIThreadHandler.sendMessage(msg);

        //Send to native thread continue processing
        if (mSurfaceView != null) {
            mSurfaceView.queueEvent(new Message(eventType, jsonData, senderId, targetId));
        }

        return 0;

    }

    //Pass the message to all registered handlers on the calling thread
    public static int handleNativeMessage(int eventType, Object jsonData, int senderId, int targetId) {

        // The walk runs over the handlers registered when it starts, so a handler registered
        // during dispatch is not called in this round.
        for (MessageHandler handler : messageHandlers) {
            handler.handleMessage(eventType, jsonData, targetId);
        }

        return 0;

    }

    /**
     * After this, sendMessage and sendMessageThreadSafe still reach Java handlers but no longer
     * queue anything for native code.
     */
    public static void onDestroy() {

        //Unregister surface from all services
        mSurfaceView = null;

    }

    public static void unregisterMessageHandler(MessageHandler handler) {
        // Removes the handler by equals, and does nothing if it was not registered.
        messageHandlers.remove(handler);
    }


    public static native int runGameLoopNative(int cmd, float []mat, int w, int[] h);

    public static native void initSensors();

    public static native void pauseSensors();

    public static native void resumeSensors();

    public static native void surfaceChangedSensors(int portrait, float ratio);

    public static native void updateScheduler();

    //Message structure used to send messages to the native side
    public static class Message implements Runnable {

        public int msgId;
        public Object msgData;
        public int target;
        public int sender;

        /**
         * The field names are crossed with the arguments, but run passes them back in the same
         * positions, so native code receives senderId and then targetId.
         */
        public Message(int eventType, Object jsonString, int senderId, int targetId) {

            msgId = eventType;
            msgData = jsonString;
            target = senderId;
            sender = targetId;

        }

        @Override
        public void run() {

            // Runs on the GL thread when queued through GLSurfaceView.queueEvent.
            sendMessageNative(msgId, msgData, target, sender);

        }

    }

}
