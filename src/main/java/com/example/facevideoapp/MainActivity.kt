/*
 * Runs a startup security check, creates the ActivationService and shows MainScreen inside the app
 * theme. Tapping activation opens ActivationActivity for a result. A RESULT_OK sets a
 * Compose-observed flag that MainScreen receives as shouldRefreshActivation. MainScreen clears
 * that flag through onActivationRefreshed, so each successful activation triggers one refresh.
 */
package com.example.facevideoapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.facevideoapp.security.SecurityManager
import com.example.facevideoapp.service.ActivationService
import com.example.facevideoapp.ui.ActivationActivity
import com.example.facevideoapp.ui.screen.MainScreen
import com.example.facevideoapp.ui.theme.FaceVideoAppTheme

class MainActivity : ComponentActivity() {
    private lateinit var activationService: ActivationService
    /**
     * Backed by mutableStateOf so that a write from the result callback recomposes MainScreen;
     * true means a successful activation that MainScreen has not yet handled.
     */
    private var shouldRefreshActivation by mutableStateOf(false)
    
    /**
     * Registered in a property initializer so that registration happens before the activity
     * starts, as the activity result API requires; any result other than RESULT_OK leaves the flag
     * unchanged.
     */
    private val activationLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            Log.d("MainActivity", "激活成功，触发状态刷新")
            // 激活成功，触发界面刷新
            shouldRefreshActivation = true
        } else {
            Log.d("MainActivity", "激活取消或失败，resultCode: ${result.resultCode}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // 启动时进行安全检查，失败时仅提示并继续
        if (!SecurityManager.initSecurity(this)) {
            Log.w("MainActivity", "安全检查失败")
            android.widget.Toast.makeText(this, "应用安全检查失败", android.widget.Toast.LENGTH_LONG).show()
        }
        
        // Must be assigned before setContent, because the composable lambda reads this lateinit
        // field and an unassigned read would throw.
        activationService = ActivationService(this)

        setContent {
            FaceVideoAppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainScreen(
                        onActivationClick = {
                            val intent = Intent(this, ActivationActivity::class.java)
                            activationLauncher.launch(intent)
                        },
                        activationService = activationService,
                        shouldRefreshActivation = shouldRefreshActivation,
                        onActivationRefreshed = { shouldRefreshActivation = false }
                    )
                }
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // onResume不额外触发刷新
    }
}
