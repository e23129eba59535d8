/*
 * Closed set of three screens: login, home and biometric login.
 */
package net.lormeza.studieren.ui

sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object BiometricLogin : Screen
}
