/*
 * Initialises Firebase and then ApiService once, when the process starts and before any activity
 * runs, so later requests find the HTTP client ready.
 */
package fenririo.adrama;

import fenririo.adrama.service.ApiService;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Sets up Firebase, for FirebaseMessaging, and the HTTP client every API request goes through.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        ApiService.setup(this);
    }
}
