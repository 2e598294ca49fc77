// Stand-in camera: a device stand-in for the Ly, Ms and Hisi Wi-Fi dash cameras. It answers the
// app's HTTP requests on host:80 and sends the camera events (Ly TCP 3333, Ms TCP 8000, Hisi to
// the phone's port 9002) from its own state: media files in a folder, stored settings, record,
// card and Wi-Fi state, firmware uploads and the clock. A video's GPS track is the .ext file of
// its name beside it (4-byte index + 128 bytes of text per record): served by path, not listed.
// Plain JVM, no Android APIs.
package standin.camera

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Collections
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * One camera of [family] whose card is [folder] (layout in LyDevice, MsDevice, HisiDevice).
 * [start] opens host:80 and the event port; [stop] closes everything.
 */
class StandInCamera(val family: Family, val folder: File, val host: String) {

    enum class Family { LY, MS, HISI }

    private val device: Device = when (family) {
        Family.LY -> LyDevice(this)
        Family.MS -> MsDevice(this)
        Family.HISI -> HisiDevice(this)
    }

    /** Stored setting values, keyed as the family's protocol names them; reset restores them. */
    val settings: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap(device.defaults()))

    var version = "V1.0-1"
    /** 2 = front and rear camera. */
    var cameras = 2
    /** Camera in the live view: 0 front, 1 rear (Ly also 2 = both). */
    var cameraId = 0
    var wifiName = "STANDIN-$family"
    var wifiPassword = "12345678"
    /** Card size in bytes; the used part is what lies in the family's media folders. */
    var cardTotal: Long = 32L shl 30
    /** Ly only: an 8 GiB eMMC besides the TF card, kept in folder/EMMC. */
    var emmc = false

    /** Last date/time the app set. */
    @Volatile var clock: LocalDateTime? = null
        internal set
    /** Heartbeats received (Ly 3016, Ms Playback=heartbeat / StreamStatus=ON). */
    @Volatile var heartbeats = 0
        internal set
    /** Firmware files received, in folder/firmware. */
    val uploads: List<File> get() = uploadList.toList()
    /** Event connections open now (Ly/Ms: phone to camera; Hisi: camera to phone). */
    val eventClients: Int get() = clients.size

    /** Card present. Removing it stops recording; both send their events. */
    @set:Synchronized
    var cardInserted = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) recording = false
            device.onCard(value)
        }

    /** Recording. A change sends the record event. */
    @set:Synchronized
    var recording = false
        set(value) {
            if (field == value) return
            field = value
            recordStart = System.currentTimeMillis()
            device.onRecord(value)
        }

    private var recordStart = 0L
    private val uploadList = CopyOnWriteArrayList<File>()
    private val clients = CopyOnWriteArrayList<Socket>()
    private var events = newEventThread()
    private var http: HttpServer? = null
    private var eventServer: ServerSocket? = null
    private var photoCount = 0
    internal val startTime = System.currentTimeMillis()

    fun start() {
        if (events.isShutdown) events = newEventThread()
        device.cardDirs().forEach { it.mkdirs() }
        File(folder, "firmware").mkdirs()
        http = HttpServer(host, 80) { req -> synchronized(this) { device.handle(req) } }
        if (device.eventPort > 0) {
            val server = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(host, device.eventPort))
            }
            eventServer = server
            daemon("standin-event-accept") {
                while (!server.isClosed) {
                    val s = try { server.accept() } catch (e: Exception) { break }
                    keep(s)
                }
            }
        }
    }

    fun stop() {
        http?.close()
        eventServer?.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        events.shutdownNow()
    }

    // ---- shared by the families ----

    internal fun recordSeconds(): Int =
        if (recording) maxOf(1, ((System.currentTimeMillis() - recordStart) / 1000).toInt()) else 0

    /** Back to the defaults, except the device facts named in [keep]. */
    internal fun resetSettings(keep: Set<String> = emptySet()) {
        val kept = keep.mapNotNull { k -> settings[k]?.let { k to it } }
        settings.clear()
        settings.putAll(device.defaults())
        settings.putAll(kept)
    }

    /** Bytes used by the files in [dirs]. */
    internal fun used(dirs: List<File>): Long = dirs.sumOf { d -> d.walk().filter { it.isFile }.sumOf { it.length() } }

    /** Files of [dir], newest first; thumbnails (.THM) and GPS tracks (.ext) go with their video. */
    internal fun files(dir: File): List<File> =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile && !it.name.endsWith(".THM", true) && !it.name.endsWith(".ext", true) }
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })

    internal fun format(dirs: List<File>) {
        dirs.forEach { d -> d.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /** [rel] under [root], refusing paths that climb out of it. */
    internal fun under(root: File, rel: String): File? {
        val f = File(root, rel.trimStart('/'))
        return if (f.canonicalPath.startsWith(root.canonicalPath)) f else null
    }

    /** A new photo in each of [dirs] (one per camera), named by [name] with the dir's index. */
    internal fun takePhoto(dirs: List<File>, name: (Date, Int, Int) -> String): List<File> {
        val now = Date()
        photoCount++
        return dirs.mapIndexed { i, d ->
            d.mkdirs()
            File(d, name(now, photoCount, i)).apply { writeBytes(jpeg(this.name)) }
        }
    }

    /** The thumbnail of [f]: a picture itself, its .THM sibling, else a plain picture. */
    internal fun thumbnail(f: File): HttpResponse {
        val ext = f.extension.lowercase()
        if (ext == "jpg" || ext == "png" || ext == "thm") {
            if (f.isFile) return HttpResponse.file(f)
        }
        val thm = File(f.parentFile, f.nameWithoutExtension + ".THM")
        if (thm.isFile) return HttpResponse(200, "image/jpeg", file = thm)
        val source = f.parentFile?.listFiles()?.firstOrNull { it.nameWithoutExtension == f.nameWithoutExtension } ?: f
        return if (source.isFile) HttpResponse(200, "image/jpeg", jpeg(source.name)) else HttpResponse.notFound()
    }

    /** Stores the file parts of a firmware POST; the last one stored, or null. */
    internal fun storeUpload(req: HttpRequest): File? {
        val dir = File(folder, "firmware").apply { mkdirs() }
        var last: File? = null
        multipartFiles(req).forEach { (name, data) ->
            val f = File(dir, File(name.ifEmpty { "firmware.bin" }).name)
            f.writeBytes(data)
            uploadList += f
            last = f
        }
        return last
    }

    internal fun md5(f: File): String =
        MessageDigest.getInstance("MD5").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    // ---- events ----

    /** Sends [text] to every event connection; events go one at a time, apart. */
    internal fun emit(text: String) {
        if (events.isShutdown) return
        events.execute {
            clients.forEach { s ->
                try {
                    s.getOutputStream().apply { write(text.toByteArray()); flush() }
                } catch (e: Exception) {
                    clients.remove(s)
                }
            }
            // One event per read on the app's side; stop() interrupts the pause.
            try { Thread.sleep(200) } catch (e: InterruptedException) { }
        }
    }

    /** Hisi: connects to the phone's event port, retrying while the phone starts listening. */
    internal fun connectEvents(ip: String, port: Int) {
        daemon("standin-event-connect") {
            repeat(50) {
                try {
                    val s = Socket()
                    s.connect(InetSocketAddress(ip, port), 1000)
                    keep(s)
                    return@daemon
                } catch (e: Exception) {
                    Thread.sleep(200)
                }
            }
        }
    }

    internal fun dropEvents() {
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** Keeps [s] for events; "bye" from the phone ends it, anything else ("test") is read and dropped. */
    private fun keep(s: Socket) {
        clients += s
        daemon("standin-event-read") {
            try {
                val buf = ByteArray(256)
                while (true) {
                    val n = s.getInputStream().read(buf)
                    if (n == -1 || String(buf, 0, n).contains("bye")) break
                }
            } catch (e: Exception) {
            }
            clients.remove(s)
            runCatching { s.close() }
        }
    }

    private fun newEventThread() = Executors.newSingleThreadExecutor { r -> Thread(r, "standin-events").apply { isDaemon = true } }

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

    companion object {
        /** A 160x90 picture whose colour follows [seed]. */
        internal fun jpeg(seed: String): ByteArray {
            val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
            val rgb = (seed.hashCode() and 0x7f7f7f) or 0x404040
            for (x in 0 until 160) for (y in 0 until 90) img.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        }

        internal fun stamp(pattern: String, d: Date): String = SimpleDateFormat(pattern).format(d)
    }
}

/** One camera family: its default settings, card folders, requests and events. */
internal interface Device {
    /** Port the phone connects to for events; 0 when the camera connects to the phone. */
    val eventPort: Int
    fun defaults(): Map<String, String>
    /** Media folders on the card (all storages); created on start. */
    fun cardDirs(): List<File>
    fun handle(req: HttpRequest): HttpResponse
    fun onRecord(on: Boolean)
    fun onCard(inserted: Boolean)
}
