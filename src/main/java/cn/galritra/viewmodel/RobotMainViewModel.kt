/*
 * Fetches the robot's current info and packs and uploads logs, posting each outcome to a one-shot
 * live event that the UI observes. Each operation runs inside rxHttpRequest, with its work in
 * onRequest and its failure handling in onError.
 */
package cn.galritra.viewmodel

import android.content.Context
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.rxHttpRequest
import cn.galritra.connect.CommonInfo
import cn.galritra.model.AuboBridgeData
import cn.galritra.data.repository.RobotConnectRepository
import cn.galritra.util.LogPackUtil
import cn.galritra.util.SingleLiveEvent
import java.io.File

class RobotMainViewModel : BaseViewModel() {

    /**
     * Set only when getRobotInfo succeeds; on failure, robotErrorLiveData is set to true instead.
     */
    var robotCommonInfoLiveData = SingleLiveEvent<CommonInfo>()

    var robotErrorLiveData = SingleLiveEvent<Boolean>()

    val uploadLogToWebLiveData = SingleLiveEvent<UploadLogResult>()

    // 获取机器人当前的信息
    fun getRobotInfo() {
        rxHttpRequest {
            onRequest = {
                robotCommonInfoLiveData.value = RobotConnectRepository.getRobotInfo().await()
            }
            loadingType = 0
            onError = {
                robotErrorLiveData.value = true
            }
        }
    }

    /**
     * 打包日志并上传到远程工作站
     * @param context 上下文
     * @param packRuleCode 打包规则代码
     * @param callbackId 回调标识，随上传结果一起返回
     */
    fun uploadLogToWorkspace(context: Context, packRuleCode: Int, callbackId: String) {
        rxHttpRequest {
            onRequest = {
                val zipFile: File? = LogPackUtil.packToZip(context, packRuleCode)

                if (zipFile == null || !zipFile.exists()) {
                    // If packing returns null or a missing file, status 0 with an empty string is
                    // posted and no upload is attempted.
                    uploadLogToWebLiveData.value =
                        UploadLogResult(callbackId, AuboBridgeData.UploadLogToWebData(0, ""))
                } else {
                    try {
                        // 挂起等待上传结果
                        val uploaded = RobotConnectRepository.uploadToWs(zipFile).await()
                        // Status 1 marks success; a null upload result is posted as an empty
                        // string.
                        uploadLogToWebLiveData.value =
                            UploadLogResult(callbackId, AuboBridgeData.UploadLogToWebData(1, uploaded ?: ""))
                    } catch (e: Throwable) {
                        // Upload failures are caught here, so this branch posts status 0 itself
                        // rather than relying on onError.
                        uploadLogToWebLiveData.value =
                            UploadLogResult(callbackId, AuboBridgeData.UploadLogToWebData(0, ""))
                    } finally {
                        // The zip is deleted whether or not the upload succeeds, and a failed
                        // delete is ignored so it cannot override the result already posted.
                        try {
                            zipFile.delete()
                        } catch (ignore: Throwable) {
                        }
                    }
                }
            }
            loadingType = 0
            // Covers failures outside the inner try, such as packToZip throwing, and posts the
            // same status-0 result.
            onError = {
                uploadLogToWebLiveData.value =
                    UploadLogResult(callbackId, AuboBridgeData.UploadLogToWebData(0, ""))
            }
        }
    }

    /**
     * Carries the caller's callbackId with the result so the observer can match it to its request.
     */
    data class UploadLogResult(
        val callbackId: String,
        val data: AuboBridgeData.UploadLogToWebData
    )

}
