/*
 * Hosts the tuner in Compose: it gets the Tuner view model, shows TunerScreen with it, and on
 * first composition asks for microphone permission if the Tuner lacks it, passing the answer back
 * to the Tuner.
 */
package com.evtato

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evtato.tuner.Tuner
import com.evtato.ui.TunerScreen
import com.evtato.ui.theme.EvtaToTheme

class MainActivity : ComponentActivity() {
    /**
     * Lets the permission callback, which runs outside composition, reach the view model; null
     * until the first composition.
     */
    private var tuner: Tuner? = null
    /**
     * Created as a field initializer because result launchers must be registered before the
     * activity starts; a result that arrives while tuner is null is dropped.
     */
    private val requestPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> tuner?.onPermissionResult(granted) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT), SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        setContent {
            EvtaToTheme {
                val tuner: Tuner = viewModel()
                this@MainActivity.tuner = tuner
                TunerScreen(tuner)
                // Keyed on Unit, so the check runs once per entry into composition, not on every
                // recomposition.
                LaunchedEffect(Unit) {
                    if (!tuner.hasMicPermission()) requestPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }
    }
}
