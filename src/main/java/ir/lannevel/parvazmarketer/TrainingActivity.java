/*
 * Shows the marketer's commission levels as read live from the dashboard endpoint, with no fixed
 * figures in the app. loadLiveRules puts the screen into a loading state and posts with the
 * Http.auth parameters. It then fills the current-level summary, the next-level hint and one row
 * per level through addLevelRow. Every failure goes through showRulesError, which clears all live
 * content and shows a retry button that runs loadLiveRules again. The share_url extra read at
 * start is the only input to shareLink.
 */
package ir.lannevel.parvazmarketer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainingActivity extends AppCompatActivity {
    /**
     * Never null after onCreate, because a missing extra is replaced by an empty string, so the
     * trim check in shareLink can run on it.
     */
    private String shareUrl = "";
    private TextView rulesStatus;
    private TextView currentSummary;
    private TextView nextSummary;
    private LinearLayout levelsContainer;
    private ProgressBar rulesLoading;
    private Button retryRules;

    @Override protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);

        shareUrl = getIntent().getStringExtra("share_url");
        if (shareUrl == null) shareUrl = "";

        Button share = findViewById(R.id.shareFromTraining);
        Button back = findViewById(R.id.backDashboard);
        rulesStatus = findViewById(R.id.trainingRulesStatus);
        currentSummary = findViewById(R.id.trainingCurrentSummary);
        nextSummary = findViewById(R.id.trainingNextSummary);
        levelsContainer = findViewById(R.id.trainingLevelsContainer);
        rulesLoading = findViewById(R.id.trainingRulesLoading);
        retryRules = findViewById(R.id.retryTrainingRules);

        share.setOnClickListener(v -> shareLink());
        back.setOnClickListener(v -> finish());
        retryRules.setOnClickListener(v -> loadLiveRules());
        loadLiveRules();
    }

    private void loadLiveRules() {
        // Without a stored token no request is made; the screen goes straight to the error state
        // with retry shown.
        if (Session.token(this).trim().isEmpty()) {
            showRulesError("برای مشاهده قوانین به‌روز، ابتدا وارد حساب بازاریاب شوید.");
            return;
        }
        rulesLoading.setVisibility(View.VISIBLE);
        retryRules.setVisibility(View.GONE);
        rulesStatus.setText("در حال دریافت آخرین سطح‌ها و درصدها از سرور پرواز...");
        currentSummary.setVisibility(View.GONE);
        nextSummary.setVisibility(View.GONE);
        // Removes rows from an earlier attempt so a retry does not add duplicates.
        levelsContainer.removeAllViews();
        Http.post(this, Api.dashboard(), Http.auth(this), new Http.Callback(){
            public void ok(JSONObject r){
                rulesLoading.setVisibility(View.GONE);
                if(r.optInt("status")!=1){ showRulesError(r.optString("message","دریافت قوانین بازاریابی انجام نشد")); return; }
                JSONObject stats=r.optJSONObject("stats"); JSONObject current=r.optJSONObject("level"); JSONObject next=r.optJSONObject("next_level"); JSONArray levels=r.optJSONArray("levels");
                // Missing objects become empty ones so the defaults below apply: 0 paid customers,
                // the default title, 0 percent and 0 months.
                if(stats==null)stats=new JSONObject(); if(current==null)current=new JSONObject();
                int paid=stats.optInt("paid_customers",0); String code=current.optString("code",""); String title=current.optString("title","شروع"); double percent=current.optDouble("percent",0); int months=current.optInt("months",0);
                rulesStatus.setText("این اعداد مستقیماً از تنظیمات فعلی سرور خوانده شده‌اند و با تغییر پنل مدیریت، آموزش هم خودکار به‌روز می‌شود.");
                currentSummary.setVisibility(View.VISIBLE);
                currentSummary.setText("وضعیت فعلی شما\n"+paid+" مشتری فعالِ پرداخت‌کننده  •  "+title+"  •  "+formatPercent(percent)+"٪ پورسانت  •  "+months+" ماه درآمد از هر مشتری");
                // A next_level object with no keys is treated like a missing one, which means the
                // marketer is on the top level.
                if(next!=null && next.length()>0){
                    // The target is at least 1 and remaining is never negative. For example, with
                    // min_paid_customers 10, 7 paid gives 3 and 12 paid gives 0.
                    int target=Math.max(1,next.optInt("min_paid_customers",1)); int remaining=Math.max(0,target-paid);
                    nextSummary.setVisibility(View.VISIBLE); nextSummary.setText("مرحله بعدی: «"+next.optString("title","سطح بعدی")+"»\nبا "+remaining+" مشتری فعال دیگر، پورسانت شما به "+formatPercent(next.optDouble("percent",0))+"٪ و مدت درآمد به "+next.optInt("months",0)+" ماه می‌رسد.");
                } else { nextSummary.setVisibility(View.VISIBLE); nextSummary.setText("شما در بالاترین سطح فعال فعلی قرار دارید."); }
                // With no levels array, a single row built from the current level is shown and
                // marked as current.
                if(levels==null || levels.length()==0){ addLevelRow(title, current.optInt("min_paid_customers",0), percent, months, true); return; }
                for(int i=0;i<levels.length();i++){
                    JSONObject l=levels.optJSONObject(i); if(l==null)continue;
                    // A row is marked current when its code equals the current level code, so with
                    // an empty current code only rows with no code match. Entries that are not
                    // objects are skipped.
                    addLevelRow(l.optString("title","سطح"), l.optInt("min_paid_customers",0), l.optDouble("percent",0), l.optInt("months",0), code.equals(l.optString("code","")));
                }
            }
            public void error(String e){ rulesLoading.setVisibility(View.GONE); showRulesError(e); }
        });
    }

    /**
     * Builds each level row in code, with a different background for the current level and a
     * check-mark prefix on its text.
     */
    private void addLevelRow(String title,int min,double percent,int months,boolean current){
        TextView tv=new TextView(this);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin=dp(9); tv.setLayoutParams(params); tv.setPadding(dp(14),dp(13),dp(14),dp(13));
        tv.setTextColor(Color.parseColor("#172033")); tv.setTextSize(13); tv.setLineSpacing(0,1.15f);
        tv.setBackgroundResource(current ? R.drawable.bg_level : R.drawable.bg_soft_blue);
        tv.setText((current?"✓ سطح فعلی شما — ":"")+title+"\nاز "+min+" مشتری فعالِ پرداخت‌کننده: "+formatPercent(percent)+"٪ پورسانت و "+months+" ماه درآمد از هر مشتری");
        levelsContainer.addView(tv);
    }

    private void showRulesError(String error){
        rulesLoading.setVisibility(View.GONE); retryRules.setVisibility(View.VISIBLE);
        // A null error leaves only the fixed explanation, without a trailing detail line.
        rulesStatus.setText("اطلاعات زنده سطح‌ها دریافت نشد. اعداد ثابت در آموزش نمایش داده نمی‌شوند تا با تنظیمات سرور تناقض ایجاد نشود.\n"+(error==null?"":error));
        currentSummary.setVisibility(View.GONE); nextSummary.setVisibility(View.GONE); levelsContainer.removeAllViews();
    }

    /**
     * Whole values within 0.0001 print without decimals, for example 5.0 or 4.99999 both give "5".
     * Other values are formatted to two decimals with trailing zeros and a bare dot stripped, for
     * example 7.5 gives "7.50" and then "7.5". Locale.US keeps the dot that the regexes expect.
     */
    private String formatPercent(double value){
        if(Math.abs(value-Math.rint(value))<0.0001) return String.valueOf((long)Math.rint(value));
        return String.format(Locale.US,"%.2f",value).replaceAll("0+$","").replaceAll("\\.$","");
    }

    /**
     * Converts dp to pixels, rounded; at density 2.0, dp(9) gives 18.
     */
    private int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Shows a toast instead of the chooser while no link was passed in; otherwise it shares a
     * fixed message followed by the link as plain text.
     */
    private void shareLink() {
        if (shareUrl.trim().isEmpty()) { Toast.makeText(this, "لینک معرفی هنوز آماده نشده است", Toast.LENGTH_SHORT).show(); return; }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "پرواز؛ ابزار معرفی و رشد کسب‌وکارها\nاز لینک اختصاصی من نصب کنید:\n"+shareUrl);
        startActivity(Intent.createChooser(send, "اشتراک‌گذاری لینک معرفی"));
    }
}
