// Stand-in camera: the Ly family. HTTP "GET /?custom=1&cmd=N[&par=P|&str=S]" answered with XML
// ("<Function><Cmd/><Status/>..."; a negative Status is a failure), files by path, thumbnails by
// "<file>?custom=1&cmd=4001", firmware by multipart POST; events on TCP 3333 as
// "<Cmd>3020</Cmd><Status>N</Status>" (1 record start, 2 record stop, 9 card in, 10 card out).
// Card layout: folder/{Movie,EMR,Movie_TL,Photo} is the TF card (drive A:), folder/EMMC/... the
// eMMC (drive B:) when StandInCamera.emmc is set. EMR files are listed read-only (attr 33, the
// emergency album), Movie_TL is the parking album. Front/rear files end in "A." / "B.".
package standin.camera

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

internal class LyDevice(private val cam: StandInCamera) : Device {

    /** A menu setting: command, menu name, option names; the stored value is the option index. */
    private class Setting(val cmd: String, val name: String, val options: List<String>, val default: Int = 0)

    private val menu = listOf(
        Setting("2003", "Loop Recording", listOf("OFF", "1MIN", "3MIN", "5MIN"), 2),
        Setting("2007", "Record Audio", listOf("OFF", "ON"), 1),
        Setting("2008", "Date Stamp", listOf("OFF", "ON"), 1),
        Setting("2011", "Collision Sensor", listOf("OFF", "LOW", "MEDIUM", "HIGH"), 2),
        Setting("8003", "GPS", listOf("OFF", "ON"), 1),
        Setting("9129", "Speed Unit", listOf("KMH", "MPH")),
        Setting("8052", "Volume", (0..5).map { "$it" }, 3),
        Setting("9001", "Parking Monitor", listOf("OFF", "ON")),
        Setting("1002", "Photo Size", listOf("12MP", "8MP", "5MP"))
    )

    /** Video sizes of 3030 (name, size, frame rate); setting 2002 holds the index. */
    private val resolutions = listOf(Triple("1080P", "1920x1080", "30"), Triple("720P", "1280x720", "30"))

    private val dirs = listOf("Movie", "EMR", "Movie_TL", "Photo")
    private val tf get() = cam.folder
    private val emmcRoot get() = File(cam.folder, "EMMC")

    /** Work mode (0 photo, 1 video, 2 playback, ...). */
    private var mode = 1
    /** Storage the album and file requests use: 0 eMMC, 1 TF. */
    private var storage = 1
    private val battery = 0 // car powered: full

    override val eventPort = 3333

    override fun defaults(): Map<String, String> =
        menu.associate { it.cmd to "${it.default}" } + mapOf("2002" to "0", "8219" to "")

    override fun cardDirs(): List<File> = dirs.map { File(tf, it) } + dirs.map { File(emmcRoot, it) }

    override fun onRecord(on: Boolean) = event(if (on) 1 else 2)

    override fun onCard(inserted: Boolean) = event(if (inserted) 9 else 10)

    private fun event(status: Int) = cam.emit(xmlText("3020", status))

    private fun useEmmc() = cam.emmc && storage == 0
    private fun root() = if (useEmmc()) emmcRoot else tf
    private fun cardReady() = useEmmc() || cam.cardInserted
    private fun storageDirs(root: File) = dirs.map { File(root, it) }
    private fun emmcTotal() = 8L shl 30

    override fun handle(req: HttpRequest): HttpResponse {
        if (req.method == "POST") {
            // firmware upload (multipart "filename" / "fileName")
            val f = cam.storeUpload(req)
            return reply(if (f != null) 0 else -1)
        }
        val cmd = req.param("cmd")
        if (req.path != "/" && req.path.isNotEmpty()) {
            if (!cardReady()) return HttpResponse.notFound()
            val f = cam.under(root(), req.path) ?: return HttpResponse.notFound()
            return if (cmd == "4001") cam.thumbnail(f) else HttpResponse.file(f)
        }
        if (cmd == null) return HttpResponse.notFound()
        return command(cmd, req.param("par"), req.param("str"))
    }

