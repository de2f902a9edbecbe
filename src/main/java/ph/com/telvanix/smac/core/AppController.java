/*
 * Base Application that builds the shared networking stack when the app starts. An OkHttp client
 * gets a disk cache sized from the filesystem. A derived client adds basic-auth credentials and
 * debug logging, and a Retrofit instance on top of it creates API service proxies on demand and
 * caches one per interface. The instance stores itself in a static field so static accessors can
 * hand out services, the account manager, the error mapper and website URIs, and all of them need
 * onCreate to have run first. Subclasses supply the endpoint, website URL, credentials and debug
 * flag. It also gives WorkManager a worker factory and starts the error-definition download at
 * launch.
 */
package ph.com.telvanix.smac.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import java.io.File;
import java.security.AccessControlException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import ph.com.telvanix.smac.core.api.CallAdapterFactory;
import ph.com.telvanix.smac.core.api.ErrorService;
import ph.com.telvanix.smac.core.net.BasicAuthenticator;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import static ph.com.telvanix.smac.core.Config.MAX_CACHE_SIZE;
import static ph.com.telvanix.smac.core.Config.MIN_CACHE_SIZE;
import static ph.com.telvanix.smac.core.Config.OK_HTTP_CACHE_DIR;

public abstract class AppController extends MultiDexApplication implements Configuration.Provider {

    /**
     * Assigned first in onCreate; every static accessor dereferences it, so calling any of them
     * before Application.onCreate throws NullPointerException.
     */
    private static AppController sInstance;

    /**
     * Holds one Retrofit proxy per service interface, filled lazily by getApiService; it is a
     * plain map with no locking, which is why that method is restricted to the main thread.
     */
    private SimpleArrayMap<Class, Object> mServiceMap;
    private Retrofit mServiceCreator;
    private SmacAccountManager mAccountManager;
    private ErrorMapper mErrorMapper;

    private Configuration mWorkManagerConfiguration;

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;
        OkHttpClient mainClient = makeBasicHttpClient(getCacheDir());
        // newBuilder keeps the base client's cache and timeouts and adds authentication, logging
        // and the redirect setting on top.
        OkHttpClient apiClient = configureClientForAPI(mainClient, isDebuggable(), getUsername(), getPassword());
        // Retrofit requires a base URL ending in "/", and relative paths such as ErrorService's
        // "errors" resolve beneath the v1 segment.
        mServiceCreator = makeServiceCreator(getApiEndpoint() + "/v1/", apiClient);
        mServiceMap = new SimpleArrayMap<>();
        mAccountManager = new SmacAccountManager(this);
        mErrorMapper = new ErrorMapper();
        // load calls WorkManager.getInstance, which may ask getWorkManagerConfiguration for a
        // factory built from mServiceCreator, so the Retrofit instance must already exist here;
        // the mapper returns callers' defaults until the work succeeds.
        ErrorMapperLoader.load(this, mErrorMapper);

        setStrictModePolicies();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Built once and reused; the worker factory takes its ErrorService from the same Retrofit,
        // so workers share the API client's auth, timeouts and Jackson conversion.
        if (mWorkManagerConfiguration == null) {
            mWorkManagerConfiguration = new Configuration.Builder()
                    .setWorkerFactory(new WorkerInjector(mServiceCreator))
                    .build();
        }

