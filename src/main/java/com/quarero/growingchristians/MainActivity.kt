package com.quarero.growingchristians

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composition already draws behind the system bars.
        enableEdgeToEdge()
        AudioPlayer.connect()
        setContent { App() }
    }
}
