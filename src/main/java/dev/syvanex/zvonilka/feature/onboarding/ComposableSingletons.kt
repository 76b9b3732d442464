package dev.syvanex.zvonilka.feature.onboarding

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import dev.syvanex.zvonilka.protocol.FormField

// Cached composable lambdas backing the onboarding previews.
internal object `ComposableSingletons$OnboardingPreviewsKt` {
  /**
   * Each preview body is a cached lambda, so the same instance is reused across recompositions
   * instead of being rebuilt on every pass.
   */
  internal val `lambda$175005598`: (Composer, Int) -> Unit = composableLambdaInstance(175005598, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C14@667L2,14@671L2,14@653L21:OnboardingPreviews.kt#jcdl07")
    // Bit 0 of changed forces execution. A value of 2 in the low two bits means nothing changed
    // and nothing forced, so the body may be skipped when the composer allows it.
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(175005598, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$175005598.<anonymous> (OnboardingPreviews.kt:14)")
      }
      // Every remember slot is wrapped in its own marker pair. The order of these slots must stay
      // the same between passes, because rememberedValue reads them by position.
      sourceInformationMarkerStart(composer, 676655648, "CC(remember):OnboardingPreviews.kt#9igjgp")
      // Composer.Empty means this slot has not been filled yet. That is only true on the first
      // composition at this position.
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        // A no-op callback is enough for a preview. Storing it once keeps the lambda identity
        // stable, so WelcomeScreen sees equal arguments on the next pass.
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onCreate = value1 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 676655776, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onLogin = value2 as () -> Unit
      sourceInformationMarkerEnd(composer)
      // 54 is 0b110110: bits 1-3 and bits 4-6 each hold 0b011, marking both callbacks as static.
      // Bit 0 is left clear, so the call is not forced.
      WelcomeScreen(onCreate, onLogin, composer, 54)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Reached only when shouldExecute declined. Skipping to the group end keeps the slot table
      // aligned without re-running the remember blocks.
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$_189303745`: (Composer, Int) -> Unit = composableLambdaInstance(-189303745, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C17@850L2,17@854L2,17@858L2,17@862L2,17@749L116:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-189303745, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$-189303745.<anonymous> (OnboardingPreviews.kt:17)")
      }
      // The state is rebuilt on every execution rather than remembered. That is fine for a
      // preview, because the constructor arguments are constants.
      val state: InviteState = InviteState("invite.example/i/7Kq2xR9m", UiText.Res(R.string.onb_invite_invalid))
      // Four consecutive remember slots follow, in the same order as the InviteScreen callbacks.
      // Reordering them would hand a cached lambda of the wrong type to a later cast.
      sourceInformationMarkerStart(composer, -1532269087, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      // The cast is unchecked at runtime for the lambda's parameter type. It relies on this slot
      // only ever having stored a (String) -> Unit.
      val onCode = value1 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1532268959, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onSubmit = value2 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1532268831, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onScanQr = value3 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1532268703, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onBack = value4 as () -> Unit
      sourceInformationMarkerEnd(composer)
      // 0x6db0 puts 0b011 in each of the four 3-bit slots from bit 4 to bit 15, one per callback.
      // The state's own bits come from InviteState.$stable, ORed into the low bits.
      InviteScreen(state, onCode, onSubmit, onScanQr, onBack, composer, InviteState.`$stable` or 0x6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$_1277995029`: (Composer, Int) -> Unit = composableLambdaInstance(-1277995029, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C27@1331L2,27@1335L2,27@1339L2,27@1343L2,27@1347L2,27@1351L2,27@1355L2,21@941L423:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1277995029, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$-1277995029.<anonymous> (OnboardingPreviews.kt:21)")
      }
      // The sample fills fieldErrors for two fields and also sets inviteCodeError. This lets a
      // single preview show per-field and invite-level messages together.
      val state: RegisterState = RegisterState(
        login = "lena",
        password = "short",
        passwordConfirm = "other",
        displayName = "Лена",
        inviterName = "Алина",
        fieldErrors = mapOf(FormField.LOGIN to UiText.Plain("Логин занят"), FormField.PASSWORD to UiText.Plain("Пароль — минимум 8 символов")),
        inviteCodeError = UiText.Res(R.string.onb_register_invite_expired),
      )
      // Seven remember slots follow, one per RegisterScreen callback, always in the same
      // positional order.
      sourceInformationMarkerStart(composer, 207436461, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onLoginChange = value1 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 207436589, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onPasswordChange = value2 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 207436717, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onPasswordConfirmChange = value3 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 207436845, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onDisplayNameChange = value4 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 207436973, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached5: Any? = composer.rememberedValue()
      val value5: Any?
      if (cached5 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value5 = created
      } else {
        value5 = cached5
      }
      val onAvatarClick = value5 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 207437101, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached6: Any? = composer.rememberedValue()
      val value6: Any?
      if (cached6 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value6 = created
      } else {
        value6 = cached6
      }
      val onScanQr = value6 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 207437229, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached7: Any? = composer.rememberedValue()
      val value7: Any?
      if (cached7 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value7 = created
      } else {
        value7 = cached7
      }
      val onSubmit = value7 as () -> Unit
      sourceInformationMarkerEnd(composer)
      // The second argument is passed as null. 0x6db6db0 holds eight 3-bit groups of 0b011 from
      // bit 4 upward, covering that null plus the seven callbacks.
      RegisterScreen(state, null, onLoginChange, onPasswordChange, onPasswordConfirmChange, onDisplayNameChange, onAvatarClick, onScanQr, onSubmit, composer, RegisterState.`$stable` or 0x6db6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$_1850997045`: (Composer, Int) -> Unit = composableLambdaInstance(-1850997045, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C32@1527L2,32@1531L2,32@1535L2,32@1539L2,32@1440L102:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1850997045, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$-1850997045.<anonymous> (OnboardingPreviews.kt:32)")
      }
      // A positive retryAfterSeconds gives the preview a waiting state of 15 seconds.
      val state: LoginState = LoginState(login = "sasha", password = "password1", retryAfterSeconds = 15)
      sourceInformationMarkerStart(composer, -691696723, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onLoginChange = value1 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -691696595, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onPasswordChange = value2 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -691696467, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onSubmit = value3 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -691696339, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onForgotPassword = value4 as () -> Unit
      sourceInformationMarkerEnd(composer)
      // The same 0x6db0 layout as the invite preview applies here: four static callback slots plus
      // the LoginState stability bits.
      LoginScreen(state, onLoginChange, onPasswordChange, onSubmit, onForgotPassword, composer, LoginState.`$stable` or 0x6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$_1990522004`: (Composer, Int) -> Unit = composableLambdaInstance(-1990522004, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C36@1711L2,36@1715L2,36@1719L2,36@1723L2,36@1619L107:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1990522004, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$-1990522004.<anonymous> (OnboardingPreviews.kt:36)")
      }
      // The third positional argument is true. This differs from the named-argument sample above,
      // which sets retryAfterSeconds instead.
      val state: LoginState = LoginState("sasha", "password1", true)
      sourceInformationMarkerStart(composer, -1631195986, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onLoginChange = value1 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1631195858, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onPasswordChange = value2 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1631195730, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onSubmit = value3 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -1631195602, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onForgotPassword = value4 as () -> Unit
      sourceInformationMarkerEnd(composer)
      LoginScreen(state, onLoginChange, onPasswordChange, onSubmit, onForgotPassword, composer, LoginState.`$stable` or 0x6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$229136802`: (Composer, Int) -> Unit = composableLambdaInstance(229136802, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C39@1826L2,39@1830L2,39@1834L2,39@1838L2,39@1792L49:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(229136802, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$229136802.<anonymous> (OnboardingPreviews.kt:39)")
      }
      // All fields keep their defaults here, so this preview shows the reset screen untouched.
      val state: ResetState = ResetState()
      sourceInformationMarkerStart(composer, 1157135780, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onServerChange = value1 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1157135908, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onLoginChange = value2 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1157136036, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onSendCode = value3 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1157136164, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onBack = value4 as () -> Unit
      sourceInformationMarkerEnd(composer)
      ResetPasswordScreen(state, onServerChange, onLoginChange, onSendCode, onBack, composer, ResetState.`$stable` or 0x6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$242669603`: (Composer, Int) -> Unit = composableLambdaInstance(242669603, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C41@1934L2,41@1938L2,41@1907L34:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(242669603, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$242669603.<anonymous> (OnboardingPreviews.kt:41)")
      }
      // There are two remember slots here, matching the two callbacks of RestoreChoiceScreen.
      sourceInformationMarkerStart(composer, 1277255429, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onRestore = value1 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1277255557, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onSkip = value2 as () -> Unit
      sourceInformationMarkerEnd(composer)
      // 438 is 0b110110110: three groups of 0b011 in bits 1-9. They mark the literal false and
      // both callbacks as static.
      RestoreChoiceScreen(false, onRestore, onSkip, composer, 438)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$1408880753`: (Composer, Int) -> Unit = composableLambdaInstance(1408880753, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C46@2200L2,46@2204L2,46@2208L2,46@2212L2,44@2019L202:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1408880753, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$1408880753.<anonymous> (OnboardingPreviews.kt:44)")
      }
      // The progress sample is 64 of 100, so any ratio drawn from it would be 0.64.
      val state: RestoreState = RestoreState(
        file = BackupFile(
          name = "backup-08-10-2026.zbk",
          sizeBytes = 50646000L,
          modifiedAt = 1791486840000L,
        ),
        password = "password1",
        progress = RestoreProgress(current = 64L, total = 100L),
      )
      sourceInformationMarkerStart(composer, 1019711379, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onPickFile = value1 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1019711507, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onPasswordChange = value2 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1019711635, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onRestore = value3 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1019711763, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onSkip = value4 as () -> Unit
      sourceInformationMarkerEnd(composer)
      RestoreScreen(state, onPickFile, onPasswordChange, onRestore, onSkip, composer, RestoreState.`$stable` or 0x6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$_1602495807`: (Composer, Int) -> Unit = composableLambdaInstance(-1602495807, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C51@2427L2,51@2431L2,51@2435L2,51@2439L2,51@2303L139:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1602495807, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$-1602495807.<anonymous> (OnboardingPreviews.kt:51)")
      }
      // This sample omits password and progress and sets passwordError, so the error state can be
      // compared with the in-progress sample above.
      val state: RestoreState = RestoreState(
        file = BackupFile(
          name = "backup-08-10-2026.zbk",
          sizeBytes = 50646000L,
          modifiedAt = 1791486840000L,
        ),
        passwordError = true,
      )
      sourceInformationMarkerStart(composer, 1894792899, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onPickFile = value1 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1894793027, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: (String) -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onPasswordChange = value2 as (String) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1894793155, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onRestore = value3 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1894793283, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onSkip = value4 as () -> Unit
      sourceInformationMarkerEnd(composer)
      // This shares the argument layout with the previous RestoreScreen preview. Only the state
      // differs.
      RestoreScreen(state, onPickFile, onPasswordChange, onRestore, onSkip, composer, RestoreState.`$stable` or 0x6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit

  internal val `lambda$269735205`: (Composer, Int) -> Unit = composableLambdaInstance(269735205, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C54@2563L2,54@2567L2,54@2571L2,54@2575L2,54@2508L70:OnboardingPreviews.kt#jcdl07")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(269735205, changed, -1, "dev.syvanex.zvonilka.feature.onboarding.ComposableSingletons\$OnboardingPreviewsKt.lambda\$269735205.<anonymous> (OnboardingPreviews.kt:54)")
      }
      // sampleReport is shared with other code in this package, and the false flag is passed
      // positionally as the second field.
      val state: CallsSetupState = CallsSetupState(sampleReport, false)
      sourceInformationMarkerStart(composer, 1517496071, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached1: Any? = composer.rememberedValue()
      val value1: Any?
      if (cached1 == Composer.Empty) {
        // This callback receives the tapped EnergyItem. It is still a no-op here, but it is typed
        // so that the cast below holds.
        val created: (EnergyItem) -> Unit = { }
        composer.updateRememberedValue(created)
        value1 = created
      } else {
        value1 = cached1
      }
      val onOpenSetting = value1 as (EnergyItem) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1517496199, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached2: Any? = composer.rememberedValue()
      val value2: Any?
      if (cached2 == Composer.Empty) {
        val created: (Boolean) -> Unit = { }
        composer.updateRememberedValue(created)
        value2 = created
      } else {
        value2 = cached2
      }
      val onBackgroundDelivery = value2 as (Boolean) -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1517496327, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached3: Any? = composer.rememberedValue()
      val value3: Any?
      if (cached3 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value3 = created
      } else {
        value3 = cached3
      }
      val onOnline = value3 as () -> Unit
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, 1517496455, "CC(remember):OnboardingPreviews.kt#9igjgp")
      val cached4: Any? = composer.rememberedValue()
      val value4: Any?
      if (cached4 == Composer.Empty) {
        val created: () -> Unit = { }
        composer.updateRememberedValue(created)
        value4 = created
      } else {
        value4 = cached4
      }
      val onContinue = value4 as () -> Unit
      sourceInformationMarkerEnd(composer)
      // The four callback slots are marked static (0x6db0), and the state bits come from
      // CallsSetupState.$stable.
      CallsSetupScreen(state, onOpenSetting, onBackgroundDelivery, onOnline, onContinue, composer, CallsSetupState.`$stable` or 0x6db0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    return@composableLambdaInstance Unit
  } as (Composer, Int) -> Unit
}
