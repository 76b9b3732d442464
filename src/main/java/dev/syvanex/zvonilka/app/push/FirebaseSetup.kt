package dev.syvanex.zvonilka.app.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Ручная инициализация FirebaseApp из зашитых в код реквизитов проекта.
 */
object FirebaseSetup {
    /** Все реквизиты проекта заданы (не пустые). */
    val configured: Boolean
        get() = listOf(
            "YOUR_FIREBASE_PROJECT_ID",
            "YOUR_FIREBASE_APP_ID",
            "YOUR_FIREBASE_API_KEY",
            "YOUR_GCM_SENDER_ID",
        ).none { it.isBlank() }

    /** Поднять FirebaseApp вручную. Не вышло — резервный канал, никаких падений. */
    fun init(context: Context): Boolean {
        // Without credentials the method returns false at once and never touches Firebase.
        if (!configured) return false
        return runCatching {
            // Skips initialization when a FirebaseApp already exists, so repeated calls do not
            // create a duplicate default app.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(
                    context,
                    FirebaseOptions.Builder()
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setApplicationId("YOUR_FIREBASE_APP_ID")
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                        .build(),
                )
            }
            // Any exception inside, including from initializeApp, is logged and turned into false
            // instead of crashing.
            true
        }.onFailure { Log.w(TAG, "Firebase не поднялся — работает резервный канал", it) }
            .getOrDefault(false)
    }

    /** Установлены ли на устройстве Google Play Services. */
    fun playServicesInstalled(context: Context): Boolean = runCatching {
        // getPackageInfo throws when the package is absent, which runCatching maps to false.
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        true
    }.getOrDefault(false)
}
