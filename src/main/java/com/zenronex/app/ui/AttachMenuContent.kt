/*
 * Builds the attachment dropdown's five entries: camera, gallery, document, audio and any file.
 * Every handler first closes the menu by setting attachMenu to false, then either shows the camera
 * or starts one of the activity-result launchers supplied by the caller. The caller owns the
 * launchers and both MutableState flags, and the results arrive in the launchers' callbacks, not
 * here. openCamera checks the CAMERA permission on each click, so it either shows the camera at
 * once or goes the request route.
 */
package com.zenronex.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenronex.app.R
import com.zenronex.app.ui.theme.ZenronexTeal

internal class AttachMenuContent(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val mediaPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val attachMenu: MutableState<Boolean>,
    private val showCamera: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension operator, this can only be called inside a column-scoped body,
     * such as a DropdownMenu's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The remember call caches the click lambda across recompositions, keyed on context and
        // launcher, so the item keeps the same onClick instance while those stay the same.
        val onCamera = remember(context, cameraPermission) {
            {
                // The menu is closed before anything else, so it is not left open behind the
                // camera screen or a picker.
                attachMenu.value = false
                openCamera(context, cameraPermission, showCamera)
            }
        }
        AttachMenuItem(R.drawable.ic_camera, "Kamera", onCamera)

        val onImage = remember(mediaPicker) {
            {
                attachMenu.value = false
                // ImageAndVideo lets the user pick images as well as videos, and the launcher
                // returns them as a list of Uris.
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
                // The picker is filtered to DOCUMENT_MIMES, so a file of any one of those types
                // can be chosen.
                filePicker.launch(DOCUMENT_MIMES)
            }
        }
        AttachMenuItem(R.drawable.ic_description, "Dokument", onDocument)

        // Audio and "Beliebige Datei" reuse the same filePicker and differ only in their MIME
        // filter, so its result callback cannot tell which entry was picked.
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

/** Types offered by "Dokument": PDF, Office files, plain text and ZIP archives. */
internal val DOCUMENT_MIMES = arrayOf(
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "text/*",
    "application/zip",
)

/** Ein Eintrag im Anhang-Menü: Symbol + Beschriftung. */
@Composable
internal fun AttachMenuItem(icon: Int, label: String, onClick: () -> Unit) {
    // The icon has a null contentDescription because the label text already names the entry.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        leadingIcon = {
            Icon(painterResource(icon), contentDescription = null, tint = ZenronexTeal, modifier = Modifier.size(22.dp))
        },
    )
}

/** Shows the camera screen at once when CAMERA is granted; otherwise asks first (the host opens it on grant). */
internal fun openCamera(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    showCamera: MutableState<Boolean>,
) {
    // The permission is checked on every call, so a permission revoked in system settings sends
    // the user back through the request path.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        showCamera.value = true
    } else {
        // showCamera stays unchanged here, so the camera only appears once the permission result
        // arrives.
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}
