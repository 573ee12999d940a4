/*
 * Lets other apps read the current server URL and replace it through the "/server" URI built by
 * BackDoorConstants. Both query and update first require the selection string to Base64-decode to
 * a key hash that matches the SHA-1 of a signing certificate held by a package of the calling uid
 * and also equals one of two configured hash strings; if either check fails they throw
 * UnsupportedOperationException. Query returns one row holding id 0 and the Base64 server. Update
 * decodes the new server, stores it as the admin URL and logs the user out. delete, getType and
 * insert always throw.
 */
package com.galberia.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Base64;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.config.AppSpecificConstants;

import java.security.MessageDigest;

/**
 * GalberiaContentProvider provides backdoor functionality to the application.
 * It allows other apps to read the current server address and to replace it.
 * Access requires a Base64 encoded key hash passed as the selection, and the calling app must be
 * signed with the certificate of that hash.
 */
public class GalberiaContentProvider extends ContentProvider {

    private GalberiaApplication mAppState;
    private BackDoorConstants constants = null;

    /**
     * The system creates providers through this no-argument constructor; setup happens in
     * onCreate.
     */
    public GalberiaContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        try {
            // A failing cast or constructor makes onCreate return false instead of throwing.
            mAppState = ((GalberiaApplication)getContext().getApplicationContext());
            constants = new BackDoorConstants(getContext());

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor mCursor = new MatrixCursor(BackDoorConstants.CONTENT_COLS);

        if(!checkKeyHash(selection)){
            throw new UnsupportedOperationException("Not Authorized");
        }
        // Only an exact match with the server URI is served; any other path throws.
        if(Uri.parse(constants.getProviderServer()).equals(uri)){
            queryServer(mCursor);
        }else {
            throw new UnsupportedOperationException("Not yet implemented");
        }
        return mCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if(!checkKeyHash(selection)){
            throw new UnsupportedOperationException("Not Authorized");
        }else if(Uri.parse(constants.getProviderServer()).equals(uri)){
            updateServer(values);
        }else {
            throw new UnsupportedOperationException("Not yet implemented");
        }
        // Returns 0 whether or not the write succeeded.
        return 0;
    }

    private void queryServer(MatrixCursor mCursor){
        String server = encode(getCurrentServer());

        // The row id is always 0, and the server is Base64 so the caller decodes it the same way
        // update expects its input.
        mCursor.addRow(new Object[] {0, server});
    }

    private void updateServer(ContentValues values){
        // The caller must put the new server, Base64-encoded, under the "CONTENT_SERVER" key;
        // malformed Base64 makes Base64.decode throw IllegalArgumentException here.
        String server = decode(values.getAsString("CONTENT_SERVER"));
        cacheServer(server);
        // Clears the cached user and card, since they belong to the server being replaced.
        mAppState.logout();
    }

    private String getCurrentServer(){
        try {
            String server = GalberiaApplication.getApplication().getDeviceResourceHandler().getDataFromSharedPref("GALBERIA_ADMIN_URL");
            // An admin URL stored by update takes precedence over the base API, which only changes
            // on the next setGalberiaConfigs call.
            return TextUtils.isEmpty(server) ? AppSpecificConstants.getBaseApi() : server;
        }catch (Exception e){
            e.printStackTrace();
            // On failure the configuration runs again, but only the admin URL preference is
            // returned, which is empty when no override was stored.
            AppSpecificConstants.setGalberiaConfigs(getContext());
            return GalberiaApplication.getApplication().getDeviceResourceHandler().getDataFromSharedPref("GALBERIA_ADMIN_URL");
        }
    }

    private void cacheServer(String server){
        try {
            GalberiaApplication.getApplication().getDeviceResourceHandler().addToSharedPref("GALBERIA_ADMIN_URL", server);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The signature check runs first, so a key equal to a configured hash is still refused unless
     * a caller package is signed with that certificate. Any exception, such as undecodable input,
     * falls through to false.
     */
    private boolean checkKeyHash(String hash){
        try {
            String key = decode(hash);
            if (!isCallerSignedWith(key)) {
                return false;
            }
            if (key.equals(getContext().getString(R.string.Backdoor_App_HashKey_Production))) {
                return true;
            }else if (key.equals(getContext().getString(R.string.Backdoor_App_HashKey_Debug))){
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Tells whether an app of the calling uid is signed with the certificate whose SHA-1, in
     * Base64, is the given key hash.
     */
    private boolean isCallerSignedWith(String keyHash) throws Exception {
        PackageManager packageManager = getContext().getPackageManager();
        String[] packages = packageManager.getPackagesForUid(Binder.getCallingUid());
        if (packages != null) {
            for (String packageName : packages) {
                // Every signing certificate of every package sharing the calling uid is digested;
                // one match is enough.
                for (Signature signature : packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures) {
                    byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
                    // NO_WRAP yields the hash without line breaks, so the decoded key must match
                    // it exactly, with no trailing newline.
                    if (Base64.encodeToString(digest, Base64.NO_WRAP).equals(keyHash)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String encode(String value){
        // getBytes and new String below both use the platform default charset.
        byte[] data = value.getBytes();
        // Base64.DEFAULT wraps long output and ends it with a newline, so readers of the cursor
        // value see that newline.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    private String decode(String baseString){

        byte[] data = Base64.decode(baseString,Base64.DEFAULT);
        return new String(data);
    }

}
