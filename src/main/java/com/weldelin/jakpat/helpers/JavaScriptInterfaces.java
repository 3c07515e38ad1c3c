/*
 * Acts as the bridge object a WebView exposes to page scripts. Script calls send with a method
 * name and a data string, and the matching private handler parses the data and acts on the host
 * activity or the application. A survey point is held here until native code reads it once through
 * getSurveyPoint. App rating runs as a chain of three lazily built, reused dialogs: a first
 * choice, a star bar, and a complaint email, with this object as click listener for their buttons.
 * ratingCount carries the star value to the email subject, and REQ_CODE is the request code for
 * each activity started here.
 */
package com.weldelin.jakpat.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.weldelin.global.helper.activities.GITActivity;
import com.weldelin.global.helper.app.GsonManager;
import com.weldelin.global.helper.app.ShareProvider;
import com.weldelin.jakpat.LocalWebViewActivity;
import com.weldelin.jakpat.MainActivity;
import com.weldelin.jakpat.R;
import com.weldelin.jakpat.apps.JakpatApplication;
import com.weldelin.jakpat.behaviour.LoadingBehaviour;
import com.weldelin.jakpat.entities.QuestionActionEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class receive value from client (javascript) using JavascriptInterface.
 * This actually communicate between native with javascript
 */
public class JavaScriptInterfaces implements View.OnClickListener {
  private static final String TAG = JavaScriptInterfaces.class.getSimpleName();
  private static final String SET_POINT_METHOD    = "setSurveyPoint";
  private static final String RATING_APP          = "giveAppRating";
  private static final String QA_UPLOAD_PHOTO     = "upload_photo";
  private static final String QA_INSTALL          = "install_app";
  private static final String QA_YOUTUBE          = "youtube";
  private static final String SHARE_LINK_METHOD   = "shareSurveyLink";
  public static final String QA_LINK = "link";
  public static final String QA_EXTERNAL_SURVEY = "work_external_survey";
  private static final String DISABLE_BUTTON_METHOD = "disableAllButton";
  private static final String SKIP_SHARE_SURVEY   = "skipShareSurvey";
  public static final String SURVEY_ANSWER_DELETE = "surveyItem_answer_delete";
  public static final String SURVEY_ITEM_QUESTION_ACTION = "surveyItem_questionAction";
  public static final String SURVEY_EXTERNAL_LINK_ITEM_QUESTION_ACTION = "surveyItem_questionActionCompleted";
  public static final String SURVEY_EXTERNAL_LINK_ITEM_QUESTION_ACTION_DONE = "surveyItem_questionActionDone";
  public static final int REQ_CODE                = 378;

  public static final String SURVEY_ITEM_STATUS_CHECK = "surveyItem_answer_status";
  public static final String SURVEY_ITEM_SAVE_ANSWER = "surveyItem_answer_save";
  public static final String SURVEY_SEND_FINAL_ANSWER = "surveyItem_answer_send";
  public static final String SURVEY_FAILED_SEND_FINAL_ANSWER = "surveyItem_answer_send_failed";
  public static final String ECOMMERCE_DIARY_SYNC_SHOW_REGISTRATION_PAGE = "eds_program_showRegistrationPage";
  public static final String ECOMMERCE_DIARY_SYNC_SHOW_TRANSACTION_PAGE = "eds_program_showTransactionPage";

  private final WebView webView;
  private final Activity activity;
  private final JakpatApplication app;
  private final LoadingBehaviour behaviour;
  /**
   * Each dialog is built on its first show and then kept, so later shows reuse the same views and
   * listeners.
   */
  private Dialog ratingDialog;
  private Dialog ratingGood;
  private Dialog ratingBad;
  /**
   * Last point sent by script; replaced by each setSurveyPoint call and cleared when read.
   */
  private JSONObject pointObject;
  /**
   * Holds 1 to 3 when set from the star dialog, or 0 when the user picks the bad button directly,
   * which selects the plain subject in sendCurhatEmail.
   */
  private float ratingCount = 0;

  public JavaScriptInterfaces(WebView webView,
                              Activity activity,
                              LoadingBehaviour behaviour) {
    this.webView = webView;
    this.activity = activity;
    this.behaviour = behaviour;
    app = (JakpatApplication) activity.getApplication();
  }

  /**
   * Returns the point received from javascript and clears it
   */
  public JSONObject getSurveyPoint() {
    // The finally block runs after the return value is taken, so the caller gets the stored point
    // and the next call gets null until script sends another.
    try {
      return pointObject;
    } finally {
      pointObject = null;
    }
  }

