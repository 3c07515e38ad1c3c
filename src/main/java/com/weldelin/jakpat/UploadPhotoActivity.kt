/*
 * Lets the user take or pick one photo, checks its pixel size against minimum bounds, shrinks it
 * toward maximum bounds and a file-size limit, uploads it to an S3 bucket, and collects tags for
 * it. Its configuration comes from intent extras and is kept across recreation through the
 * saved-state bundle. Control runs from onResume to getPicture, which opens the camera or gallery,
 * then onActivityResult, setImage, actionSetImage, compressImageIfNeededAndUploadPhoto and
 * uploadImageToAws. Submitting sets isFromSubmit. The transfer listener's COMPLETED state then
 * re-enters finishingUploadImage, which checks the object on S3 and returns a JSON payload as the
 * activity result. keyAws, sizeImage, tagsEntityPayload and the isUploading, isExist and
 * isFromActivityResult flags are the state these steps share.
 */
package com.weldelin.jakpat

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.amazonaws.AmazonClientException
import com.amazonaws.AmazonServiceException
import com.amazonaws.ClientConfiguration
import com.amazonaws.Protocol
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.DeleteObjectRequest
import com.dpizarro.autolabel.library.AutoLabelUI
import com.dpizarro.autolabel.library.AutoLabelUISettings
import com.dpizarro.autolabel.library.Label
import com.weldelin.global.helper.activities.GITActivity
import com.weldelin.global.helper.app.MediaHelper
import com.weldelin.global.helper.canShowDialog
import com.weldelin.jakpat.adapters.PredictiveAdapter
import com.weldelin.jakpat.dialogs.LoadingDialog
import com.weldelin.jakpat.dialogs.LoadingDialogFragment
import com.weldelin.jakpat.entities.AwsKeyEntity
import com.weldelin.jakpat.entities.AwsS3MetadataEntity
import com.weldelin.jakpat.entities.ImagePayloadEntity
import com.weldelin.jakpat.entities.PayloadEntity
import com.weldelin.jakpat.entities.TagsEntity
import com.weldelin.jakpat.exceptions.AmazonExceptions
import com.weldelin.jakpat.factories.DialogFactory
import com.weldelin.jakpat.receivers.ConnectivityReceiver
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.bind.DateTypeAdapter

import id.zelory.compressor.Compressor

import java.io.File
import java.util.Date

import kotlinx.android.synthetic.main.activity_upload_photo.*

import org.jetbrains.anko.toast

