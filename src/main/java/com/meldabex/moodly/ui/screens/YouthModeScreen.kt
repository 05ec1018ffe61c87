/*
 * Runs a youth-mode screen where a four-digit passcode is entered twice to turn the mode on, a
 * fixed rule summary is shown while it is on, and the passcode is entered again to turn it off.
 * YouthModeScreen keeps the current step name and the digit strings in saveable state, and picks
 * the content composable from that step. The passcode steps share a keypad whose callbacks run the
 * screen's digit and backspace handling. The view model's uiState drives two effects: isEnabled
 * moves the screen to management, and each message is toasted and then handed back through
 * clearToast. The keypad is disabled while isSaving is true.
 */
package com.meldabex.moodly.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.meldabex.moodly.R
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.theme.AppTheme
import com.meldabex.moodly.ui.youth.YouthModeViewModel

/**
 * Owns all step and entry state; the child composables only draw it and report taps. The view
 * model is reached only through uiState (isEnabled, isSaving, message) and the enable, disable and
 * clearToast calls.
 */
@Composable
fun YouthModeScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: YouthModeViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The step is saved as an enum name string, not the enum itself, and is turned back into a
    // YouthModeFlow below. Setting it to any name switches the rendered content.
    var flowName by rememberSaveable { mutableStateOf("SetPasscode") }
    var firstPasscode by rememberSaveable { mutableStateOf("") }
    var passcode by rememberSaveable { mutableStateOf("") }

    // Keyed on isEnabled, so it runs on first composition and on each change. Only the true case
    // acts: it jumps to management and wipes both entries. When isEnabled turns false, flowName is
    // left as it is.
    LaunchedEffect(state.isEnabled) {
        if (state.isEnabled) {
            flowName = "Management"
            passcode = ""
            firstPasscode = ""
        }
    }

    // Keyed on the message value. clearToast is called after handling so the view model can reset
    // it; an identical message emitted again without a change in between would not rerun this
    // effect.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            passcode = ""
            // A message containing 退出 leaves the screen. onBack runs before clearToast, so
            // clearToast is still called after leaving.
            if (message.contains("退出")) onBack()
            viewModel.clearToast()
        }
    }

    val defaultFlow = if (state.isEnabled) YouthModeFlow.Management else YouthModeFlow.SetPasscode
    // valueOf throws IllegalArgumentException for an unknown name, and runCatching turns that into
    // the fallback. For example, an unknown name while isEnabled is false resolves to SetPasscode.
    val flow = runCatching { YouthModeFlow.valueOf(flowName) }.getOrDefault(defaultFlow)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(YouthModeBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxSize()) {
            // The title appears only on the management step; the passcode steps draw their own
            // heading inside the content.
            YouthModeTopBar(
                onBack = onBack,
                title = if (flow == YouthModeFlow.Management) "青少年模式" else null
            )
            when (flow) {
                // The close button clears any leftover digits before switching steps, so the exit
                // entry starts from zero dots.
                YouthModeFlow.Management -> YouthModeManagementContent {
                    passcode = ""
                    flowName = "ExitPasscode"
                }
                YouthModeFlow.SetPasscode,
                YouthModeFlow.ConfirmPasscode,
                YouthModeFlow.ExitPasscode -> YouthModePasscodeContent(
                    flow = flow,
                    code = passcode,
                    saving = state.isSaving,
                    onDigit = { digit ->
                        if (!state.isSaving && passcode.length < 4) {
                            // The length guard above already stops a fifth digit, and take(4) also
                            // caps the string. For example, "123" plus "4" becomes "1234", which
                            // reaches the check below and finishes the step.
                            passcode = (passcode + digit).take(4)
                            if (passcode.length == 4) {
                                when (flow) {
                                    // The first entry is kept in firstPasscode and the visible
                                    // entry is cleared, so the confirm step starts empty.
                                    YouthModeFlow.SetPasscode -> {
                                        firstPasscode = passcode
                                        passcode = ""
                                        flowName = "ConfirmPasscode"
                                    }
                                    YouthModeFlow.ConfirmPasscode -> {
                                        // On a match the four digits stay in passcode while enable
                                        // runs. The isEnabled effect clears them once the mode
                                        // turns on, and a message clears them too.
                                        if (passcode == firstPasscode) {
                                            viewModel.enable(passcode)
                                        } else {
                                            // On a mismatch both entries are discarded, and the
                                            // flow restarts from the first entry, not from
                                            // confirm.
                                            Toast.makeText(context, "两次输入的密码不一致，请重新设置。", Toast.LENGTH_SHORT).show()
                                            firstPasscode = ""
                                            passcode = ""
                                            flowName = "SetPasscode"
                                        }
                                    }
                                    // The passcode is left at four digits while disable runs. Its
                                    // outcome comes back through message, which clears it.
                                    YouthModeFlow.ExitPasscode -> viewModel.disable(passcode)
                                    // Management never reaches this branch, since this handler is
                                    // only wired up for the passcode steps; the branch only makes
                                    // the when exhaustive.
                                    YouthModeFlow.Management -> Unit
                                }
                            }
                        }
                    },
                    onBackspace = {
                        if (!state.isSaving && passcode.isNotEmpty()) {
                            // Blocked while saving, so the dots cannot change under a pending
                            // enable or disable.
                            passcode = passcode.dropLast(1)
                        }
                    }
                )
            }
        }
    }
}

