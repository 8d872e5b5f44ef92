package com.conviva.apptracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import com.conviva.apptracker.configuration.Configuration;
import com.conviva.apptracker.configuration.RemoteConfiguration;
import com.conviva.apptracker.configuration.TrackerConfiguration;
import com.conviva.apptracker.controller.TrackerController;
import com.conviva.apptracker.internal.emitter.Executor;
import com.conviva.apptracker.internal.remoteconfiguration.ConfigurationBundle;
import com.conviva.apptracker.internal.remoteconfiguration.ConfigurationProvider;
import com.conviva.apptracker.internal.remoteconfiguration.ConfigurationState;
import com.conviva.apptracker.internal.remoteconfiguration.FetchedConfigurationBundle;
import com.conviva.apptracker.internal.tracker.Logger;
import com.conviva.apptracker.internal.tracker.ServiceProvider;
import com.conviva.apptracker.internal.tracker.Tracker;
import com.conviva.apptracker.internal.tracker.TrackerWebViewInterface;
import com.conviva.apptracker.internal.utils.DeviceInfoMonitor;
import com.conviva.apptracker.internal.utils.Util;
import com.conviva.apptracker.network.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConvivaAppAnalytics: Helper for creating instances, manages instances.
 * <br>
 * This class handles following:
 * <li> Tracker instances creating/reusing or deleting.
 * <li> Keeps copy of allocated instances to the system.
 * <li> Cleans up instances, both from our system and from callers reference.
 */
public class ConvivaAppAnalytics {

    public static final String TAG = ConvivaAppAnalytics.class.getSimpleName();
    private static ConfigurationProvider configurationProvider = null;
    private static ServiceProvider defaultServiceProvider;
    private static final Map<String, ServiceProvider> serviceProviderInstances = new HashMap<>();
    /**
     * 0 means no fetch has been recorded yet.
     */
    private static long lastFetchedRemoteConfigTimestamp = 0;
    private static int cacheIntervalInSec = 1800; // default to 0.5 hr (1800 seconds)
    private static String clientId = null;
    private static int instanceId = 0;
    /**
     * -1 is the value before any event, so the first increment yields 0.
     */
    private static int eventIndexClidBased = -1;
    /**
     * Custom tags per namespace, kept until cleanup or the namespace's tracker is removed.
     */
    private static final Map<String, Map<String, Object>> customTagsNamespaceHash = Collections.synchronizedMap(new HashMap<>());
    private static TimerTask remoteConfigTimerTask;
    private static Timer remoteConfigTimer;

    //
    // Static tracker access functions
    //
    /**
     * This will create tracker instance, and get remote configuration
     * <br>
     * @param remoteConfiguration remoteConfiguration which specifies configurationUrl and httpMethod
     * @param customerKey cutomerKey which specifies cutomerKey
     * @param appName appName which specifies the app name
     */

    private static void setup(@NonNull Context context, @NonNull RemoteConfiguration remoteConfiguration,
                              @NonNull String customerKey, @NonNull String appName,
                              List<ConfigurationBundle> configurationBundles, Consumer<Pair<List<String>, ConfigurationState>> refreshCompletionCallback) {

        configurationProvider = new ConfigurationProvider(remoteConfiguration, customerKey, appName, configurationBundles);
        refresh(context, false, refreshCompletionCallback);
    }