/**
 * Serves as its own listener for view clicks, the photo-source dialog
 * (DialogInterface.OnClickListener), label removal and completion in AutoLabelUI, loading-dialog
 * cancel and connectivity changes.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class UploadPhotoActivity : GITActivity(), View.OnClickListener,
        AutoLabelUI.OnRemoveLabelListener,
        AutoLabelUI.OnLabelsCompletedListener, DialogInterface.OnClickListener,
        LoadingDialogFragment.CancelListener, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Most KEY_ constants name both the intent extras read in getPayloadWebView and the
     * saved-state entries. KEY_TEMP_IMAGE and KEY_STATE_FROM are used only in the saved-state
     * bundle, and CANCEL_UPLOAD is looked for in onEvent bundles.
     */
    companion object {
        const val KEY_ENABLE_TAG = "enable_tag"
        const val KEY_ENABLE_NEW_TAG = "enable_new_tag"
        const val KEY_PHOTO_SOURCE = "photo_source"
        const val KEY_MAX_FILE_SIZE = "key_max_file_size"
        const val KEY_TEMP_IMAGE = "key_temp_image"
        const val KEY_STATE_FROM = "key_state_from"
        const val KEY_BUCKET = "bucket"
        const val KEY_MAX_TAG = "max_tag"
        const val KEY_MAX_WIDTH = "max_width"
        const val KEY_MAX_HEIGHT = "max_height"
        const val KEY_MAX_OPERATION = "max_operation"
        const val KEY_MIN_TAG = "min_tag"
        const val KEY_MIN_WIDTH = "min_width"
        const val KEY_MIN_HEIGHT = "min_height"
        const val KEY_MIN_OPERATION = "min_operation"

        const val KEY_PREDICTIVE = "predictive"
        const val KEY_PREDICTIVE_TEXT = "predictive_text"
        const val KEY_SURVEY_ID = "survey_id"
        const val KEY_QUESTION_ID = "question_id"
        const val CANCEL_UPLOAD = "cancel_upload"

        private val TAG = UploadPhotoActivity::class.java.simpleName
        /**
         * The request codes route callbacks. Permission codes are matched in
         * onRequestPermissionsResult, and pick codes in onActivityResult.
         */
        private const val MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 9102
        private const val MY_PERMISSIONS_REQUEST_CAMERA = 9103
        private const val PICK_IMAGE_GALLERY = 22
        private const val PICK_IMAGE_CAMERA = 23
        private const val PERMISSIONS_READ_EXTERNAL = Manifest.permission.READ_EXTERNAL_STORAGE
        /**
         * Compared with TransferState.toString() in the transfer listener, so they must equal the
         * enum constant names.
         */
        private const val STATE_COMPLETED = "COMPLETED"
        private const val STATE_WAITING_NETWORK = "WAITING_FOR_NETWORK"
        private const val STATE_PAUSED = "PAUSED"
        private const val STATE_FAILED = "FAILED"

        /**
         * Opens the system app-details settings screen for this package, and returns without doing
         * anything on a null activity. The flags start it in its own task, keep it out of the back
         * stack once left, and hide it from recents.
         */
        fun startInstalledAppDetailsActivity(context: Activity?) {

            if (context == null) {
                return
            }

            val i = Intent()
            i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            i.addCategory(Intent.CATEGORY_DEFAULT)
            i.data = Uri.parse("package:" + context.packageName)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(i)
        }
    }

    /**
     * Tokens matched against the KEY_PREDICTIVE and KEY_PHOTO_SOURCE extras. getPicture also
     * accepts the literal "both".
     */
    private val autoComplete = "autocomplete"
    private val search = "search"
    private val gallery = "gallery"
    private val camera = "camera"

    override fun getLayoutResources(): Int {
        return R.layout.activity_upload_photo
    }

    private var photoSource: String? = null
    private var isEnableTag: Boolean = false
    private var bucket: String? = null
    /**
     * Holds only the no-connection dialog built in showInternetProblem. Other code checks it so
     * that a second one is not opened while it shows; while it is null those checks are false.
     */
    private var dialog: AlertDialog? = null
    private var maxTag = 0
    private var minTag = 0
    private var maxFileSize = 0
    private var maxWidth = 0
    private var maxHeight = 0
    private var minWidth = 0
    private var minHeight = 0
    private var minOperation: String? = null
    private var maxOperation: String? = null
    private var isExist = false
    private var isEnableNewTag = false
    private var isDuplicated: Boolean = false
    private var notNewTag: Boolean = false
    private var isFromSubmit: Boolean = false
    /**
     * Transfer id from the last onStateChanged callback. 0 means no transfer has reported yet,
     * which is why callers test idUpload > 0.
     */
    private var idUpload: Int = 0
    /**
     * Index passed to addLabel; incrementPos sets it to the payload size just before a tag is
     * appended.
     */
    private var position: Int = 0
    private var jsonPayloadTags: String? = null
    private var uploadImage: File? = null
    private var states: String? = null
    private var questionId: Int = 0
    private var surveyId: Int = 0
    private var tempPathImage: String? = null
    private var listTags: List<Label>? = null
    /**
     * True while a transfer is in progress, waiting for network or paused, and false after
     * COMPLETED or FAILED. finishingUploadImage does nothing while it is true.
     */
    private var isUploading: Boolean = false
    private var predictive: String? = null
    private var transferUtility: TransferUtility? = null
    private var actualImage: File? = null
    /**
     * Size reported by MediaHelper for the processed image. 0.0 means no usable image yet, and
     * actionOnSubmit refuses to submit in that case.
     */
    private var sizeImage = 0.0
    private var tagsEntityPayload: MutableList<TagsEntity>? = null
    private var isPauseDialog: Boolean = false
    private var tagsSetting: AutoLabelUISettings? = null
    private var progress: LoadingDialog? = null
    /**
     * Set before startActivityForResult so that the onResume that follows the picker does not
     * launch it again. Only showReUpload clears it, and it survives recreation through saved
     * state.
     */
    private var isFromActivityResult = false
    private var predictiveText: ArrayList<String>? = null
    private var s3: AmazonS3? = null
    private var awsEntity: AwsS3MetadataEntity? = null
    private var awsKeyEntity: AwsKeyEntity.AwsKeyBean? = null
    /**
     * S3 key of the most recent upload, regenerated on each uploadImageToAws call. It is read by
     * the existence check, the payload and deletePrevImage.
     */
    private var keyAws: String? = null

    /**
     * permitAll lifts StrictMode's ban on network I/O on the main thread. deletePrevImage and
     * checkAmazonObjectMain make blocking S3 calls here. getAWSKey must run before init because
     * settingAws reads awsKeyEntity, and tagsEntityPayload exists only after init has run
     * setTagSetting.
     */
    override fun afterViews() {
        Log.i(TAG, "isFromActivityResult afterViews: " + isFromActivityResult)
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        // The dialog field is still null on first launch, so this shows the prompt only when an
        // earlier no-connection dialog exists and is hidden.
        if (!statusConnection() && dialog != null && !dialog!!.isShowing) {
            showInternetProblem("default")
        }
        getAWSKey()
        init()
        if (tagsEntityPayload!!.size > 0) {
            for (i in 0..(tagsEntityPayload!!.size)) {
                Log.i(TAG, "afterViews: tagsen"+ tagsEntityPayload!![i])
            }
        }
    }

    /**
     * Runs on every resume, including the one after returning from the camera or gallery. The
     * isFromActivityResult check inside getPicture stops a second launch.
     */
    override fun onResume() {
        super.onResume()
        getPicture()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_EXTERNAL -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permission just granted")
                pickGallery()
            } else {
                Log.i(TAG, "permission not granted hiks")
            }
            // The camera request asks for CAMERA and WRITE_EXTERNAL_STORAGE together, so both
            // results must be granted. A denial only logs, which leaves the screen with no picker
            // open.
            MY_PERMISSIONS_REQUEST_CAMERA -> if (grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permission just granted")
                launchCamera()
            } else {
                Log.i(TAG, "permission not granted hiks")
            }
            else -> {
                Log.i(TAG, "other permission")
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Ignores the passed flag and re-queries the connection, which also refreshes isConnected,
     * before handing off to the private overload.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        statusConnection()
        onNetworkConnectionChanged()
    }

    /**
     * The app supplies a JSON string, and only its aws_key member is kept. A blank string shows an
     * error toast and finishes the activity.
     */
    private fun getAWSKey() {
        val awsKey = app.getAWSKey()
        if (!awsKey.isBlank()) {
            val gson = Gson()
            awsKeyEntity = gson.fromJson(awsKey,
                    AwsKeyEntity::class.java).aws_key
        } else {
            toast(getString(R.string.error_message_aws))
            finish()
        }
    }

    private fun init() {
        settingAws()
        getPayloadWebView()
        setTagAutocomplete()
        setTagSetting()
        initClickListener()

    }

    /**
     * Builds the client used for uploads and deletes from a Cognito identity pool in
     * AP_SOUTHEAST_2. The existence check in checkAmazonObjectMain builds its own client with
     * basic credentials instead.
     */
    private fun settingAws() {
        // Initialize the Amazon Cognito credentials provider
        val credentialsProvider = CognitoCachingCredentialsProvider(
                applicationContext,
                awsKeyEntity?.cognito_pool_id, // Identity Pool ID
                Regions.AP_SOUTHEAST_2 // Region
        )
        s3 = AmazonS3Client(credentialsProvider)
        transferUtility = TransferUtility(s3!!, applicationContext)
        awsEntity = AwsS3MetadataEntity()
    }

    /**
     * Runs after getPayloadWebView, so maxTag already holds the extra's value. It also replaces
     * tagsEntityPayload with an empty list, which drops any tags collected earlier.
     */
    private fun setTagSetting() {
        tagsSetting = AutoLabelUISettings.Builder()
                .withMaxLabels(maxTag)
                .withBackgroundResource(R.drawable.tags_layout_bg)
                .withLabelsClickables(false)
                .withShowCross(true)
                .withTextColor(R.color.white)
                .build()
        tagsLabel?.setSettings(tagsSetting!!)
        tagsEntityPayload = ArrayList()
    }

    /**
     * predictive selects the dropdown adapter, and any other value leaves the field with no
     * suggestions. Picking a suggestion and pressing the IME Done action both call onAdd.
     * Returning false leaves the editor action unconsumed, so default handling still runs.
     */
    private fun setTagAutocomplete() {
        if (isEnableTag) {
            tagAutoComplete?.visibility = View.VISIBLE
            addButton?.visibility = View.VISIBLE
            if (predictive == autoComplete) {
                // predictiveText must be non-null here; getPayloadWebView has already asserted it
                // when lowercasing.
                val predText = predictiveText!!.toTypedArray(); val mAdapter = PredictiveAdapter(this, android.R.layout.simple_dropdown_item_1line, predText)
                tagAutoComplete?.setAdapter<PredictiveAdapter>(mAdapter)
            } else if (predictive == search) {
                val searchAdapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, predictiveText!!)
                tagAutoComplete?.setAdapter<ArrayAdapter<String>>(searchAdapter)
            }
            tagAutoComplete?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onAdd() }
            tagAutoComplete?.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onAdd()
                }
                false
            }
        } else {
            tagAutoComplete?.visibility = View.GONE
            addButton?.visibility = View.GONE
        }
    }

    /**
     * The three views are used without safe calls, so this must run after the layout is set.
     */
    private fun initClickListener() {
        tagsLabel?.setOnLabelsCompletedListener(this)
        tagsLabel?.setOnRemoveLabelListener(this)
        previewImageView.setOnClickListener(this)
        submitButton.setOnClickListener(this)
        addButton.setOnClickListener(this)
    }

    /**
     * If access is missing, an explanation dialog is shown. OK requests the permission, whose
     * result arrives in onRequestPermissionsResult, and the negative button finishes the activity.
     * If access is already granted, the gallery opens at once.
     */
    private fun pickGalleryIfAllowed() {

        if (ContextCompat.checkSelfPermission(this,
                        PERMISSIONS_READ_EXTERNAL) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "permission not granted")
            Log.i(TAG, "permission explained")
            val dialog = DialogFactory.createDialog(this, "Read External Permission",
                    "Untuk bisa mengambil foto dari gallery pada survey ini, jakpat perlu permission untuk membaca external storage",
                    "OK", "Nanti Saja", false, { which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        Log.i(TAG, "asking for permission")
                        ActivityCompat.requestPermissions(this,
                                arrayOf(PERMISSIONS_READ_EXTERNAL),
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL)
                    }
                    DialogInterface.BUTTON_NEGATIVE -> finish()
                }
            })

            if (canShowDialog()) {
                dialog.show()
            }
        } else {
            Log.i(TAG, "permission already granted")
            pickGallery()
        }
    }

    /**
     * Only CAMERA is checked, but the request also asks for WRITE_EXTERNAL_STORAGE because the
     * photo is saved to external storage. The dialog buttons follow the same pattern as the
     * gallery path.
     */
    private fun launchCameraIfAllowed() {

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "permission not granted")
            Log.i(TAG, "permission explained")
            val dialog = DialogFactory.createDialog(this, "Camera Permission",
                    "Untuk bisa mengambil foto pada survey ini, jakpat perlu permission untuk mengakses camera dan menyimpannya di SD Card",
                    "OK", "Nanti Saja", false, { which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        Log.i(TAG, "asking for permission")
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                MY_PERMISSIONS_REQUEST_CAMERA)
                    }
                    DialogInterface.BUTTON_NEGATIVE -> finish()
                }
            })

            if (canShowDialog()) {
                dialog.show()
            }
        } else {
            Log.i(TAG, "permission already granted")
            launchCamera()
        }
    }

    // Registers the listener notified on network connectivity changes
    fun setConnectivityListener(listener: ConnectivityReceiver.ConnectivityReceiverListener) {
        // This is one shared slot on ConnectivityReceiver, so each call replaces the previous
        // listener.
        ConnectivityReceiver.connectivityReceiverListener = listener
    }

    /**
     * Also updates isConnected as a side effect, which callers rely on before choosing between
     * retrying and prompting.
     */
    private fun statusConnection(): Boolean {
        isConnected = ConnectivityReceiver.isConnected(this)
        return isConnected
    }

    /**
     * Both tag switches default to true, and every int limit defaults to 0. KEY_PREDICTIVE_TEXT
     * must be present because lowerCasePredictiveText asserts a non-null list.
     */
    private fun getPayloadWebView() {
        photoSource = intent.getStringExtra(KEY_PHOTO_SOURCE)
        isEnableTag = intent.getBooleanExtra(KEY_ENABLE_TAG, true)
        predictiveText = intent.getStringArrayListExtra(KEY_PREDICTIVE_TEXT)
        lowerCasePredictiveText(predictiveText)
        predictive = intent.getStringExtra(KEY_PREDICTIVE)
        bucket = intent.getStringExtra(KEY_BUCKET)
        maxTag = intent.getIntExtra(KEY_MAX_TAG, 0)
        minTag = intent.getIntExtra(KEY_MIN_TAG, 0)
        isEnableNewTag = intent.getBooleanExtra(KEY_ENABLE_NEW_TAG, true)
        maxFileSize = intent.getIntExtra(KEY_MAX_FILE_SIZE, 0)
        maxHeight = intent.getIntExtra(KEY_MAX_HEIGHT, 0)
        maxWidth = intent.getIntExtra(KEY_MAX_WIDTH, 0)
        maxOperation = intent.getStringExtra(KEY_MAX_OPERATION)
        minWidth = intent.getIntExtra(KEY_MIN_WIDTH, 0)
        minHeight = intent.getIntExtra(KEY_MIN_HEIGHT, 0)
        minOperation = intent.getStringExtra(KEY_MIN_OPERATION)
        questionId = intent.getIntExtra(KEY_QUESTION_ID, 0)
        surveyId = intent.getIntExtra(KEY_SURVEY_ID, 0)

    }

    /**
     * Lowercases the entries in place through ListIterator.set. The same list then feeds the
     * adapters, processTag and saved state, so all of them see lowercase entries.
     */
    private fun lowerCasePredictiveText(pred: ArrayList<String>?) {
        val listIterator = pred!!.listIterator()
        while (listIterator.hasNext()) {
            val entry = listIterator.next()
            listIterator.set(entry.toLowerCase())
        }
    }

    /**
     * Passing this as the listener sends the choice to onClick(dialog, which). isDestroyed exists
     * only from API 17, hence the version check before it.
     */
    private fun showDialog() {
        val dialog = DialogFactory.createDialog(this, DialogFactory.PHOTO_SOURCE_DIALOG, this)
        if (dialog != null && !isFinishing) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed) {
                dialog.show()
            }
        }
    }

    /**
     * Pauses the running transfer first, and sets isPauseDialog so that the PAUSED callback does
     * not resume it automatically. The negative button resumes the transfer while loading is
     * visible. The positive button cancels every transfer and resets the preview; if loading was
     * showing it also zeroes sizeImage, which forces a new pick before submit.
     */
    private fun cancelUpload() {
        if (idUpload > 0) {
            isPauseDialog = true
            transferUtility!!.pause(idUpload)
        }

        val dialog = DialogFactory.createDialog(this, DialogFactory.PHOTO_CANCEL) { which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {

                    if (progress != null) {
                        if (progress!!.isShowing) {
                            transferUtility!!.resume(idUpload)
                        }
                    }
                    isPauseDialog = false
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    transferUtility!!.cancelAllWithType(TransferType.ANY)
                    previewImageView?.setImageDrawable(resources
                            .getDrawable(R.drawable.upload_pict))
                    if (progress != null) {
                        if (progress!!.isShowing) {
                            dismissLoading()
                            sizeImage = 0.0
                        }
                    }

                    isPauseDialog = false
                }
            }
        }

        if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)
                && dialog != null) {
            dialog.show()
        }
    }

    /**
     * Retry uploads the same file again. uploadImageToAws builds a fresh key from the current
     * second, so the retry goes to a new object key.
     */
    private fun showUploadFailed(uploadImage: File?) {
        val dialog = DialogFactory.createDialog(this, DialogFactory.PHOTO_FAILED_UPLOAD) { which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> finish()
                DialogInterface.BUTTON_POSITIVE -> {
                    showLoading()
                    uploadImageToAws(surveyId.toString(), questionId.toString(), uploadImage)
                }
            }
        }
        if (dialog != null && !isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            dialog.show()
        }
    }

    /**
     * Clears isFromActivityResult first so that getPicture, called from the positive button, can
     * open a picker again.
     */
    private fun showReUpload() {
        isFromActivityResult = false
        val dialog = DialogFactory.createDialog(this, DialogFactory.PHOTO_RE_UPLOAD) { which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> getPicture()
            }
        }
        if (dialog != null && !isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            dialog.show()
        }
    }

    /**
     * fromMethod selects what OK retries. If the connection is still down, the dialog reopens with
     * the same tag, which loops until the device is online or the user finishes the activity.
     * Loading is dismissed first so that the two dialogs do not stack.
     */
    private fun showInternetProblem(fromMethod: String) {
        if (progress != null && progress!!.isShowing) {
            dismissLoading()
        }

        dialog = DialogFactory.createDialog(this, DialogFactory.NOT_CONNECTED_DIALOG) { which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> finish()
                DialogInterface.BUTTON_POSITIVE -> when {
                    fromMethod == "setImage" -> when {
                        statusConnection() -> actionSetImage()
                        else -> showInternetProblem("setImage")
                    }
                    fromMethod == "onSubmit" -> when {
                        statusConnection() -> actionOnSubmit()
                        else -> showInternetProblem("onSubmit")
                    }
                    fromMethod == "default" -> when {
                        statusConnection() -> {
                        }
                        else -> showInternetProblem("default")
                    }
                }
            }
        }
        if (dialog != null && !isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            dialog!!.show()
        }
    }

    /**
     * The message adds the configured minWidth and minHeight. The positive button goes back to
     * getPicture, and the negative button finishes the activity.
     */
    private fun showAlertSize() {
        if (progress != null && progress!!.isShowing) {
            dismissLoading()
        }
        val dialog = DialogFactory.createDialog(this,
                resources.getString(R.string.title_photo_small),
                resources.getString(R.string.content_photo_small) + ". Gambar anda harus lebih dari " + minWidth + "px dan " + minHeight + "px",
                resources.getString(R.string.positive_photo),
                resources.getString(R.string.negative_photo),
                false) { which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> finish()
                DialogInterface.BUTTON_POSITIVE -> getPicture()
            }
        }
        if (!isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)) {
            dialog.show()
        }
    }

    fun onBack() {
        finish()
    }

    private fun closeKeyboard() {
        // this will give us the view which is currently focus in this layout
        val view = this.currentFocus
        // if nothing is currently focus then this will protect the app from crash
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * trim with it <= ' ' strips spaces and control characters. processTag reads the field again
     * itself and lowercases it.
     */
    private fun onAdd() {
        val tagsValue = tagAutoComplete?.text.toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(tagsValue)) {
            Toast.makeText(this, getString(R.string.empty_tag), Toast.LENGTH_SHORT).show()
        } else {
            processTag()
        }
    }

    /**
     * Last tag text read from the field, kept between calls to processTag.
     */
    private var tagsValue = ""

    /**
     * A text equal to a predictive entry becomes a "select" tag. Otherwise it becomes a "new" tag
     * when new tags are allowed, or it is refused with a toast. Duplicates are detected against
     * existing label texts. The label is added even when the payload is already full, but the
     * payload stops growing at maxTag. Example: with maxTag 3 and two tags stored, a matching
     * "kopi" gets position 2, the payload reaches 3, and input is disabled.
     */
    private fun processTag() {
        if (isEnableTag) {
            // Trimmed and lowercased to match the lowercased predictive list and the labels added
            // earlier.
            tagsValue = tagAutoComplete?.text.toString().trim().toLowerCase()
            tagAutoComplete?.setText("")
            closeKeyboard()
        }
        if (isEnableNewTag) {
            predictiveText!!.forEach {
                if (tagsValue.toLowerCase() == it.toLowerCase()) {
                    listTags = tagsLabel?.labels ?: ArrayList()
                    isDuplicated = listTags!!.find { tagsValue == it.text } != null

                    if (isDuplicated) {
                        Toast.makeText(this, resources.getString(R.string.duplicated_text), Toast.LENGTH_SHORT).show()
                    } else {
                        incrementPos()
                        tagsLabel?.addLabel(tagsValue, position)
                        val tagPayload = TagsEntity()
                        tagPayload.text = tagsValue
                        tagPayload.type = "select"

                        if (tagsEntityPayload!!.size < maxTag) {
                            tagsEntityPayload!!.add(tagPayload)
                        }
                    }
                    // Records that the text matched a suggestion so that the "new" branch below is
                    // skipped.
                    notNewTag = true
                }
            }

            if (!notNewTag) {
                listTags = tagsLabel?.labels ?: ArrayList()
                isDuplicated = listTags!!.find { tagsValue == it.text } != null

                if (isDuplicated) {
                    Toast.makeText(this, getString(R.string.tag_duplicated), Toast.LENGTH_SHORT).show()
                } else {
                    incrementPos()
                    tagsLabel?.addLabel(tagsValue, position)
                    val tagPayload = TagsEntity()
                    tagPayload.text = tagsValue
                    tagPayload.type = "new"

                    if (tagsEntityPayload!!.size < maxTag) {
                        tagsEntityPayload!!.add(tagPayload)
                    }
                }
            }
        } else {
            predictiveText!!.forEach {
                if (tagsValue.toLowerCase() == it.toLowerCase()) {
                    listTags = tagsLabel?.labels ?: ArrayList()
                    isDuplicated = listTags!!.find { tagsValue == it.text } != null

                    if (isDuplicated) {
                        Toast.makeText(this, resources.getString(R.string.duplicated_text), Toast.LENGTH_SHORT).show()
                    } else {
                        incrementPos()
                        tagsLabel?.addLabel(tagsValue, position)
                        val tagPayload = TagsEntity()
                        tagPayload.text = tagsValue
                        tagPayload.type = "select"

                        if (tagsEntityPayload!!.size < maxTag) {
                            tagsEntityPayload!!.add(tagPayload)
                        }
                    }
                    notNewTag = true
                }
            }

            if (!notNewTag) {
                Toast.makeText(this, resources.getString(R.string.cannot_add), Toast.LENGTH_SHORT).show()
            }
        }

        // reset
        isDuplicated = false
        notNewTag = false

        // With maxTag 0, the extra's default, this is true after any add, so input is disabled at
        // once.
        if (tagsEntityPayload!!.size >= maxTag) {
            onLabelsCompleted()
        }
    }

    /**
     * keyAws is set only after an upload has started, so without one this shows the error toast. A
     * true result means the lookup succeeded, not that the object exists; the answer is left in
     * isExist. A failed lookup opens the no-connection dialog, which retries submit.
     */
    private fun checkAmazonObjectMain(): Boolean {
        if (!TextUtils.isEmpty(bucket) && !TextUtils.isEmpty(keyAws)) {
            val credentials = BasicAWSCredentials(awsKeyEntity?.access_key, awsKeyEntity?.secret_key)
            val clientConfig = ClientConfiguration()
            clientConfig.protocol = Protocol.HTTPS
            val conn = AmazonS3Client(credentials, clientConfig)
            try {
                checkAmazonObjectIsExist(conn)
                return true
            } catch (exceptions: AmazonExceptions) {
                showInternetProblem("onSubmit")
            }
        } else {
            Toast.makeText(this, getString(R.string.error_message_aws), Toast.LENGTH_LONG).show()
        }
        return false
    }

    /**
     * Wraps both service and client errors from the AWS SDK in one AmazonExceptions, so the caller
     * catches a single type.
     */
    @Throws(AmazonExceptions::class)
    private fun checkAmazonObjectIsExist(conn: AmazonS3Client) {
        try {
            isExist = conn.doesObjectExist(bucket, keyAws)

        } catch (ex: AmazonServiceException) {
            throw AmazonExceptions(ex.localizedMessage)
        } catch (ex: AmazonClientException) {
            throw AmazonExceptions(ex.localizedMessage)
        }
    }

    /**
     * Example: with tags enabled and minTag 2, a single tag only shows the minimum-tag toast.
     * Otherwise loading is shown, isFromSubmit is set, and the upload check starts.
     */
    private fun actionOnSubmit() {
        if (sizeImage != 0.0) {
            if (isEnableTag) {
                if (tagsEntityPayload!!.size >= minTag) {
                    showLoading()
                    isFromSubmit = true
                    finishingUploadImage()

                } else {
                    Toast.makeText(this, getString(R.string.min_tag_alert) + " " + minTag, Toast.LENGTH_SHORT).show()
                }
            } else {
                showLoading()
                isFromSubmit = true
                finishingUploadImage()
            }

        } else {
            Toast.makeText(this, "Harap pilih gambar dulu", Toast.LENGTH_SHORT).show()
        }
    }

    fun onSubmit() {
        when {
            statusConnection() -> actionOnSubmit()
            else -> showInternetProblem("onSubmit")
        }
    }

    /**
     * Called both from submit and from the COMPLETED callback. A submit made while uploading does
     * nothing here; the later COMPLETED call finds isUploading false and continues.
     */
    private fun finishingUploadImage() {
        if (!isUploading && isFromSubmit) {
            // Order matters: checkAmazonObjectMain sets isExist with a blocking call, and
            // checkImagesAlreadyOnAWS reads it only when the check could be made.
            if (checkAmazonObjectMain()) {
                checkImagesAlreadyOnAWS()
            }
        }
    }

    /**
     * If the object is missing, the file is uploaded again under a new key, and the completion of
     * that upload comes back through finishingUploadImage. If it exists, the payload is returned.
     */
    private fun checkImagesAlreadyOnAWS() {
        when {
            !isExist -> uploadImageToAws(surveyId.toString(), questionId.toString(), uploadImage)
            else -> {
                showLoading()
                setPayload()
            }
        }
    }

    /**
     * isExist is reset so that a later check starts from false. Gson writes field names in lower
     * case with underscores, so awsS3Metadata becomes aws_s3_metadata, and Date fields go through
     * DateTypeAdapter. The question id is sent as a string.
     */
    private fun setPayload() {
        isExist = false
        val i = Intent()
        val payTags = createPayloadTags()
        val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).registerTypeAdapter(Date::class.java, DateTypeAdapter())
                .create()
        jsonPayloadTags = gson.toJson(payTags)
        i.putExtra(LocalWebViewActivity.KEY_PAYLOAD, jsonPayloadTags)
        i.putExtra(LocalWebViewActivity.KEY_Q_ID, questionId.toString())
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    /**
     * Combines the current S3 key, sizeImage, metadata entity and collected tags into the object
     * that setPayload serializes.
     */
    private fun createPayloadTags(): PayloadEntity {

        val payloadEntity = PayloadEntity()

        val entity = ImagePayloadEntity()
        entity.key = keyAws
        entity.size = sizeImage
        entity.awsS3Metadata = awsEntity
        payloadEntity.image = entity
        payloadEntity.tags = tagsEntityPayload
        return payloadEntity
    }

    /**
     * A new dialog is created only when none is held, so repeated calls do not stack dialogs. It
     * can be cancelled with back but not by touching outside it, and it uses app.resolution when
     * app is set.
     */
    private fun showLoading() {
        if (progress == null) {
            progress = if (app != null) {
                LoadingDialog(this, app.resolution)
            } else {
                LoadingDialog(this, resolution)
            }

            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
        }
    }

    /**
     * Clearing the reference lets the next showLoading create and show a fresh dialog.
     */
    private fun dismissLoading() {
        if (progress != null && progress!!.isShowing) {
            progress!!.dismiss()
            progress = null
        }
    }

    /**
     * Example: with two tags stored, position becomes 2, the index of the tag about to be
     * appended.
     */
    private fun incrementPos() {
        position = tagsEntityPayload!!.size
    }

    /**
     * Any bundle containing the CANCEL_UPLOAD key opens the cancel dialog; the value stored under
     * the key is ignored.
     */
    fun onEvent(bundle: Bundle) {
        if (bundle.containsKey(CANCEL_UPLOAD)) {
            cancelUpload()
        }
    }

    /**
     * For both pick codes, a result other than OK is dropped silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PICK_IMAGE_GALLERY -> if (resultCode == RESULT_OK) {
                pickImageGalleryResult(data)
            }

            PICK_IMAGE_CAMERA ->

                if (resultCode == RESULT_OK) {
                    pickImageCameraResult(data)
                }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * data is not used, because the camera wrote to the file whose path launchCamera stored in
     * tempPathImage. That path survives recreation through saved state.
     */
    private fun pickImageCameraResult(data: Intent?) {
        if (tempPathImage != null) {
            setImage()
        } else {
            toast("Gagal mengambil foto")
        }
    }

    /**
     * MediaHelper copies the picked content into a local path, which becomes tempPathImage for
     * sizing and compression.
     */
    private fun pickImageGalleryResult(data: Intent?) {
        if (data?.data != null) {
            tempPathImage = MediaHelper.copyImageFromGallery(this, data.data)
            setImage()
        } else {
            toast("Gagal mengambil foto")
        }
    }

    /**
     * Deletes the object of the previous upload, synchronously on the calling thread, before a new
     * image replaces it. Nothing happens before the first upload.
     */
    private fun deletePrevImage() {
        keyAws?.let {
            val deleteObjectRequest = DeleteObjectRequest(bucket, keyAws)
            s3!!.deleteObject(deleteObjectRequest)
        }
    }

    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * Example with minimums of 600x400 and a 600x400 image: "or" rejects it because both sides are
     * at or below the minimum, while "and" accepts it because neither side is strictly below. A
     * minOperation other than "or" or "and" does nothing.
     */
    private fun actionSetImage() {
        deletePrevImage()
        tempPathImage?.let {
            val uri = Uri.parse(it)
            imageWidth = MediaHelper.getWidthImage(uri);
            imageHeight = MediaHelper.getHeightImage(uri);
            Log.i(TAG, "width $imageWidth, height $imageHeight")
            if (minOperation == "or") {
                if (imageHeight <= minHeight && imageWidth <= minWidth) {
                    showAlertSize()
                } else {
                    compressImageIfNeededAndUploadPhoto()
                }
            } else if (minOperation == "and") {
                if (imageWidth < minWidth && imageHeight < minHeight) {
                    showAlertSize()
                } else {
                    compressImageIfNeededAndUploadPhoto()
                }
            }
        }
    }

    /**
     * "or" compresses only when both sides are at or above the maximums, and "and" only when both
     * are strictly above. Any other value, including null, compresses every time. Compression
     * writes a JPEG at quality 100, bounded by maxWidth and maxHeight, into the public Pictures
     * directory.
     */
    private fun compressImageIfNeededAndUploadPhoto() {
        if (maxOperation == "or") {
            if (imageHeight >= maxHeight && imageWidth >= maxWidth) {

                actualImage = File(tempPathImage)
                uploadImage = Compressor(this).setMaxWidth(maxWidth).setMaxHeight(maxHeight).setQuality(100).setCompressFormat(Bitmap.CompressFormat.JPEG).setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath).compressToFile(actualImage!!)

            } else {
                uploadImage = File(tempPathImage)
            }
        } else if (maxOperation == "and") {
            if (imageHeight > maxHeight && imageWidth > maxWidth) {
                actualImage = File(tempPathImage)
                uploadImage = Compressor(this).setMaxWidth(maxWidth).setMaxHeight(maxHeight).setQuality(100).setCompressFormat(Bitmap.CompressFormat.JPEG).setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath).compressToFile(actualImage!!)
            } else {
                uploadImage = File(tempPathImage)
            }
        } else {
            actualImage = File(tempPathImage)
            uploadImage = Compressor(this).setMaxWidth(maxWidth).setMaxHeight(maxHeight).setQuality(100).setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath).compressToFile(actualImage!!)
        }

        sizeImage = MediaHelper.getSizeImage(uploadImage!!)

        // An image under the limit is shown and uploaded as is. Otherwise quality is scaled by the
        // ratio: maxFileSize 500 with size 800 gives 62.5, truncated to 62. That copy goes to DCIM
        // and is the one uploaded.
        if (sizeImage < maxFileSize) {
            val bmp = BitmapFactory.decodeFile(uploadImage!!.path)
            previewImageView?.setImageBitmap(bmp)
            uploadImageToAws(surveyId.toString(), questionId.toString(), uploadImage)

        } else {
            val scaledFile = Compressor(this).setMaxWidth(maxWidth).setMaxHeight(maxHeight).setQuality((maxFileSize / sizeImage * 100).toInt()).setCompressFormat(Bitmap.CompressFormat.JPEG).setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath).compressToFile(uploadImage!!)

            val imageFilePath = scaledFile.path
            showPreviewImage(imageFilePath)
            uploadImageToAws(surveyId.toString(), questionId.toString(), scaledFile)
        }
    }

    /**
     * Decodes the bounds first, then picks an inSampleSize for an 800x800 target, then decodes the
     * reduced bitmap. This keeps a large photo from being loaded at full size.
     */
    private fun showPreviewImage(path: String) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = MediaHelper.calculateInSampleSize(options, 800, 800)
        options.inJustDecodeBounds = false
        val bmp = BitmapFactory.decodeFile(path, options)
        previewImageView?.setImageBitmap(bmp)

    }

    /**
     * When the device is offline, the no-connection dialog is shown; its "setImage" tag makes OK
     * retry actionSetImage.
     */
    private fun setImage() {

        when {
            statusConnection() -> actionSetImage()
            else -> showInternetProblem("setImage")
        }
    }


    /**
     * Dismisses loading so that the dialog window is not left attached while the activity is not
     * in the foreground.
     */
    override fun onPause() {
        dismissLoading()
        super.onPause()
    }

    /**
     * Cancels every transfer of any type, so no upload keeps running for a destroyed screen.
     */
    override fun onDestroy() {
        dismissLoading()
        super.onDestroy()
        transferUtility!!.cancelAllWithType(TransferType.ANY)
    }


    /**
     * Saves the configuration, the camera file path and isFromActivityResult. After recreation
     * during a pick, the picker is then not reopened and the camera result can still find its
     * file.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        outState!!.putBoolean(KEY_ENABLE_TAG, isEnableTag)
        outState.putStringArrayList(KEY_PREDICTIVE_TEXT, predictiveText)
        outState.putInt(KEY_QUESTION_ID, questionId)
        outState.putInt(KEY_SURVEY_ID, surveyId)
        outState.putString(KEY_BUCKET, bucket)
        outState.putInt(KEY_MAX_TAG, maxTag)
        outState.putInt(KEY_MIN_TAG, minTag)
        outState.putString(KEY_PREDICTIVE, predictive)
        outState.putBoolean(KEY_ENABLE_NEW_TAG, isEnableNewTag)
        outState.putString(KEY_PHOTO_SOURCE, photoSource)
        outState.putInt(KEY_MAX_WIDTH, maxWidth)
        outState.putInt(KEY_MAX_FILE_SIZE, maxFileSize)
        outState.putInt(KEY_MAX_HEIGHT, maxHeight)
        outState.putString(KEY_MAX_OPERATION, maxOperation)
        outState.putInt(KEY_MIN_WIDTH, minWidth)
        outState.putInt(KEY_MIN_HEIGHT, minHeight)
        outState.putString(KEY_MIN_OPERATION, minOperation)
        outState.putString(KEY_TEMP_IMAGE, tempPathImage)
        outState.putBoolean(KEY_STATE_FROM, isFromActivityResult)

    }

    /**
     * Android calls this before onResume, so getPicture there already sees the restored
     * isFromActivityResult.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        isEnableTag = savedInstanceState.getBoolean(KEY_ENABLE_TAG)
        questionId = savedInstanceState.getInt(KEY_QUESTION_ID)
        predictiveText = savedInstanceState.getStringArrayList(KEY_PREDICTIVE_TEXT)
        surveyId = savedInstanceState.getInt(KEY_SURVEY_ID)
        bucket = savedInstanceState.getString(KEY_BUCKET)
        maxTag = savedInstanceState.getInt(KEY_MAX_TAG)
        minTag = savedInstanceState.getInt(KEY_MIN_TAG)
        predictive = savedInstanceState.getString(KEY_PREDICTIVE)
        isEnableNewTag = savedInstanceState.getBoolean(KEY_ENABLE_NEW_TAG)
        photoSource = savedInstanceState.getString(KEY_PHOTO_SOURCE)
        maxFileSize = savedInstanceState.getInt(KEY_MAX_FILE_SIZE)
        maxWidth = savedInstanceState.getInt(KEY_MAX_WIDTH)
        maxHeight = savedInstanceState.getInt(KEY_MAX_HEIGHT)
        maxOperation = savedInstanceState.getString(KEY_MAX_OPERATION)
        minWidth = savedInstanceState.getInt(KEY_MIN_WIDTH)
        minHeight = savedInstanceState.getInt(KEY_MIN_HEIGHT)
        minOperation = savedInstanceState.getString(KEY_MIN_OPERATION)
        tempPathImage = savedInstanceState.getString(KEY_TEMP_IMAGE)
        isFromActivityResult = savedInstanceState.getBoolean(KEY_STATE_FROM)
        Log.i(TAG, "isFromActivityResult onRestoreInstanceState: " + isFromActivityResult)

        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Example key: survey 12, question 3 and user 45 give answer/12/3/45_<seconds>.jpg, where the
     * suffix is the current Unix time in whole seconds.
     */
    private fun uploadImageToAws(surveyId: String, qId: String, file: File?) {
        keyAws = "answer/$surveyId/$qId/${app.getLoginSession().id}_" + (System.currentTimeMillis() / 1000).toString() + ".jpg"
        val observer = transferUtility!!.upload(bucket, keyAws, file)
        observer.setTransferListener(object : TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                Log.i(TAG, "onStateChanged: $id $state")

                idUpload = id
                // After COMPLETED, isUploading is cleared before finishingUploadImage, because
                // that method stops while it is true. A pending submit may then finish the
                // activity.
                if (state.toString() == STATE_COMPLETED) {
                    states = STATE_COMPLETED
                    isUploading = false
                    finishingUploadImage()

                    if (progress != null && progress!!.isShowing) {
                        dismissLoading()
                    }

                }

                if (state.toString() == STATE_WAITING_NETWORK) {
                    states = STATE_WAITING_NETWORK
                    isUploading = true
                    if (dialog != null && !dialog!!.isShowing) {
                        showInternetProblem("default")
                    }

                }

                // Resumes automatically when online, unless cancelUpload paused the transfer and
                // its dialog is still deciding.
                if (state.toString() == STATE_PAUSED) {
                    states = STATE_PAUSED
                    isUploading = true
                    Log.i(TAG, "onStateChanged: $isPauseDialog")
                    if (statusConnection() && !isPauseDialog) {
                        transferUtility!!.resume(idUpload)
                    }
                }

                // FAILED drives the retry dialog; onError below only logs.
                if (state.toString() == STATE_FAILED) {
                    states = STATE_FAILED
                    isUploading = false
                    dismissLoading()
                    showUploadFailed(file)
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                Log.i(TAG, "onProgressChanged: $bytesCurrent")
                isUploading = true
            }

            override fun onError(id: Int, ex: Exception) {
                Log.i(TAG, "onError: $ex")
            }
        })
    }

    /**
     * Shows a toast when no activity can handle the pick. Otherwise it sets isFromActivityResult
     * before launching, so the next onResume does not reopen the gallery.
     */
    private fun pickGallery() {
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (packageManager.queryIntentActivities(pickPhoto, PackageManager.MATCH_DEFAULT_ONLY).size <= 0) {
            Toast.makeText(this, "Tidak bisa membuka Gallery, mohon pastikan anda memberi ijin akses ke Gallery", Toast.LENGTH_LONG).show()
        } else {
            isFromActivityResult = true
            Log.i("TAG", " isFromActivityResult state $isFromActivityResult")
            startActivityForResult(pickPhoto, PICK_IMAGE_GALLERY)
        }
    }

    /**
     * FileProvider exposes the output file to the camera app, and its absolute path is kept for
     * pickImageCameraResult. Below Lollipop the intent flag is not applied to EXTRA_OUTPUT, so
     * write access is granted explicitly to each package that can handle the capture.
     */
    private fun launchCamera() {
        val takePicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val intentList = packageManager.queryIntentActivities(takePicture, PackageManager.MATCH_DEFAULT_ONLY)
        if (intentList.size <= 0) {
            Toast.makeText(this, "Tidak bisa membuka kamera, mohon pastikan anda memberi ijin akses ke Kamera", Toast.LENGTH_LONG).show()
        } else {
            val file = MediaHelper.getOutputMediaFile(1, getString(R.string.app_name))
            if (file == null) {
                Toast.makeText(this, "Tidak bisa mengakses SD Card untuk menyimpan foto, mohon pastikan anda memberi ijin akses ke SD Card", Toast.LENGTH_LONG).show()
            } else {

                val tempUri = FileProvider.getUriForFile(applicationContext, "com.weldelin.jakpat.jajakpendapat.fileprovider", file)
                takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                tempPathImage = file.absolutePath
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    val resInfoList = packageManager.queryIntentActivities(takePicture, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        grantUriPermission(packageName, tempUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                }
                isFromActivityResult = true
                Log.i("TAG", "${tempUri}PATH $tempPathImage isFromActivityResult state $isFromActivityResult")
                startActivityForResult(takePicture, PICK_IMAGE_CAMERA)
            }
        }
    }

    /**
     * Triggered when AutoLabelUI reaches its label limit and when processTag fills the payload. It
     * disables typing until a label is removed.
     */
    override fun onLabelsCompleted() {
        tagAutoComplete?.isEnabled = false
        Toast.makeText(this, getString(R.string.tags_fulled), Toast.LENGTH_SHORT).show()
    }

    /**
     * which is the chosen item index in the photo-source dialog: 0 opens the gallery path and 1
     * the camera path.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            0 ->
                pickGalleryIfAllowed()
            1 ->
                launchCameraIfAllowed()
        }
    }

    override fun onCancel() {

    }

    /**
     * Does nothing while isFromActivityResult is set, or when photoSource is not "camera",
     * "gallery" or "both".
     */
    private fun getPicture() {
        Log.i(TAG, "isFromActivityResult getPicture: $isFromActivityResult")

        if (!isFromActivityResult) {
            if (photoSource == camera) {
                launchCameraIfAllowed()
            } else if (photoSource == gallery) {
                pickGalleryIfAllowed()
            } else if (photoSource == "both") {
                showDialog()
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.addButton ->
                onAdd()
            // Tapping the preview offers a new pick through showReUpload.
            R.id.previewImageView ->
                showReUpload()
            R.id.submitButton ->
                onSubmit()
        }
    }

    override fun onRemoveLabel(view: View, position: Int) {
        Log.i(TAG, "onRemoveLabel: $position")
        // Labels keep the position they were added at, so the payload entry is found by its text.
        tagsEntityPayload!!.removeAll { it.text == (view as Label).text }
        // Example: with maxTag 3, removing one of three tags leaves 2, so input is enabled again.
        if (tagsEntityPayload!!.size < maxTag) {
            tagAutoComplete?.isEnabled = true
        }
    }


    /**
     * When offline, the no-connection dialog opens if one exists and is hidden. When online, the
     * running transfer is paused; its PAUSED callback then resumes it while connected, unless
     * cancelUpload caused the pause.
     */
    private fun onNetworkConnectionChanged() {
        if (!statusConnection()) {
            if (dialog != null && !dialog!!.isShowing) {
                showInternetProblem("default")
            }

        } else {
            if (idUpload > 0) {
                transferUtility!!.pause(idUpload)
            }
        }
    }
}
