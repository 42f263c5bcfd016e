package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.base.LoggerImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AuthV4Impl.setup 의 설정 흐름.
 *
 * - 중단 조건 (환경설정 / 국가 차단 / 약관 / 점검 / IDP) → 즉시 return
 * - emulator check 는 main Looper Handler 에서 수행
 * - metadata / agreement / integration / idp 조회는 IO dispatcher 에서 병렬
 */
internal class AuthV4ImplSetup(
    private val setupListener: AuthV4.AuthV4SetupListener,
) {

    /**
     * Runs the setup steps in order and returns early when a blocking step fails; later steps only
     * start after earlier awaits succeed.
     */
    suspend fun invoke(scope: CoroutineScope) {
        var uiTime = 0L
        // Accumulates only the time spent in agreement, maintenance and other UI-bound steps, so
        // it can be subtracted from the total.
        val endUIMilliseconds = Ref.LongRef()
        val listener = setupListener
        val startTime = System.currentTimeMillis()

        // 이미 setup 완료된 상태인지 확인.
        if (AuthImpl.isInitialize()) {
            // Listener callbacks are delivered on the main dispatcher, so a repeated setup call
            // still reports SUCCESS on the UI thread.
            withContext(Dispatchers.Main) {
                LoggerImpl.i("Already setup configuration.")
                val pair = AuthV4.createResult(AuthV4.ResultCode.SUCCESS)
                LoggerImpl.apiCallbackLog(
                    AuthV4.getTAG(),
                    "setupListener",
                    pair.second.toString(),
                )
                listener.onAuthV4SetupResult(pair.second)
            }
            return
        }

        // 이미 setup이 진행중에 있는지 확인
        if (AuthV4Impl.isInProgressSetup) {
            // A second setup while one is running gets ERROR_ALREADY_PROGRESS_SETUP instead of
            // starting a parallel flow.
            withContext(Dispatchers.Main) {
                LoggerImpl.i("The setup() is in progress already. (or other strategy)")
                ResultAPI.makeCallback(
                    listener,
                    ResultAPI.ErrorCode.ERROR_ALREADY_PROGRESS_SETUP,
                )
            }
            return
        }

        // 중복 setup 방지를 위한 상태 관리 변수
        AuthV4Impl.isInProgressSetup = true

        // The flag is set before any suspension point, so a concurrent caller arriving after this
        // sees the setup as in progress.
        NetworkSessionDelimiter.reset()

        // The depth of 2 is passed to LoggerImpl.getCallMethodName to pick which caller's method
        // name is kept in the wrapper.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        // 호출 메소드 이름과 함께 래핑된 listener를 보관하여 콜백 응답시 사용
        AuthV4Impl.internalAuthV4SetupListener = SetupListenerWrapper(callMethodName, listener)

        // 1. 초기화
        scope.launch(AuthV4Impl.defaultDispatcher) {
            LoggerImpl.d("[1/12] Pre Initialization.")
            DeviceInfo.initialize()
            InstallId.initialize()
            AuthV4Impl.getTrackingId()
            AuthV4Impl.checkDevice()
        }

        // 2. 환경설정 (범용적인 항목), 실패 시 Setup 중단
        if (!scope.async(AuthV4Impl.defaultDispatcher) {
                LoggerImpl.d("[2/12] Parse Generic Configuration.")
                AuthV4Impl.processGenericConfiguration(listener)
            }.await()
        ) {
            return
        }

        // 3. 환경설정 이벤트 콜백 처리
        scope.launch(AuthV4Impl.defaultDispatcher) {
            AuthV4Impl.notifyGenericConfiguration(listener)
        }

        // 4. 에뮬레이터 확인 (메인 루퍼로 수행)
        AuthV4Impl.mainLooperHandler.post {
            Android.isEmulator()
            AuthV4Impl.checkEmulator()
        }

        // 5. 백그라운드에서 API CALL & 후처리 수행 (병렬 처리)
        scope.launch(AuthV4Impl.ioDispatcher) {
            LoggerImpl.d("[5/12] Run async configuration of processes.")
            if (!DeviceInfo.isRegistered) {
                AuthV4Impl.registerDevice { resultAPI: ResultAPI ->
                    LoggerImpl.d("registerDevice: $resultAPI")
                }
            }

            AuthV4Impl.syncTimeStamp { isSuccess: Boolean ->
                LoggerImpl.d("syncTimeStamp: $isSuccess")
            }

            AuthV4Impl.trackingAttribution { resultAPI: ResultAPI ->
                LoggerImpl.d("trackingAttribution: $resultAPI")
            }
        }

        // 5. 하이브 메타데이터 및 약관 조회 (병렬 처리)
        val metadataDeferred = scope.async(AuthV4Impl.ioDispatcher) {
            LoggerImpl.d("[5/12] Run async Hive meta data.")
            AuthV4Impl.loadServiceSetupData()
        }

        // When agreements are disabled this yields null, and step 9 is skipped.
        val agreementDeferred = scope.async(AuthV4Impl.ioDispatcher) {
            LoggerImpl.d("[5/12] Run async Hive Agreement information.")
            if (ConfigurationImpl.isAgreementEnabled) {
                AuthV4Impl.loadAgreementSetupData()
            } else {
                null
            }
        }

        // UI 지연 측정 시작
        uiTime = System.currentTimeMillis()

        // 6. 하이브 메타데이터 처리
        val metadata = metadataDeferred.await()
        // Metadata is applied to configuration before the funnel log and the country check, which
        // both come after it.
        AuthV4Impl.setMetadataToConfiguration(metadata)

        // 7. 퍼널 로그 전송
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)

        // 8. 국가 차단인 경우 Setup 중단 (계속 처리 하지 않음)
        if (!AuthV4Impl.processProvisionBlockedCountry(metadata)) {
            return
        }

        // 9. 약관 및 점검 처리가 실패한 경우 Setup 중단 (계속처리 하지 않음)
        // Note. Agreement 기능을 활용하지 않는 경우 널 처리 됨
        val agreement = agreementDeferred.await()
        // A null agreement counts as passing; only a non-null agreement can stop setup.
        if (agreement != null && !AuthV4Impl.processAgreementWithMaintenance(agreement)) {
            return
        }

        // 전체 작업과 별개로 UI Setup 측정
        endUIMilliseconds.element = System.currentTimeMillis() - uiTime

        // 10. 하이브 통합정보(클라이언트 채널링 정보) 및 IDP 정보 조회 (병렬 처리)
        val integrationDeferred = scope.async(AuthV4Impl.ioDispatcher) {
            LoggerImpl.d("[10/12] Run async Hive integration information.")
            AuthV4Impl.loadIntegrationSetupData()
        }

        val idpDeferred = scope.async(AuthV4Impl.ioDispatcher) {
            LoggerImpl.d("[12/12] Run async Hive IDP information.")
            AuthV4Impl.loadIDPSetupData()
        }

        // 11. 통합 서버 응답 처리
        val integration = integrationDeferred.await()
        AuthV4Impl.processProvisionIntegration(integration)

        // base account determine 는 비동기 실행
        if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
            // Base account determination is sent in the background only when the agreement flow
            // does not determine it.
            scope.launch(AuthV4Impl.defaultDispatcher) {
                AuthV4Impl.sendBaseAccountDetermine()
            }
        }

        // 11-1. 통합정보 점검 처리 (UI 지연 시간 포함)
        val maintenanceTime = System.currentTimeMillis()
        val isContinue = AuthV4Impl.processProvisionIntegrationMaintenance(integration)
        // The notice funnel log is sent even when maintenance stops setup.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
        if (!isContinue) {
            return
        }
        // Maintenance time is added only when setup continues; an early return skips all timing
        // logs.
        endUIMilliseconds.element += System.currentTimeMillis() - maintenanceTime

        // 12-1. 사용자 IDP 리스트 처리
        val idp = idpDeferred.await()
        if (!AuthV4Impl.processGetIDPList(idp)) {
            return
        }
        // 12-2. 사용자 AuthV4 로그인 타입 처리
        AuthV4Impl.processSignInType()

        // UI Setup 측정
        val endTime = System.currentTimeMillis()
        val totalTime = endTime - startTime
        val totalUITime = endUIMilliseconds.element
        LoggerImpl.i("Setup flow ui delayed $totalUITime ms")
        // Non-UI time is the total minus the UI time, e.g. 3000 ms total with 1200 ms of UI gives
        // 1800 ms.
        LoggerImpl.i("Setup flow time is ${totalTime - totalUITime} ms")
        LoggerImpl.i("Setup flow full completed in $totalTime ms")
    }

}
