/*
 * Marketer dashboard screen. It checks the stored session token before showing anything, then
 * binds views and wires buttons. It calls load(), which posts to the dashboard endpoint and fills
 * the profile, status badge, level, stats, wallet, team-lead card and two bar charts from the JSON
 * reply. The other actions (referral, sale and payout lists, bank details, payout request,
 * team-lead claim) post to their own Api endpoints using the Http.auth parameters, and most of
 * them call load() again on a reply so the numbers refresh. The fields marketer and shareUrl are
 * filled by load() and later read by bankDialog, share and openTraining.
 */
package ir.lannevel.parvazmarketer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {
    private TextView name, status, province, code, level, next;
    private TextView introducedValue, paidValue, salesValue, availableValue, waitingValue, earnedValue;
    private TextView quickPercent, quickMonths, quickActive, countInsight, walletInsight;
    private TextView teamLeadName, teamLeadState;
    private InsightBarChartView countChart, walletChart;
    private ProgressBar progress, levelProgress;
    private Button share, refs, sales, bank, payout, payouts, training, refresh, logout, teamLeadButton;
    /**
     * marketer stays null until the first successful load, and bankDialog relies on that. shareUrl
     * starts empty so share() can tell that no link has arrived yet.
     */
    private JSONObject marketer; private String shareUrl = "";

    /**
     * Night mode is forced off before super.onCreate so the theme applies to this first inflation.
     * With no token the activity leaves for login before setContentView, so every view field stays
     * null.
     */
    @Override protected void onCreate(Bundle b) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(b); if (Session.token(this).isEmpty()) { goLogin(); return; }
        setContentView(R.layout.activity_dashboard);
        name=findViewById(R.id.name); status=findViewById(R.id.status); province=findViewById(R.id.province); code=findViewById(R.id.code);
        level=findViewById(R.id.level); next=findViewById(R.id.next);
        introducedValue=findViewById(R.id.introducedValue); paidValue=findViewById(R.id.paidValue);
        salesValue=findViewById(R.id.salesValue); availableValue=findViewById(R.id.availableValue);
        waitingValue=findViewById(R.id.waitingValue); earnedValue=findViewById(R.id.earnedValue);
        quickPercent=findViewById(R.id.quickPercent); quickMonths=findViewById(R.id.quickMonths); quickActive=findViewById(R.id.quickActive);
        countInsight=findViewById(R.id.countInsight); walletInsight=findViewById(R.id.walletInsight);
        teamLeadName=findViewById(R.id.teamLeadName); teamLeadState=findViewById(R.id.teamLeadState);
        countChart=findViewById(R.id.countChart); walletChart=findViewById(R.id.walletChart);
        progress=findViewById(R.id.progress); levelProgress=findViewById(R.id.levelProgress);
        share=findViewById(R.id.share); refs=findViewById(R.id.refs); sales=findViewById(R.id.sales); bank=findViewById(R.id.bank);
        payout=findViewById(R.id.payout); payouts=findViewById(R.id.payouts); training=findViewById(R.id.training); refresh=findViewById(R.id.refresh); logout=findViewById(R.id.logout);
        teamLeadButton=findViewById(R.id.teamLeadButton);
        share.setOnClickListener(v -> share()); refs.setOnClickListener(v -> list(Api.referrals(), "مشتری‌های معرفی‌شده","ref")); sales.setOnClickListener(v -> list(Api.sales(), "فروش و پورسانت","sale"));
        payouts.setOnClickListener(v -> list(Api.payouts(), "تاریخچه تسویه","payout")); bank.setOnClickListener(v -> bankDialog()); payout.setOnClickListener(v -> payoutDialog());
        training.setOnClickListener(v -> openTraining()); refresh.setOnClickListener(v -> load()); logout.setOnClickListener(v -> logout());
        teamLeadButton.setOnClickListener(v -> claimTeamLeadDialog());
        // The intro dialog is shown while the first dashboard request is still running, so it does
        // not wait for data.
        load(); showTrainingIntroOnce();
    }

    /**
     * The flag is saved before the dialog appears. Closing it in any way, including "later",
     * counts as seen, so it never shows again on this install.
     */
    private void showTrainingIntroOnce() {
        SharedPreferences prefs = getSharedPreferences("marketer_onboarding", MODE_PRIVATE);
        if (prefs.getBoolean("training_intro_seen", false)) return;
        prefs.edit().putBoolean("training_intro_seen", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("شروع همکاری با پرواز")
                .setMessage("قبل از شروع بازاریابی، آموزش کوتاه معرفی پرواز، لینک اختصاصی، مشتری فعال و قوانین پورسانت را ببین.")
                .setNegativeButton("بعداً", null)
                .setPositiveButton("مشاهده آموزش", (d, w) -> openTraining())
                .show();
    }

    /**
     * The name != null check skips reloading when onCreate exited early without a layout. Because
     * onResume also follows onCreate, the first display sends the dashboard request from both
     * places.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!Session.token(this).isEmpty() && name != null) load();
    }

    private void load() {
        // The spinner is hidden in both ok and error, so each request path pairs one loading(true)
        // with one loading(false).
        loading(true);
        Http.post(this, Api.dashboard(), Http.auth(this), new Http.Callback(){
            @Override public void ok(JSONObject j) {
                loading(false);
                // Any status other than 1 is a server-side failure. Only the error_code
                // session_invalid wipes the session and returns to login; other codes just show
                // the server message.
                if (j.optInt("status")!=1) {
                    if ("session_invalid".equals(j.optString("error_code"))) { Session.clear(DashboardActivity.this); goLogin(); return; }
                    Toast.makeText(DashboardActivity.this, j.optString("message","دریافت اطلاعات انجام نشد"), Toast.LENGTH_LONG).show(); return;
                }
                // optJSONObject returns null for absent keys. marketer, stats, level and wallet
                // are replaced with empty objects so the opt* calls below fall back to their
                // defaults, while nl and teamLead stay possibly null and are handled by their own
                // methods.
                marketer=j.optJSONObject("marketer"); JSONObject s=j.optJSONObject("stats"), lvl=j.optJSONObject("level"), w=j.optJSONObject("wallet"), nl=j.optJSONObject("next_level"), teamLead=j.optJSONObject("team_lead"); shareUrl=j.optString("share_url");
                if (marketer==null) marketer=new JSONObject(); if(s==null)s=new JSONObject(); if(lvl==null)lvl=new JSONObject(); if(w==null)w=new JSONObject();
                name.setText(marketer.optString("name","بازاریاب پرواز")); province.setText("استان فعالیت: "+marketer.optString("province","—")); code.setText(marketer.optString("referral_code","—"));
                setStatus(marketer.optString("status"));
                renderTeamLead(teamLead);
                double percent=lvl.optDouble("percent",0); int months=lvl.optInt("months",0); String levelTitle=lvl.optString("title","شروع");
                level.setText(levelTitle+"  •  "+formatPercent(percent)+"٪ پورسانت  •  "+months+" ماه درآمد");
                quickPercent.setText(formatPercent(percent)+"٪"); quickMonths.setText(months+" ماه");
                int introduced=s.optInt("introduced",0), paid=s.optInt("paid_customers",0); long sold=s.optLong("sales_amount",0);
                introducedValue.setText(String.valueOf(introduced)); paidValue.setText(String.valueOf(paid)); salesValue.setText(money(sold)+" تومان"); quickActive.setText(String.valueOf(paid));
                long available=w.optLong("available",0), waiting=w.optLong("waiting",0), earned=w.optLong("total_earned",0);
                availableValue.setText(money(available)+" تومان"); waitingValue.setText("در انتظار: "+money(waiting)+" تومان"); earnedValue.setText("کل درآمد: "+money(earned)+" تومان");
                // updateNextLevel returns how many active customers are still missing, and that
                // number becomes the third bar of the count chart.
                int remaining = updateNextLevel(paid, nl); updateCountChart(introduced, paid, remaining, nl); updateWalletChart(available, waiting, earned);
            }
            @Override public void error(String m) { loading(false); Toast.makeText(DashboardActivity.this,m,Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * An absent or empty next_level means the top level, shown as a full bar. Otherwise min is
     * clamped to at least 1 to avoid dividing by zero. For example, min 5 and paid 3 gives missing
     * 2 and progress round(60)=60, while paid 7 gives missing 0 and progress min(100,140)=100.
     */
    private int updateNextLevel(int paid, JSONObject nl) {
        if (nl==null || nl.length()==0) {
            next.setText("شما به بالاترین سطح فعلی رسیده‌اید.");
            levelProgress.setMax(100); levelProgress.setProgress(100);
            return 0;
        }
        int min=Math.max(1, nl.optInt("min_paid_customers",1)), missing=Math.max(0,min-paid);
        // The cast to double keeps the fraction before rounding, so paid 1 of min 3 gives 33
        // rather than 0.
        int progress=Math.min(100, (int)Math.round((double)paid*100/min));
        levelProgress.setMax(100); levelProgress.setProgress(progress);
        next.setText(missing==0 ? "شرایط سطح بعدی تکمیل شده است؛ بروزرسانی سطح در حال انجام است." : missing+" مشتری فعال دیگر تا سطح «"+nl.optString("title","بعدی")+"»");
        return missing;
    }

    /**
     * Conversion is paid over introduced as a percentage, for example 3 of 8 gives 37.5. With no
     * introductions it is 0 rather than a division by zero. The insight text picks one of three
     * cases: top level, requirement met, or still missing customers.
     */
    private void updateCountChart(int introduced, int paid, int remaining, JSONObject nl) {
        countChart.setData(new String[]{"معرفی","فعال","تا بعدی"}, new float[]{introduced,paid,remaining},
                new int[]{Color.parseColor("#1665D8"), Color.parseColor("#169B62"), Color.parseColor("#F7B731")}, "");
        double conversion = introduced>0 ? (double)paid*100/introduced : 0;
        if (nl==null || nl.length()==0) countInsight.setText("نرخ تبدیل شما "+formatPercent(conversion)+"٪ است و اکنون در بالاترین سطح فعال قرار دارید.");
        else if (remaining<=0) countInsight.setText("عملکرد شما عالی است؛ شرایط سطح بعدی تکمیل شده و بروزرسانی سطح در حال انجام است.");
        else countInsight.setText("نرخ تبدیل شما "+formatPercent(conversion)+"٪ است؛ فقط "+remaining+" مشتری فعال دیگر تا سطح «"+nl.optString("title","بعدی")+"» فاصله دارید.");
    }

    /**
     * The wallet insight gives available and waiting as shares of total earned, for example 150000
     * available of 600000 earned is 25. The two shares need not add up to 100. Nothing earned
     * shows an encouragement text instead.
     */
    private void updateWalletChart(long available, long waiting, long earned) {
        walletChart.setData(new String[]{"برداشت","انتظار","کل درآمد"}, new float[]{available,waiting,earned},
                new int[]{Color.parseColor("#169B62"), Color.parseColor("#F7B731"), Color.parseColor("#1665D8")}, "");
        if (earned<=0) walletInsight.setText("هنوز درآمدی ثبت نشده است. با جذب مشتری‌های فعال، این نمودار پر و جذاب‌تر می‌شود.");
        else {
            double withdrawable=(double)available*100/Math.max(1L,earned), pending=(double)waiting*100/Math.max(1L,earned);
            walletInsight.setText(formatPercent(withdrawable)+"٪ از کل درآمد شما قابل برداشت است و "+formatPercent(pending)+"٪ در انتظار تسویه یا قطعی‌شدن قرار دارد.");
        }
    }

    /**
     * Server status strings are matched case-insensitively into four labelled groups with badge
     * colours. Any other non-blank value is shown as received in grey, and a null or blank value
     * shows the "unknown" label.
     */
    private void setStatus(String s) {
        int color; String text;
        if("active".equalsIgnoreCase(s)||"approved".equalsIgnoreCase(s)) { color=Color.parseColor("#2E9D69"); text="فعال"; }
        else if("pending".equalsIgnoreCase(s)||"waiting".equalsIgnoreCase(s)) { color=Color.parseColor("#E6A723"); text="در انتظار تأیید"; }
        else if("suspended".equalsIgnoreCase(s)||"blocked".equalsIgnoreCase(s)) { color=Color.parseColor("#D64545"); text="تعلیق"; }
        else if("rejected".equalsIgnoreCase(s)) { color=Color.parseColor("#D64545"); text="رد شده"; }
        else { color=Color.parseColor("#607D8B"); text=(s==null||s.trim().isEmpty())?"نامشخص":s; }
        // A new rounded background is built on each call so the badge colour follows the latest
        // status. The 14dp radius goes through dp() to scale with screen density.
        GradientDrawable bg=new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(dp(14)); status.setBackground(bg); status.setText(text);
    }

    /**
     * shareUrl is empty until a dashboard reply has been handled, and also when that reply had no
     * share_url key. In that case a toast is shown instead of the chooser.
     */
    private void share(){ if(shareUrl.isEmpty()){ Toast.makeText(this,"لینک معرفی هنوز آماده نشده است",Toast.LENGTH_SHORT).show(); return; }
        Intent send=new Intent(Intent.ACTION_SEND); send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT,"پرواز؛ ابزار معرفی و رشد کسب‌وکارها\nاز لینک اختصاصی من نصب کنید:\n"+shareUrl);
        startActivity(Intent.createChooser(send,"اشتراک‌گذاری لینک معرفی")); }

    /**
     * TrainingActivity receives whatever shareUrl holds at that moment, which may still be empty
     * if the dashboard has not loaded.
     */
    private void openTraining() {
        Intent i=new Intent(this, TrainingActivity.class);
        i.putExtra("share_url", shareUrl);
        startActivity(i);
    }

    /**
     * One request and dialog serves all three lists, and type chooses the row format: "ref" for
     * referrals, "sale" for sales, and anything else for payouts. Non-object entries are skipped.
     * A referral counts as an active customer once first_paid_at is non-null, and an empty result
     * shows the "no items" message.
     */
    private void list(String url,String title,String type){
        loading(true); Http.post(this,url,Http.auth(this),new Http.Callback(){@Override public void ok(JSONObject j){loading(false); if(j.optInt("status")!=1){Toast.makeText(DashboardActivity.this,j.optString("message","عملیات انجام نشد"),Toast.LENGTH_LONG).show();return;} JSONArray a=j.optJSONArray("items"); StringBuilder sb=new StringBuilder(); if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o==null)continue; if("ref".equals(type))sb.append(o.optString("mobile","—")).append("  •  ").append(o.isNull("first_paid_at")?"ثبت‌نام":"مشتری فعال").append("\n").append(o.optString("referred_at","")).append("\n\n"); else if("sale".equals(type))sb.append(money(o.optLong("gross_amount"))).append(" تومان فروش  |  ").append(money(o.optLong("commission_amount"))).append(" تومان پورسانت\n").append(formatPercent(o.optDouble("commission_percent"))).append("٪  •  قابل برداشت: ").append(o.optString("available_at","—")).append("\n\n"); else sb.append(money(o.optLong("amount"))).append(" تومان  •  ").append(payoutStatus(o.optString("status"))).append("\n").append(o.optString("requested_at","")).append(o.optString("tracking_code").isEmpty()?"":"\nکد پیگیری: "+o.optString("tracking_code")).append("\n\n"); } new AlertDialog.Builder(DashboardActivity.this).setTitle(title).setMessage(sb.length()==0?"موردی وجود ندارد":sb.toString()).setPositiveButton("بستن",null).show();}@Override public void error(String m){loading(false);Toast.makeText(DashboardActivity.this,m,Toast.LENGTH_LONG).show();}});
    }

    /**
     * No team lead, shown by a null or empty object, shows the claim button. Once a team lead
     * exists, the button is hidden and the card shows name, province and code, omitting any empty
     * part.
     */
    private void renderTeamLead(JSONObject tl) {
        if (tl == null || tl.length() == 0) {
            teamLeadName.setText("هنوز سر‌تیم ثبت نشده است");
            teamLeadState.setText("برای اتصال به سر‌تیم استان، کد او را یک‌بار ثبت کنید.");
            teamLeadButton.setVisibility(View.VISIBLE);
            teamLeadButton.setText("ثبت کد سر‌تیم");
            return;
        }
        teamLeadName.setText(tl.optString("name", "سر‌تیم استان"));
        String province = tl.optString("province", ""), codeText = tl.optString("code", "");
        teamLeadState.setText((province.isEmpty() ? "" : "استان: "+province) + (codeText.isEmpty() ? "" : "  •  کد: "+codeText));
        teamLeadButton.setVisibility(View.GONE);
    }

    /**
     * The claim request does not toggle the loading spinner, unlike load() and list().
     */
    private void claimTeamLeadDialog() {
        EditText code = input("کد معرف سر‌تیم", "");
        code.setAllCaps(true);
        new AlertDialog.Builder(this)
        .setTitle("اتصال به سر‌تیم استان")
        .setMessage("این اتصال فقط یک‌بار انجام می‌شود و کد باید متعلق به سر‌تیم همان استان باشد.")
        .setView(code)
        .setNegativeButton("انصراف", null)
        .setPositiveButton("ثبت کد", (d,w)->{
            // The code is trimmed and upper-cased before sending, and empty input closes the
            // dialog without a request. The dashboard reloads only when status is 1, because a
            // failed claim leaves nothing to refresh.
            String value=code.getText().toString().trim().toUpperCase();
            if(value.isEmpty()) return;
            Map<String,String> p=Http.auth(this); p.put("team_lead_code", value);
            Http.post(this, Api.claimTeamLead(), p, new Http.Callback(){
                @Override public void ok(JSONObject j){
                    Toast.makeText(DashboardActivity.this, j.optString("message","کد ثبت شد"), Toast.LENGTH_LONG).show();
                    if(j.optInt("status")==1) load();
                }
                @Override public void error(String m){ Toast.makeText(DashboardActivity.this,m,Toast.LENGTH_LONG).show(); }
            });
        }).show();
    }

    /**
     * Before any successful load marketer is null and the button does nothing. After that, the
     * fields are prefilled from the last dashboard reply.
     */
    private void bankDialog(){
        if(marketer==null)return;
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); int pad=dp(14); box.setPadding(pad,pad,pad,pad);
        EditText bankName=input("نام بانک",marketer.optString("bank_name")); EditText account=input("شماره حساب",marketer.optString("account_number"));
        EditText card=input("شماره کارت",marketer.optString("card_number")); EditText iban=input("شماره شبا IR...",marketer.optString("iban")); EditText owner=input("نام صاحب حساب",marketer.optString("account_owner"));
        box.addView(bankName); box.addView(account); box.addView(card); box.addView(iban); box.addView(owner);
        // Every field is trimmed and sent together, even if unchanged. Any ok reply reloads the
        // dashboard, whatever its status, while transport errors only show a toast.
        new AlertDialog.Builder(this).setTitle("اطلاعات حساب بانکی").setMessage("برای امنیت تسویه، اطلاعات حساب را دقیقاً به نام صاحب حساب ثبت کنید.").setView(box).setNegativeButton("انصراف",null).setPositiveButton("ذخیره",(d,w)->{Map<String,String> p=Http.auth(this);p.put("bank_name",bankName.getText().toString().trim());p.put("account_number",account.getText().toString().trim());p.put("card_number",card.getText().toString().trim());p.put("iban",iban.getText().toString().trim());p.put("account_owner",owner.getText().toString().trim());Http.post(this,Api.bank(),p,new Http.Callback(){@Override public void ok(JSONObject j){Toast.makeText(DashboardActivity.this,j.optString("message","اطلاعات ذخیره شد"),Toast.LENGTH_LONG).show();load();}@Override public void error(String m){Toast.makeText(DashboardActivity.this,m,Toast.LENGTH_LONG).show();}});}).show();
    }

    /**
     * Shared builder for the dialog fields. Right-to-left text direction matches the Persian
     * hints, and the value becomes the initial text.
     */
    private EditText input(String hint,String value){EditText e=new EditText(this);e.setHint(hint);e.setText(value);e.setTextDirection(View.TEXT_DIRECTION_RTL);return e;}

    /**
     * The number input type limits the keyboard to digits, but an empty field is still sent as an
     * empty amount, leaving the check to the server. Any ok reply triggers a reload so the wallet
     * figures update.
     */
    private void payoutDialog(){EditText amount=input("مبلغ برداشت (تومان)","");amount.setInputType(InputType.TYPE_CLASS_NUMBER);new AlertDialog.Builder(this).setTitle("درخواست برداشت وجه").setMessage("فقط از موجودی قابل برداشت می‌توانید درخواست تسویه ثبت کنید.").setView(amount).setNegativeButton("انصراف",null).setPositiveButton("ثبت درخواست",(d,w)->{Map<String,String> p=Http.auth(this);p.put("amount",amount.getText().toString().trim());Http.post(this,Api.payout(),p,new Http.Callback(){@Override public void ok(JSONObject j){Toast.makeText(DashboardActivity.this,j.optString("message","درخواست ثبت شد"),Toast.LENGTH_LONG).show();load();}@Override public void error(String m){Toast.makeText(DashboardActivity.this,m,Toast.LENGTH_LONG).show();}});}).show();}

    /**
     * The local session is cleared and login opened on both success and error, so logging out
     * never depends on the server being reachable.
     */
    private void logout(){Http.post(this,Api.logout(),Http.auth(this),new Http.Callback(){@Override public void ok(JSONObject j){Session.clear(DashboardActivity.this);goLogin();}@Override public void error(String m){Session.clear(DashboardActivity.this);goLogin();}});}
    /**
     * Known payout states map to Persian labels case-insensitively. Unknown values pass through
     * unchanged, and null or empty shows a dash.
     */
    private String payoutStatus(String s){ if("paid".equalsIgnoreCase(s))return "پرداخت‌شده"; if("rejected".equalsIgnoreCase(s))return "رد شده"; if("approved".equalsIgnoreCase(s))return "تأییدشده"; if("pending".equalsIgnoreCase(s))return "در انتظار بررسی"; return s==null||s.isEmpty()?"—":s; }
    /**
     * Whole numbers drop the decimal and others keep one place, for example 25.0 becomes "25",
     * 37.5 becomes "37.5" and 12.345 becomes "12.3". Locale.US keeps the decimal separator a dot.
     */
    private String formatPercent(double v){return v==Math.rint(v)?String.valueOf((long)v):String.format(Locale.US,"%.1f",v);}
    /**
     * CLEAR_TASK with NEW_TASK empties the back stack, so Back from login cannot return to the
     * dashboard.
     */
    private void goLogin(){startActivity(new Intent(this,LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));finish();}
    /**
     * progress is null when onCreate left early, so the null check guards callers that run before
     * setContentView.
     */
    private void loading(boolean v){if(progress!=null)progress.setVisibility(v?View.VISIBLE:View.GONE);}
    /**
     * money groups thousands with commas, for example 1500000 becomes "1,500,000". dp multiplies
     * by screen density and truncates, so 14 at density 2.5 gives 35.
     */
    private String money(long n){return String.format(Locale.US,"%,d",n);} private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
}
