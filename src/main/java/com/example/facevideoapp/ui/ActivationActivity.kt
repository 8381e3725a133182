/*
 * Shows a screen where the user types an activation code and confirms it, then reports the outcome
 * to the caller as an activity result. The Done key and the confirm button both call
 * performActivation. That function runs a coroutine on the hosting activity that asks the server
 * to check the code, stores the result locally, and only then calls the success callback, which
 * sets RESULT_OK and finishes. The isLoading state is shared between the screen and that
 * coroutine. It locks the field and both buttons and swaps the button label for a spinner until
 * the request ends.
 */
package com.example.facevideoapp.ui

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.example.facevideoapp.service.ActivationService
import com.example.facevideoapp.ui.theme.FaceVideoAppTheme
import kotlinx.coroutines.launch

/**
 * 激活界面：成功时返回 RESULT_OK，取消时返回 RESULT_CANCELED
 */
class ActivationActivity : ComponentActivity() {
    /**
     * Builds one ActivationService for this activity and hands it to the screen, so the screen's
     * network and storage calls go through that instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activationService = ActivationService(this)
        setContent {
            FaceVideoAppTheme {
                ActivationScreen(
                    onActivationSuccess = {
                        setResult(RESULT_OK)
                        finish()
                    },
                    onCancel = {
                        setResult(RESULT_CANCELED)
                        finish()
                    },
                    activationService = activationService
                )
            }
        }
    }
}

@Composable
fun ActivationScreen(
    onActivationSuccess: (expiryDate: String) -> Unit,
    onCancel: () -> Unit,
    activationService: ActivationService
) {
    // These values are kept by remember, so they survive recomposition but not recreation of the
    // activity; after a rotation the typed code and loading flag start empty again.
    var activationCode by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // performActivation needs this context to reach the activity's lifecycleScope and to show
    // Toasts.
    val context = LocalContext.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "软件激活",
                modifier = Modifier.padding(bottom = 32.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "请输入您购买的激活码来激活软件",
                modifier = Modifier.padding(bottom = 24.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            
            // Disabled while a request is running, so the code cannot change between sending it to
            // the server and saving it locally.
            OutlinedTextField(
                value = activationCode,
                onValueChange = { activationCode = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                enabled = !isLoading,
                label = { Text("激活码") },
                placeholder = { Text("请输入激活码") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (activationCode.isNotBlank() && !isLoading) {
                            // The keyboard Done action does not check the button's enabled state,
                            // so it repeats the same blank and loading guard as the button to
                            // avoid starting a second request.
                            performActivation(
                                activationCode = activationCode,
                                activationService = activationService,
                                context = context,
                                onLoading = { isLoading = it },
                                onSuccess = { expiryDate ->
                                    onActivationSuccess(expiryDate)
                                }
                            )
                        }
                    }
                )
            )
            
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Text(
                    text = "激活码区分大小写，请准确输入",
                    modifier = Modifier.padding(16.dp)
                )
            }
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel is locked during a request as well, so the activity cannot finish with
                // RESULT_CANCELED while an activation is still running.
                OutlinedButton(
                    onClick = { onCancel() },
                    modifier = Modifier.weight(1f),
                    enabled = !isLoading
                ) {
                    Text("取消")
                }
                // The enabled flag and the check inside onClick test the same condition. The check
                // inside onClick still blocks a click that arrives before the recomposition that
                // disables the button.
                Button(
                    onClick = {
                        if (activationCode.isNotBlank() && !isLoading) {
                            performActivation(
                                activationCode = activationCode,
                                activationService = activationService,
                                context = context,
                                onLoading = { isLoading = it },
                                onSuccess = { expiryDate ->
                                    onActivationSuccess(expiryDate)
                                }
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = activationCode.isNotBlank() && !isLoading
                ) {
                    // While loading, a small spinner replaces the label, which keeps the button's
                    // size about the same.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        Text("确定激活")
                    }
                }
            }
        }
    }
}

/**
 * Runs one activation attempt. onLoading brackets the whole attempt, and onSuccess is called only
 * after the server accepts the code and the local save succeeds. Every failure path shows a long
 * Toast and leaves the screen open so the user can try again.
 */
private fun performActivation(
    activationCode: String,
    activationService: ActivationService,
    context: Context,
    onLoading: (Boolean) -> Unit,
    onSuccess: (String) -> Unit
) {
    // If the context is not a ComponentActivity, nothing happens at all: no request, no loading
    // change and no message.
    if (context is ComponentActivity) {
        // Using the activity's lifecycleScope ties the request to the activity, so the coroutine
        // is cancelled when the activity is destroyed.
        context.lifecycleScope.launch {
            // Set before the network call, so the field and buttons lock right away.
            onLoading(true)
            try {
                // 从服务器获取激活信息（包含到期时间）
                val serverResponse = activationService.activateWithServer(activationCode)
                
                if (serverResponse.success) {
                    // A successful response with no expiry date is stored as "永久". For example,
                    // success=true with expiryDate=null saves the code with "永久" and passes "永久"
                    // to onSuccess.
                    val expiryDate = serverResponse.expiryDate ?: "永久"
                    // The server's approval alone is not enough; saveActivationStatus must return
                    // true before the caller is told the activation succeeded.
                    if (activationService.saveActivationStatus(activationCode, expiryDate)) {
                        onSuccess(expiryDate)
                    } else {
                        // The server accepted the code but the local save failed, so the user
                        // stays on this screen and must activate again.
                        Toast.makeText(
                            context,
                            "激活成功但保存失败，请重新激活",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // The server's message is shown as given; if it is null, the text reads
                    // "null".
                    Toast.makeText(
                        context,
                        "激活失败：${serverResponse.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception from the server call or the save ends up here, and the exception's
                // message is shown to the user.
                Toast.makeText(
                    context,
                    "激活过程中发生错误：${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Runs on every path, including after an exception, so the form unlocks. After a
                // success the activity is already finishing.
                onLoading(false)
            }
        }
    }
}
