/*
 * Robolectric tests that drive UploadPhotoActivity as the survey page opens it. setUp starts a
 * server, makes an image-pick intent resolve to a gallery app and opens the survey. pickPhoto then
 * has the survey open the photo question, builds the activity from the intent the survey started,
 * and answers the activity's gallery pick with a blank JPEG of the given size. The tests wait for
 * the uploaded file in folder, work the tags and submit. They then read the payload from the
 * result intent and from SurveyHost.answer.
 */
package com.weldelin.jakpat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadPhotoActivityTest {

    private val app = SurveyHost.app
    private lateinit var server: StandInServer
    private lateinit var survey: LocalWebViewActivity
    /**
     * A getter, so filesDir is read at each use. The path follows the layout
     * filesDir/aws-s3/<bucket>/<key> that AmazonS3Client uses here, so it is bucket answers with
     * key prefix answer/12/3. Counting its entries shows when an upload is done.
     */
    private val folder get() = File(app.filesDir, "aws-s3/answers/answer/12/3")
    private lateinit var screen: ActivityController<UploadPhotoActivity>

    @Before
    fun setUp() {
        server = AppHost.startServer()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val gallery = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "gallery.Pick" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery)
        survey = SurveyHost.open(server)
    }

    /** Opens the photo question from the survey and picks a [width] x [height] photo from the gallery. */
    private fun pickPhoto(width: Int, height: Int): Pair<Intent, UploadPhotoActivity> {
        // Under these settings the tests find that one tag is required and two is the most. They
        // also find that a 300 x 200 photo is accepted and an 80 x 60 one refused, and 3 reappears
        // as the question in the final JavaScript call.
        survey.openUploadPhotoActivity("answers", 12, 3, "gallery", 1, 2, "autocomplete", listOf("Kucing", "Anjing"),
                true, true, 500, 1000, 1000, "or", 100, 100, "or")
        // Robolectric records this start instead of launching it. The intent is returned because
        // SurveyHost.answer needs it to pair the result.
        val started = shadowOf(survey).nextStartedActivity
        screen = Robolectric.buildActivity(UploadPhotoActivity::class.java, started).setup()
        val upload = screen.get()
        val photo = File(app.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pick = shadowOf(upload).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        return Pair(started, upload)
    }

    private fun tag(upload: UploadPhotoActivity, text: String) {
        upload.findViewById<AutoCompleteTextView>(R.id.tagAutoComplete).setText(text)
        upload.findViewById<View>(R.id.addButton).performClick()
    }

    @Test
    fun photoWithTagsIsUploadedAndReturnedToThePage() {
        val (started, upload) = pickPhoto(300, 200)
        assertTrue(AppHost.waitUntil { folder.list()?.size == 1 })

        upload.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(upload.getString(R.string.min_tag_alert) + " 1", ShadowToast.getTextOfLatestToast())
        tag(upload, "Kucing")
        // The duplicate check ignores case, so this gives duplicated_text and adds no second
        // label.
        tag(upload, "kucing")
        assertEquals(upload.getString(R.string.duplicated_text), ShadowToast.getTextOfLatestToast())
        tag(upload, "Pantai")
        // Reaching the limit of two, with Kucing plus Pantai, shows tags_fulled and disables the
        // input.
        assertEquals(upload.getString(R.string.tags_fulled), ShadowToast.getTextOfLatestToast())
        assertFalse(upload.findViewById<View>(R.id.tagAutoComplete).isEnabled)
        val labels = upload.findViewById<ViewGroup>(R.id.tagsLabel)
        // Clicking child 1 of the first label removes that label. The other label then moves to
        // index 0, so two clicks clear both.
        repeat(2) { (labels.getChildAt(0) as ViewGroup).getChildAt(1).performClick() }
        tag(upload, "Pantai")
        // The payload keeps this order and lowercases the text. It marks Kucing, one of the
        // survey's suggestions, as select and Pantai as new.
        tag(upload, "Kucing")

        upload.findViewById<View>(R.id.submitButton).performClick()
        assertTrue(upload.isFinishing)
        val result = shadowOf(upload).resultIntent
        val json = result.getStringExtra(LocalWebViewActivity.KEY_PAYLOAD)!!
        val payload = JSONObject(json)
        val image = payload.getJSONObject("image")
        assertEquals("answer/12/3/" + folder.list()!![0], image.getString("key"))
        assertTrue(image.has("aws_s3_metadata"))
        assertEquals("""[{"text":"pantai","type":"new"},{"text":"kucing","type":"select"}]""", payload.getJSONArray("tags").toString())
        // The survey turns the result into a JavaScript call carrying question 3, upload_photo and
        // the payload exactly as returned.
        assertEquals("javascript:surveyItem_questionActionDone(3,'upload_photo',$json)", SurveyHost.answer(survey, started, Activity.RESULT_OK, result))
        server.stop()
    }

    @Test
    fun rotationKeepsTheUploadedPhotoForTheSubmit() {
        pickPhoto(300, 200)
        assertTrue(AppHost.waitUntil { folder.list()?.size == 1 })
        // configurationChange recreates the activity unless it handles the change itself, so get()
        // is called again. The submit must still carry the key uploaded before the rotation.
        val upload = screen.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }).get()
        tag(upload, "Kucing")
        upload.findViewById<View>(R.id.submitButton).performClick()
        assertTrue(upload.isFinishing)
        val image = JSONObject(shadowOf(upload).resultIntent.getStringExtra(LocalWebViewActivity.KEY_PAYLOAD)!!).getJSONObject("image")
        assertEquals("answer/12/3/" + folder.list()!![0], image.getString("key"))
        server.stop()
    }

    @Test
    fun failedTransferOffersRetryOrClose() {
        pickPhoto(300, 200)
        // Deletes the cache's IMG_ files right after the pick, expecting the transfer to find no
        // file. The test then waits for the failed_photo_content dialog, and nothing may reach
        // folder.
        app.cacheDir.listFiles()!!.filter { it.name.startsWith("IMG_") }.forEach { it.delete() }
        assertTrue(AppHost.waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == app.getString(R.string.failed_photo_content) })
        assertTrue(folder.list().isNullOrEmpty())
        server.stop()
    }

    @Test
    fun tooSmallPhotoIsRefused() {
        pickPhoto(80, 60)
        assertEquals(app.getString(R.string.title_photo_small), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The condition never holds, so this only lets 500 pass before checking that nothing was
        // uploaded.
        AppHost.waitUntil(500) { false }
        assertTrue(folder.list().isNullOrEmpty())
        server.stop()
    }

    @Test
    fun missingAwsKeyCloses() {
        // Without an AWS key the activity finishes during setup with the error_message_aws toast,
        // before any pick.
        app.setAWSKey("")
        survey.openUploadPhotoActivity("answers", 12, 3, "gallery", 0, 1, "search", listOf(), false, false, 500, 1000, 1000, "or", 1, 1, "or")
        val upload = Robolectric.buildActivity(UploadPhotoActivity::class.java, shadowOf(survey).nextStartedActivity).setup().get()
        assertTrue(upload.isFinishing)
        assertEquals(upload.getString(R.string.error_message_aws), ShadowToast.getTextOfLatestToast())
        server.stop()
    }
}