    public static void refresh(@NonNull Context context, boolean forceRefresh, Consumer<Pair<List<String>, ConfigurationState>> refreshCompletionCallback) {
      try {

            // refresh does nothing before setup has created a provider, or after cleanup() has
            // dropped it.
            if (configurationProvider == null) {
                Logger.d(TAG, "refresh failed as configurationProvider is null");
                return;
            }

            long currentTimeInMilliSec = System.currentTimeMillis();
            // Time past the end of the cache interval, in ms. With a 1800 s interval and the last
            // fetch 1,000,000 ms ago, this is 1,000,000 - 1,800,000 = -800,000, so 800 s of cache
            // remain. Zero or positive means the interval has run out.
            long timeDiffMilliSec = (currentTimeInMilliSec - lastFetchedRemoteConfigTimestamp) - cacheIntervalInSec * 1000L;
            int refreshFlags = 0;

            // flag 3: cached configuration may be used, flag 4: fetch from remote
            if (!forceRefresh) {
                refreshFlags |= 3;
            }

            // A remote fetch is due when nothing was ever fetched (timestamp 0), when the interval
            // has expired, or when less than one second remains (for example -400 ms). The timer
            // fires a full interval after the timestamp is set, so it can land a few ms early and
            // still count as expired.
            if (lastFetchedRemoteConfigTimestamp == 0 || timeDiffMilliSec >= 0 || Math.abs(timeDiffMilliSec) < 1000) {
                refreshFlags |= 4;
            } else if (!forceRefresh) {
                // Remaining cache time, truncated to whole seconds: 800,500 ms gives 800. It
                // becomes the first delay of the timer.
                int missedCacheIntervalSec = (int) (Math.abs(timeDiffMilliSec) / 1000);
                // A pending timer is kept as is, so repeated non-forced refreshes do not push the
                // next fetch further back.
                if (remoteConfigTimerTask == null) {
                    startRemoteConfigTimerTask(context, missedCacheIntervalSec);
                }
            }

            // This happens only when forceRefresh is true and the cache is still fresh. Such a
            // call neither reads the cache nor fetches, and the callback receives null instead of
            // a pair, so callers must accept null.
            if (refreshFlags == 0) {
                if (refreshCompletionCallback != null) {
                    refreshCompletionCallback.accept(null);
                }
                Logger.d(TAG, "refresh failed as the time diff is lesser");
                return;
            }

            Logger.d(TAG, "refresh start the fetching of remote config");
            // The timestamp is recorded before the fetch result arrives. A fetch that later fails
            // still counts for the whole interval, and the timer restarts from now with the full
            // interval.
            if ((refreshFlags & 4) == 4) {
                lastFetchedRemoteConfigTimestamp = currentTimeInMilliSec;
                storeLastFetchedRemoteConfigTimeStamp(context, currentTimeInMilliSec);
                startRemoteConfigTimerTask(context, cacheIntervalInSec);
            }

            configurationProvider.retrieveConfiguration(context, refreshFlags, result -> {
                FetchedConfigurationBundle fetchedConfigurationBundle = result.first;
                ConfigurationState state = result.second;
                if (fetchedConfigurationBundle != null) {
                    List<ConfigurationBundle> configurationBundles = fetchedConfigurationBundle.configurationBundle;

                    // The timer is restarted only when the interval changed or on a forced fetch.
                    // Otherwise the running timer keeps its period, because the period is read
                    // only when a task is scheduled.
                    if (cacheIntervalInSec != fetchedConfigurationBundle.cacheRefreshInterval || state == ConfigurationState.FORCE_FETCHED) {
                        cacheIntervalInSec = fetchedConfigurationBundle.cacheRefreshInterval;
                        storeCacheIntervalInSec(context, cacheIntervalInSec);
                        startRemoteConfigTimerTask(context, cacheIntervalInSec);
                    }

                    // Trackers are built only when the provider has both an app name and a
                    // customer key. Without them the callback is not called.
                    if (configurationProvider.getAppName() != null && configurationProvider.getCustomerKey() != null) {
                        // Bundles without a network configuration remove any tracker of their
                        // namespace. The returned list holds only the namespaces created or
                        // updated, in bundle order.
                        List<String> namespaces = createTracker(context, configurationProvider.getCustomerKey(), configurationProvider.getAppName(), configurationBundles);
                        if (refreshCompletionCallback != null) {
                            refreshCompletionCallback.accept(new Pair<>(namespaces, state));
                        }
                        sendRemoteConfigEvent(namespaces, fetchedConfigurationBundle, state);
                    }

                }
            });
        }catch(Exception e){
          Logger.e(TAG,"Error Message: " + e.getMessage());
      }
    }

