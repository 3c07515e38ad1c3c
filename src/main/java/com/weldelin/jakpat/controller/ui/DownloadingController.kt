/*
 * Runs two download steps, an asset package and a set of HTML pages, and reports each result to a
 * ProgressListener. The asset step is a callback chain: checkAssetVersion asks AssetVersionLoader,
 * processCheckAsset decides whether an update is needed, loadVerification fetches the file hashes,
 * and downloadAssetZip fetches the zip. processDownloadedAsset then checks the MD5 and extracts
 * the zip. The page step builds a URL per page index and downloads it into the same private
 * directory. Both steps finish in downloadProgress, which sets the shared flags that progress and
 * isFinishAllDownload read and which clear resets.
 */
package com.weldelin.jakpat.controller.ui

import android.content.Context
import android.util.Log
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.MD5
import com.weldelin.global.helper.network.NetworkManager
import com.weldelin.global.helper.network.responses.ErrorResponse
import com.weldelin.jakpat.R
import com.weldelin.jakpat.helpers.ZipExtractor
import com.weldelin.jakpat.network.loaders.AssetVerificationLoader
import com.weldelin.jakpat.network.loaders.AssetVersionLoader
import com.weldelin.jakpat.network.responses.AssetContentsResponse
import com.weldelin.jakpat.network.responses.AssetResponse
import com.weldelin.jakpat.network.responses.FileContent
import java.io.File
import java.io.IOException

class DownloadingController : Controller {

	/**
	 * Stays 0 until a check reports an update; downloadProgress only stores it and rebuilds the
	 * loader when it is above 0.
	 */
	private var latestAssetVersion = 0
	private var isPageDownloaded = false
	private var isAssetDownloaded = false
	/**
	 * Stops checkAssetVersion from querying again once a check has started; it is reset by a
	 * failed asset step and by clear, so retry checks again only after a failure.
	 */
	private var isAssetChecked = false
	/**
	 * One flag per page index 0 to 3. It is set when a page download starts and cleared by
	 * finishDownloadPage, or by a failed page download when no listener is set.
	 */
	private val isDownloadingPage = BooleanArray(MAX_PAGE)
	private var listener: ProgressListener? = null
	/**
	 * Created lazily by setListener or checkAssetVersion from the stored asset version, and set to
	 * null by clear.
	 */
	private var loader: AssetVersionLoader? = null
	/**
	 * Filled by the verification response; processDownloadedAsset needs it before it extracts the
	 * zip.
	 */
	private var fileHashes		: List<FileContent>?  = null
	private var zip				: AssetResponse.AssetZip? = null
	private var validator 		: AssetResponse.AssetValidation? = null

	private val app: GITApplication

	/**
	 * The directory name comes from R.string.dir; getDir creates the directory if missing, and
	 * both the zip and the pages are written here.
	 */
	private val path: String
		get() = app.getDir(app.getResources().getString(R.string.dir), Context.MODE_PRIVATE).absolutePath

	constructor(app: GITApplication) {
		this.app = app
	}

	constructor(app: GITApplication, listener: ProgressListener) : this(app) {
		setListener(listener)
	}

	/**
	 * True only when both steps have succeeded since the last clear.
	 */
	val isFinishAllDownload: Boolean
		get() = isAssetDownloaded && isPageDownloaded

	/**
	 * Each finished step adds 50, so a done asset step with pending pages gives 50.
	 */
	val progress: Int
		get() {
			var progress = 0
			if (isAssetDownloaded) progress += 50
			if (isPageDownloaded) progress += 50
			return progress
		}

	/**
	 * Also creates the loader from the app's current asset version when there is none, so start
	 * works after clear.
	 */
	fun setListener(listener: ProgressListener?) {
		this.listener = listener
		if (loader == null) {
			loader = AssetVersionLoader(app, app.getAssetVersion(), app.getVersionCode())
		}
	}

	//------------------------------------------------------------
	// LIFE CYCLE
	//------------------------------------------------------------

	fun clear() {
		// Resets every flag and drops the loader, while the listener and latestAssetVersion stay.
		for (i in isDownloadingPage.indices) {
			isDownloadingPage[i] = false
		}
		isAssetChecked = false
		isAssetDownloaded = false
		isPageDownloaded = false
		loader = null
	}

	override fun start() {
		if (loader == null) {
			setListener(listener)
		}
		downloadAll()
	}

	/**
	 * After a failed asset step this checks the version again; after a success it only reports the
	 * asset step as done once more.
	 */
	override fun retry() {
		downloadAll()
	}

