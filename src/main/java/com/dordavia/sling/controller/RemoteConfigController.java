/*
 * Holds one Firebase Remote Config client with two built-in defaults and starts a fetch as soon as
 * the instance is created. Fetched values are activated only when the fetch succeeds, so until
 * then getString returns the defaults or values activated earlier. If the client is missing,
 * getString retries setup; if it is still missing, it reads the local default map and returns an
 * empty string for unknown keys.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import core.framework.common.logging.Logger;

import java.util.HashMap;

public class RemoteConfigController {
    private final static RemoteConfigController instance=new RemoteConfigController();
    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfigController(){
        initialize();
    }

    public static RemoteConfigController getInstance(){
        return instance;
    }

    /**
     * A new map on every call. It feeds both setDefaultsAsync and the fallback in getString, so
     * the two always agree.
     */
    private HashMap<String,Object> defaultConfigs(){
        HashMap<String,Object> mConfigs=new HashMap<>();
        mConfigs.put("how_utter_works_yt_video_id","OmkAJ9dVYUg");
        mConfigs.put("deprecated_group_list","2,39,42,43,45,46,49");

        return mConfigs;
    }

    private void initialize(){
        try{
            remoteConfig=FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings=new FirebaseRemoteConfigSettings.Builder().build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(defaultConfigs());

            fetchRemoteConfigs();
        }catch (Exception e){
            // remoteConfig stays null only if getInstance itself threw; later getString calls then
            // retry initialization.
            Logger.log(Log.ERROR,"FirebaseRemoteConfigController init failed "+e.getMessage());
        }
    }

    public void fetchRemoteConfigs(){
        if(remoteConfig==null){
            Logger.log(Log.ERROR,"FirebaseRemoteConfigController","fetchRemoteConfigs remoteConfig null");
            return;
        }

        // cache expiration of 12 hours, in seconds
        remoteConfig.fetch(43200)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // An unsuccessful fetch leaves the active values unchanged, and activate
                        // is not awaited.
                        if(task.isSuccessful()){
                            remoteConfig.activate();
                        }

                        Logger.log(Log.INFO,"FirebaseRemoteConfigController","fetchRemoteConfigs "+task.isSuccessful());
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Logger.log(Log.ERROR,"FirebaseRemoteConfigController","fetchRemoteConfigs cancelled");
                    }
                });
    }

    public String getString(String key){
        if(remoteConfig==null) initialize();
        if(remoteConfig==null){
            Object value=defaultConfigs().get(key);
            return value==null?"":value.toString();
        }

        // Firebase returns an empty string when a key has neither a remote value nor a default.
        return remoteConfig.getString(key);
    }
}
