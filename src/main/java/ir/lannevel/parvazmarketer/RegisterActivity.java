/*
 * Runs a three-step marketer sign-up: send a one-time code to a mobile number, check the six-digit
 * code, then submit the profile and password. The fields verifiedMobile and verificationToken
 * carry state between the steps. Sending a code records the number and clears any earlier token,
 * checking the code stores the token the server returns, and create refuses to run until that
 * token is non-empty. Each request disables all three buttons through loading until its callback
 * answers. A successful registration saves the returned token through Session and opens the
 * dashboard.
 */
package ir.lannevel.parvazmarketer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Spinner entries; the selected string itself is posted as the province value, so the server
     * receives exactly one of these strings.
     */
    private static final String[] PROVINCES = {"آذربایجان شرقی","آذربایجان غربی","اردبیل","اصفهان","البرز","ایلام","بوشهر","تهران","چهارمحال و بختیاری","خراسان جنوبی","خراسان رضوی","خراسان شمالی","خوزستان","زنجان","سمنان","سیستان و بلوچستان","فارس","قزوین","قم","کردستان","کرمان","کرمانشاه","کهگیلویه و بویراحمد","گلستان","گیلان","لرستان","مازندران","مرکزی","هرمزگان","همدان","یزد"};

    EditText first,last,mobile,password,otp,teamLeadCode; Spinner province; Button send,verify,create; ProgressBar progress;

    /**
     * verifiedMobile is the number the code was sent to, not whatever the mobile field holds now,
     * and create posts this one even if the field is edited later; an empty string means that step
     * has not succeeded yet.
     */
    String verifiedMobile="", verificationToken="";

    /**
     * The light mode is set before super.onCreate and setContentView, so the layout is inflated
     * under it.
     */
    @Override protected void onCreate(Bundle b){ AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); super.onCreate(b); setContentView(R.layout.activity_register);
        first=findViewById(R.id.first); last=findViewById(R.id.last); mobile=findViewById(R.id.mobile); password=findViewById(R.id.password); otp=findViewById(R.id.otp); teamLeadCode=findViewById(R.id.teamLeadCode); province=findViewById(R.id.province); send=findViewById(R.id.sendOtp); verify=findViewById(R.id.verifyOtp); create=findViewById(R.id.create); progress=findViewById(R.id.progress);
        province.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, PROVINCES));
        send.setOnClickListener(v->sendOtp()); verify.setOnClickListener(v->verifyOtp()); create.setOnClickListener(v->create());
    }

    /**
     * Only the length is checked: "0912" is rejected with a field error, and any trimmed value of
     * 11 or more characters is sent as is. On status 1 the token is reset, so sending again, even
     * for a new number, forces a fresh verification.
     */
    void sendOtp(){ String m=mobile.getText().toString().trim(); if(m.length()<11){mobile.setError("شماره معتبر وارد کنید");return;} loading(true); Map<String,String>p=new HashMap<>();p.put("mobile",m);p.put("purpose","marketer_register"); Http.post(this,Api.otp(),p,new Http.Callback(){public void ok(JSONObject r){loading(false); if(r.optInt("status")==1){verifiedMobile=m;verificationToken="";Toast.makeText(RegisterActivity.this,"کد ارسال شد",Toast.LENGTH_SHORT).show();}else toast(r);} public void error(String e){loading(false);Toast.makeText(RegisterActivity.this,e,Toast.LENGTH_LONG).show();}}); }
    /**
     * Returns without any message when no code has been sent yet or the code is not exactly 6
     * characters. A reply without verification_token yields an empty string through optString,
     * which keeps create blocked.
     */
    void verifyOtp(){ String code=otp.getText().toString().trim(); if(verifiedMobile.isEmpty()||code.length()!=6)return; loading(true); Map<String,String>p=new HashMap<>();p.put("mobile",verifiedMobile);p.put("purpose","marketer_register");p.put("code",code); Http.post(this,Api.verify(),p,new Http.Callback(){public void ok(JSONObject r){loading(false); if(r.optInt("status")==1){verificationToken=r.optString("verification_token");Toast.makeText(RegisterActivity.this,"شماره تأیید شد",Toast.LENGTH_SHORT).show();}else toast(r);} public void error(String e){loading(false);Toast.makeText(RegisterActivity.this,e,Toast.LENGTH_LONG).show();}}); }

    /**
     * After the token check, it silently returns on an empty first or last name or a password
     * under 6 characters. The password is sent untrimmed, and the lead code is trimmed,
     * upper-cased and only added when non-empty. finish drops this screen so back does not return
     * to it.
     */
    void create(){ if(verificationToken.isEmpty()){Toast.makeText(this,"ابتدا موبایل را تأیید کنید",Toast.LENGTH_LONG).show();return;} String f=first.getText().toString().trim(),l=last.getText().toString().trim(),pw=password.getText().toString(),lead=teamLeadCode.getText().toString().trim().toUpperCase(); if(f.isEmpty()||l.isEmpty()||pw.length()<6)return; loading(true); Map<String,String>p=new HashMap<>(); p.put("mobile",verifiedMobile); p.put("password",pw); p.put("verification_token",verificationToken); p.put("first_name",f); p.put("last_name",l); p.put("province",String.valueOf(province.getSelectedItem())); if(!lead.isEmpty()) p.put("team_lead_code",lead); Http.post(this,Api.register(),p,new Http.Callback(){public void ok(JSONObject r){loading(false); if(r.optInt("status")==1){Session.save(RegisterActivity.this,r.optString("token"));Toast.makeText(RegisterActivity.this,r.optString("message"),Toast.LENGTH_LONG).show();startActivity(new Intent(RegisterActivity.this,DashboardActivity.class));finish();}else toast(r);} public void error(String e){loading(false);Toast.makeText(RegisterActivity.this,e,Toast.LENGTH_LONG).show();}}); }

    /**
     * Disabling every button while a request runs stops overlapping requests from racing on the
     * shared state; toast falls back to a default message when the reply has none.
     */
    void loading(boolean v){progress.setVisibility(v?View.VISIBLE:View.GONE);send.setEnabled(!v);verify.setEnabled(!v);create.setEnabled(!v);} void toast(JSONObject r){Toast.makeText(this,r.optString("message","عملیات انجام نشد"),Toast.LENGTH_LONG).show();}
}