	private fun downloadAll() {
		checkAssetVersion()
	}

	//------------------------------------------------------------
	// DOWNLOAD ASSETS
	//------------------------------------------------------------

	fun checkAssetVersion() {

		if(!isAssetChecked) {
			isAssetChecked = true
			if (loader == null) {
				loader = AssetVersionLoader(app, app.getAssetVersion(), app.getVersionCode())
			}
			// The result arrives later in assetCheckResponse.
			loader!!.loadData(assetCheckResponse)
			log("check asset version, current version = ${app.getAssetVersion()}")
		}
		else {
			// If a check is still pending, nothing is reported here; the pending callback reports
			// the result.
			if(isAssetDownloaded) {
				downloadProgress(1, true)
			}
		}
	}

	internal fun processCheckAsset(response: AssetResponse) {

		val status = response.isStatus

		if(!status) {
			log("check asset version status false, response $response")
			downloadProgress(1, false)
		}
		else {
			if(response.needUpdate()) {
				latestAssetVersion = response.assetVersion
				log("need to update from ${app.getAssetVersion()} to $latestAssetVersion")
				// The zip and validator from this response are used by later steps, and
				// loadVerification dereferences validator with !!.
				zip = response.assetsZip
				validator = response.assetsJson
				loadVerification()
			}
			else {
				log("asset up to date ${app.getAssetVersion()}")
				downloadProgress(1, true)
			}
		}
	}

	internal fun loadVerification(){
		// The verification URL comes from the check response, and the result goes to
		// assetVerifyResponse.
		AssetVerificationLoader(app, validator!!.url, app.getVersionCode()).loadData(assetVerifyResponse)
	}

	internal fun processAssetContent(response : AssetContentsResponse){
		fileHashes = response.hash
		downloadAssetZip()
	}

	private fun downloadAssetZip() {
		// For example, fileName "assets" and fileType "zip" give "assets.zip" inside path.
		val fileName = zip!!.fileName + "." + zip!!.fileType
		val target = File(path, fileName)
		// When NetworkManager.instance is null, the call is skipped and no callback arrives.
		NetworkManager.instance?.download(zip!!.url!!, target, downloadProgress, assetDownloaded)
		log("download ${zip!!.url} to ${target.absolutePath}")
	}

	internal fun processDownloadedAsset(file: File) {
		var isSuccess : Boolean
		// Without hashes the file is not checked; the hashes are fetched again, which leads to a
		// new zip download.
		if(fileHashes == null){
			loadVerification()
		}
		else{
			log("downloading asset success, file $file")
			// A mismatch skips extraction and reports the asset step as failed.
			isSuccess = MD5.checkMD5(zip!!.md5, file)
			log("md5 file $file match? $isSuccess")
			if (isSuccess) {
				if(fileHashes == null){
					loadVerification()
					return
				}
				else{
					try {
						// An IOException from extraction counts as failure, as does a false
						// result.
						isSuccess = ZipExtractor.extract(app, path, file, fileHashes!!, 0)
					}
					catch (e: IOException) {
						e.printStackTrace()
						isSuccess = false
					}
					log("extracting $file is success? $isSuccess")
				}
			}
			downloadProgress(1, isSuccess)
		}
	}

	//------------------------------------------------------------
	// DOWNLOAD PAGE
	//------------------------------------------------------------

	fun downloadHome() {
		downloadPage(0)
	}

	fun downloadMyPage() {
		downloadPage(1)
	}

	fun downloadSurvey() {
		downloadPage(2)
	}

	fun downloadRedeem() {
		downloadPage(3)
	}

	/**
	 * pos must be 0 to 3, because it indexes isDownloadingPage, PAGE_URLS and local_names.
	 */
	fun downloadPage(pos: Int) {
		log("$pos is download? ${isDownloadingPage[pos]}")
		if (!isDownloadingPage[pos]) {
			val url = getPageUrl(pos)
			log(url)
			val localNames = app.getResources().getStringArray(R.array.local_names)
			// The local file is named from local_names at the same index, plus ".html".
			downloadPage(url, localNames[pos] + ".html")
			isDownloadingPage[pos] = true
		} else {
			// A page that is already downloading is reported as a success at once.
			downloadProgress(2, true)
		}
	}

	fun finishDownloadPage(pos: Int) {
		log("finish downloading $pos")
		isDownloadingPage[pos] = false
	}

