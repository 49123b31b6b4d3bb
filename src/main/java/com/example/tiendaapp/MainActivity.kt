/*
 * Entry activity whose onCreate hands the whole screen to the SystemaVentas composable.
 */
package com.example.tiendaapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                setContent { SystemaVentas() }
        }
}
