/*
 * Measures download speed for a support screen and shows device, app and network details beside
 * it. On creation it fills in the fixed details and requests the region, whose speed-test URL is
 * stored and used to start a test right away. A test downloads a file through the FileDownloader
 * and turns each progress callback's byte delta into a speed sample. The run ends through
 * showResults after ten samples, on a download result, on a Stop press or when the activity
 * pauses. The speeds list and downloadFile are the state shared between a running test and
 * showResults.
 */
package uz.allplay.apptv.section.profile

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.BaseScreenSaverActivity
import com.google.android.material.snackbar.Snackbar
import app.binding.SupportSpeedtestBinding
import app.util.Logger
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.DownloadData
import uz.allplay.apptv.util.DownloadListener
import uz.allplay.apptv.util.DownloadResult
import uz.allplay.apptv.util.FileDownloader
import uz.allplay.apptv.util.ScreenUtils
import uz.allplay.base.api.model.Region
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SupportSpeedtestActivity : BaseScreenSaverActivity() {

    companion object Starter {
        fun start(context: Context?) {
            if (context == null) return
            context.startActivity(Intent(context, SupportSpeedtestActivity::class.java))
        }
    }

    /**
     * This is null or empty until loadRegion succeeds, and startTest refuses to run while it is
     * empty.
     */
    private var speedtestUrl: String? = null

    private lateinit var binding: SupportSpeedtestBinding
    private lateinit var fileDownloader: FileDownloader
    private var downloadFile: File? = null
    /**
     * This holds whole-megabit samples, one per progress callback. It is cleared at each start and
     * averaged by showResults.
     */
    private val speeds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SupportSpeedtestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fileDownloader = FileDownloader(this)

        binding.measureButton.setOnClickListener {
            // The button's label picks the action: while it reads the measure text a click starts
            // a test, otherwise the click ends the current run.
            if (binding.measureButton.text == getString(R.string.measure)) {
                startTest()
            } else {
                showResults()
            }
        }
        binding.screenResolution.text = ScreenUtils.getResolutionName(this)
        binding.date.text = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        binding.appVersion.text = "1.90"
        val about = String.format(Locale.US, "%s/%s (Android %s; %s; %s %s; %s) %s", "androidtv", "1.90", Build.VERSION.RELEASE, Build.MODEL, Build.BRAND, Build.DEVICE, Locale.getDefault().language, "okhttp/4.9.3")
        binding.about.text = about

        loadRegion()
    }

    override fun onDestroy() {
        fileDownloader.dispose()
        super.onDestroy()
    }

    /**
     * Leaving the screen ends any running test, which deletes the partial file and cancels
     * downloads.
     */
    override fun onPause() {
        showResults()
        super.onPause()
    }

    private fun startTest() {
        if (speedtestUrl?.isNotEmpty() == true) {

            downloadFile = File(getExternalFilesDir(null), "test.bin")
            binding.measureButton.setBackgroundResource(R.drawable.speedtest_stop_back)
            binding.measureButton.text = getString(R.string.stop)
            binding.progressIndicator.progress = 0
            binding.speed.text = 0.toString()
            speeds.clear()

            // This keeps the byte total from the previous callback, so each sample counts only the
            // bytes read since then.
            var lastElement = 0L
            fileDownloader.enqueue(downloadFile?.path.orEmpty(), speedtestUrl.orEmpty(), identifier = 0)
            fileDownloader.addListener(object : DownloadListener {
                override fun onProgress(data: DownloadData, fraction: Float, element: Long) {
                    if (data.identifier == 0) {
                        Logger.log("total bytes read:${element}")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Progress comes from the sample count before the new sample is added,
                            // in steps of ten, so ten samples cover the bar.
                            binding.progressIndicator.setProgressCompat(speeds.size * 10, true)
                        } else {
                            binding.progressIndicator.progress = speeds.size * 10
                        }


                        // 125,000 bytes make one megabit, so 500,000 new bytes give 4. Integer
                        // division drops the fraction.
                        var speed = (element - lastElement) / 125_000

                        if (speed < 0) {
                            speed = 0
                        }

                        // Below one megabit the shown value switches to kilobits, so 60,000 new
                        // bytes give 60,000*8/1000 = 480. A delta that was clamped to 0 also lands
                        // here.
                        if (speed >= 1) {
                            binding.speedMetric.text = getString(R.string.mbits)
                        } else {
                            speed = (element - lastElement).coerceAtLeast(0) * 8 / 1000
                            binding.speedMetric.text = getString(R.string.kbits)
                        }

                        binding.speed.text = speed.toString()
                        // Stored samples are always whole megabits, so sub-megabit intervals count
                        // as 0 in the average.
                        speeds.add((element - lastElement).coerceAtLeast(0) / 125_000)
                        lastElement = element
                        // The tenth sample ends the test.
                        if (speeds.size >= 10) {
                            showResults()
                        }
                    }
                }

                override fun onResult(result: DownloadResult) {
                    showResults()
                }
            })
        } else {
            Snackbar.make(binding.root, R.string.speedtest_url_not_found, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun loadRegion() {
        val call = AppContainer.instance.apiService.getRegion()
        call.enqueue(object : DataCallback<Region>() {
            override fun onSuccess(apiSuccess: DataResponse<Region>) {
                apiSuccess.data?.let { region ->
                    speedtestUrl = region.speedtestUrl.orEmpty()
                    // A malformed URL makes the URL constructor throw, and runCatching turns that
                    // into an empty host.
                    val host = runCatching { URL(speedtestUrl).host }.getOrDefault("")
                    binding.domainRegion.text = "$host & ${region.domainRegion}"
                    binding.clientRegion.text = region.ipRegion
                    binding.clientIp.text = region.ip
                    // The test starts as soon as the region arrives, with no button press.
                    startTest()
                }
            }
        })
    }

    /**
     * This can run several times per test, from a click, the tenth sample, onResult or onPause.
     * Each call deletes the file, shows the average and resets the button to its measure state.
     */
    private fun showResults() {
        downloadFile?.delete()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.progressIndicator.setProgressCompat(100, true)
        } else {
            binding.progressIndicator.progress = 100
        }
        binding.averageHolder.visibility = View.VISIBLE
        // With no samples, average() returns NaN and toInt() turns it into 0, so an empty run
        // shows 0.
        binding.averageSpeed.text = "${speeds.average().toInt()} ${getString(R.string.mbits)}"
        binding.measureButton.setBackgroundResource(R.drawable.speedtest_start_back)
        binding.measureButton.text = getString(R.string.measure)
        fileDownloader.cancelAll()
    }


}
