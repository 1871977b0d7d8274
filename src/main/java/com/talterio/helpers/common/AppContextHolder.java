/*
 * Keeps one process-wide Context for helpers such as the preference utilities; getInstance creates
 * the single holder on first use, and setContext must run before any caller needs a non-null
 * getContext result.
 */
package com.talterio.helpers.common;

import android.content.Context;
import android.util.Log;

/**
 * Holds the application context.
 *
 */
public class AppContextHolder {
    private static AppContextHolder instance;

    private Context context;


    public static AppContextHolder getInstance(){
        if(instance == null){
            Log.d("ZAQ", "creating MyApllication context");
            instance = new AppContextHolder();
        }
        return instance;
    }


    public void setContext(Context context){

        this.context = context;

    }
    public Context getContext(){

        return this.context;

    }

}
