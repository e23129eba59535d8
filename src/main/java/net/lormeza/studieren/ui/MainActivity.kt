/*
 * Hosts the app's single activity. It creates the notification channel, builds one SecureStore and
 * one AuthRepository, and hands both to a Compose tree that shows password login, biometric login,
 * or a WebView of the configured server. AppRoot picks the screen from three flags: an unexpired
 * session, an enrolled biometric credential, and whether the user chose to type the password
 * instead. AppLockState is locked in onStop, and while it is locked UnlockScreen is drawn over the
 * WebView. A password login may store the password under a cipher that BiometricPrompt authorizes,
 * so BiometricLoginScreen can later decrypt it and log in again; SecurityDialog, opened from the
 * web page through a JavaScript bridge, turns that enrollment on or off.
 */
package net.lormeza.studieren.ui

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.net.HttpURLConnection
import kotlinx.coroutines.launch
import net.lormeza.studieren.R
import net.lormeza.studieren.data.AppLockState
import net.lormeza.studieren.data.AuthRepository
import net.lormeza.studieren.data.BiometricCredentialStore
import net.lormeza.studieren.data.SecureStore
import net.lormeza.studieren.notification.ClassStatusService
import net.lormeza.studieren.ui.theme.StudieRenTheme
import org.unifiedpush.android.connector.UnifiedPush
import retrofit2.HttpException

/** The app's start. A FragmentActivity, because BiometricPrompt needs one. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PushReceiver posts to this channel; creating an existing channel changes nothing.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // These two objects are created once for each activity instance and passed down, so every
        // screen reads and writes the same stored session, base URL and enrollment.
        val secureStore = SecureStore(this)
        val authRepository = AuthRepository(secureStore)
        setContent {
            StudieRenTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppRoot(authRepository = authRepository, secureStore = secureStore)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen locks the app; AppRoot then shows the lock screen over Home.
        AppLockState.lock()
    }
}

/** The kotlin.Result of AuthRepository.login, as the screens read it. */
private val Result<Unit>.success: Boolean get() = isSuccess
/**
 * Null both on success and when the exception carries no message; callers substitute their own
 * text for null.
 */
private val Result<Unit>.error: String? get() = exceptionOrNull()?.message

/**
 * The screen is chosen again on every recomposition, but hasSession and hasBiometricCredential are
 * read only on first composition and change afterwards only through the callbacks below, so a
 * session that expires while Home is shown does not by itself leave Home.
 */
@Composable
fun AppRoot(authRepository: AuthRepository, secureStore: SecureStore) {
    // Follows AppLockState's flow, so lock() in onStop and unlock() in UnlockScreen recompose this
    // tree.
    val isLocked by AppLockState.isLocked.collectAsState()
    var hasSession by remember { mutableStateOf(authRepository.hasUnexpiredSession()) }
    var hasBiometricCredential by remember {
        mutableStateOf(BiometricCredentialStore.hasEnrolledCredential(secureStore))
    }
    // Set when the user explicitly falls back from a (programmatically triggered) biometric
    // prompt to typing their password, so we don't immediately re-prompt them in a loop.
    var forcePasswordEntry by remember { mutableStateOf(false) }

    // A session wins over everything else. Example: with hasSession false and a credential
    // enrolled, BiometricLogin is shown; once onFallbackToPassword sets forcePasswordEntry to
    // true, the same inputs give Login.
    val currentScreen = when {
        hasSession -> Screen.Home
        hasBiometricCredential && !forcePasswordEntry -> Screen.BiometricLogin
        else -> Screen.Login
    }

    when (currentScreen) {
        Screen.Home -> {
            // Box draws later children on top, so UnlockScreen covers the WebView while it stays
            // composed and keeps its page and history.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                WebAppScreen(
                    authRepository = authRepository,
                    secureStore = secureStore,
                    isLocked = isLocked,
                )
                if (isLocked) {
                    // With hasSession false, AppRoot leaves Home for BiometricLogin or Login,
                    // depending on enrollment.
                    UnlockScreen(onSignOut = {
                        authRepository.logout()
                        hasSession = false
                    })
                }
            }
        }
        Screen.Login -> {
            // On success forcePasswordEntry is reset, so a later sign-out offers biometrics again,
            // and the enrollment flag is re-read from the store, which holds whatever enrollment
            // has completed by that moment.
            LoginScreen(
                authRepository = authRepository,
                secureStore = secureStore,
                onLoginSuccess = {
                    hasSession = true
                    forcePasswordEntry = false
                    hasBiometricCredential = BiometricCredentialStore.hasEnrolledCredential(secureStore)
                },
            )
        }
        Screen.BiometricLogin -> {
            // Both the fallback and the invalidation callback end on Login: one sets
            // forcePasswordEntry, the other clears the enrollment flag.
            BiometricLoginScreen(
                authRepository = authRepository,
                secureStore = secureStore,
                onLoginSuccess = { hasSession = true },
                onFallbackToPassword = { forcePasswordEntry = true },
                onCredentialInvalidated = {
                    hasBiometricCredential = false
                },
            )
        }
    }
}

