/*
 * Two full-screen Compose views: one shown when microphone access is denied, and one for a general
 * error. Both use the same centered column: an amber icon, a serif headline, dimmer body text,
 * then a full-width cream button. The permission view's button opens this app's page in system
 * settings. The error view's button calls the `onRetry` callback it is given. Colors come from
 * file-private aliases of `TunerColors`.
 */
package com.evtato.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtato.ui.theme.TunerColors
import com.evtato.ui.theme.SerifFamily

/**
 * Both views share these aliases. Copies of `cream` with lower alpha (0.65 for body text, 0.45 for
 * the footnote) rank text below the full-opacity headline.
 */
private val cream = TunerColors.cream
private val amber = TunerColors.amber

@Composable
fun PermissionDeniedView() {
    // The context is read here, in composable scope, because the `clickable` lambda below is not
    // composable and cannot read `LocalContext` itself. The lambda captures it to build and launch
    // the intent.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp, vertical = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // This is a 120dp amber circle at 12% alpha behind the 44dp icon. Clipping before the
        // background makes the fill circular.
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(amber.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null `contentDescription` marks the icon as decorative, so screen readers rely on
            // the headline text below.
            Icon(
                imageVector = Icons.Filled.MicOff,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = amber,
            )
        }

        Spacer(Modifier.size(24.dp))

        Text(
            text = "Microphone access needed",
            color = cream,
            fontSize = 24.sp,
            fontWeight = FontWeight.Light,
            fontFamily = SerifFamily,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.size(12.dp))

        Text(
            text = "evtato needs your microphone to detect the pitch of your instrument. Audio is processed entirely on your device — nothing is recorded or transmitted.",
            color = cream.copy(alpha = 0.65f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.size(32.dp))

        // Modifier order matters here. `clip` comes before `background` so the fill gets rounded
        // corners. `clickable` comes before `padding` so the 16dp padding is part of the touch
        // target, and the ripple is clipped to the rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(cream)
                .clickable {
                    // `ACTION_APPLICATION_DETAILS_SETTINGS` with a `package:` URI built from this
                    // app's package name opens the app's own details page, where the user can turn
                    // the microphone permission back on.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                    // The intent is built and launched fresh on every tap, so repeated taps start
                    // the settings screen again each time.
                    context.startActivity(intent)
                }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Open Settings",
                color = TunerColors.bgMid,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.size(12.dp))

        Text(
            text = "After enabling microphone access, return to evtato.",
            color = cream.copy(alpha = 0.45f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The view shows `message` verbatim as its body text and calls `onRetry` on every tap of the
 * button. No debouncing is done, so quick repeated taps call it several times.
 */
@Composable
fun ErrorView(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp, vertical = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Unlike the permission view, this icon sits directly in the column, with no tinted
        // circular backdrop.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = amber,
        )

        Spacer(Modifier.size(24.dp))

        Text(
            text = "Something went wrong",
            color = cream,
            fontSize = 24.sp,
            fontWeight = FontWeight.Light,
            fontFamily = SerifFamily,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.size(12.dp))

        Text(
            text = message,
            color = cream.copy(alpha = 0.65f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.size(32.dp))

        // The button styling is the same as the settings button, but `onRetry` is passed straight
        // to `clickable` instead of being wrapped in a lambda.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(cream)
                .clickable(onClick = onRetry)
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Try Again",
                color = TunerColors.bgMid,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
