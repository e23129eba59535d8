package net.lormeza.studieren.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's biometric sensor: a Robolectric shadow of the framework BiometricPrompt
 * that keeps the prompt open until a test answers it with [succeed] (handing back the app's own
 * CryptoObject, as the device does after a match) or [fail] with an error code such as cancel.
 */
@Implements(BiometricPrompt::class)
class BiometricSensorStandIn {
    private class Pending(
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        pending = Pending(crypto, executor, callback)
    }

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        pending = Pending(null, executor, callback)
    }

    companion object {
        private var pending: Pending? = null

        val isPrompting: Boolean get() = pending != null

        fun succeed() {
            val prompt = checkNotNull(pending) { "no prompt is open" }.also { pending = null }
            prompt.executor.execute {
                prompt.callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(prompt.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
                )
            }
        }

        fun fail(code: Int) {
            val prompt = checkNotNull(pending) { "no prompt is open" }.also { pending = null }
            prompt.executor.execute { prompt.callback.onAuthenticationError(code, "Error $code") }
        }

        fun reset() {
            pending = null
        }
    }
}