        return mWorkManagerConfiguration;
    }

    protected abstract String getApiEndpoint();

    protected abstract String getWebsiteUrl();

    protected abstract String getUsername();

    protected abstract String getPassword();

    protected abstract boolean isDebuggable();

    public static boolean isInDebugMode() {
        return sInstance.isDebuggable();
    }

    /**
     * On the first request for an interface, Retrofit creates the proxy, and with eager validation
     * a malformed method throws here; later requests return the cached proxy.
     */
    @SuppressWarnings("unchecked")
    @MainThread
    public static <T> T getApiService(@NonNull Class<T> clazz) {
        Retrofit creator = sInstance.mServiceCreator;

        SimpleArrayMap<Class, Object> map = sInstance.mServiceMap;
        Object service = map.get(clazz);
        if (service == null) {
            service = creator.create(clazz);
            map.put(clazz, service);
        }
        return (T) service;
    }

    public static SmacAccountManager getAccountManager() {
        return sInstance.mAccountManager;
    }

    public static ErrorMapper getErrorMapper() {
        return sInstance.mErrorMapper;
    }

    public static String getHomeUrl() {
        return sInstance.getWebsiteUrl();
    }

    public static Uri getHomeUri() {
        return Uri.parse(getHomeUrl());
    }

    public static Uri getPrivacyPolicyUri() {
        return Uri.parse(getHomeUrl() + "/privacy-policy/content");
    }

    public static Uri getTermsAndConditionsUri() {
        return Uri.parse(getHomeUrl() + "/terms-and-conditions/content");
    }

    /**
     * The activity class is resolved by name at run time, so this class holds no compile-time
     * reference to it, and a missing class surfaces as NoClassDefFoundError; email may be null,
     * and CLEAR_TOP finishes activities stacked above an existing instance in the task.
     */
    public static void goToLoginScreen(@NonNull Context context, @Nullable String email) {
        final Class<Activity> targetClass;
        try {
            @SuppressWarnings("unchecked") Class<Activity> rawClass = (Class<Activity>) Class.forName("ph.com.telvanix.sm.smac.ui.activities.SplashActivity");
            targetClass = rawClass;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        Intent intent = new Intent(context, targetClass);
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Same name-based lookup as goToLoginScreen, without the email extra.
     */
    public static void goToMainScreen(@NonNull Context context) {
        final Class<Activity> targetClass;
        try {
            @SuppressWarnings("unchecked") Class<Activity> rawClass = (Class<Activity>) Class.forName("ph.com.telvanix.sm.smac.ui.activities.MainActivity");
            targetClass = rawClass;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        Intent intent = new Intent(context, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The cache lives in a subdirectory of cacheDir; AccessControlException is thrown only when
     * that path is neither an existing directory nor creatable. The cache size comes from the
     * filesystem holding cacheDir.
     */
    private static OkHttpClient makeBasicHttpClient(@NonNull File cacheDir) {
        File okHttpCache = new File(cacheDir, OK_HTTP_CACHE_DIR);
        if (!okHttpCache.isDirectory() && !okHttpCache.mkdirs()) {
            throw new AccessControlException("Unable to create directory at " + okHttpCache);
        }

        return new OkHttpClient.Builder()
                .cache(new Cache(okHttpCache, calculateDiskCacheSize(cacheDir)))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * OkHttp consults the authenticator when a response demands credentials. Bodies are logged
     * only in debug builds. With redirects off, a 3xx reaches DgfApiCall, which reports it through
     * onUnexpectedException.
     */
    private static OkHttpClient configureClientForAPI(@NonNull OkHttpClient client,
                                                      boolean isDebug,
                                                      @NonNull String username,
                                                      @NonNull String password) {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(isDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        return client.newBuilder()
                .authenticator(new BasicAuthenticator(username, password))
                .addInterceptor(logInterceptor)
                .followRedirects(false)
                .build();
    }

    /**
     * validateEagerly checks every service method inside create, so a malformed interface fails in
     * getApiService rather than at its first call. Callbacks run on the main thread, as Retrofit's
     * Android default does; set here so they do too where Retrofit does not detect Android (JVM).
     */
    private static Retrofit makeServiceCreator(@NonNull String apiEndpoint, @NonNull OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(apiEndpoint)
                .client(client)
                .validateEagerly(true)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addCallAdapterFactory(new CallAdapterFactory())
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
    }

    private static void setStrictModePolicies() {
    }

    /**
     * blockCount times blockSize is the filesystem's total size, and 2% of it is clamped to 5–50
     * MiB. For example, 16 GiB gives about 327 MiB, capped to 50 MiB, and 100 MiB gives 2 MiB,
     * raised to 5 MiB; if StatFs rejects the path, the size stays at 5 MiB.
     */
    private static long calculateDiskCacheSize(File dir) {
        long size = MIN_CACHE_SIZE;
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            long available = stat.getBlockCountLong() * stat.getBlockSizeLong();
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_CACHE_SIZE), MIN_CACHE_SIZE);
    }

    /**
     * Needed because ErrorMapperLoader lacks the (Context, WorkerParameters) constructor that
     * WorkManager's reflective creation uses; returning null for any other class name lets
     * WorkManager fall back to that default creation.
     */
    private static class WorkerInjector extends WorkerFactory {

        private final ErrorService mErrorService;

        private WorkerInjector(Retrofit retrofit) {
            this.mErrorService = retrofit.create(ErrorService.class);
        }

        @Nullable
        @Override
        public ListenableWorker createWorker(@NonNull Context appContext,
                                             @NonNull String workerClassName,
                                             @NonNull WorkerParameters workerParameters) {
            if (ErrorMapperLoader.class.getName().equals(workerClassName)) {
                return new ErrorMapperLoader(appContext, workerParameters, mErrorService);
            }

            return null;
        }
    }
}