@Composable
private fun LoginScreen(
    authRepository: AuthRepository,
    secureStore: SecureStore,
    onLoginSuccess: () -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The cast holds because MainActivity is a FragmentActivity; hosting this composable anywhere
    // else would throw ClassCastException.
    val activity = context as FragmentActivity

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Image(
            painter = painterResource(id = R.drawable.studieren_logo),
            contentDescription = null,
            modifier = Modifier.height(72.dp),
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text("StudieRen", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(24.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        )
        Spacer(modifier = Modifier.height(12.dp))
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Spacer(modifier = Modifier.height(12.dp))
        }
        // loading disables the button while a login runs, so a second concurrent login cannot
        // start, and a blank password can never be submitted.
        Button(
            onClick = {
                loading = true
                error = null
                scope.launch {
                    // Runs in the composition's scope, which is cancelled if this screen leaves
                    // composition.
                    val loginResult = authRepository.login(password)
                    if (loginResult.success) {
                        // The enrollment prompt belongs to the activity, not to this composable,
                        // so it stays up after onLoginSuccess switches to Home; the typed password
                        // is kept in its callback until the user authenticates.
                        promptBiometricEnrollment(activity, secureStore, password)
                        onLoginSuccess()
                    } else {
                        error = loginResult.error ?: "Sign-in failed."
                    }
                    // Reset in both branches, so a failed attempt leaves the button usable for a
                    // retry.
                    loading = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && password.isNotBlank(),
        ) {
            Text(if (loading) "Signing in..." else "Sign in")
        }
    }
}

@Composable
private fun BiometricLoginScreen(
    authRepository: AuthRepository,
    secureStore: SecureStore,
    onLoginSuccess: () -> Unit,
    onFallbackToPassword: () -> Unit,
    onCredentialInvalidated: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as FragmentActivity
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the prompt appears once each time this screen enters composition, without
    // a tap.
    LaunchedEffect(Unit) {
        // Building the decrypt cipher can throw. An invalidated key clears the enrollment and its
        // flag, so AppRoot shows Login and does not come back here; any other failure only falls
        // back and keeps the enrollment.
        val cipher = try {
            BiometricCredentialStore.createDecryptCipher(secureStore)
        } catch (e: Exception) {
            if (BiometricCredentialStore.isKeyInvalidated(e)) {
                BiometricCredentialStore.clearEnrollment(secureStore)
                onCredentialInvalidated()
            } else {
                onFallbackToPassword()
            }
            return@LaunchedEffect
        }
        // A null cipher leaves nothing to decrypt with, so password entry is used.
        if (cipher == null) {
            onFallbackToPassword()
            return@LaunchedEffect
        }
        val executor = ContextCompat.getMainExecutor(context)
        // Callbacks run on the main executor, so the state writes and scope.launch below happen on
        // the main thread.
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Only the cipher returned in the result has been unlocked by the
                    // authentication; the one created above is not used directly.
                    val authorizedCipher = result.cryptoObject?.cipher ?: run {
                        onFallbackToPassword()
                        return
                    }
                    // A decrypt failure falls back to the password screen but keeps the
                    // enrollment.
                    val storedPassword = runCatching {
                        BiometricCredentialStore.decrypt(secureStore, authorizedCipher)
                    }.getOrElse {
                        onFallbackToPassword()
                        return
                    }
                    scope.launch {
                        val loginResult = authRepository.login(storedPassword)
                        if (loginResult.success) {
                            onLoginSuccess()
                        } else {
                            // A saved password that the server refuses is stale. Clearing it lets the
                            // next password login enroll again.
                            if ((loginResult.exceptionOrNull() as? HttpException)?.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                BiometricCredentialStore.clearEnrollment(secureStore)
                            }
                            // Only a 401 clears the enrollment. Any other failure, such as a
                            // network error, keeps it so biometric login can be tried again next
                            // time.
                            error = "Could not sign in with the saved credential. Please use your password instead."
                            onFallbackToPassword()
                        }
                    }
                }

                // Every error, including the user cancelling, goes to the password screen; this
                // prompt has no retry path of its own.
                override fun onAuthenticationError(code: Int, message: CharSequence) {
                    onFallbackToPassword()
                }

                override fun onAuthenticationFailed() {
                    // The system handles retries/temporary lockout itself.
                }
            },
        )
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Sign in to StudieRen")
            .setSubtitle("Use biometrics or your device PIN")
            .setAllowedAuthenticators(BIOMETRIC_LOGIN_AUTHENTICATORS)
            .build()
        // The cipher wrapped in the CryptoObject can be used only after this prompt succeeds,
        // which ties the stored password to the authentication.
        prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    // Drawn behind the system prompt; the button lets the user switch to the password screen at
    // any time.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.studieren_logo),
                contentDescription = null,
                modifier = Modifier.height(72.dp),
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text("Sign in with biometrics…")
            error?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(modifier = Modifier.height(16.dp))
            TextButton(onClick = onFallbackToPassword) {
                Text("Sign in with password instead")
            }
        }
    }
}