    private fun command(cmd: String, par: String?, str: String?): HttpResponse {
        val ok = xml(cmd, 0)
        return when (cmd) {
            "3014" -> values()
            "3031" -> menuXml()
            "3030" -> resolutionsXml()
            "3015" -> fileList()
            "3012" -> xml(cmd, 0, "String" to cam.version)
            "3016" -> { cam.heartbeats++; ok }
            "3037" -> xml(cmd, 0, "Value" to mode)
            "3001" -> {
                val m = par?.toIntOrNull()?.takeIf { it in 0..6 } ?: return xml(cmd, -1)
                mode = m
                if (m !in VIDEO_MODES) cam.recording = false
                ok
            }
            "3024" -> xml(cmd, 0, "Value" to if (cam.cardInserted) 1 else 0)
            "2019" -> xml(cmd, 0, "MovieLiveViewLink" to "rtsp://${cam.host}:554/live",
                "PhotoLiveViewLink" to "http://${cam.host}:8192")
            "2016" -> xml(cmd, 0, "Value" to cam.recordSeconds())
            "2001" -> when (par) {
                "1" -> if (cardReady() && mode in VIDEO_MODES) { cam.recording = true; ok } else xml(cmd, -1)
                "0" -> { cam.recording = false; ok }
                else -> xml(cmd, -1)
            }
            "2017" -> {
                if (!cardReady()) return xml(cmd, -1)
                val marks = if (cam.cameras > 1) listOf("A", "B") else listOf("A")
                cam.takePhoto(marks.map { File(root(), "Photo") }) { d, n, i ->
                    StandInCamera.stamp("yyyy_MMdd_HHmmss", d) + "_%03d%s.JPG".format(n, marks[i])
                }
                ok
            }
            "3028" -> {
                val id = par?.toIntOrNull() ?: return xml(cmd, 0, "Value" to cam.cameraId)
                if (id !in 0..(if (cam.cameras > 1) 2 else 0)) return xml(cmd, -1)
                cam.cameraId = id
                ok
            }
            "3017" -> {
                val (total, free) = space(useEmmc())
                xml(cmd, 0, "Value" to free, "String" to "$total|$free")
            }
            "8018" -> if (cam.emmc) storagesXml() else xml(cmd, UNKNOWN)
            "8019" -> {
                val t = par?.toIntOrNull()
                if (!cam.emmc || t == null || t !in 0..1) return xml(cmd, -1)
                storage = t
                ok
            }
            "3010" -> {
                // par 0 names the eMMC (when there is one); any other value the TF card.
                val emmc = cam.emmc && par == "0"
                if (!emmc && !cam.cardInserted) return xml(cmd, -1)
                if (emmc) cam.recording = false
                cam.format(storageDirs(if (emmc) emmcRoot else tf))
                ok
            }
            "3011" -> { cam.resetSettings(); ok }
            "3003" -> if (str.isNullOrEmpty()) xml(cmd, -1) else { cam.wifiName = str; ok }
            "3004" -> if (str.isNullOrEmpty()) xml(cmd, -1) else { cam.wifiPassword = str; ok }
            "3032" -> {
                val s = str ?: ""
                if (!s.contains(':')) return xml(cmd, -1)
                cam.wifiName = s.substringBefore(':')
                cam.wifiPassword = s.substringAfter(':')
                ok
            }
            "3021", "3018" -> ok // save the menu, restart Wi-Fi: nothing more to do here
            "3029" -> xml(cmd, 0, "SSID" to cam.wifiName, "PASSPHRASE" to cam.wifiPassword)
            "8219" -> { cam.settings["8219"] = (str ?: par ?: "").replace('*', ' '); ok }
            "8229" -> xml(cmd, 0, "String" to (cam.settings["8219"] ?: ""))
            "3019" -> xml(cmd, 0, "Value" to battery)
            "3013" -> {
                val f = cam.uploads.lastOrNull()
                if (f != null && str != null && cam.md5(f).equals(str, true)) ok else xml(cmd, -1)
            }
            "4003" -> delete(str ?: "")
            "3005" -> {
                val d = runCatching { LocalDate.parse(str) }.getOrNull() ?: return xml(cmd, -1)
                cam.clock = LocalDateTime.of(d, cam.clock?.toLocalTime() ?: LocalTime.MIDNIGHT)
                ok
            }
            "3006" -> {
                val t = runCatching { LocalTime.parse(str) }.getOrNull() ?: return xml(cmd, -1)
                cam.clock = LocalDateTime.of(cam.clock?.toLocalDate() ?: LocalDate.now(), t)
                ok
            }
            "2002" -> setting(cmd, par, resolutions.size)
            else -> {
                val s = menu.firstOrNull { it.cmd == cmd } ?: return xml(cmd, UNKNOWN)
                setting(cmd, par, s.options.size)
            }
        }
    }

    /** Reads (no par) or sets (par = option index) a setting. */
    private fun setting(cmd: String, par: String?, count: Int): HttpResponse {
        if (par == null) return xml(cmd, 0, "Value" to (cam.settings[cmd] ?: ""))
        val i = par.toIntOrNull() ?: return xml(cmd, -1)
        if (i !in 0 until count) return xml(cmd, -1)
        cam.settings[cmd] = "$i"
        return xml(cmd, 0)
    }

    /** 3014: one Cmd/Status pair per setting, one tag per line. */
    private fun values(): HttpResponse {
        val pairs = menu.map { it.cmd to (cam.settings[it.cmd] ?: "") } +
            listOf("2002" to (cam.settings["2002"] ?: "0"), "3028" to "${cam.cameraId}", "2016" to "${cam.recordSeconds()}")
        return doc(pairs.joinToString("") { "<Cmd>${it.first}</Cmd>\n<Status>${it.second}</Status>\n" })
    }

