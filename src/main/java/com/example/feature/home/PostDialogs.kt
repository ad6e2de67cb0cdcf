package com.example.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.model.PostItem

/**
 * A text field and Post / Cancel. The text goes to onSubmit as typed.
 */
@Composable
fun AddCommentDialog(
    post: PostItem,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit
) {
    var text by remember(post.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a comment") },
        text = {
            OutlinedTextField(
                value = text,
                // The server takes at most 1000 characters.
                onValueChange = { if (it.length <= 1000) text = it },
                placeholder = { Text("Write a comment...") },
                modifier = Modifier.fillMaxWidth().testTag("add_comment_input")
            )
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(text) }, enabled = !isSubmitting) {
                if (isSubmitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Post")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

@Composable
fun DeletePostConfirmationDialog(
    post: PostItem,
    isDeleting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete post?") },
        text = { Text("This post will be removed for everyone.") },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !isDeleting) {
                if (isDeleting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Delete")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isDeleting) { Text("Cancel") }
        }
    )
}

/** Reason key sent to the server, paired with its label. */
private val postReportReasons = listOf(
    "spam" to "Spam",
    "harassment" to "Harassment",
    "inappropriate_content" to "Inappropriate Content",
    "fake_account" to "Fake Account / Impersonation"
)

/**
 * A reason list and optional details. Submit stays off until a reason is chosen; blank details go
 * as null.
 */
@Composable
fun ReportPostDialog(
    post: PostItem,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String?) -> Unit
) {
    var selectedReason by remember(post.id) { mutableStateOf<String?>(null) }
    var details by remember(post.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Report post") },
        text = {
            Column {
                postReportReasons.forEach { (key, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { selectedReason = key },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = selectedReason == key, onClick = { selectedReason = key })
                        Text(label)
                    }
                }
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    placeholder = { Text("Add details (optional)") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { selectedReason?.let { onSubmit(it, details.trim().ifBlank { null }) } },
                enabled = selectedReason != null && !isSubmitting
            ) {
                if (isSubmitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Submit")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