/**
 * Used by both prompts that wrap a cipher and by the availability check before enrollment.
 * UnlockScreen passes no cipher and checks BIOMETRIC_WEAK instead.
 */
private const val BIOMETRIC_LOGIN_AUTHENTICATORS =
    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL

/**
 * Called right after a successful password login. Silently no-ops if biometric/device
 * credential auth isn't available on this device or if a credential is already enrolled;
 * otherwise prompts to offer "sign in with biometrics next time."
 */
private fun promptBiometricEnrollment(activity: FragmentActivity, secureStore: SecureStore, password: String) {
    // Both checks return quietly: an existing enrollment is never overwritten, and the prompt is
    // not shown if these authenticators are unavailable.
    if (BiometricCredentialStore.hasEnrolledCredential(secureStore)) return
    if (BiometricManager.from(activity).canAuthenticate(BIOMETRIC_LOGIN_AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) return

    val cipher = try {
        BiometricCredentialStore.createEncryptCipher()
    } catch (e: Exception) {
        // A cipher that cannot be built abandons enrollment only; the login that called this
        // function has already succeeded.
        return
    }
    val executor = ContextCompat.getMainExecutor(activity)
    val prompt = BiometricPrompt(
        activity,
        executor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Enrollment is written only here. There is no error callback, so cancelling
                // leaves nothing stored, and an encryption failure is swallowed by runCatching.
                val authorizedCipher = result.cryptoObject?.cipher ?: return
                runCatching {
                    BiometricCredentialStore.encryptAndStore(secureStore, authorizedCipher, password)
                }
            }
        },
    )
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Enable biometric sign-in?")
        .setSubtitle("Sign in with biometrics or your device PIN next time, instead of typing your password")
        .setAllowedAuthenticators(BIOMETRIC_LOGIN_AUTHENTICATORS)
        .build()
    // Returns at once; the outcome arrives later on the main executor through the callback above.
    prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
}

