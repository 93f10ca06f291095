/*
 * Process-wide hub for the app's shared state. onCreate publishes the singleton and builds a
 * main-looper Handler. It then constructs each manager, and each manager registers itself as its
 * own singleton. Last, it starts connecting every stored account. UI parts register listeners per
 * interface class, and managers take copies of those lists and call them inside runOnUiThread.
 */
package com.lanlalio.android.data;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.connection.ConnectionManager;
import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.notification.NotificationManager;
import com.lanlalio.android.data.roster.PresenceManager;
import com.lanlalio.android.data.roster.RosterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the managers, keeps the UI listeners and runs manager callbacks on the main thread.
 */
public class Application extends android.app.Application {

    /**
     * Set in onCreate before any manager is built, so managers can call getInstance from their
     * constructors onward.
     */
    private static Application instance;

    /**
     * Keyed by listener interface. No list holds the same listener twice, because addUIListener
     * checks contains before adding.
     */
    private final Map<Class<?>, Collection<Object>> uiListeners = new HashMap<>();
    private Handler handler;
    private Tracker tracker;
    private String activeFragment;
    private boolean closing;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Bound to the main looper, so runnables posted from account threads run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // Order matters here. AccountManager comes last, so when connectAll starts connections
        // that call RosterManager and MessageManager, those managers are already registered.
        new ConnectionManager();
        new RosterManager();
        new PresenceManager();
        new MessageManager();
        new MUCManager();
        new NotificationManager(this);
        new AccountManager(this).connectAll();
    }

    public <T> void addUIListener(Class<T> cls, T listener) {
        Collection<Object> listeners = uiListeners.get(cls);
        // The first listener of a type creates that type's list.
        if (listeners == null) {
            listeners = new ArrayList<>();
            uiListeners.put(cls, listeners);
        }
        // Registering an equal listener twice keeps one entry, so it is called once per event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public <T> void removeUIListener(Class<T> cls, T listener) {
        Collection<Object> listeners = uiListeners.get(cls);
        if (listeners != null)
            listeners.remove(listener);
    }

    /**
     * A copy, so listeners may unregister while they are called.
     */
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getUIListeners(Class<T> cls) {
        Collection<Object> listeners = uiListeners.get(cls);
        // The unchecked cast holds because addUIListener stores only T under Class<T>. An unknown
        // class gives an empty list, not null.
        return listeners == null ? new ArrayList<T>() : new ArrayList<>((Collection<T>) listeners);
    }

    public void runOnUiThread(Runnable runnable) {
        // post always queues, so the runnable runs later even when called from the main thread.
        handler.post(runnable);
    }

    public void setActiveFragment(String activeFragment) {
        this.activeFragment = activeFragment;
    }

    public Tracker getTracker() {
        // Created on first use, with the package name as its tracking id.
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        return tracker;
    }

    public void onError(NetworkException e) {
        // Shows a long toast. Callers on account threads post this through runOnUiThread, as
        // MUCManager does.
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    public boolean isContactsSupported() {
        // True only when READ_CONTACTS has been granted at runtime.
        return checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ends the application after disconnecting its accounts, so a later launch starts a fresh one.
     */
    public void requestToClose() {
        // Set before the accounts are told to disconnect, so state-change callbacks can already
        // see isClosing.
        closing = true;
        AccountManager.getInstance().disconnectAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public boolean isClosing() {
        return closing;
    }
}
