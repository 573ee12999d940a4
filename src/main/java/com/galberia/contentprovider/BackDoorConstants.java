/*
 * Builds the provider's server content URI from the application package name. CONTENT_COLS names
 * the columns of the cursor that GalberiaContentProvider.query returns.
 */
package com.galberia.contentprovider;

import android.content.Context;

public class BackDoorConstants {

    //Content
    static final String [] CONTENT_COLS = {"app_id","server"};

    //constants
    private String PROVIDER_SERVER = null;


    public BackDoorConstants(Context context){
        String PROVIDER_NAME = context.getApplicationContext().getPackageName() + ".contentprovider";
        PROVIDER_SERVER = "content://" + PROVIDER_NAME + "/server";
    }

    public String getProviderServer(){
        return PROVIDER_SERVER;
    }
}