@Composable
private fun UnlockScreen(onSignOut: () -> Unit) {
    val context = LocalContext.current
    // The same FragmentActivity cast as the login screens; BiometricPrompt needs the activity.
    val activity = context as FragmentActivity

    // Bumping this forces the LaunchedEffect below to re-run and re-prompt (e.g. after the
    // user dismisses a system auth sheet without authenticating, instead of looping it
    // automatically and never letting them choose to sign out).
    var promptAttempt by remember { mutableStateOf(0) }
    // When true, the Unlock button is hidden and sign-out is the only way past the lock.
    var noCredentialAvailable by remember { mutableStateOf(false) }
    var lastError by remember { mutableStateOf<String?>(null) }

    // Keyed on promptAttempt: the starting value 0 prompts on first composition, and each Unlock
    // tap increments it, which restarts the effect and prompts again.
    LaunchedEffect(promptAttempt) {
        lastError = null
        // Weak biometrics are accepted here because this prompt only gates the screen and decrypts
        // nothing.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val availability = BiometricManager.from(context).canAuthenticate(authenticators)
        // No prompt is shown when neither biometrics nor a device credential can be used.
        if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
            noCredentialAvailable = true
            return@LaunchedEffect
        }
        noCredentialAvailable = false

        val executor = ContextCompat.getMainExecutor(context)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Either way the prompt is not shown again until Unlock is tapped; only errors
                // other than cancellation leave a message on screen.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Don't auto-retry in a loop — that would leave the user stuck behind
                    // the lock with only this prompt to interact with, forever. Show a
                    // retry/sign-out choice instead.
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                        errorCode != BiometricPrompt.ERROR_CANCELED
                    ) {
                        lastError = errString.toString()
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Clearing the shared lock makes AppRoot drop this screen, and WebAppScreen's
                    // isLocked effect resumes the WebView.
                    AppLockState.unlock()
                }

                override fun onAuthenticationFailed() {
                    // Biometric didn't match; the system manages its own retries/lockout timing.
                }
            },
        )
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock StudieRen")
            .setAllowedAuthenticators(authenticators)
            .build()
        // No CryptoObject is passed, since no key is needed for this check.
        prompt.authenticate(promptInfo)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("StudieRen is locked")
            Spacer(modifier = Modifier.height(8.dp))
            // The text matches noCredentialAvailable, which also decides below whether the Unlock
            // button is shown.
            Text(
                if (noCredentialAvailable) {
                    "No biometrics or device PIN/pattern is set up on this device, so it can't be used to unlock. Set one up in your phone's system settings, or sign out below."
                } else {
                    "Unlock with biometrics or your device PIN to continue."
                },
            )
            // Cleared at the start of each prompt attempt, so only the latest error is shown.
            lastError?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(modifier = Modifier.height(20.dp))
            if (!noCredentialAvailable) {
                Button(onClick = { promptAttempt++ }) {
                    Text("Unlock")
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            TextButton(onClick = onSignOut) {
                Text("Sign out")
            }
        }
    }
}