	fun downloadPage(url: String, localName: String) {
		val target = File(path, localName)
		NetworkManager.instance?.download(url, target, downloadProgress, pageDownloaded)
		log("Downloading $url to ${target.absolutePath}")
	}

	internal fun processDownloadedPage(file: File) {
		// The page content is written to the log line by line only when logging is on.
		if (app.isLogging) {
			readFile(file)
		}
		log("Downloading page success, file $file")
		downloadProgress(2, true)
	}

	private fun readFile(file: File) {
		log("${file.name} content")
		var lineNumber = 1
		file.bufferedReader().useLines { lines ->
			lines.forEach {
				log("${file.name} line $lineNumber: $it")
				lineNumber++
			}
		}
	}

	private fun getPageUrl(pos: Int): String {
		// Fills the URL template for pos with the base web URL, token, version code and language
		// text, in that order.
		return String.format(ListURLs.PAGE_URLS[pos],
			ListURLs.shared?.BASE_URL_WEB,
			app.getToken(),
			app.getVersionCode(),
			app.getLanguagePreferenceText())
	}

	//------------------------------------------------------------
	// RESPONSE HANDLING
	//------------------------------------------------------------

	internal fun downloadProgress(reqCode: Int, success: Boolean) {
		log("downloadProgress: $reqCode")
		when (reqCode) {
			1 -> {
				//Asset
				if (success) {
					isAssetDownloaded = true
					log("$latestAssetVersion, listener? $listener")
					if(latestAssetVersion > 0) {
						app.setAssetVersion(latestAssetVersion)
						// The new loader starts from the new version, so the next check compares
						// against it.
						loader = AssetVersionLoader(app, latestAssetVersion, app.getVersionCode())
					}
					if (listener != null) {
						listener!!.progressStatus(0, null)
					}
				} else {
					if (listener != null) {
						listener!!.progressStatus(-1, null)
					}
					// Lets the next retry or start check the version again.
					isAssetChecked = false
				}
			}
			2 -> {
				//Page
				if (success) {
					isPageDownloaded = true
					log("Page Downloaded, listener? $listener")
					if (listener != null) {
						listener!!.progressStatus(0, null)
					}
				} else {
					if (listener != null) {
						listener!!.progressStatus(-1, null)
					} else {
						// With no listener to clear the failed page, every page may be downloaded
						// again by the next start.
						isDownloadingPage.fill(false)
					}
				}
			}
		}
	}

	//------------------------------------------------------------
	// LOG
	//------------------------------------------------------------

	internal fun log(message: String) {
		// Page URLs carry the session token, so nothing is logged unless logging is enabled.
		if (app.isLogging) {
			Log.i("$TAG, $this",  "log message : $message")
		}
	}

	//------------------------------------------------------------
	// LISTENER
	//------------------------------------------------------------

	private val downloadProgress = { current: Long, full: Long ->
		log("$current from $full")
	}

	/**
	 * The verification result, either a failure or the hashes that start the zip download.
	 */
	private val assetVerifyResponse = { response : AssetContentsResponse?, error : ErrorResponse? ->
		if (response == null) {
			log("error downloading asset failed, status message ${error?.message}")
			// A failed verification request fails the asset step, so a retry can start it again.
			downloadProgress(1, false)
		} else {
			processAssetContent(response)
		}
	}

	private val assetCheckResponse = { response: AssetResponse?, error: ErrorResponse? ->
		if (response == null) {
			log("error downloading asset failed, status message ${error?.message}")
			downloadProgress(1, false)
		} else {
			processCheckAsset(response)
		}
	}

	/**
	 * A null file means the zip download failed; otherwise it is checked and extracted.
	 */
	private val assetDownloaded = { file: File?, error: ErrorResponse? ->
		if (file == null) {
			log("error downloading asset failed, status message ${error?.message}")
			downloadProgress(1, false)
		} else {
			processDownloadedAsset(file)
		}
	}

	/**
	 * A null file reports the page step as failed; otherwise the page is processed.
	 */
	private val pageDownloaded = { file: File?, error: ErrorResponse? ->
		if (file == null) {
			log("downloading page failed, status message ${error?.message}")
			downloadProgress(2, false)
		} else {
			processDownloadedPage(file)
		}
	}

	//------------------------------------------------------------
	// ClASS
	//------------------------------------------------------------

	companion object {

		private val TAG = DownloadingController::class.java.simpleName

		/**
		 * Sets the size of isDownloadingPage, one slot per page index.
		 */
		private const val MAX_PAGE = 4

		private const val KEY_ALREADY_DOWNLOADED = "page-downloaded"
	}
}