  /**
   * Called from javascript to run a native method by name
   */
  @JavascriptInterface
  public void send(String methodName, String data) {
    // Unknown names are ignored; a null name makes the string switch throw NullPointerException.
    switch (methodName) {
      case SURVEY_ITEM_QUESTION_ACTION:
        questionAction(data);
        break;
      case SHARE_LINK_METHOD:
        // JSON errors from the share and point handlers are printed and swallowed, so script gets
        // no failure signal.
        try {
          shareSurveyLink(data);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case SET_POINT_METHOD:
        try {
          setSurveyPoint(data);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case DISABLE_BUTTON_METHOD:
        disableAllButton();
        break;
      case SKIP_SHARE_SURVEY:
        skipShareSurvey();
        break;
      case RATING_APP:
        // Bridge calls arrive on a background thread; the rating dialog is made on the UI thread.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            giveAppRating();
          }
        });
        break;
    }
  }

  /**
   * Parses the JSON with Gson and routes on its action type. Each action runs only when the host
   * is a LocalWebViewActivity; otherwise it is ignored, as are unmatched types.
   */
  private void questionAction(String data) {
    QuestionActionEntity entity = GsonManager.Companion.fromJson(data, QuestionActionEntity.class);
    switch (entity.getActionType()) {
      case QA_INSTALL:
        if (activity instanceof LocalWebViewActivity) {
          ((LocalWebViewActivity) activity).installApps(entity.getUrl());
        }
        break;
      case QA_UPLOAD_PHOTO:
        // Passes the bucket, survey and question ids, and every photo option, including max and
        // min width, height and operation, straight to the upload screen.
        if (activity instanceof LocalWebViewActivity) {
          ((LocalWebViewActivity) activity)
              .openUploadPhotoActivity(
                  entity.getAwsOptions().getBucket(),
                  entity.getSurveyId(),
                  entity.getQuestionId(),
                  entity.getPhotoOptions().getPhotoSource(),
                  entity.getPhotoOptions().getMinTag(),
                  entity.getPhotoOptions().getMaxTag(),
                  entity.getPhotoOptions().getPredictive(),
                  entity.getPhotoOptions().getPredictiveText(),
                  entity.getPhotoOptions().isEnableTag(),
                  entity.getPhotoOptions().isEnableNewTag(),
                  entity.getPhotoOptions().getMaxFileSize(),
                  entity.getPhotoOptions().getMaxSize().getWidth(),
                  entity.getPhotoOptions().getMaxSize().getHeight(),
                  entity.getPhotoOptions().getMaxSize().getOperation(),
                  entity.getPhotoOptions().getMinSize().getWidth(),
                  entity.getPhotoOptions().getMinSize().getHeight(),
                  entity.getPhotoOptions().getMinSize().getOperation());
        }
        break;
      case QA_LINK:
        if (activity instanceof LocalWebViewActivity) {
          ((LocalWebViewActivity) activity).openLink(entity.getUrl());
        }
        break;
      case QA_YOUTUBE:
        if (activity instanceof LocalWebViewActivity) {
          ((LocalWebViewActivity) activity).watchYoutube(entity.getUrl());
        }
        break;
    }
  }

  public void needToRefresh() {}

  /**
   * Sets an application-wide flag; nothing in this class clears it.
   */
  private void disableAllButton() {
    app.setDisableButton(true);
  }

  private void setSurveyPoint(String point) throws JSONException {
    // The constructor throws before the field is assigned, so malformed JSON leaves the previous
    // point in place.
    pointObject = new JSONObject(point);
    Log.i(TAG, "survey point " + pointObject);
  }

  private void skipShareSurvey() {
    if (activity instanceof LocalWebViewActivity) {
      ((LocalWebViewActivity) activity).skipShareSurvey();
    }
  }

  /**
   * Logs the analytics event before reading the message. A malformed data string still throws back
   * to send, but a missing "message" only falls back to the default text.
   */
  private void shareSurveyLink(String data) throws JSONException {
    JSONObject shareData = new JSONObject(data);
    Log.i(TAG, "isi object share = " + shareData);
    app.customLogEventFirebase("log_9", "log_9 : successRedeem_then_share");
    String shareMessage = "JOIN JakPat";
    try{
      // Html.fromHtml drops markup and decodes entities, so the share text is plain.
      shareMessage = Html.fromHtml(shareData.getString("message")).toString();
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    Intent shareIntent = ShareProvider.createShareIntent(activity, "Share JakPat", shareMessage);
    activity.startActivityForResult(shareIntent, REQ_CODE);
  }

  private void giveAppRating() {
    // Built once; both buttons report to onClick, and the dialog cannot be closed by back or an
    // outside touch, so a button is the only way out.
    if (ratingDialog == null) {
      ratingDialog = new Dialog(activity);
      ratingDialog.setCanceledOnTouchOutside(false);
      ratingDialog.setCancelable(false);
      ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      ratingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      ratingDialog.setContentView(R.layout.dialog_rating_first);

      Button btOK = ratingDialog.findViewById(R.id.bt_rating_good);
      Button btCancel = ratingDialog.findViewById(R.id.bt_rating_bad);
      btOK.setOnClickListener(this);
      btCancel.setOnClickListener(this);
    }

    ratingDialog.show();
  }

  public void showDialogRatingGood() {

    if (ratingGood == null) {
      ratingGood = new Dialog(activity);
      ratingGood.setCanceledOnTouchOutside(false);
      ratingGood.setCancelable(false);
      ratingGood.requestWindowFeature(Window.FEATURE_NO_TITLE);
      ratingGood.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      ratingGood.setContentView(R.layout.dialog_rating_good);
      final RatingBar rate = ratingGood.findViewById(R.id.item_rating);

      // The listener also runs when code resets the bar to 0, which logs the event again but
      // matches neither branch.
      rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
          app.customLogEventFirebase("log_12", "log_12 : successRedeem_then_rate_then_giveRating", ratingBar.getRating());
          // For 4 stars or more, the bar is cleared so the reused dialog opens empty, then the
          // store page for this package opens; with no app for market: links, a toast is shown.
          if (ratingBar.getRating() >= 4) {
            rate.setRating(0);
            ratingGood.dismiss();
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

            try {
              activity.startActivityForResult(myAppLinkToMarket, REQ_CODE);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(activity, R.string.cannot_find_app, Toast.LENGTH_LONG).show();
            }
          } else if (ratingBar.getRating() >= 1 && ratingBar.getRating() <= 3) {
            ratingCount = ratingBar.getRating();
            rate.setRating(0);
            ratingGood.dismiss();
            showDialogRatingBad();
          }
        }
      });
    }
    ratingGood.show();
  }

  public void showDialogRatingBad() {
    // Built once like the other rating dialogs; its only button is the email button handled in
    // onClick.
    if (ratingBad == null) {
      ratingBad = new Dialog(activity);
      ratingBad.setCanceledOnTouchOutside(false);
      ratingBad.setCancelable(false);
      ratingBad.requestWindowFeature(Window.FEATURE_NO_TITLE);
      ratingBad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      ratingBad.setContentView(R.layout.dialog_rating_bad);
      Button email = ratingBad.findViewById(R.id.btn_rating_email);

      email.setOnClickListener(this);
    }
    ratingBad.show();
  }

  private void showLoading() {
    behaviour.showLoading();
  }

  public void dismissLoading() {
    behaviour.dismissLoading();
  }

  /**
   * One handler serves all three rating dialogs, choosing by view id; each branch dismisses the
   * dialog it came from before the next step.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.bt_rating_bad:
        ratingDialog.dismiss();
        // Reset so the subject reads "(Kurang)" rather than a star count left from an earlier pass
        // through the star dialog.
        ratingCount = 0;
        showDialogRatingBad();
        app.customLogEventFirebase("log_11","log_11 : successRedeem_then_rate_then_clickKurang");
        break;
      case R.id.bt_rating_good:
        ratingDialog.dismiss();
        showDialogRatingGood();
        app.customLogEventFirebase("log_10","log_10 : successRedeem_then_rate_then_clickBagus");
        break;
      case R.id.btn_rating_email:
        ratingBad.dismiss();
        app.customLogEventFirebase("log_13", "log_13 : successRedeem_then_rate_then_clickKurang_then_clickEmail");
        sendCurhatEmail();
        break;
    }
  }

  private void sendCurhatEmail() {
    // Requires the host activity to be a GITActivity, or the cast throws ClassCastException; its
    // email becomes the recipient.
    String email = ((GITActivity) activity).getEmail();
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    // A float prints with a decimal, so 2 stars gives a subject ending in "(2.0 Bintang)".
    if (ratingCount > 0) {
      intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.rate_subject) + " (" +
          ratingCount + " Bintang)");
    } else {
      intent.putExtra(Intent.EXTRA_SUBJECT,
          activity.getString(R.string.rate_subject) + " (Kurang)");
    }
    // With no mail app, a toast is shown instead of a crash.
    try {
      activity.startActivityForResult(intent, REQ_CODE);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(activity, R.string.cannot_find_app, Toast.LENGTH_LONG).show();
    }
  }
}