/**
 * A fixed 48dp bar under the status bar. With a null title it shows only the back button, tinted
 * with the screen's text color.
 */
@Composable
private fun YouthModeTopBar(onBack: () -> Unit, title: String?) {
    Box(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(48.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        AppBackButton(onBack, Modifier.align(Alignment.CenterStart), YouthModeText)
        title?.let {
            Text(
                text = it,
                modifier = Modifier.align(Alignment.Center),
                color = YouthModeText,
                style = AppTheme.typography.body.copy(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                )
            )
        }
    }
}

/**
 * Shows the enabled state and a close button that calls onClick. The rule values are literal
 * strings in this composable and are not read from the view model state.
 */
@Composable
private fun YouthModeManagementContent(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(22.dp))
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(YouthModeIconBackground),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ic_youth_shield),
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                colorFilter = ColorFilter.tint(YouthModeAccent)
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "青少年模式已开启",
            color = YouthModeText,
            style = AppTheme.typography.title.copy(
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 23.sp
            )
        )
        Spacer(Modifier.height(9.dp))
        Text(
            "已为 TA 营造更安全的使用环境",
            color = YouthModeMuted,
            style = AppTheme.typography.body.copy(fontSize = 13.sp, lineHeight = 16.sp)
        )
        Spacer(Modifier.height(40.dp))
        // Three metric rows split by two faint dividers inside the fixed-height card.
        YouthModeCard {
            YouthModeRuleMetric("沉迷时长上限", "60分钟/天")
            HorizontalDivider(color = Color(0x18000000))
            YouthModeRuleMetric("身体机能等级限制", "2/4")
            HorizontalDivider(color = Color(0x18000000))
            YouthModeRuleMetric("夜间限制", "19:00-07:00")
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "以上防沉迷限制由监护人设置,孩子无法自行修改。",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0x6B3C302C),
            style = AppTheme.typography.caption.copy(fontSize = 12.sp, lineHeight = 16.sp)
        )
        // The weighted spacer takes all height left in the column, which pins the close button
        // near the bottom above the navigation bar padding.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .border(1.5.dp, Color(0x293C302C), RoundedCornerShape(999.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "关闭青少年模式",
                color = Color(0xD93C302C),
                style = AppTheme.typography.bodyStrong.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp
                )
            )
        }
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Draws the heading, dots and keypad for one passcode step. The Management branches return empty
 * text only so the when expressions are exhaustive; this composable is never shown for that step.
 */