@Composable
private fun WebAppScreen(authRepository: AuthRepository, secureStore: SecureStore, isLocked: Boolean) {
    val context = LocalContext.current
    // Set in the AndroidView factory, so the back handler and the lock effect can reach the
    // WebView.
    var webViewHolder by remember { mutableStateOf<WebView?>(null) }
    var showSecurityDialog by remember { mutableStateOf(false) }
    var canGoBack by remember { mutableStateOf(false) }
    // Remembered, so the object registered with the WebView stays the same across recompositions;
    // its callback opens SecurityDialog.
    val jsBridge = remember { WebAppJsBridge(onOpenSecuritySettings = { showSecurityDialog = true }) }

    // The result is ignored; notifications stay off if permission is refused.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }

    // Runs each time Home enters composition, for example after every login, so the permission
    // request, service start and UnifiedPush registration are all repeated then.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Asks the system to exempt the app from battery optimizations so the background
        // service isn't throttled. The SecureStore flag keeps this prompt to a single time.
        val powerManager = context.getSystemService(PowerManager::class.java)
        if (!powerManager.isIgnoringBatteryOptimizations(context.packageName) &&
            !secureStore.batteryOptimizationPromptShown
        ) {
            // The flag is set before the request is launched, so a request that fails or is
            // dismissed still is not shown again.
            secureStore.batteryOptimizationPromptShown = true
            // If no activity handles the settings intent, runCatching swallows the failure.
            runCatching {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
                context.startActivity(intent)
            }
        }

        // Starts the foreground service for class status notifications.
        context.startForegroundService(Intent(context, ClassStatusService::class.java))

        // Registers with UnifiedPush so pushes can arrive while the app is in the background.
        UnifiedPush.register(context)
    }

    // While locked the handler is disabled, so back is not passed to the WebView behind the lock
    // screen. canGoBack is state, set on each navigation, so the handler follows the history.
    BackHandler(enabled = !isLocked && canGoBack) {
        // Reached only when the WebView reports history behind the current page, so back then goes
        // back in the page and not out of the app.
        webViewHolder?.goBack()
    }

    // Pause the WebView while the app is locked and resume it once unlocked.
    LaunchedEffect(isLocked) {
        // Until the factory has created the WebView there is nothing to pause or resume.
        val webView = webViewHolder ?: return@LaunchedEffect
        if (isLocked) webView.onPause() else webView.onResume()
    }

    // The factory runs once, so settings are applied and the base URL is loaded only when the
    // WebView is created, not on recomposition.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The web app needs JavaScript and DOM storage; the wide viewport settings fit the
                // page to the screen width.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                webChromeClient = WebChromeClient()
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        // Links leaving the configured server open outside the app. A link that no
                        // installed app can open, swallowed by runCatching, is dropped.
                        if (request.url.host == Uri.parse(secureStore.baseUrl).host) return false
                        // Hosts are compared exactly, so a subdomain of the configured server also
                        // opens outside the app. Returning true stops the WebView from loading the
                        // link itself.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                        return true
                    }

                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        // Called on each navigation, including in-page history changes, which
                        // keeps canGoBack in step with the WebView.
                        canGoBack = view.canGoBack()
                    }
                }
                // Pages reach the bridge as window.AndroidBridge.
                addJavascriptInterface(jsBridge, "AndroidBridge")
                webViewHolder = this
                // Loads the base URL held by SecureStore.
                loadUrl(secureStore.baseUrl)
            }
        },
    )

    // Shown over the WebView until onDismiss resets the flag.
    if (showSecurityDialog) {
        SecurityDialog(
            authRepository = authRepository,
            secureStore = secureStore,
            onDismiss = { showSecurityDialog = false },
        )
    }
}

/**
 * Dialog for turning biometric sign-in on or off, opened from the web app through
 * [WebAppJsBridge].
 */
@Composable
private fun SecurityDialog(authRepository: AuthRepository, secureStore: SecureStore, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The same FragmentActivity cast as the login screens, needed because the enrollment prompt
    // takes the activity.
    val activity = context as FragmentActivity
    val scope = rememberCoroutineScope()

    // Read once, when the dialog opens; later changes come from the buttons below.
    var enrolled by remember { mutableStateOf(BiometricCredentialStore.hasEnrolledCredential(secureStore)) }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Biometric & device sign-in") },
        text = {
            Column {
                if (enrolled) {
                    Text("Biometric or device PIN sign-in is currently enabled for this app.")
                } else {
                    Text("Sign in with your fingerprint, face, or device PIN instead of typing your password each time. Confirm your password once to turn it on.")
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
                    )
                }
                error?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            if (enrolled) {
                // Disabling takes effect at once and keeps the dialog open, which then shows the
                // form for turning it back on.
                TextButton(onClick = {
                    BiometricCredentialStore.clearEnrollment(secureStore)
                    enrolled = false
                }) {
                    Text("Disable")
                }
            } else {
                TextButton(
                    onClick = {
                        working = true
                        error = null
                        scope.launch {
                            // The typed password is checked by a full login before it is offered
                            // for enrollment.
                            val loginResult = authRepository.login(password)
                            if (loginResult.success) {
                                promptBiometricEnrollment(activity, secureStore, password)
                                // The enrollment prompt returns before the user answers, so this
                                // read may still be false; the dialog closes anyway, and the next
                                // opening reads the store again.
                                enrolled = BiometricCredentialStore.hasEnrolledCredential(secureStore)
                                password = ""
                                onDismiss()
                            } else {
                                // A null message falls back to a fixed text, and the typed
                                // password is kept so it can be corrected.
                                error = loginResult.error ?: "That password doesn't match your account."
                            }
                            // Reset in both branches; on success the dialog has already been
                            // dismissed.
                            working = false
                        }
                    },
                    enabled = !working && password.isNotBlank(),
                ) {
                    Text(if (working) "Working..." else "Confirm")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
    )
}
