/*
 * Provides the startup and sign-in screens. The splash fetches the startup strategy, applies it to
 * the feature flags, runs the cold splash ad, then reports whether a session exists. Login shows
 * only the entries the flags enable. Verification takes a phone number, then an SMS code,
 * refreshes the strategy for the signed-in user, and routes to real-name verification or home. The
 * real-name screens show the status or collect the name and ID number. The AuthViewModel is passed
 * in and shared, so its uiState carries the step and errors from screen to screen.
 */
package com.meldabex.moodly.ui.screens

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldabex.moodly.ads.ColdSplashAdConfig
import com.meldabex.moodly.ads.ColdSplashAdCoordinator
import com.meldabex.moodly.config.AppFeatureFlags
import com.meldabex.moodly.config.BrandConfig
import com.meldabex.moodly.core.Resource
import com.meldabex.moodly.data.local.SessionStore
import com.meldabex.moodly.data.repository.StartupStrategyRepository
import com.meldabex.moodly.ui.auth.AuthEvent
import com.meldabex.moodly.ui.auth.AuthViewModel
import com.meldabex.moodly.ui.auth.StartupStrategyRefreshViewModel
import com.meldabex.moodly.ui.components.AppBackButton
import com.meldabex.moodly.ui.components.FigmaDialogOutlineButton
import com.meldabex.moodly.ui.components.FigmaDialogPrimaryButton
import com.meldabex.moodly.ui.theme.AppTheme
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * The strategy is fetched first so the ad config and flags come from it. ColdSplashAdConfig.from
 * receives null when the fetch did not succeed.
 */
@HiltViewModel
class SplashViewModel @Inject constructor(
    private val startupStrategyRepository: StartupStrategyRepository,
    private val coldSplashAdCoordinator: ColdSplashAdCoordinator,
    private val sessionStore: SessionStore
) : ViewModel() {
    /** A failed strategy fetch keeps the flags; true when a session is stored. */
    suspend fun start(activity: Activity?): Boolean {
        // Any result but Success, Loading included, leaves strategy null.
        val strategy = (startupStrategyRepository.fetchStartupStrategy("android", "1.0.1", "xiaomi") as? Resource.Success)?.data
        if (strategy != null) AppFeatureFlags.applyStartupStrategy(strategy)
        coldSplashAdCoordinator.showBeforeHome(activity, ColdSplashAdConfig.from(strategy))
        // Read last, so onFinished sees the session state only after the strategy and ad steps
        // have run.
        return sessionStore.isLoggedIn
    }
}

@Composable
fun SplashScreen(
    onFinished: (Boolean) -> Unit,
    onOpenLegal: (String, String) -> Unit,
    viewModel: SplashViewModel = hiltViewModel()
) {
    // Null when the context is not an Activity itself, and the ad coordinator then receives null.
    val activity = LocalContext.current as? Activity
    // Keyed on the ViewModel, so start runs once per entry into composition rather than on each
    // recomposition.
    LaunchedEffect(viewModel) { onFinished(viewModel.start(activity)) }
    Column(
        Modifier.fillMaxSize().background(AppTheme.colors.background),
        Arrangement.Center,
        Alignment.CenterHorizontally
    ) {
        Text(BrandConfig.appName, style = AppTheme.typography.display)
        TextButton(onClick = { onOpenLegal("用户协议", USER_AGREEMENT_URL) }) { Text("用户协议") }
        TextButton(onClick = { onOpenLegal("隐私协议", PRIVACY_POLICY_URL) }) { Text("隐私协议") }
    }
}

/** The log-in entries the startup strategy turns on; WeChat sign-in is a stand-in that cannot run here. */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    authViewModel: AuthViewModel,
    onPhoneLogin: () -> Unit
) {
    // Collected as state, so the entries appear or vanish if a strategy update changes the flags
    // while this screen is open.
    val phoneEntry by AppFeatureFlags.phoneLoginEntryEnabled.collectAsState()
    val weChatEntry by AppFeatureFlags.weChatLoginEntryEnabled.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    // Only LoginSuccess is acted on; other events are ignored here.
    LaunchedEffect(authViewModel) {
        authViewModel.events.collect { if (it is AuthEvent.LoginSuccess) onLoginSuccess() }
    }
    Column(
        Modifier.fillMaxSize().background(AppTheme.colors.background).padding(32.dp),
        Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally
    ) {
        Text(BrandConfig.appName, style = AppTheme.typography.display)
        if (AppFeatureFlags.isPhoneLoginEnabled(phoneEntry)) {
            // uiState is reset first, so the verification screen starts from fresh state.
            FigmaDialogPrimaryButton(text = "手机号登录", onClick = { authViewModel.resetUiState(); onPhoneLogin() })
        }
        if (AppFeatureFlags.isWeChatLoginEnabled(weChatEntry)) {
            // Never reaches the ViewModel; the button only sets a local message.
            FigmaDialogOutlineButton(text = "微信登录", onClick = { message = "当前环境无法使用微信登录，请使用手机号登录" })
        }
        message?.let { Text(it, color = AppTheme.colors.error) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("登录即表示同意", style = AppTheme.typography.caption)
            TextButton(onClick = onUserAgreement) { Text("《用户协议》") }
            TextButton(onClick = onPrivacyPolicy) { Text("《隐私协议》") }
        }
    }
}

