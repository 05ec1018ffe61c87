package com.meldabex.moodly.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.profile.ProfileViewModel
import com.meldabex.moodly.ui.theme.AppTheme
import kotlinx.coroutines.launch

private const val MAX_FEEDBACK_SCREENSHOTS = 3

/** A report: its text and up to three screenshots from the photo picker, sent to the server. */
@Composable
fun ReportCenterScreen(
    onBack: () -> Unit,
    viewModel: ProfileViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var content by rememberSaveable { mutableStateOf("") }
    val screenshots = remember { mutableStateListOf<Uri>() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && screenshots.size < MAX_FEEDBACK_SCREENSHOTS) screenshots += uri
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background)
    ) {
        ProfileTopBar(title = "问题反馈", onBack = onBack)
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppTheme.spacing.pageHorizontal, vertical = 16.dp)
        ) {
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp),
                placeholder = { Text("请描述你遇到的问题或建议") },
                enabled = !state.isSaving
            )
            Spacer(Modifier.height(16.dp))
            screenshots.forEachIndexed { index, uri ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    shape = RoundedCornerShape(AppTheme.radius.md),
                    color = AppTheme.colors.surface
                ) {
                    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "截图${index + 1}",
                            modifier = Modifier.weight(1f),
                            color = FigmaProfileTextPrimary,
                            style = AppTheme.typography.body
                        )
                        TextButton(onClick = { screenshots.remove(uri) }, enabled = !state.isSaving) {
                            FeedbackScreenshotCardTextButtonContent(state.isSaving)(this)
                        }
                    }
                }
            }
            if (screenshots.size < MAX_FEEDBACK_SCREENSHOTS) {
                TextButton(
                    onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !state.isSaving
                ) {
                    Text("添加截图（${screenshots.size}/$MAX_FEEDBACK_SCREENSHOTS）")
                }
            }
            Spacer(Modifier.height(24.dp))
            FigmaDialogPrimaryButton(
                text = "提交反馈",
                onClick = {
                    scope.launch {
                        if (viewModel.submitFeedback(content, screenshots.toList())) {
                            content = ""
                            screenshots.clear()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                loading = state.isSaving
            )
            state.message?.let {
                Spacer(Modifier.height(12.dp))
                ProfileCaption(it)
            }
        }
    }
}
