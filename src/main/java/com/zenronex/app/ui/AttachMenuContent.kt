package com.zenronex.app.ui

import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenronex.app.R

private class AttachMenuContent(
    private val context: android.content.Context,
    private val cameraPermission: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val mediaPicker: androidx.activity.compose.ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val filePicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val attachMenu: MutableState<Boolean>,
    private val showCamera: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Keyed on context and cameraPermission, so the lambda is rebuilt only when one of them
        // changes.
        val tmpCam = remember(context, cameraPermission) {
            {
                // Every action closes the menu first, so it does not stay open behind the camera
                // or picker.
                attachMenu.value = false
                openCamera(context, cameraPermission, showCamera)
            }
        }
        AttachMenuItem(R.drawable.ic_camera, "Kamera", tmpCam)

        val onImage = remember(mediaPicker) {
            {
                attachMenu.value = false
                // ImageAndVideo offers photos and videos alike; the launcher returns a list, so
                // several can come back.
                mediaPicker.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                    ),
                )
            }
        }
        AttachMenuItem(R.drawable.ic_image, "Galerie", onImage)

        val onDocument = remember(filePicker) {
            {
                attachMenu.value = false
                filePicker.launch(DOCUMENT_MIMES)
            }
        }
        AttachMenuItem(R.drawable.ic_description, "Dokument", onDocument)

        val onAudio = remember(filePicker) {
            {
                attachMenu.value = false
                filePicker.launch(arrayOf("audio/*"))
            }
        }
        AttachMenuItem(R.drawable.ic_music, "Audio", onAudio)

        val onFile = remember(filePicker) {
            {
                attachMenu.value = false
                filePicker.launch(arrayOf("*/*"))
            }
        }
        AttachMenuItem(R.drawable.ic_file, "Beliebige Datei", onFile)
    }
}