/** SMS log-in: the phone number, then the code (the step follows the AuthViewModel). */
@Composable
fun VerificationScreen(
    onBackToLogin: () -> Unit,
    onVerificationReady: () -> Unit,
    onHome: () -> Unit,
    authViewModel: AuthViewModel,
    onRealNameAuthRequired: () -> Unit,
    strategyViewModel: StartupStrategyRefreshViewModel = hiltViewModel()
) {
    val state by authViewModel.uiState.collectAsState()
    // codePhone decides the step: null shows the number field, and any value shows the code field.
    val phone = state.codePhone
    val scope = rememberCoroutineScope()
    // Keyed on phone, so the field empties when the step moves to the code and the typed number is
    // not reused as the code.
    var input by rememberSaveable(phone) { mutableStateOf("") }
    // Shared by the system back and the on-screen button, so both reset uiState before leaving.
    val back = { authViewModel.resetUiState(); onBackToLogin() }
    BackHandler(onBack = back)
    Column(
        Modifier.fillMaxSize().background(AppTheme.colors.background).padding(24.dp),
        Arrangement.spacedBy(12.dp)
    ) {
        AppBackButton(onBack = back)
        Text(if (phone == null) "手机号登录" else "验证码已发送至 $phone", style = AppTheme.typography.title)
        OutlinedTextField(
            value = input,
            onValueChange = { input = it.filter(Char::isDigit) },
            label = { Text(if (phone == null) "手机号" else "验证码") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        state.errorMessage?.let { Text(it, color = AppTheme.colors.error) }
        FigmaDialogPrimaryButton(
            text = if (phone == null) "获取验证码" else "登录",
            onClick = {
                scope.launch {
                    if (phone == null) {
                        // Navigates only when sendSmsCode returns true; the on-screen step itself
                        // follows codePhone.
                        if (authViewModel.sendSmsCode(input)) onVerificationReady()
                        return@launch
                    }
                    // A null user ends the click without navigating.
                    val user = authViewModel.loginWithCode(input) ?: return@launch
                    strategyViewModel.refreshForAuthenticatedUser()
                    // It gives no result back: wait for its request before reading the flags.
                    strategyViewModel.viewModelScope.coroutineContext.job.children.toList().joinAll()
                    // The real-name step is required only when the strategy forces it and this
                    // user is not yet verified; otherwise the user goes straight home.
                    if (AppFeatureFlags.forceRealNameAuthConfig.value.enabled && !user.realNameVerified) {
                        onRealNameAuthRequired()
                    } else {
                        onHome()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            loading = state.isLoading
        )
    }
}

@Composable
fun RealNameAuthStatusScreen(
    onGoHome: () -> Unit,
    onStartRealNameAuth: () -> Unit,
    authViewModel: AuthViewModel
) {
    val user by authViewModel.currentUser.collectAsState()
    // Refreshes the user once on entry; until that returns, the cached currentUser is shown.
    LaunchedEffect(authViewModel) { authViewModel.refreshCurrentUser(true) }
    Column(
        Modifier.fillMaxSize().background(AppTheme.colors.background).padding(24.dp),
        Arrangement.spacedBy(12.dp)
    ) {
        Text("实名认证", style = AppTheme.typography.title)
        // Copied to a local so the smart cast works on the delegated state.
        val current = user
        if (current?.realNameVerified == true) {
            Text("已实名认证", style = AppTheme.typography.bodyStrong)
            // orEmpty shows an empty value instead of "null" when the masked field is missing.
            Text("姓名：${current.realNameMasked.orEmpty()}")
            Text("身份证号：${current.idNumberMasked.orEmpty()}")
        } else {
            Text("未实名认证", style = AppTheme.typography.bodyStrong)
            FigmaDialogPrimaryButton(text = "去认证", onClick = onStartRealNameAuth)
        }
        FigmaDialogOutlineButton(text = "返回首页", onClick = onGoHome)
    }
}

/**
 * Top-level aliases of the brand's legal URLs, read once when this file's class is first used.
 */
val PRIVACY_POLICY_URL: String = BrandConfig.privacyPolicyUrl
val USER_AGREEMENT_URL: String = BrandConfig.userAgreementUrl
val AUTO_RENEW_AGREEMENT_URL: String = BrandConfig.autoRenewAgreementUrl

/** Real name and ID number; forced, it shows the server's wording and cannot be left until accepted. */
@Composable
fun RealNameAuthFormScreen(forced: Boolean, onBack: () -> Unit, onVerified: () -> Unit, viewModel: AuthViewModel) {
    val state by viewModel.uiState.collectAsState()
    val config by AppFeatureFlags.forceRealNameAuthConfig.collectAsState()
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    var idNumber by rememberSaveable { mutableStateOf("") }
    // Resets uiState once per entry so no error from an earlier screen shows here.
    LaunchedEffect(viewModel) { viewModel.resetUiState() }
    // While forced, the empty handler swallows system back; otherwise it is disabled and back
    // works as usual.
    BackHandler(enabled = forced) { }
    Column(
        Modifier.fillMaxSize().background(AppTheme.colors.background).padding(24.dp),
        Arrangement.spacedBy(12.dp)
    ) {
        // Forced also hides the on-screen back, so the form offers no way out but onVerified.
        if (!forced) AppBackButton(onBack = onBack)
        Text(if (forced) config.effectiveTitle else "实名认证", style = AppTheme.typography.title)
        if (forced) Text(config.effectiveDesc)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("真实姓名") }, singleLine = true)
        OutlinedTextField(idNumber, { idNumber = it }, Modifier.fillMaxWidth(), label = { Text("身份证号") }, singleLine = true)
        state.errorMessage?.let { Text(it, color = AppTheme.colors.error) }
        FigmaDialogPrimaryButton(
            text = if (forced) config.effectiveButton else "提交认证",
            onClick = {
                scope.launch {
                    // Navigates only on a non-null result; a failure keeps the form and its typed
                    // values.
                    if (viewModel.submitRealName(name, idNumber) != null) onVerified()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            loading = state.isLoading
        )
    }
}