@Composable
private fun YouthModePasscodeContent(
    flow: YouthModeFlow,
    code: String,
    saving: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit
) {
    val title = when (flow) {
        YouthModeFlow.SetPasscode -> "设置青少年模式密码"
        YouthModeFlow.ConfirmPasscode -> "确认青少年模式密码"
        YouthModeFlow.ExitPasscode -> "输入青少年模式密码"
        YouthModeFlow.Management -> ""
    }
    val subtitle = when (flow) {
        YouthModeFlow.SetPasscode -> "请设置 4 位数字密码,用于进入和退出青少年模式"
        YouthModeFlow.ConfirmPasscode -> "请再次输入 4 位数字密码"
        YouthModeFlow.ExitPasscode -> "输入 4 位密码以关闭青少年模式"
        YouthModeFlow.Management -> ""
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(42.dp))
        Text(
            title,
            color = YouthModeText,
            style = AppTheme.typography.title.copy(
                fontSize = 21.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 25.sp
            )
        )
        Spacer(Modifier.height(10.dp))
        Text(
            subtitle,
            modifier = Modifier.width(300.dp),
            color = YouthModeMuted,
            style = AppTheme.typography.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(64.dp))
        PasscodeDots(code.length)
        Spacer(Modifier.height(108.dp))
        // The spinner is added above the keypad only while saving, pushing the keypad down by its
        // 22dp plus the 18dp spacer.
        if (saving) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = YouthModeAccent,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.height(18.dp))
        }
        YouthModeKeypad(enabled = !saving, onDigit = onDigit, onBackspace = onBackspace)
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Always draws four dots and fills the first count of them. For example, count 2 fills indices 0
 * and 1. Any count of 4 or more fills all of them.
 */
@Composable
private fun PasscodeDots(count: Int) {
    Row(
        modifier = Modifier.width(130.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        repeat(4) { index ->
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (index < count) YouthModeAccent else Color(0xFFE8E8E8))
            )
        }
    }
}

@Composable
private fun YouthModeKeypad(
    enabled: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit
) {
    // An empty key becomes a blank slot, and "delete" becomes the backspace button. Every other
    // key is a digit passed to onDigit.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("", "0", "delete")
    )
    // The 248dp width equals three 64dp keys plus two 28dp gaps (192 + 56), so each row fills the
    // column exactly.
    Column(
        modifier = Modifier.width(248.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.width(248.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.forEach { key ->
                    when {
                        // The blank slot keeps the 64dp key size so that 0 lines up under the
                        // middle column.
                        key.isEmpty() -> Spacer(Modifier.size(64.dp))
                        key == "delete" -> KeypadButton("⌫", enabled, onBackspace)
                        else -> KeypadButton(key, enabled) { onDigit(key) }
                    }
                }
            }
        }
    }
}

/**
 * The ⌫ label picks the icon rendering and a transparent background; any other label is drawn as
 * text on the key color. When disabled, clicks are ignored and the content is drawn in the muted
 * color.
 */
@Composable
private fun KeypadButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(if (label == "⌫") Color.Transparent else YouthModeKeyBackground)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (label == "⌫") {
            Image(
                painter = painterResource(R.drawable.ic_youth_keypad_delete),
                contentDescription = "删除",
                modifier = Modifier.size(28.dp),
                colorFilter = ColorFilter.tint(if (enabled) YouthModeText else YouthModeMuted)
            )
        } else {
            Text(
                label,
                color = if (enabled) YouthModeText else YouthModeMuted,
                style = AppTheme.typography.title.copy(
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 31.sp
                )
            )
        }
    }
}

/**
 * The card has a fixed height sized for three 58dp metric rows (3 × 58 = 174) and no shadow.
 */
@Composable
private fun YouthModeCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(174.dp),
        shape = RoundedCornerShape(20.dp),
        color = YouthModePanel,
        shadowElevation = 0.dp
    ) {
        Column(
            horizontalAlignment = Alignment.Start
        ) { content() }
    }
}

/**
 * The weighted spacer pushes the value to the row's right edge, whatever the title's length.
 */
@Composable
private fun YouthModeRuleMetric(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = YouthModeText,
            style = AppTheme.typography.body.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp
            )
        )
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = YouthModeMuted,
            style = AppTheme.typography.bodyStrong.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp
            )
        )
    }
}

/**
 * Screen palette. YouthModeMuted is YouthModeText's color at alpha 0x80, about half opacity, and
 * is used for subtitles, metric values and disabled keys.
 */
private val YouthModeBackground = Color(0xFFFFFFFF)
private val YouthModePanel = Color(0xFFF5F5F5)
private val YouthModeIconBackground = Color(0xFFFFF1F2)
private val YouthModeKeyBackground = Color(0xFFF7F5F4)
private val YouthModeText = Color(0xFF3C302C)
private val YouthModeMuted = Color(0x803C302C)
private val YouthModeAccent = Color(0xFFFF5354)
