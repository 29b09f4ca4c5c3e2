/*
 * Signs in with a phone number and password, and through the login-problem link switches to a mode
 * where the same button sends an SMS code and opens the verification screen with a new password.
 * The phone field formats itself as it is edited into groups of 3, 4 and 4 digits separated by
 * spaces. On submit, those spaces are removed before the number is sent. Both login and code
 * requests return through onRequestResult, and result code 1 from a child screen or a successful
 * login finishes this screen with result 1.
 */
package com.prirorel.tech2real.loginAndRegister;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.ui.activity.base.BaseGlideBackActivity;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.ui.view.dialog.CustomDialog;
import com.prirorel.tech2real.util.NetUtil;
import com.prirorel.tech2real.util.StrUtil;

import prirorel.tech2real.R;

import org.json.JSONObject;

public class DefaultLoginActivity extends BaseGlideBackActivity {

    View regsButton;
    EditText phoneEdit;
    EditText passwordEdit;
    TextView titleView;
    TextView loginButton;
    TextView regionCodeView;
    ImageView clearPhoneButton;
    ImageView clearPasswordButton;
    /**
     * True for plain login; the problem link sets it to false, after which the main button sends
     * an auth code instead of logging in.
     */
    boolean phoneLoginMode=true;
    TextView problemLink;
    TextView passwordLabel;
    LinearLayout passwordFrame;
    String password;
    String phone;
    public static final int REQUEST_LOGIN_CODE=1110;
    private CustomDialog waitDialog;
    private static final char SPACE_CHAR=' ';
    /**
     * Digit counts after which a space goes, so separators sit at index 3 and at index
     * SECOND_GROUP_END+1 = 8, giving "138 1234 5678" with 13 characters in all.
     */
    private static final int FIRST_GROUP_END=3;
    private static final int SECOND_GROUP_END=7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_default);
        initViews();
    }
    @Override
    protected void onActivityResult(int reqCode,int resCode,Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // A child screen that finished with result 1, such as a completed registration or SMS
        // login, closes this screen too and passes the same result up.
        if (resCode == 1) {
            setResult(1);
            finish();
        }
    }

    protected void initViews() {

        findViewById(R.id.left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        problemLink = (TextView) findViewById(R.id.login_problem);
        problemLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the reset flow: the register and problem links are hidden, both
                // fields are cleared, and the password field becomes the new password.
                phoneLoginMode=false;
                problemLink.setVisibility(View.GONE);
                regsButton.setVisibility(View.GONE);
                loginButton.setText("下一步");
                phoneEdit.setText("");
                passwordEdit.setText("");
                passwordLabel.setText("新密码");
            }
        });
        titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText("使用手机号登录");
        passwordLabel=(TextView) findViewById(R.id.password_label);
        regionCodeView = (TextView) findViewById(R.id.login_regionCode);
        phoneEdit = (EditText) findViewById(R.id.login_phone);
        clearPhoneButton = (ImageView) findViewById(R.id.login_clear_phone_button);
        clearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneEdit.setText("");
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit of the editable below fires this watcher again, so one fix per call is
                // made and the nested calls handle the rest; for example typing "1234" inserts a
                // space at 3, and the nested call then sees "123 4" as well formed.
                Editable editable=phoneEdit.getEditableText();
                // a deleted separator space is left alone; otherwise the text is reformatted as "xxx xxxx xxxx"
                if((before==1)&&
                        (start==FIRST_GROUP_END||start==SECOND_GROUP_END+1));
                else
                {
                    switch (getInputStage(editable.toString())){
                        case 1:
                            // Stage 1 removes a space sitting outside the two separator positions,
                            // such as one typed by the user.
                            int strayIndex=findStraySpace(editable.toString());
                            editable.delete(strayIndex,strayIndex+1);
                            break;
                        case 2:
                            editable.insert(FIRST_GROUP_END,String.valueOf(SPACE_CHAR));
                            break;
                        case 3:
                            editable.insert(SECOND_GROUP_END+1,String.valueOf(SPACE_CHAR));
                            break;
                        case 4:
                            // Stage 4 drops the last character once the text is longer than 13,
                            // which caps the number at 11 digits.
                            editable.delete(editable.length()-1,editable.length());
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field has text.
                if(s.length()!=0)
                {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                }else{
                    clearPhoneButton.setVisibility(View.GONE);
                }
            }

        });
        passwordEdit = (EditText) findViewById(R.id.login_password);
        passwordFrame = (LinearLayout) findViewById(R.id.login_password_frame);
        clearPasswordButton = (ImageView) findViewById(R.id.login_clear_password_button);
        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.setText("");
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length()!=0)
                {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                }else{
                    clearPasswordButton.setVisibility(View.GONE);
                }
            }

        });
        loginButton = (TextView) findViewById(R.id.login_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password=passwordEdit.getText().toString();
                phone=phoneEdit.getText().toString();

                // Checks run in order, password first, and a formatted number shorter than 13
                // characters counts as incomplete.
                if(password.isEmpty())
                    StrUtil.showToast(DefaultLoginActivity.this,"密码不能为空");
                else if(phone.isEmpty())
                    StrUtil.showToast(DefaultLoginActivity.this,"手机号不能为空");
                else if(phone.length()<13)
                    StrUtil.showToast(DefaultLoginActivity.this,"请输入正确的手机号");
                else {
                    // With the formatting kept, the text holds two separator spaces, so for
                    // example "138 1234 5678" joins to "13812345678".
                    String[] phoneNums=phone.split(" ");
                    phone=phoneNums[0]+phoneNums[1]+phoneNums[2];
                    if(phoneLoginMode)
                        login(phone, password);
                    else
                       sendAuthCode(phone);
                }
            }
        });
        regsButton = findViewById(R.id.login_regs_button);
        regsButton.setVisibility(View.VISIBLE);

        regsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(DefaultLoginActivity.this,PhoneRegisterActivity.class);
                startActivityForResult(intent, 346);
            }
        });
        // The saved phone goes through the text watcher too, so it is shown already grouped.
        phoneEdit.setText(UserMangerHelper.getSavedPhone());
    }

    /**
     * No request is sent and no dialog is shown when the network is unavailable; the wait dialog
     * is created once and then reused.
     */
    void login(String account,String password){
        if(!NetUtil.isNetworkAvailable(this)){
            StrUtil.showToast(this,"网络连接不可用");
            return ;
      }
        RequestHelper.Pdtask t= new RequestHelper.Pdtask(this, this, Constants.apiUrl,
                null, 5, null, 0L, true);
        t.addParam("method", "loginByPhone");
        t.addParam("phone", account);
        t.addParam("password", password);
        t.addParam("product_guid", Constants.productGuid);
        SOApplication.getInstance().addTask(t);
        if (waitDialog == null) {
            waitDialog = CustomDialog.showWaitDialog(this, "正在登录", false);
        }
        waitDialog.show();

    }
    @Override
    public void onRequestResult(RequestHelper.Pdtask t) {
        // Login counts as successful only when results.success is 1 and the returned user has a
        // "mobile" field; otherwise the server's "message" is shown when present, or a default
        // failure text.
        boolean success=false;
        String errMsg="";
        if(t.getParam("method").equals("loginByPhone"))
        {
            JSONObject user=null;
            if (t.response != null) {
                JSONObject results = t.response.optJSONObject("results");
                if (results != null) {
                    user = results.optJSONObject("user");
                    if(results.optInt("success")==1){
                        errMsg="登录失败";
                        success=true;
                    }else if(results.has("message")){
                        errMsg=results.optString("message");
                    }else
                        errMsg="登录失败";
                } else
                    errMsg="登录失败";
            } else
                errMsg="登录失败";
            if (success && user != null&&user.has("mobile")) {
                // The user is saved before the broadcast so that receivers of the login action can
                // read it.
                UserMangerHelper.saveUser(user);
                StrUtil.showToast(this, "登录成功");
                this.setResult(1);

                // send broadcast.
                Intent intent = new Intent();
                intent.setAction("INTENT_ACTION_USER_LOGIN");
                this.sendBroadcast(intent);

                finish();
            } else
                StrUtil.showToast(this, errMsg);
        }else if(t.getParam("method").equals("sendLoginAuthCode")){
                // A reply is treated as sent only when results.success is 1; a missing reply,
                // results object or message falls back to a not-registered text.
                if (t.response != null) {
                    JSONObject results = t.response.optJSONObject("results");
                    if (results != null) {
                        if(results.optInt("success")==1)
                            success=true;
                        else if(results.has("message")){
                            errMsg=results.optString("message");
                        }else
                            errMsg="手机号尚未注册";
                    } else
                        errMsg="手机号尚未注册";
                } else
                    errMsg="手机号尚未注册";
            if(success){
                Intent intent=new Intent();
                // The phone is passed as shown in the field, spaces included, together with the
                // new password entered here.
                intent.putExtra("phone",phoneEdit.getText().toString());
                intent.putExtra("password", password);
                intent.setClass(this,LoginProblemSmsIdentifyActivity.class);
              startActivityForResult(intent, 347);

                StrUtil.showToast(this,"验证码已发送");
            }
            else
                StrUtil.showToast(this,errMsg);
        }
        // The wait dialog is closed for both methods whether the request succeeded or not.
        waitDialog.dismiss();
    }

    @Override
    public void onRequestFailed(RequestHelper.Pdtask t) {

    }
    /**
     * Returns which formatting fix the phone text needs, checked in order: 1 for a stray space, 2
     * for a missing first separator, 3 for a missing second separator, 4 for more than 13
     * characters, 0 when none applies and -1 for null; for example "12345" gives 2.
     */
    final int getInputStage(String s){
        if(s!=null){
            if(findStraySpace(s)!=-1)
                return 1;
            else if(s.length()>FIRST_GROUP_END&&s.charAt(FIRST_GROUP_END)!=SPACE_CHAR)
                return 2;
            else if(s.length()>SECOND_GROUP_END+1&&s.charAt(SECOND_GROUP_END+1)!=SPACE_CHAR)
                return 3;
            else if(s.length()>SECOND_GROUP_END+6)
                return 4;
            else
                return 0;
        }else
            return -1;
    }
    /**
     * Scans for a space at any index other than the two separator positions 3 and 8 and returns
     * the first one, or -1; for example "12 3" gives 2, and "123 4567 890" gives -1.
     */
    final int findStraySpace(String s){
        int i=0;
        if(s!=null){
            while (i<s.length()){
                if(i!=FIRST_GROUP_END&&i!=SECOND_GROUP_END+1){
                    if(s.charAt(i)==SPACE_CHAR)
                        return i;
                    else
                        i++;
                }else
                    i++;
            }
            if(i==s.length())
                return -1;
        }else
        return -1;
        return -1;
    }
     void sendAuthCode(String account){
         // The new password must be 6 to 16 letters or digits before a code is requested; it is
         // not sent with the code request but passed on to the verification screen.
         if(password.length()<6||password.length()>16)
             StrUtil.showToast(this,"密码要在6-16位");
         else if(!password.matches("^[0-9A-Za-z]+$"))
             StrUtil.showToast(this,"密码应为数字或字母");
         else{
             RequestHelper.Pdtask t= new RequestHelper.Pdtask(this, this, Constants.apiUrl,
                     null, 5, null, 0L, true);
             t.addParam("method", "sendLoginAuthCode");
             t.addParam("phone", account);
             t.addParam("product_guid", Constants.productGuid);
             SOApplication.getInstance().addTask(t);
             if (waitDialog == null) {
                 waitDialog = CustomDialog.showWaitDialog(this, "正在验证", false);
             }
             waitDialog.show();

         }

    }

}
