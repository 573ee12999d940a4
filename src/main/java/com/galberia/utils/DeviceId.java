package com.galberia.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.galberia.services.DeviceResourceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.UUID;

public class DeviceId {
	/**
	 * Returns the device id stored in SharedPreferences. If none is stored, it is read from
	 * the installation file, or, when that file does not exist yet, a new UUID is built from
	 * the device's unique id and the package name, written to the installation file and stored.
	 */
	public synchronized static String generateDeviceId( final Context context ) {
		String id = DeviceResourceHandler.getInstance(context).getDataFromSharedPref("DEVICE_ID");
		if( TextUtils.isEmpty( id ) ){
			File installation = new File( context.getFilesDir(), "CONSTANT_INSTALLATION_APP_GENERATED_ID" );
			try {
				if( !installation.exists() ) {
					// The UUID comes from two 32-bit hash codes sign-extended to long. A hash of
					// -1 gives 0xFFFFFFFFFFFFFFFF as one half. The same unique id and package
					// always give the same string, unless the random fallback was used.
					id = new UUID( getDeviceUniqueId(context).hashCode(),
							context.getApplicationContext().getPackageName().hashCode() ).toString();

					// The file is written before the preference, so if preferences are cleared
					// later, the next call restores the id from the file.
					writeInstallationFile( installation, id );
					DeviceResourceHandler.getInstance(context).addToSharedPref("DEVICE_ID", id);
					return id;
				}else{
					// This branch falls through to the shared return instead of returning early.
					id = readInstallationFile( installation );
					DeviceResourceHandler.getInstance(context).addToSharedPref("DEVICE_ID", id);
				}
			} catch( final Exception e ) {
				e.printStackTrace();
			}
		}
		// If the write fails, the new UUID is still returned without being stored. If the read
		// fails, the original empty or null preference value is returned.
		return id;
	}
	
	/**
	 * This only reads preferences. It gives the empty or null stored value until generateDeviceId
	 * has stored one.
	 */
	public static String getId(Context context) {
		return DeviceResourceHandler.getInstance(context).getDataFromSharedPref("DEVICE_ID");
	}

	private static String readInstallationFile( final File installation ) throws IOException {
		final RandomAccessFile f = new RandomAccessFile( installation, "r" );
		final byte[] bytes = new byte[(int) f.length()];
		f.readFully( bytes );
		f.close();
		// Both read and write use the platform default charset. UUID text is ASCII hex and
		// hyphens, so the round trip is exact.
		return new String( bytes );
	}

	private static void writeInstallationFile( final File installation, final String uuid ) throws IOException {
		final FileOutputStream out = new FileOutputStream( installation );
		out.write( uuid.getBytes() );
		out.close();
	}

	/**
	 * Returns the telephony device id if the phone state permission is granted and it is available,
	 * otherwise falls back on {@link #getAndroidId(Context)}.
	 *
	 * @param context The current app context.
	 */
	private static String getDeviceUniqueId( final Context context ) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		String deviceId = null;
		if ( ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			if (tm != null) {
				try {
					deviceId = tm.getDeviceId();
				} catch (SecurityException e) {
					// Android 10 and later refuse the device id to apps that are not privileged.
				}
			}
		}
		if( deviceId == null || deviceId.equals( "" ) ) {
			// When IMEI cannot be used, ANDROID_ID is used as FallBack.
			deviceId = getAndroidId( context );
		}

		return deviceId;
	}

	/**
	 * Returns ANDROID_ID, or the build serial when ANDROID_ID has the known faulty value.
	 *
	 * @param context The current app context.
	 */
	private static String getAndroidId( final Context context ) {
		final String ANDROID_ID = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );

		/* Bug in some phones: 9774d56d682e549c */
		if( ANDROID_ID.equalsIgnoreCase( "9774d56d682e549c" ) ) {
			return getSerialBuildId();
		} else {
			return ANDROID_ID;
		}
	}

	/**
	 * Some devices don't have a serial number. Then a random Id is used as serial number.
	 *
	 * @return The serial number of the device or a new random identifier if necessary.
	 */
	private static String getSerialBuildId() {
		if( !TextUtils.isEmpty( Build.SERIAL ) ) {
			return Build.SERIAL;
		} else {
			return getRandomId();
		}
	}

	/**
	 * Generates a random identifier.
	 *
	 * @return A random long as a string.
	 */
	private static String getRandomId() {
		final Random rand = new Random();
		// A new value comes on every call, so the id survives only through the file and preference
		// copies.
		return String.valueOf(rand.nextLong());
	}
}