    private static void sendRemoteConfigEvent(List<String> namespaces, FetchedConfigurationBundle fetchedConfigurationBundle, ConfigurationState state) {
        try{
            // The event goes out only when the state is not DEFAULT and the default tracker exists
            // with debug tracking on. Each namespace also needs configurationVersion > 0.
            if (state != ConfigurationState.DEFAULT && getDefaultTracker() != null && getDefaultTracker().isDebugtracking()) {
                for (String namespace : namespaces) {
                    if (fetchedConfigurationBundle.configurationVersion > 0) {
                        ServiceProvider serviceProvider = ConvivaAppAnalytics.getServiceProvider(namespace);
                        if (serviceProvider != null) {
                            String trackerState = state == ConfigurationState.CACHED ? "cac" : "rem";
                            serviceProvider.getTracker().updateLatestConfigApplied(fetchedConfigurationBundle, trackerState);
                        }
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("ver", fetchedConfigurationBundle.configurationVersion);
                            payload.put("cat", fetchedConfigurationBundle.configAppliedTime);
                            // Seconds are converted to whole minutes by integer division: 1800
                            // gives 30 and 90 gives 1.
                            payload.put("cri", fetchedConfigurationBundle.cacheRefreshInterval / 60);
                            payload.put("src", state == ConfigurationState.CACHED ? "cac" : "rem");
                            ConvivaAppAnalytics.sendConvivaTrackerEvent(namespace, "Conviva.DE", payload);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch( Exception e ){
            Logger.e(TAG,"Error Message: " + e.getMessage());
        }
    }

    /**
     * Cancels any previous task and schedules a new one. The first run comes after
     * missedCacheIntervalSec seconds, and later runs repeat every cacheIntervalInSec, read at the
     * moment of scheduling.
     */
    private static void startRemoteConfigTimerTask(@NonNull Context context, long missedCacheIntervalSec) {
        try {
            // Every new schedule starts a fresh interval with the event-sent flag cleared.
            resetIsEventSentInCurrentRefreshInterval();
            if (remoteConfigTimerTask != null) {
                remoteConfigTimerTask.cancel();
                remoteConfigTimerTask = null;
            }
            // One timer thread serves every schedule; the cancelled task above leaves it.
            if (remoteConfigTimer == null) remoteConfigTimer = new Timer();

            remoteConfigTimerTask = new TimerTask() {
                public void run() {
                    Executor.executeSingleThreadExecutor("startRemoteConfigTimerTask.run()", () -> {
                        Tracker tracker = ConvivaAppAnalytics.getDefaultTrackerInstance();
                        // A fetch is skipped while the device sleeps or the app is not visible,
                        // unless the default tracker sent an event in this interval. With no
                        // default tracker, those conditions always skip.
                        if ((DeviceInfoMonitor.inSleepingMode(context) || !DeviceInfoMonitor.isVisible(context))
                                && (tracker == null || !tracker.getIsEventSentInCurrentRefreshInterval())) {
                            Logger.d(TAG, "application is sleeping or not visible: don't fetch the remote config");
                        } else {
                            resetIsEventSentInCurrentRefreshInterval();
                            // This is a forced refresh. It fetches only if the interval has
                            // expired (within the 1 s tolerance); otherwise the callback gets
                            // null.
                            refresh(context, true, pair -> Logger.d(TAG, "remoteConfigTimerTask refresh success callback"));
                        }
                    });
                }
            };
            // Both arguments are in ms, and the multiplication is done in long. Timer rejects a
            // negative delay or a non-positive period. That exception is caught and logged below,
            // and nothing is scheduled.
            remoteConfigTimer.schedule(remoteConfigTimerTask, missedCacheIntervalSec * 1000, ConvivaAppAnalytics.cacheIntervalInSec * 1000L);
        }catch(Exception e){
          Logger.e(TAG,"Error Message: " + e.getMessage());
      }
    }

    private static void storeLastFetchedRemoteConfigTimeStamp(Context context, Long lastFetchedRemoteConfigTimestamp){
        // SharedPreferences access touches disk, so disk reads and writes are allowed on this
        // thread for the duration. The old policy is restored in finally, even if the write
        // throws.
        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskReads().permitDiskWrites().build());

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Conviva",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("lastCachedRemoteConfigTimestamp", lastFetchedRemoteConfigTimestamp);
            // apply() writes asynchronously. The in-memory static fields are the values actually
            // used.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    private static void storeCacheIntervalInSec(Context context, int cacheIntervalInSec){
        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskReads().permitDiskWrites().build());

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Conviva",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("cacheIntervalInSec", cacheIntervalInSec);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * This will create tracker instance if such instance does not exist. Else
     * it will find existing instance and use it.
     * Instance created with default namespace "CAT".
     *
     * @param context used to create instance.
     * @return instance of {@link TrackerController}.
     */
    @SuppressWarnings("unused")
    @NonNull
    public static TrackerController createTracker(@NonNull Context context, @NonNull String customerKey, @NonNull String appName) {
        return createTrackerWithNamespace(context, "CAT", customerKey, appName);
    }

    /**
     * This will create tracker instance if such instance does not exist. Else
     * it will find existing instance and use it.
     * Instance created with given namespace.
     *
     * @param context context to use
     * @param namespace of tracker instance to create
     * @param customerKey customerKey to use
     * @param appName appName to use
     * @return instance of tracker
     */
    @SuppressWarnings("unused")
    @NonNull
    public static TrackerController createTracker(@NonNull Context context,@NonNull String namespace, @NonNull String customerKey, @NonNull String appName) {
        return createTrackerWithNamespace(context, namespace, customerKey, appName);
    }


    /**
     * This will create tracker instance if such instance does not exist. Else
     * it will find existing instance and use it.
     * Instance created with default namespace "CAT".
     * Configuration `configuration` then added/replaced to this instance
     * for simplified usage.
     *
     * @param context context to use
     * @param customerKey customerKey to use
     * @param appName appName to use
     * @param configuration configuration to use
     * @return instance of tracker
     */
    @SuppressWarnings("unused")
    @NonNull
    public static TrackerController createTracker(@NonNull Context context,@NonNull String customerKey,@NonNull String appName,@NonNull Configuration... configuration) {
        return createTrackerWithNamespace(context, "CAT", customerKey, appName, configuration);
    }

    /**
     * This will create tracker instance if such instance does not exist. Else
     * it will find existing instance and use it.
     * Instance created with given namespace.
     * Configuration `configuration` then added/replaced to this instance
     * for simplified usage.
     *
     * @param context context to use
     * @param namespace of tracker instance to create
     * @param customerKey customerKey to use
     * @param appName appName to use
     * @param configuration configuration to use
     * @return instance of tracker
     */
    @SuppressWarnings("unused")
    @NonNull
    public static TrackerController createTracker(@NonNull Context context,@NonNull String namespace,@NonNull String customerKey,@NonNull String appName,@NonNull Configuration... configuration) {
        return createTrackerWithNamespace(context, namespace, customerKey, appName, configuration);
    }


    /**
     * This will create tracker instance if such instance does not exist. Else
     * it will find existing instance and use it.
     * Instance created with given namespace.
     *
     * @param context context to use
     * @param namespace of tracker instance to create
     * @param customerKey customerKey to use
     * @param appName appName to use
     * @return instance of tracker
     */
    @SuppressWarnings("unused")
    @NonNull
    private static TrackerController createTrackerWithNamespace(@NonNull Context context,@NonNull String namespace, @NonNull String customerKey, @NonNull String appName) {
        return createDefaultTracker(context, namespace, customerKey, appName, new TrackerConfiguration(appName));
    }


    /**
     * This will create tracker instance if such instance does not exist. Else
     * it will find existing instance and use it.
     * Instance created with given namespace.
     * Configuration `configuration` then added/replaced to this instance
     * for simplified usage.
     *
     * @param context context to use
     * @param namespace of tracker instance to create
     * @param customerKey customerKey to use
     * @param appName appName to use
     * @param configuration configuration to use
     * @return instance of tracker
     */
    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @NonNull
    private static TrackerController createTrackerWithNamespace(@NonNull Context context, @NonNull String namespace, @NonNull String customerKey,@NonNull String appName, @NonNull Configuration... configuration) {
        return createDefaultTracker(context, namespace, customerKey, appName, configuration);
    }


    /**
     * Returns default instance by available one.
     * If there is no any default instance, then null returned.
     *
     * @return instance of tracker or null
     */
    @SuppressWarnings("unused")
    @Nullable
    public static  TrackerController getDefaultTracker() {
        return ConvivaAppAnalytics.defaultServiceProvider == null ? null : ConvivaAppAnalytics.defaultServiceProvider.getTrackerController();
    }

    /**
     * Returns instance of tracker by namespace.
     * If there is no tracker instance with given namesapce, then null
     * returned.
     *
     * @param namespace namespace used with instance
     * @return instance of tracker or null
     */
    @SuppressWarnings("unused")
    @Nullable
    public static TrackerController getTracker(@NonNull String namespace) {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            ServiceProvider item = ConvivaAppAnalytics.serviceProviderInstances.get(namespace);
            return item == null ? null : item.getTrackerController();
        }
    }

    /**
     * Sets tracker instance as default tracker instance.
     * If instance does not exist in the system, then returns false,
     * otherwise tracker instace is marked as default instance and true is returned.
     *
     * @param tracker instance to be default.
     * @return true if tracker became default instance, otherwise false.
     */
    @SuppressWarnings("unused")
    public static boolean setTrackerAsDefault(@NonNull TrackerController tracker) {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            // Only a namespace already registered can become default. The lookup uses just the
            // namespace, and the registered instance for it is the one stored.
            ServiceProvider item = ConvivaAppAnalytics.serviceProviderInstances.get(tracker.getNamespace());
            if (item != null) {
                ConvivaAppAnalytics.defaultServiceProvider = item;
                return true;
            }
            return false;
        }
    }

    /**
     * @param tracker create previously.
     * @return return true if instance found and deleted
     */
    @SuppressWarnings("unused")
    public static boolean removeTracker(@NonNull TrackerController tracker) {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            String namespace = tracker.getNamespace();
            ServiceProvider item = ConvivaAppAnalytics.serviceProviderInstances.get(namespace);
            if (item != null) {
                // cleanup() is global, not per namespace: it runs only when this is the last
                // tracker (it drops the configuration provider, clears custom tags of every
                // namespace and cancels the refresh timer). Otherwise only this namespace's tags go.
                if (ConvivaAppAnalytics.serviceProviderInstances.size() == 1) ConvivaAppAnalytics.cleanup();
                else customTagsNamespaceHash.remove(namespace);
                item.shutdown();
                ConvivaAppAnalytics.serviceProviderInstances.remove(namespace);
                // The default is not moved to another remaining tracker. getDefaultTracker returns
                // null until setTrackerAsDefault or a new registration sets one.
                if (item == ConvivaAppAnalytics.defaultServiceProvider) {
                    ConvivaAppAnalytics.defaultServiceProvider = null;
                }
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Delete all tracker instances from system.
     */
    @SuppressWarnings("unused")
    public static void removeAllTrackers() {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            ConvivaAppAnalytics.cleanup();
            ConvivaAppAnalytics.defaultServiceProvider = null;
            Collection<ServiceProvider> items = new ArrayList<>(ConvivaAppAnalytics.serviceProviderInstances.values());
            ConvivaAppAnalytics.serviceProviderInstances.clear();
            for (ServiceProvider item : items)
                item.shutdown();
        }
    }


    /**
     * Returns set of strings used with tracker namespace.
     *
     * @return set of tracker namespaces.
     */
    @SuppressWarnings("unused")
    public static Set<String> getInstancedTrackerNamespaces() {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            return ConvivaAppAnalytics.serviceProviderInstances.keySet();
        }
    }

    //
    // Webview functions
    //

    /**
     * This will add javascript functions to WebView object to makes analytions
     * library aware of WebView usage.
     *
     * @param webView webview to subscribe.
     */
    @SuppressWarnings("unused")
    static void subscribeToWebViewEvents(@NonNull WebView webView) {
        // Scripts in the page reach the interface under this exact name, so renaming it breaks
        // pages that use it.
        webView.addJavascriptInterface(new TrackerWebViewInterface(), "SnowplowWebInterface");
    }


    //
    // Implementation
    //

    /**
     * createTrackerInternal helper function to create instance
     * either with default namespace or with custom ones.
     *
     * @param context useed to create instance
     * @param namespace of the instance, could be the default namespace
     * @param configuration optional configuration to update for service.
     * @return created tracker instance.
     */
    @NonNull
    private static TrackerController createTrackerInternal(@NonNull Context context, @NonNull String namespace, @NonNull String customerKey, @NonNull String appName, @NonNull Configuration... configuration) {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            ServiceProvider serviceProvider = ConvivaAppAnalytics.serviceProviderInstances.get(namespace);
            if (serviceProvider != null) {
                // Add to existing instance.
                List<Configuration> configurations = new ArrayList<>(Arrays.asList(configuration));
                serviceProvider.update(configurations);
            } else {
                // Create new instance for given namespace.
                serviceProvider = new ServiceProvider(context.getApplicationContext(), namespace, customerKey, appName, Arrays.asList(configuration));
                ConvivaAppAnalytics.registerInstance(serviceProvider);
            }
            // For an existing namespace only the configurations are applied. The customerKey and
            // appName passed here are ignored.
            return serviceProvider.getTrackerController();
        }
    }

