/*
 * Gathers device, process and app-package facts for the SDK and caches several of them in static
 * fields. Package data comes from PackageManager, and flags and values persist through
 * KeyValueStorage. The foreground Activity is found either from the given context or by reading
 * the framework's activity records through reflection. Version tracking, debuggability and the CPU
 * ABI are each computed on first use and then returned from their static cache. Keys, field names
 * and log messages all come from stringTable, which is filled during class loading before any
 * static method can run.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdentity
{
	// Strings are stored XOR-encoded and decoded once when the class is loaded.
	static final String[] stringTable = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("")
	};

	public static final String logTag = UserIdentity.class.getSimpleName();

	/**
	 * Null when no main looper existed at class load; runOnMainThread then falls back to a
	 * background executor.
	 */
	private static final Handler mainHandler;

	static {
		Handler localHandler = null;
		if (Looper.getMainLooper() != null)
			localHandler = new Handler(Looper.getMainLooper());
		mainHandler = localHandler;
	}

	/**
	 * XORs each char with a key chosen by its index modulo 5, cycling through 106, 66, 13, 56 and
	 * 76; for example, index 7 uses 13 because 7 % 5 = 2. The result is interned, so equal decoded
	 * strings share one instance.
	 */
	private static String decode(String encoded)
	{
		char[] arrayOfChar = encoded.toCharArray();
		for (int i = 0; i < arrayOfChar.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 106;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 56;
					break;
				default:
					key = 76;
					break;
			}
			arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
		}
		return new String(arrayOfChar).intern();
	}


	/**
	 * Reads the value from application-scoped storage. When it is absent, a StoredValueCallback
	 * holding the same AtomicReference is registered, and the method returns whatever the
	 * reference holds at return time.
	 */
	public static String getStoredValue(Context context, SdkContext sdkContext)
	{
		Context applicationContext = context.getApplicationContext();

		final AtomicReference<String> retVal = new AtomicReference<String>(null);

		retVal.set(KeyValueStorage.getInstance().getString(applicationContext, stringTable[18], null));
		if (retVal.get() == null) {
			KeyValueStorage.getInstance().registerHandler(applicationContext, new StoredValueCallback(retVal));
		}

		return retVal.get();
	}


    /**
     * Null means not yet computed; recordVersion fills both flags together, so whichever getter
     * runs first triggers it once.
     */
    private static Boolean isFirstRun = null;
    private static Boolean versionUpdated = null;


    public static boolean isFirstRun(Context context, SdkContext sdkContext)  {
        if (isFirstRun == null) {
            recordVersion(context, sdkContext);
        }

        return isFirstRun;
    }

    public static boolean isVersionUpdated(Context context, SdkContext sdkContext) {
        if (versionUpdated == null) {
            recordVersion(context, sdkContext);
        }

        return versionUpdated;
    }

    /**
     * Both flags are set false first, so a failed package lookup still leaves them non-null and no
     * further lookup is attempted.
     */
    private static void recordVersion(Context context, SdkContext sdkContext) {
        isFirstRun = false;
        versionUpdated = false;

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error(logTag, stringTable[41], e);
            return;
        }

        // Combines name and code, e.g. versionName "1.2" with versionCode 5 gives "1.2 5", so a
        // change to either counts as an update.
        String versionString = packageInfo.versionName + " " + packageInfo.versionCode;
        String storedString = KeyValueStorage.getInstance().getString(context, stringTable[40], null);

        // No stored string at all marks the first run; that case also falls through and sets
        // versionUpdated.
        isFirstRun = (storedString == null);

        if (storedString != null && versionString.equals(storedString)) {
            return;
        }

        versionUpdated = true;

        // Persists the current version string after a first run or a detected change.
        KeyValueStorage.getInstance().putString(context, stringTable[42], versionString);
    }


	public static String loadSavedValue(Context applicationContext)
	{
		return KeyValueStorage.getInstance().getString(applicationContext, stringTable[15], null);
	}

	public static void registerHandler(Context applicationContext, String appId)
	{
		KeyValueStorage.getInstance().registerHandler(applicationContext, new AppIdHandler(appId));
	}

	/**
	 * @return True if the calling thread is the main thread
	 */
	public static boolean isOnMainThread()
	{
		return Looper.getMainLooper() == Looper.myLooper();
	}

	public static boolean hasWindowFocus(Context context)
	{
		Activity activity = getCurrentActivity(context);
		return activity != null && activity.hasWindowFocus();
	}

	/**
	 * @return The Activity that we want to interact with (i.e. if one is running, return it), or null if there is no activity we can usefully interact with.
	 */
	public static Activity getCurrentActivity(Context context)
	{
		// Cheap checks come first, the context itself and then a wrapper's base context, before
		// the reflective fallback.
		if (context instanceof Activity)
		{
			return (Activity) context;
		}

		if ( context instanceof ContextWrapper)
		{
			Context baseContext = ((ContextWrapper) context).getBaseContext();
			if (baseContext instanceof Activity)
			{
				return (Activity) baseContext;
			}
		}

		try
		{
			// Loads a framework class by name, calls its static no-arg method to get the current
			// instance, then reads a private map of activity records from it.
			Class<?> activityThreadClass = Class.forName(stringTable[28]);
			Object activityThread = activityThreadClass.getMethod(stringTable[29]).invoke(null);
			Field fieldActivities = activityThreadClass.getDeclaredField(stringTable[25]);
			fieldActivities.setAccessible(true);

			Object activities = fieldActivities.get(activityThread);
			if (activities == null) {
				return null;
			}

			Iterator<?> iter = ((Map<?,?>) activities).values().iterator();

			// Returns the activity of the first record whose flag read through pausedField is
			// false; if several qualify, the map's iteration order decides, and if none do the
			// method returns null.
			while (iter.hasNext())
			{
				Object activityRecord = iter.next();
				Class<?> activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField(stringTable[24]);
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord))
				{
					Field activityField = activityRecordClass.getDeclaredField(stringTable[27]);
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (ClassNotFoundException e) {
			// Each reflection failure is logged locally and ends in the null return below.
			Log2.errorLocal(logTag, stringTable[26], e);
		} catch (IllegalAccessException e) {
			Log2.errorLocal(logTag, stringTable[21], e);
		} catch (InvocationTargetException e) {
			Log2.errorLocal(logTag, stringTable[23], e);
		} catch (NoSuchFieldException e) {
			Log2.errorLocal(logTag, stringTable[22], e);
		} catch (NoSuchMethodException e) {
			Log2.errorLocal(logTag, stringTable[20], e);
		} catch (ClassCastException ce) {
			Log2.errorLocal(logTag, stringTable[19], ce);
		}

		return null;
	}



    /**
     * Cached result of checkDebuggable; isDebuggable is synchronized, so concurrent first calls
     * compute it only once.
     */
    private static Boolean debuggable = null;

    synchronized public static boolean isDebuggable(Context context, SdkContext sdkContext) {
        if(debuggable == null) {
            debuggable = checkDebuggable(context, sdkContext);
        }

        return debuggable;
    }

    /**
     * Subject-name tokens that a signing certificate must all contain for checkDebuggable to treat
     * it as a debug certificate.
     */
    private static final Set<String> requiredCertTokens = new HashSet<String>(Arrays.asList(
            stringTable[45], stringTable[44], stringTable[43]
    ));


    private static boolean checkDebuggable(Context context, SdkContext sdkContext) {
        PackageInfo packageInfo;

        // The application's debuggable flag alone is enough; signatures are only inspected when it
        // is clear.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.warningGated(logTag, stringTable[11], e);
            return false;
        }

        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance(stringTable[10]);
        } catch (CertificateException e) {
            Log2.warningGated(logTag, stringTable[9], e);
            return false;
        }

        // Each signature is parsed as an X.509 certificate, and the first one whose subject tokens
        // include every required token returns true.
        for (Signature signature : packageInfo.signatures) {
            try {
                Certificate cert = cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                X500Principal subject = ((X509Certificate) cert).getSubjectX500Principal();
                // Splits the subject's distinguished name into a set of tokens, so duplicates
                // collapse and containsAll ignores order.
                Set<String> tokens = new HashSet<String>(Arrays.asList(subject.getName().split("")));

                if (tokens.containsAll(requiredCertTokens)) {
                    return true;
                }

                // A certificate that fails the token test is reported with its issuer details, but
                // only when the package's own applicationInfo is marked debuggable and an
                // SdkContext is available.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    if (sdkContext != null) {
                        sdkContext.getErrorReporter().report(ErrorCode.DEBUG_CERTIFICATE, new CertificateIssuerMap((X509Certificate) cert));
                    }
                }

            } catch (CertificateException e) {
                // An unparsable signature is logged and skipped, and the loop goes on to the next
                // one.
                Log2.warning(logTag, stringTable[8], e);
            }
        }

        // Reached only when no signature matched.
        return false;
    }


    /**
     * A configured name wins. Otherwise the result is the model plus the first six chars of
     * deviceId; for example, deviceId "a1b2c3d4" gives MODEL + " a1b2c3". deviceId must therefore
     * have at least six characters.
     */
    public static String getDeviceName(ApptimizeOptions options, String deviceId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }

        return android.os.Build.MODEL + " " + deviceId.substring(0,6);
    }



    public static JSONObject buildDeviceInfo(Context context, boolean isTest) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put(stringTable[36], stringTable[33]);
            deviceInfo.put(stringTable[34], stringTable[37]);
            deviceInfo.put(stringTable[39], Build.VERSION.RELEASE);
            deviceInfo.put(stringTable[38], isTest);
            deviceInfo.put(stringTable[35], getAppVersionName(context));
        } catch (JSONException e) {
            // The helper always throws, so this throw only tells the compiler the method ends
            // here; the JSONException itself propagates unwrapped.
            throw UserIdentity.<RuntimeException>rethrowUnchecked(e);
        }

        return deviceInfo;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed. The
        // cast is unchecked at runtime, so the original checked exception is thrown as is.
        throw (T) thrown;
    }



    /**
     * Build values are fixed for the life of the process, so computing this once is enough.
     */
    private static String cpuAbi = null;

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Before Lollipop only CPU_ABI exists; from Lollipop on, the first SUPPORTED_ABIS entry is
        // the device's preferred ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    public static boolean isArm() {
        String abi = getCpuAbi();

        // Requires the prefix match and excludes one exact value, then also rejects anything isX86
        // accepts.
        if (!abi.startsWith(stringTable[32]) || abi.equals(stringTable[31])) {
            return false;
        }

        if (isX86()) {
            return false;
        }

        return true;
    }

    public static boolean isX86() {
        String abi = getCpuAbi();

        if (abi.equals(stringTable[13]) || abi.startsWith(stringTable[14])) {
            return true;
        }

        return false;
    }

    public static boolean is64Bit() {
        String abi = getCpuAbi();

        return abi.endsWith(stringTable[30]);
    }

    public static boolean isMips() {
        String abi = getCpuAbi();

        if (abi.equals(stringTable[12])) {
            return true;
        }

        return false;
    }

    public static String getDeviceId(Context context) {
        String deviceId = "";
        // Below Ice Cream Sandwich the id stays the empty string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            deviceId = WebSettingsHelper.getDeviceId(context);
        }


        return deviceId;
    }

    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String mainPackageProcessName = packageInfo.applicationInfo.processName;

            String currentProcess = getCurrentProcessName(context);

            // Compares the application's default process name with the running process found by
            // pid.
            return mainPackageProcessName.equals(currentProcess);

        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorGated(logTag, stringTable[17]);
            return false;
        }
    }

    public static boolean hasSeparateProcessActivity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return false;
            }

            for (ActivityInfo activity : packageInfo.activities) {
                // Any activity declared with a process other than the application's default means
                // a separate process exists.
                if (!activity.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }

            return false;
        } catch (PackageManager.NameNotFoundException e) {
            // Can't tell, so assume there is a separate process.
            Log2.errorGated(logTag, stringTable[16]);
            return true;
        }
    }

    public static String getCurrentProcessName(Context context) {
        // The service or its process list can be null; both cases are logged and yield the empty
        // string.
        ActivityManager manager = (ActivityManager) context.getSystemService(stringTable[2]);
        List<ActivityManager.RunningAppProcessInfo> procList = manager == null ? null : manager.getRunningAppProcesses();

        if (procList == null) {
            Log2.infoGated(logTag, stringTable[1]);
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo proc : procList) {
            // Matches this process by pid rather than by name; if nothing matches, the result is
            // also the empty string.
            if (proc.pid == android.os.Process.myPid()) {
                return proc.processName;
            }
        }

        Log2.infoGated(logTag, stringTable[0]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    // Compares against the service name as declared in the package; an unmatched
                    // name falls through to the log and the empty result.
                    if (service.name != null && service.name.equals(serviceClassName)) {
                        return service.processName;
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorGated(logTag, stringTable[4]);
            return "";
        }

        Log2.infoGated(logTag, stringTable[3] + serviceClassName + stringTable[5]);
        return "";
    }


    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error(logTag, stringTable[7], e);
            // Returns a fixed table entry when the package lookup fails.
            return stringTable[6];
        }
    }

    public static String getManufacturerModel() {
        String manufacturer = Build.MANUFACTURER;
        // Capitalises only the first letter, e.g. "samsung" becomes "Samsung"; a name that is
        // already capitalised is kept as is.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // A null activity gives false; otherwise the check looks for the annotation on the
        // activity's runtime class.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * Run the provided Counter on the main thread, or on a background executor if there is no main looper
     */
    static public void runOnMainThread(Counter counter)
    {
        // Wraps the counter in a PostRunnable so that one runnable serves both the handler and the
        // executor path.
        Runnable r = new PostRunnable(counter);

        if (mainHandler != null) {
            mainHandler.post(r);
        } else {
            BackgroundExecutors.executor.submit(r);
        }
    }
}