    /** 3031: the menu; 3028 (camera choice) only with a rear camera. */
    private fun menuXml(): HttpResponse {
        val items = menu + if (cam.cameras > 1) listOf(Setting("3028", "Camera", listOf("FRONT", "REAR", "FRONT REAR"))) else emptyList()
        return doc(items.joinToString("") { s ->
            "<Item>\n<Cmd>${s.cmd}</Cmd>\n<Name>${s.name}</Name>\n<MenuList>\n" +
                s.options.withIndex().joinToString("") { "<Option>\n<Index>${it.index}</Index>\n<Id>${it.value}</Id>\n</Option>\n" } +
                "</MenuList>\n</Item>\n"
        })
    }

    private fun resolutionsXml() = doc(resolutions.withIndex().joinToString("") { (i, r) ->
        "<Item>\n<Name>${r.first}</Name>\n<Index>$i</Index>\n<Size>${r.second}</Size>\n<FrameRate>${r.third}</FrameRate>\n</Item>\n"
    })

    /** 3015: every file of the storage in use. */
    private fun fileList(): HttpResponse {
        val drive = if (useEmmc()) "B:" else "A:"
        val files = if (cardReady()) dirs.flatMap { d -> cam.files(File(root(), d)).map { d to it } } else emptyList()
        return doc("<LIST>\n" + files.joinToString("") { (d, f) ->
            "<ALLFile>\n<File>\n<NAME>${f.name}</NAME>\n<FPATH>$drive\\$d\\${f.name}</FPATH>\n<SIZE>${f.length()}</SIZE>\n" +
                "<TIMECODE>${f.lastModified() / 1000}</TIMECODE>\n" +
                "<TIME>${StandInCamera.stamp("yyyy/MM/dd HH:mm:ss", java.util.Date(f.lastModified()))}</TIME>\n" +
                "<ATTR>${if (d == "EMR") 33 else 32}</ATTR>\n</File>\n</ALLFile>\n"
        } + "</LIST>")
    }

    private fun storagesXml(): HttpResponse {
        val (et, ef) = space(true)
        val (tt, tf) = space(false)
        val options = mutableListOf("<Option>\n<Index>0</Index>\n<Name>eMMC</Name>\n<FreeSize>$ef</FreeSize>\n<TotalSize>$et</TotalSize>\n</Option>\n")
        if (cam.cardInserted) options += "<Option>\n<Index>1</Index>\n<Name>TF</Name>\n<FreeSize>$tf</FreeSize>\n<TotalSize>$tt</TotalSize>\n</Option>\n"
        return doc("<Cmd>8018</Cmd>\n<Status>0</Status>\n" + options.joinToString(""))
    }

    /** Total and free bytes of the eMMC or the TF card (0/0 without a card). */
    private fun space(emmc: Boolean): Pair<Long, Long> {
        if (!emmc && !cam.cardInserted) return 0L to 0L
        val total = if (emmc) emmcTotal() else cam.cardTotal
        return total to maxOf(0L, total - cam.used(storageDirs(if (emmc) emmcRoot else tf)))
    }

    /** 4003: "A:\Movie\x.MP4" (B: for the eMMC). */
    private fun delete(path: String): HttpResponse {
        var p = path.replace('\\', '/')
        val root = if (p.startsWith("B:", true)) emmcRoot else tf
        p = p.removePrefix("A:").removePrefix("B:").removePrefix("a:").removePrefix("b:")
        if (p.contains("://")) p = p.substringAfter("://").substringAfter('/')
        val f = cam.under(root, p)
        if (f == null || !f.isFile || (root == tf && !cam.cardInserted)) return xml("4003", -1)
        f.delete()
        File(f.parentFile, f.nameWithoutExtension + ".THM").delete()
        return xml("4003", 0)
    }

    private fun xml(cmd: String, status: Int, vararg tags: Pair<String, Any>) =
        HttpResponse.text(xmlText(cmd, status, *tags), "text/xml")

    private fun xmlText(cmd: String, status: Int, vararg tags: Pair<String, Any>) =
        "$XML_HEAD\n<Function>\n<Cmd>$cmd</Cmd>\n<Status>$status</Status>\n" +
            tags.joinToString("") { "<${it.first}>${it.second}</${it.first}>\n" } + "</Function>\n"

    private fun reply(status: Int) = HttpResponse.text("$XML_HEAD\n<Function>\n<Status>$status</Status>\n</Function>\n", "text/xml")

    private fun doc(inner: String) = HttpResponse.text("$XML_HEAD\n<Function>\n$inner</Function>\n", "text/xml")

    private companion object {
        const val XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
        const val UNKNOWN = -256 // status of a command this camera does not know
        val VIDEO_MODES = setOf(1, 3, 5)
    }
}