    private static List<String> createTracker(@NonNull Context context,  @NonNull String customerKey, @NonNull String appName, List<ConfigurationBundle> configurationBundles) {

        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            List<String> namespaces = new ArrayList<>();
            for (ConfigurationBundle configurationBundle : configurationBundles) {
                if (configurationBundle.networkConfiguration == null) {
                    TrackerController trackerController = getTracker(configurationBundle.namespace);
                    if(trackerController != null) {
                        removeTracker(trackerController);
                    }
                } else {
                    createTrackerInternal(context, configurationBundle.namespace, customerKey, appName, configurationBundle.getConfigurations().toArray(new Configuration[0]));
                    namespaces.add(configurationBundle.namespace);
                }
            }
            return namespaces;
        }
    }

    private static TrackerController createDefaultTracker(@NonNull Context context,@NonNull String namespace, @NonNull String customerKey, @NonNull String appName, @NonNull Configuration... configuration) {

        try {
            // This runs later on the single-thread executor, while the tracker below is built
            // right away on the caller's thread. Until fetchConvivaClientIdSchema has run,
            // getClientId returns null and the cache statics hold their defaults. When the refresh
            // completes, the same namespace is updated again through createTracker.
            Executor.executeSingleThreadExecutor("createDefaultTracker", () -> {

                fetchConvivaClientIdSchema(context);
                ConvivaAppAnalytics.setup(context, new RemoteConfiguration("default", HttpMethod.GET), customerKey, appName, Collections.singletonList(new ConfigurationBundle(namespace, customerKey, appName, configuration)), (result) -> {
                    Logger.d(TAG, "Created namespaces: default " + result);
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ConvivaAppAnalytics.createTrackerInternal(context, namespace, customerKey, appName, configuration);

    }


    /**
     * Register new instance to manager
     * <br>
     * Returns true if new instance overwrote earlier instace.
     *
     * @param serviceProvider new instance.
     * @return true if new instance overwrite earlier one.
     */
    private static boolean registerInstance(@NonNull ServiceProvider serviceProvider) {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            // A second registration under the same namespace overwrites the map entry. The first
            // instance ever registered becomes the default, and the default is not replaced by
            // later ones.
            boolean replaced = (ConvivaAppAnalytics.serviceProviderInstances.put(serviceProvider.getNamespace(), serviceProvider) != null);
            if (ConvivaAppAnalytics.defaultServiceProvider == null) {
                ConvivaAppAnalytics.defaultServiceProvider = serviceProvider;
            }
            return replaced;
        }
    }

    /**
     * Loads or generates the client id, loads the stored fetch timestamp and cache interval into
     * the static fields, and creates a new instance id. It then writes the whole map back under
     * "sdkConfig", so keys such as "eventIndex" are preserved.
     */
    private static void fetchConvivaClientIdSchema(Context context){
        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskReads().permitDiskWrites().build());

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Conviva", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            Map<String,Object> clidMap = new HashMap<>();
            // get sdk config data
            if (!sharedPreferences.contains("sdkConfig")) {
                // client id must be generated, no previous data stored.
                clientId = Util.generateClientId();
                clidMap.put("clId", clientId);
            } else {
                // previous client id exists in SharedPreferences.
                String json = sharedPreferences.getString("sdkConfig", null);
                if (json != null) {
                    clidMap = Util.jsonToMap(new JSONObject(json));
                    if (!clidMap.containsKey("clId")) {
                        // client id must be generated.
                        clientId = Util.generateClientId();
                        clidMap.put("clId", clientId);
                    } else {
                        // client id read from preferences
                        clientId = (String) clidMap.get("clId");
                    }

                    // get persisted app analytics event index clid based
                    if (clidMap.containsKey("eventIndex")) {
                        Object value = clidMap.get("eventIndex");
                        // Only an Integer is taken. Any other type leaves the index unchanged,
                        // which is -1 on a fresh start.
                        if (value instanceof Integer) {
                            eventIndexClidBased = (int) value;
                        }
                    }
                }
            }

            // get last cached remote configuration timestamp
            lastFetchedRemoteConfigTimestamp = sharedPreferences.getLong("lastCachedRemoteConfigTimestamp", 0);

            // get cache interval in sec
            cacheIntervalInSec = sharedPreferences.getInt("cacheIntervalInSec", 1800);

            // generate new instance code each app run.
            instanceId = Util.generateInstanceId();
            // The instance id is stored but regenerated on every run, so the stored value reflects
            // only the latest run.
            clidMap.put("iId", instanceId);

            // Update SharedPreferences with new schema data.
            editor.putString("sdkConfig", new JSONObject(clidMap).toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            StrictMode.setThreadPolicy(old);
        }

    }

    /**
     * @return client id generated.
     */
    public static String getClientId() {
        return ConvivaAppAnalytics.clientId;
    }

    /**
     * @return instance id generated.
     */
    public static int getInstanceId() { return ConvivaAppAnalytics.instanceId; }

    /**
     * @param context used to access SharedPreferences.
     * @return int event index count for client ID based event index value
     */
    public static int getAppAnalyticsEventIndexClidBased(Context context) {
        // The index starts at -1, so the first value returned is 0. At Integer.MAX_VALUE it wraps
        // to 0 instead of overflowing to a negative number.
        if (eventIndexClidBased >= Integer.MAX_VALUE) {
            eventIndexClidBased = 0;
        } else {
            eventIndexClidBased++;
        }

        StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskReads().permitDiskWrites().build());

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Conviva",Context.MODE_PRIVATE);
            String json = sharedPreferences.getString("sdkConfig", null);

            // Without a stored "sdkConfig" the new index lives only in memory and restarts after
            // the process ends.
            if (json != null) {
                Map<String,Object> clidMap = Util.jsonToMap(new JSONObject(json));
                clidMap.put("eventIndex", eventIndexClidBased);

                SharedPreferences.Editor bufferedEditor = sharedPreferences.edit();
                bufferedEditor.putString("sdkConfig", new JSONObject(clidMap).toString());
                // commit() writes synchronously, so the index is on disk before it is returned.
                bufferedEditor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StrictMode.setThreadPolicy(old);
        }

        return eventIndexClidBased;
    }

    /**
     * @param namespace tracker namespace used
     * @param customTags map to add to event custom tags
     */

    public static void setAppAnalyticsCustomTags(@NonNull String namespace, Map<String,Object> customTags) {
        synchronized(customTagsNamespaceHash) {
            customTagsNamespaceHash.put(namespace, Util.clone(customTags));
        }
    }

    /**
     * @param namespace tracker namespace used
     * @return custom tag map
     */
    public static Map<String, Object> getAppAnalyticsCustomTags(@NonNull String namespace) {
        synchronized(customTagsNamespaceHash) {
            if (!customTagsNamespaceHash.containsKey(namespace)) {
                // The new map is stored before it is returned, so tags a caller puts into the
                // returned map are kept for that namespace.
                Map<String,Object> customTags = new HashMap<>();
                customTagsNamespaceHash.put(namespace,customTags);
            }

            return customTagsNamespaceHash.get(namespace);
        }
    }

    private static void sendConvivaTrackerEvent(String namespace, String eventSchema, JSONObject dataObject) {
        try {
            TrackerController trackerController = ConvivaAppAnalytics.getTracker(namespace);
            if (trackerController != null) {
                trackerController.trackCustomEvent(eventSchema, dataObject);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private static ServiceProvider getServiceProvider(@NonNull String namespace) {
        synchronized (ConvivaAppAnalytics.serviceProviderInstances) {
            return ConvivaAppAnalytics.serviceProviderInstances.get(namespace);
        }
    }

    private static Tracker getDefaultTrackerInstance() {
        // The field is read once, so the null check and the call see the same instance.
        ServiceProvider serviceProvider = ConvivaAppAnalytics.defaultServiceProvider;
        return serviceProvider != null ? serviceProvider.getTracker() : null;
    }

    private static void resetIsEventSentInCurrentRefreshInterval() {
        Tracker tracker = getDefaultTrackerInstance();
        if (tracker != null) {
            tracker.updateIsEventSentInCurrentRefreshInterval(false);
        }
    }

    private static void cleanup() {
        configurationProvider = null;
        customTagsNamespaceHash.clear();
        if (remoteConfigTimerTask != null) {
            remoteConfigTimerTask.cancel();
            remoteConfigTimerTask = null;
        }
    }
}
