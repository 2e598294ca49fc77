/*
 * Adapts a camera device reached through HisiProtocol to the app's Case contract: connecting, live
 * view, work modes, recording, media listing, settings and SD card details. connectTo must run
 * first, since it caches the firmware version, camera count, raw and mapped work mode, RTSP flag
 * and card presence that later calls read. bindEvent registers this phone's IPv4 address with the
 * device and runs a socket listener whose events are forwarded to the bound Case.Event. Entering
 * album mode loads the folder layout that the four-argument media listing depends on, and
 * getParameterList fetches Wi-Fi and card details before building settings from a raw JSON
 * resource merged with device values.
 */
package m.mifan.acase.hisi

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.NetworkInterface
import java.net.SocketException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import m.mifan.acase.R
import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.CASE_MODE_ALBUM_ENTER
import m.mifan.acase.core.CASE_MODE_ALBUM_EXIT
import m.mifan.acase.core.CASE_MODE_NONE
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_SETT_ENTER
import m.mifan.acase.core.CASE_MODE_SETT_EXIT
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media
import m.mifan.acase.core.Result
import m.mifan.acase.core.SD_STATE_NONE
import m.mifan.acase.core.SD_STATE_NOCARD
import m.mifan.acase.core.SD_STATE_NORMAL
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.mstare.player.IJKPlayerDelegate
import org.json.JSONException
import org.json.JSONObject

class HisiCase : Case() {

    /**
     * Set only in connectTo and returned by checkSdcard, so it reflects the card as seen at the
     * last connect; getDeviceWorkState reads the card again but does not update this flag.
     */
    private var hasSdcard = false

    /**
     * Returns the version copied from the device attributes in connectTo.
     */
    override val fwVersion: String get() {
        return version
    }

    @Throws(SocketException::class)
    override fun bindEvent(event: Case.Event) :Boolean
    {

        // The same address string is both registered with the device and given to the listener as
        // its local address, so both see one endpoint.
        val localIPv4Address: String? = getAvailableIPv4Address()
        protocol.registerClient("$localIPv4Address")
        // Recording changes are reported only for NORM_REC; other modes' start and stop events are
        // ignored, and a parameter change asks for a state refresh. The listener starts at once
        // through apply; one started by an earlier bind is stopped first.
        if (::socketServer.isInitialized) socketServer.stopSocketServer()
        // The listener is built from the device host, the local address and port 9002, with
        // HsSocketEventHandler turning incoming data into socketEvent objects for the lambda
        // below. Event ids not named in the when are ignored.
        socketServer = HsSocketEvent<socketEvent>(API_HOST_IP_HISI,"$localIPv4Address",9002,dataHandler = HsSocketEventHandler()) { t ->
                println("================observeRemoteEvent:$t")
                when (t.eventid)
                {
                    "STATEMNG_START"->{
                        println("================observeRemoteEvent STATEMNG_START ${t.arg2}  ${t.arg1}")
                       if (t.arg2 == HI_WORK_MODE_VIDEO)
                       {
                           caseEvent?.onRecordStateChange(true)
                       }
                    }
                    "STATEMNG_STOP"  ->{
                        println("================observeRemoteEvent STATEMNG_STOP ${t.arg2}  ${t.arg1}")
                        if (t.arg2 == HI_WORK_MODE_VIDEO)
                        {
                            caseEvent?.onRecordStateChange(false)
                        }
                    }
                    "PDT_PARAM_CHANGE" ->{
                        caseEvent?.onNeedRefreshCamState()
                    }
                }

            }.apply { start() }
        // The base class result is returned only after the listener has been started.
        return super.bindEvent(event)
    }

    /**
     * Assigned only by bindEvent; release checks isInitialized before stopping it, but unBindEvent
     * does not, so unBindEvent needs an earlier bindEvent.
     */
    lateinit var socketServer: HsSocketEvent<socketEvent>

