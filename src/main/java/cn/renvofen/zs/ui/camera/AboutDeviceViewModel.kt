/*
 * Looks up device details for AboutDeviceActivity by reading case parameters named "Camera.Menu."
 * plus each id. It reports them through Event callbacks from a coroutine started on scope. init
 * must run first, because it stores the Event receiver that getInfo's callbacks use.
 */
package cn.renvofen.zs.ui.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.launch
import m.mifan.acase.core.viewmodel.CaseViewModel

class AboutDeviceViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context) {
    private lateinit var event: Event

    fun init(event: Event, versionId: String, runningTimeId: String, loginInfoId: String, loginInfoId1: String, loginInfoId2: String) {
        this.event = event
        getInfo(versionId, runningTimeId, loginInfoId, loginInfoId1, loginInfoId2)
    }

    private fun getInfo(versionId: String, runningTimeId: String, loginInfoId: String, loginInfoId1: String, loginInfoId2: String) {
        scope.launch {
            // With no ids for the first two login lines, nothing is read: the login and
            // running-time fields get empty strings, and versionId itself is reported as the
            // version text.
            if(loginInfoId.isEmpty() && loginInfoId1.isEmpty()){
                event.onLoginInfo("")
                event.onLoginInfo1("")
                event.onLoginInfo2("")
                event.onRunningTime("")
                event.onVersion(versionId)
                return@launch
            }

            // Each value is cast to String, so a null or non-string parameter throws here;
            // underscores in login values become spaces, e.g. "a_b" shows as "a b".
            val loginInfo = (case.getParameterCurrentValue("Camera.Menu."+loginInfoId) as String).replace("_"," ")
            val loginInfo1 = (case.getParameterCurrentValue("Camera.Menu."+loginInfoId1) as String).replace("_"," ")
            val loginInfo2 = (case.getParameterCurrentValue("Camera.Menu."+loginInfoId2) as String).replace("_"," ")
            val fwVersion = case.getParameterCurrentValue("Camera.Menu."+versionId) as String
            val runningTime = case.getParameterCurrentValue("Camera.Menu." + runningTimeId) as String
            // Only non-empty values are reported, so an empty lookup leaves the matching view
            // showing whatever it already has.
            if(loginInfo.isNotEmpty() && loginInfo != "")
                event.onLoginInfo(loginInfo)
            if(loginInfo1.isNotEmpty() && loginInfo1 != "")
                event.onLoginInfo1(loginInfo1)
            if(loginInfo2.isNotEmpty() && loginInfo2 != "")
                event.onLoginInfo2(loginInfo2)
            if(runningTime.isNotEmpty() && runningTime != "")
                event.onRunningTime(runningTime)
            if(fwVersion.isNotEmpty() && fwVersion != "")
                event.onVersion(fwVersion)

        }
    }

    interface Event : CaseViewModel.Event {
        fun onLoginInfo(loginInfo: String)

        fun onRunningTime(runningTimeValue: String)

        fun onVersion(fwVersion: String)

        fun onLoginInfo1(loginInfo: String)

        fun onLoginInfo2(loginInfo: String)
    }
}