    /**
     * Walks every network interface, flattens their addresses and keeps those that are not
     * loopback and have a 4-byte address, which means IPv4. The first one in enumeration order
     * wins; with no match the result is null. An interface holding a loopback, an IPv6 and an IPv4
     * address yields the IPv4 one.
     */
    @Throws(SocketException::class)
    fun getAvailableIPv4Address(): String? {
        return Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && it.address.size == 4 }
            .map { it.hostAddress }
            .firstOrNull()
    }

    /**
     * Undoes bindEvent in order: base class unbind, client unregistration, then listener stop.
     */
    override fun  unBindEvent()
    {
        super.unBindEvent()
        protocol.unRegisterClient()
        socketServer.stopSocketServer()
    }

    override fun checkSdcard():Boolean
    {
        return hasSdcard
    }

    /**
     * The pattern expects year, month, day and a six-digit time, each followed by an underscore,
     * which is the form getMediaFiles rebuilds from a file name.
     */
    private val dateFormat = SimpleDateFormat("yyyy_MM_dd_HHmmss_")
    /**
     * Stops the event listener only if bindEvent created it, then releases the protocol.
     */
    override fun release() {
        if (::socketServer.isInitialized) socketServer.stopSocketServer()
        protocol.release()
    }

    override fun getChip(): Chip {
        return Chip.Hisi
    }

    override fun getVideoPreviewUrl(): String {
        return protocol.getVideoPreviewUrl()
    }



    /**
     * Each entry pairs an app mode key with the device's raw mode string.
     */
    override fun getWorkModeList():Array<WorkMode>
    {
        return arrayOf(WorkMode(CASE_MODE_VIDEO, HI_WORK_MODE_VIDEO), WorkMode(CASE_MODE_PHOTO, HI_WORK_MODE_PHOTO))
    }


    override fun isResolutionParameter(name: String): Boolean {
         return (name == HISI_VIDEO_RESOLUTION_CMD)
    }

    /**
     * Any key other than photo falls back to video.
     */
    override fun getWorkModeByCase(key: Int): WorkMode {
        return when (key) {
            CASE_MODE_VIDEO -> WorkMode(CASE_MODE_VIDEO, HI_WORK_MODE_VIDEO)
            CASE_MODE_PHOTO -> WorkMode(CASE_MODE_PHOTO, HI_WORK_MODE_PHOTO)
            else -> WorkMode(CASE_MODE_VIDEO, HI_WORK_MODE_VIDEO)
        }
    }


    /**
     * Raw device mode string, set by connectTo and by a successful setWorkMode.
     */
    private var workMode = ""

    private val protocol = HisiProtocol()

    /**
     * Returns null when the device attributes cannot be read; otherwise it queries the device in
     * order and fills the cached state before returning DeviceInfo. The preview channel is looked
     * up for the current camera id before that channel is set for live view.
     */
    override suspend fun connectTo():DeviceInfo?
    {
       protocol.getDeviceAttr()?.let {

           val previewChannel = protocol.getPreviewVideoChannel(getCameraId())

           val deviceId = protocol.getCameraId()

          protocol.syncTime()

          // A non-numeric reply falls back to one camera: "2" gives 2, while "" or "x" gives 1.
          camNum =   protocol.getCamnum().toIntOrNull()?:1

          workMode = protocol.getWorkMode()

           version = it.version

          // Emergency recording maps to the video key. Any unknown raw mode becomes
          // CASE_MODE_NONE, but the raw string is still kept in the WorkMode.
          currentWorkMode = WorkMode( when (workMode) {
               HI_WORK_MODE_VIDEO-> {
                   CASE_MODE_VIDEO
               }
               HI_WORK_MODE_PHOTO->{
                   CASE_MODE_PHOTO
               }
               HI_WORK_MODE_EMR-> {
                   CASE_MODE_VIDEO
               }
               else -> CASE_MODE_NONE
           },workMode)

          // Only the exact string "YES" enables RTSP.
          rtspswitch = (it.rtspswitch == "YES")
          protocol.setLiveViewChannel(previewChannel)

          hasSdcard = ( protocol.getSDCardInfo()?.state == HI_SD_STATE_NORMAL)

            // Stamped only after every query above has run, just before the successful return.
            startLoginTime = System.currentTimeMillis()

          return DeviceInfo(it.version,it.model,getChip(),deviceId)
       }
       return null
    }





    /**
     * The device switch takes no camera id, so the argument does not choose the camera. The
     * preview channel is read and set again whether or not the switch succeeded, and only the
     * switch's success is returned.
     */
    override suspend fun switchCamera(id:Int): Boolean {
        val result =  protocol.switchCam().success
        val previewChannel = protocol.getPreviewVideoChannel(getCameraId())
        protocol.setLiveViewChannel(previewChannel)
        return result
    }

    /**
     * Repeats connectTo's camera count and live view channel steps without touching the work mode
     * or card state.
     */
    override suspend fun refreshCamState() {
        camNum =   protocol.getCamnum().toIntOrNull()?:1
        val previewChannel = protocol.getPreviewVideoChannel(getCameraId())
        protocol.setLiveViewChannel(previewChannel)
    }

    override suspend fun getCameraId(): String {
        return protocol.getCameraId()

    }

    override suspend fun getDeviceAttr(): DeviceAttr? {
        return protocol.getDeviceAttr()
    }

    override suspend fun getBatteryInfo(): BatteryInfo {
        TODO("Not yet implemented")
    }

    override suspend fun syncTime() {
        TODO("Not yet implemented")
    }

    override suspend fun isRecording(): Boolean {
        return protocol.isRecording()
    }

    /**
     * Returns null when the device state cannot be read. Normal or emergency recording counts as
     * working. The mode reported is the cached currentWorkMode, not a fresh device query, and the
     * third and fifth fields are always 0 and "".
     */
    override suspend fun getDeviceWorkState(): WorkState? {
        val deviceState =  protocol.getDeviceState()?:return null

        val working = deviceState.working||deviceState.emrWorking

        val sdCardInfo =  protocol.getSDCardInfo()

        // As in connectTo, a raw card state of 1 (normal) counts as a card present.
        val haveSDCard = sdCardInfo?.state == HI_SD_STATE_NORMAL
        return WorkState(currentWorkMode,working, 0, haveSDCard, "")
    }

    /**
     * Takes one shot regardless of the mode and work arguments.
     */
    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean {
         return protocol.oneShot().success
    }

    /**
     * work = true starts recording and false stops it; the mode argument is not sent.
     */
    override suspend fun record(mode: WorkMode, work: Boolean): Boolean {
         return protocol.record(work).success
    }

    override suspend fun checkStopWorking(): Boolean {
        return protocol.checkStopWorking()
    }

    /**
     * Resetting means starting recording again.
     */
    override suspend fun resetWorkMode(): Boolean {
        return protocol.record(true).success
    }

    /**
     * Maps the media type to a device folder name, then lists one page of 18 entries. Page 0 asks
     * for 0 to 17 and page 2 for 36 to 53. Each entry's path becomes a source URL, a .THM
     * thumbnail URL and a date parsed from the name. Non-numeric size or time fields throw, and so
     * does a name that does not fit dateFormat.
     */
    @Throws(IOException::class, ParseException::class, JSONException::class)
    override suspend fun getMediaFiles(type: Int, page: Int): List<Media> {

        val fileName =  when(type)
        {
            MEDIA_TYPE_PHOTO->{"photo"}
            MEDIA_TYPE_VIDEO->{"norm"}
            MEDIA_TYPE_EMERGENCY->{"emr"}
            else -> {""}
        }

        // Read before listing so that recording is restarted afterwards only when the device
        // reported it had stopped working, for an empty folder as well.
        val lastStopWork = protocol.checkStopWorking()
        if (protocol.getMediaFilesSize(fileName) == 0)
        {
            if (lastStopWork) protocol.record(true)
            return emptyList()
        }
        var start = 0
        val end = page * 18 + 17
        if (page > 0) {
            start = page * 18
        }
        val response = protocol.getMediaFilesNoConvert(start, end, fileName)
        val fileList = response.body?.string()
        val list = mutableListOf<Media>()
        val fileArray = JSONObject(fileList).getJSONArray("filelist")
        Log.d("123->", "jsonArray.length=" + fileArray.length() + "  fileList=" + fileList)
        for (i in 0 until fileArray.length()) {
            val fileBean = fileArray.optJSONObject(i) ?: continue
            var path = fileBean.optString("path")
            // Only the first leading slash is stripped so that the path can be joined to the host
            // URL.
            if (path.startsWith("/")) {
                path = path.replaceFirst("/", "", true)
            }
            val bean = Media()

            val thumbUrl: String = when (type) {
                MEDIA_TYPE_PHOTO -> "http://$API_HOST_IP_HISI/" + path.replace(".JPG", ".THM")
                MEDIA_TYPE_VIDEO, MEDIA_TYPE_EMERGENCY -> "http://$API_HOST_IP_HISI/" + path.replace(".MP4", ".THM")
                else -> ""
            }
            bean.thumbUrl = thumbUrl
            bean.path = path
            bean.source = "http://$API_HOST_IP_HISI/" + path
            bean.fileName = path.split("/").last()
            bean.type = type
            // The extension is dropped and the name is split on underscores. Every piece except
            // the last is rejoined with a trailing underscore: "A_B_C_D_E.MP4" becomes "A_B_C_D_"
            // for dateFormat.
            val fileDate = path.split("/").last().split(".")[0].split("_")
            val sb = StringBuilder()
            for (index in fileDate.indices) {
                if (index < fileDate.size - 1) sb.append(fileDate[index] + "_")
            }
            bean.size = fileBean.optString("size").toLong()
            bean.duration = fileBean.optString("time").toInt()
            bean.date = dateFormat.parse(sb.toString()).time // 时间
            list.add(bean)
        }
        // Recording is restarted only if the device had stopped working before the listing.
        if (lastStopWork)
        {
            protocol.record(true)
            return list
        }

        else return list
    }
    override suspend fun getMediaFiles(type: Int, page: Int, rearDir:Boolean): List<Media> {
         TODO("Not yet implemented")
    }

    /**
     * Empty until album mode is entered, so the four-argument getMediaFiles then falls back to
     * fixed folder names.
     */
    var camFolderArray= arrayOf<String>()

    /**
     * Chooses one or two folders from camFolderArray by its size and the media type, fetches a
     * page from each, merges them newest first and may narrow the result by camera side. With 6
     * folders and a video request, indices 1 and 3 are listed. Sizes 8 and 6 give two folders,
     * sizes 4 and 3 give one, and any other size uses "Event", "Video" or "Photo".
     */
    override suspend fun getMediaFiles(type: Int, page: Int, rearDir:Boolean, first: Boolean): List<Media> {
        val isRear =  (type == MEDIA_TYPE_EMERGENCY)
        val isVideo =  (type == MEDIA_TYPE_VIDEO)

        var firstFolder =  ""
        var secondFolder =  ""

        // pick the front and rear folders depending on the folder layout reported by the device
        if (camFolderArray.size == 8)
        {
             if (isRear)
             {    firstFolder = camFolderArray[0];  secondFolder =   camFolderArray[3]}
            else  if (isVideo)
             {    firstFolder = camFolderArray[1];  secondFolder =   camFolderArray[4]}
            else
             {    firstFolder = camFolderArray[6];  secondFolder =   camFolderArray[7]}
        }
        else  if (camFolderArray.size == 6)
        {
             if (isRear)
             {    firstFolder = camFolderArray[0];  secondFolder =   camFolderArray[2]}
             else  if (isVideo)
             {    firstFolder = camFolderArray[1];  secondFolder =   camFolderArray[3]}
             else
             {    firstFolder = camFolderArray[4];  secondFolder =   camFolderArray[5]}
        }
        else  if (camFolderArray.size == 4)
        {
            if (isRear)
            {    firstFolder = camFolderArray[0]}
            else  if (isVideo)
            {    firstFolder = camFolderArray[1]}
            else
            {    firstFolder = camFolderArray[3]}
        }
        else  if (camFolderArray.size == 3 )
        {
            if (isRear)
            {    firstFolder = camFolderArray[0]}
            else  if (isVideo)
            {    firstFolder = camFolderArray[1]}
            else
            {    firstFolder = camFolderArray[2]}
        }
        else
        {
            firstFolder = if (isRear) "Event" else if (isVideo) "Video" else "Photo"
        }

        var list = mutableListOf<Media>()


        // Each folder is paged by 10: page 1 asks for 10 to 20 in each folder, so a merged page
        // can hold up to twice that many items.
        var totalPerPage1 = 10
        val begin1 = page * totalPerPage1
        val end1 = totalPerPage1 + begin1

        list.addAll(protocol.getMediaFiles2(firstFolder,begin1.toString(),end1.toString()))


        if (secondFolder.isNotEmpty())
        {
            var totalPerPage2 = 10
            val begin2 = page * totalPerPage2
            val end2 = totalPerPage2 + begin2
            list.addAll(protocol.getMediaFiles2(secondFolder,begin2.toString(),end2.toString()))
        }


        if (list.size > 1) {
            list.sortByDescending { it.date }
        }

        // Only the first item, after sorting, decides whether the names carry a side marker. If it
        // does, rearDir keeps paths containing "B." and otherwise paths containing "F.",
        // case-insensitive.
        if (list.isNotEmpty()&&(list.first().path.contains("B.",true)||list.first().path.contains("F.",true)))
        {
             list = if (rearDir)list.filter { it.path.contains("B.",true) } as MutableList<Media>
            else list.filter {it.path.contains("F.",true)} as MutableList<Media>
        }
        return list
    }






    override suspend fun deleteMediaFile(path: String): Boolean {
        return protocol.deleteFile(path).success
    }

    /**
     * Sends one delete per path and maps each path to its own success flag. A repeated path is
     * deleted twice, and the later result overwrites the earlier one.
     */
    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        return mutableMapOf<String, Boolean>().apply {
            paths.forEach {
                this[it] = protocol.deleteFile(it).success
            }
        }
    }

    override suspend fun setParameterValue(mode: String, name: String, value: String): Result {
        return protocol.setParameterValue(mode,name,value).toResult()
    }

    /**
     * The listed names are video-mode settings and are sent with the video mode; any other name is
     * sent without a mode.
     */
    override suspend fun setParameterValue(name: String, value: String): Result {
        return when(name)
        {
            "MIRROR" ,"BACK_MIRROR", "OSD", "FLIP" ,"Rec_Split_Time", "MEDIAMODE","REAR_FLIP" ->{
                 protocol.setParameterValue(HI_WORK_MODE_VIDEO,name,value).toResult()
            }
            else->{
                protocol.setParameterValue(name = name, value = value).toResult()
            }

        }
    }

    /**
     * Always returns an empty map.
     */
    override suspend fun getParameterValues(mode: String): Map<String, String> {
        return emptyMap()
    }

    /**
     * Entering settings stops recording if it is running, and entering the album first loads the
     * folder layout used by the four-argument getMediaFiles. Any other key sends mode.value to the
     * device. The settings branches read the device state with !!, so a missing state throws.
     */
    override suspend fun setWorkMode(mode: WorkMode): Result {
        println("sakgyusafgashf --$mode --${WorkMode(9)}  --${mode == WorkMode(9)}")

        val result =  when(mode.key ){
            CASE_MODE_SETT_ENTER->{
                val deviceStateLast = protocol.getDeviceState()!!
                if (deviceStateLast.working == true )
                {
                    protocol.record(false)
                }
                protocol.setWorkMode("ENTER_SET").toResult()
            }
            CASE_MODE_SETT_EXIT->{
                val deviceState = protocol.getDeviceState()!!
                // Entering settings stopped the recording, so it is started again on leaving.
                if (deviceState.working == false )
                {
                    protocol.record(true)
                }
                protocol.setWorkMode("EXIT_SET").toResult()
            }
            CASE_MODE_ALBUM_ENTER->{
                camFolderArray =  protocol.getFileArray()
                protocol.setWorkMode("ENTER_PLAYBACK").toResult()
            }
            CASE_MODE_ALBUM_EXIT->{
                protocol.setWorkMode("EXIT_PLAYBACK").toResult()
            }
            else -> {
                protocol.setWorkMode(mode.value).toResult()
            }

        }
        // The cache is updated on any success, settings and album keys included, so
        // currentWorkMode, and therefore getDeviceWorkState, can then report one of those keys.
        if (result.success)
        {
            workMode = mode.value
            currentWorkMode = mode
        }
        return  result
    }

    /**
     * Filled by getParameterList and read by getSettCurrValue for the wifissid and wifikey
     * entries.
     */
    var wifiInfo: Pair<String, String> = "" to ""

    /**
     * Always null; card details come from the overload that takes an id.
     */
    override suspend fun getSdcardInfo(): SdcardInfo? {
        return null
    }

    /**
     * Filled by getParameterList so that getSettCurrValue can build the "format" entry's
     * used/total text.
     */
    var sdCardInfo: SdcardInfo? = null

    /**
     * Always builds from the hs_pre_norm_rec resource, whatever the mode. Wi-Fi and card details
     * are fetched first because getSettCurrValue reads them. Menu entries with no current value
     * are then dropped, except UIHeader entries, before the builder combines values and menus.
     */
    override suspend fun getParameterList(mode: String, context: Context): List<Preference> {
        val raw = R.raw.hs_pre_norm_rec

        val ctx = context.applicationContext

        wifiInfo =  protocol.getWifiInfo()
        sdCardInfo =  getSdcardInfo("")

        val items = getSettCurrValue(context, raw)

        val settPerItem = getSettPerItem(context, raw)

        settPerItem.iterator().run {
            while (hasNext()) {
                val tempItem = next()
                if (!items.containsKey(tempItem.key) && !tempItem.key.contains("UIHeader")) {
                    remove()
                }
            }
        }


        val prefsEx = mutableMapOf<String, HsMenuItem>()
        prefsEx.putAll(settPerItem)


        return HsPreferenceBuilder(ctx, items, prefsEx, 0L).loadForXMLAndRaw(raw, prefsEx)

    }


    /**
     * Recording is stopped before formatting and started again only when the format succeeds.
     */
    override suspend fun formatSDCard(): Result {
        protocol.record(false)
        val resp = protocol.formatSDCard().toResult()
        if (resp.success)
        {
            protocol.record(true)
        }
        return resp
    }

    /**
     * Formats without stopping or restarting recording.
     */
    override suspend fun formatSDCard(id: String): Result {
        return protocol.formatSDCard().toResult()
    }

    override suspend fun reset(): Result {
        return protocol.reset().toResult()
    }

    /**
     * The name acts as a selector. For "wifissid" the second argument is the new SSID, sent with
     * an empty password, so setWifiInfo("wifissid", "Cam1") sends name "Cam1". Any other name
     * sends the second argument as the password with an empty name.
     */
    override suspend fun setWifiInfo(name:String,password:String): Result {
         if (name == "wifissid")
         {
             return protocol.setWifiInfo(name =password ,password = "").toResult()
         }else{
             return protocol.setWifiInfo(name ="" ,password = password).toResult()
         }

    }

    /**
     * Only the SSID is read; the password field is always empty.
     */
    override suspend fun getWifiInfo(): WifiInfo? {
        val essid = protocol.getWifiInfoName()
        return WifiInfo(essid, "")
    }

    /**
     * Returns null when the device gives no card info. Sizes below 1000 are shown as they are with
     * unit "MB", and larger ones are divided by 1000 to one decimal with unit "GB". For example,
     * free 512 gives "512" MB and total 30500 gives "30.5" GB.
     */
    override suspend fun getSdcardInfo(id: String): SdcardInfo? {
        val card =  protocol.getSDCardInfo() ?: return null
        // map the device card state to the app's card state
        val sdcardState = when(card.state) {
            HI_SD_STATE_NONE ->{SD_STATE_NOCARD}
            HI_SD_STATE_NOT_MOUNTED ->{SD_STATE_NONE}
            HI_SD_STATE_READ_ONLY ->{SD_STATE_NONE}
            HI_SD_STATE_NOT_PARTITIONED ->{SD_STATE_NONE}
            else->{SD_STATE_NORMAL}
        }

        // Used space is derived as total minus free.
        val usedSpace = card.totalSpace-card.freeSpace
        println("uasfgvdfashgfash ${card.totalSpace} ${card.freeSpace} ${usedSpace}")
        val sdCardInfo = SdcardInfo(sdcardState,usedSpace,card.freeSpace,card.totalSpace)


        if (card.freeSpace<1000)
        {
            sdCardInfo.freeUnit = "MB"
            sdCardInfo.freeFormat = card.freeSpace.toString()
        }else{
            sdCardInfo.freeUnit = "GB"
            sdCardInfo.freeFormat = (String.format("%.1f", card.freeSpace/1000f)).toString()
        }

        if (card.totalSpace<1000)
        {
            sdCardInfo.totalUnit = "MB"
            sdCardInfo.totalFormat = card.totalSpace.toString()
        }else{
            sdCardInfo.totalUnit = "GB"
            sdCardInfo.totalFormat = (String.format("%.1f", card.totalSpace/1000f)).toString()
        }

        if (usedSpace<1000)
        {
            sdCardInfo.usedUnit = "MB"
            sdCardInfo.usedFormat = usedSpace.toString()
        }else{
            sdCardInfo.usedUnit = "GB"
            sdCardInfo.usedFormat = (String.format("%.1f", usedSpace/1000f)).toString()
        }

        return sdCardInfo
    }


    /**
     * The player delegate shares this case's protocol instance.
     */
    override fun createPlayerDelegate(): LiveViewPlayer.Delegate {
        return IJKPlayerDelegate(protocol, deviceType)
    }


    /**
     * Only the success flag carries over into Result.
     */
    private fun HisiProtocol.Response.toResult() = Result(this.success)

    /**
     * Reads the raw JSON resource and builds a map from command to current value. The resource
     * must contain a "preferences" array, or the !! below throws. Disabled entries are skipped.
     * Version, Wi-Fi, format and reset values come from cached fields or translated tips, UIHeader
     * entries get no value, and every other command is queried from the device, with type "mode"
     * queried under the video mode. Empty or null device replies are left out, which is what
     * getParameterList uses to drop menu entries.
     */
    suspend fun getSettCurrValue(context: Context, res: Int): MutableMap<String, String> {

        val ctx = context.applicationContext
        val json: String? = try {

            val stream = ctx.resources.openRawResource(res)
            stream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            ""
        }


        val jsonObject = try {
            JSONObject(json ?: "")
        } catch (e: Exception) {
            JSONObject("")
        }
        val jsonArray = jsonObject.optJSONArray("preferences")

        val items = mutableMapOf<String, String>()
        for (index in 0 until jsonArray!!.length()) {
            val item = jsonArray.optJSONObject(index) ?: continue
            if (item.optBoolean("disable")) continue
            val cmd = item.optString("cmd")
            val type = item.optString("type")
            if (cmd == "format" || cmd == "reset" || cmd == "getdeviceattr" || cmd.contains("UIHeader") || cmd == "wifissid" || cmd == "wifikey") {
                val cmdVal: String = when (cmd) {
                    "getdeviceattr" -> {
                        version
                    }
                    "wifissid" -> {
                        wifiInfo.first
                    }
                    "wifikey" -> {
                        wifiInfo.second
                    }
                    "format", "reset" -> {
                        val tip = item.optString("tips")
                        Translate.getText(context, tip)
                    }
                    else -> continue
                }

                if (cmd == "format") {
                    // The format entry shows used over total, for example "12.3GB/30.5GB", instead
                    // of the translated tip.
                    val usedAndTotal = sdCardInfo?.usedFormat + sdCardInfo?.usedUnit + "/" + sdCardInfo?.totalFormat +sdCardInfo?.totalUnit
                    items.put(cmd, usedAndTotal)
                } else {
                    items.put(cmd, cmdVal)
                }
                continue
            }
            val cmdVal: String? = if (type == "mode") {
                protocol.getParameterValue(HI_WORK_MODE_VIDEO, cmd)
            } else {
                protocol.getParameterValue(name = cmd)
            }
            println("ausydfghjklfok =${cmd} =" + cmdVal)
            if (cmdVal?.isNotEmpty() == true) {
                items.put(cmd, cmdVal)
            }

        }
        return items
    }


    /**
     * Parses the same resource into menu items keyed by command. Format, reset, device attribute
     * and UIHeader entries get a translated title and no choices. Every other command, Wi-Fi ones
     * included, asks the device for its menu. Its capability attribute has quotes removed and is
     * split on commas, each value serving as both key and label: "720P","1080P" gives two entries.
     * A missing reply or attribute leaves the choice list empty.
     */
    suspend fun getSettPerItem(context: Context, res: Int): MutableMap<String, HsMenuItem> {
        val ctx = context.applicationContext
        val json: String? = try {
            val stream = ctx.resources.openRawResource(res)
            stream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            ""
        }
        val jsonObject = try {
            JSONObject(json ?: "")
        } catch (e: Exception) {
            JSONObject("")
        }
        val jsonArray = jsonObject.optJSONArray("preferences")
        val prefs = mutableMapOf<String, HsMenuItem>()
        for (index in 0 until jsonArray!!.length()) {
            val item = jsonArray.optJSONObject(index) ?: continue
            if (item.optBoolean("disable")) continue
            val cmd = item.optString("cmd")
            val strRes = item.optString("strRes")
            val type = item.optString("type")
            val ui = item.optString("ui")

            if (cmd == "format" || cmd == "reset" || cmd == "getdeviceattr" || cmd.contains("UIHeader")) {
                prefs.put(cmd, HsMenuItem(cmd, Translate.getTextByResName(context, strRes), type, ui, emptyList()))
                continue
            }
            val listMenuItem = ArrayList<Entry>()
            val resp = if (type == "mode") {
                protocol.getParameterValueMenu(HI_WORK_MODE_VIDEO, cmd)
            } else {
                protocol.getParameterValueMenu(name = cmd)
            }
            val attr = resp?.attr("capability") //get capability from content
            attr?.replace("\"", "")?.split(",")?.forEachIndexed { index, it ->
                val menuItem = Entry(it, it)
                listMenuItem.add(menuItem)
            }
            prefs.put(cmd, HsMenuItem(cmd, Translate.getTextByResName(context, strRes), type, ui, listMenuItem))
        }
        return prefs
    }

    /**
     * Always returns an empty string.
     */
    override suspend fun getResolution(mode: String): String {
        return ""
    }


}
