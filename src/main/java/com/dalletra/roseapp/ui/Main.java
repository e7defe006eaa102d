/*
 * Splash screen that chooses the first real screen. onCreate loads saved account/password pairs
 * and the single stored login name. It also loads the device UUID, creating and saving one unless
 * exactly one is stored. If a network is active, a background thread waits two seconds and asks
 * isNeedUpdate whether the server version is newer. A true result reaches the main-thread handler,
 * which shows the update dialog. Otherwise loadMainUI runs: it auto-logs in through JudgePassword
 * when the user's preferences mark a prior login, or else opens the login screen. Without a
 * network the activity closes after two seconds.
 */
package com.dalletra.roseapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalletra.roseapp.db.IDbOperateManager;
import com.dalletra.roseapp.db.helper.CustomDatabaseHelper;
import com.dalletra.roseapp.db.impl.EquipmentDataManager;
import com.dalletra.roseapp.db.impl.LoginUserTokenManager;
import com.dalletra.roseapp.dto.EquipmentDto;
import com.dalletra.roseapp.dto.LoginUserToken;
import com.dalletra.roseapp.server.RemoteServerTools;
import com.dalletra.roseapp.util.CommonTools;
import com.dalletra.roseapp.util.ImageLoadUtil;
import com.dalletra.roseapp.util.ImagedbUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {
    private static final String TAG = "Main";
    private RelativeLayout ll_splash_main;// 获取主布局，动画需要使用
    private TextView tv_splash_version;// 获取版本号组件
    /**
     * Written on the update-check thread and carried to the handler inside the message.
     */
    private boolean needUpdate;// 提供一个标示用来确定是否需要升级
    private int currentVersionCode;
    private ImageLoadUtil app;
    private String username = "";
    private String password = "";
    private String loginSuccess = "";
    private String equipmentUUID = "";
    private String httpver;
    //获得服务器的版本号
    private String httpversiontext;
    //获是否强制更新的标识符
    private String forceupdate;
    //当前程序的版本号
    private String versiontext;
    /**
     * Maps each account name to its saved password; filled once in onCreate by get().
     */
    public HashMap<String, String> list;

    /**
     * Server update info, replaced on each isNeedUpdate call.
     */
    private UpdataInfo info;
    // 在主线程当中被实例化，所以整个handler处于主线程
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 处理消息
            if ((Boolean) msg.obj) {
                // 弹出对话框
                Log.i(TAG, "弹出来升级对话框");
                showUpdateDialog();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 窗口特性的设置必须在setContentView之前,
        // 否则运行时出现异常:This feature must be requested before the content view is set
        setContentView(R.layout.splash);

        // Loaded before the user lookup because the password is taken from this map by the login
        // name found below.
        list = get();

        // 查询本地用户信息
        CustomDatabaseHelper dbHelper = new CustomDatabaseHelper(this);
        IDbOperateManager<LoginUserToken> loginUserTokenManager = LoginUserTokenManager.getInstance();
        loginUserTokenManager.setDb(dbHelper.getWritableDatabase());
        List<LoginUserToken> ret = loginUserTokenManager.findSomeone();
        // Only exactly one stored user yields a name; otherwise username keeps its initial value.
        if (ret != null && !ret.isEmpty() && ret.size() == 1) {
            username = ret.get(0).getLoginName();
        }
        // HashMap.get gives null when no entry matches username, so password may be null here.
        password = list.get(username);

        //查询本地数据库中的设备UUID
        CustomDatabaseHelper dbHelper1 = new CustomDatabaseHelper(this);
        IDbOperateManager<EquipmentDto> equipmentDataManager = EquipmentDataManager.getInstance();
        equipmentDataManager.setDb(dbHelper1.getReadableDatabase());
        List<EquipmentDto> ret1 = equipmentDataManager.findSomeone();
        // A single stored row is reused. Zero or several rows lead to a fresh random UUID, which
        // is then saved for later launches.
        if (ret1 != null && !ret1.isEmpty() && ret1.size() == 1) {
            equipmentUUID = ret1.get(0).getUuid();
        } else {
            //生成一个设备标识符存数据库供登陆时登陆信道使用
            equipmentUUID = UUID.randomUUID().toString();
            //将产生的UUID存入数据库
            EquipmentDto dto = EquipmentDto.getInstance();
            dto.setUuid(equipmentUUID);
            // The model is set and a writable handle replaces the readable one set above before
            // updateStatus is called.
            equipmentDataManager.setModel(dto);
            equipmentDataManager.setDb(dbHelper1.getWritableDatabase());
            equipmentDataManager.updateStatus();
        }

        // 获取全局变量
        app = (ImageLoadUtil) this.getApplication();
        // 初始化主布局
        ll_splash_main = (RelativeLayout) this
                .findViewById(R.id.ll_splash_main);
        // 初始化组件
        tv_splash_version = (TextView) this.findViewById(R.id.tv_splash_version);
        // 获得当前的版本号
        versiontext = getVersion();

        ConnectivityManager connectManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. The app then shows a toast
        // and closes itself two seconds later.
        if (info == null) {
            // 提示用户没有网络，退出程序
            Toast.makeText(this, getResources().getString(R.string.noNetState), Toast.LENGTH_SHORT).show();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(2000);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            // 判断程序是否需要升级
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // Two seconds matches the length of the fade-in animation set below.
                        sleep(2000);
                        // 开始检测是否需要升级
                        needUpdate = isNeedUpdate(versiontext);

                        Message msg = new Message();

                        // 传递对象发送消息
                        msg.obj = needUpdate;

                        handler.sendMessage(msg);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }.start();
        }
        // 显示版本号
        tv_splash_version.setText("V " + versiontext);
        //设置动画效果
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        // Fades the splash layout from fully transparent to opaque over two seconds.
        aa.setDuration(2000);
        ll_splash_main.startAnimation(aa);
        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info1 = manager.getPackageInfo(this.getPackageName(), 0);
            String appVersion = info1.versionName;
            // Records the numeric version code; the version comparison uses the name from
            // getVersion instead.
            currentVersionCode = info1.versionCode;

            System.out.println(currentVersionCode + " " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示升级对话框
     */
    private void showUpdateDialog() {
        // Called only from the handler, so the dialog is built on the main thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setTitle("检测到新版本");
        builder.setMessage("是否下载更新?");
        // Passes the server version and force flag to the download screen, sets the download flag
        // on the application object, then closes the splash.
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 启动下载界面
                Intent it = new Intent(Main.this, NotificationUpdateActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("httpver", httpversiontext);
                bundle.putString("forceupdate", forceupdate);
                it.putExtras(bundle);
                startActivity(it);
                // 传递信息
                app.setDownload(true);
                Main.this.finish();

            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // With forceupdate "1", declining closes the app; any other value continues as
                    // if no update were needed.
                    if ("1".equals(forceupdate)) {
                        Main.this.finish();
                    } else {
                        // 执行升级之后的操作
                        loadMainUI();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 弹出对话框
        builder.show();
    }

    /**
     * 对用户名密码进行验证
     *
     * @param username 用户名
     * @param password 密码
     * @param equipUUID 设备标识符
     */
    private void JudgePassword(final String username, final String password, final String equipUUID) {
        // Network work runs off the main thread. Toasts go through handler to show on the main
        // thread, while startActivity and finish are called from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("loginName", username);
                requestParams.put("password", password);
                requestParams.put("deviceToken", equipUUID);
                // platform is always sent as "1", with the device UUID passed as deviceToken.
                requestParams.put("platform", "1");
                //调用远程服务
                String remoteIcon = RemoteServerTools.remoteServerVisited(Main.this, getResources().getString(R.string.remoteAddress) + getResources().getString(R.string.loginResourceAddress), requestParams);
                if (CommonTools.isNotEmpty(remoteIcon)) {
                    try {
                        JSONObject jsonObject = new JSONObject(remoteIcon);
                        // A reply from which error_desc can be read counts as a failed login: its
                        // text is shown and the login screen opens.
                        final String error_desc = jsonObject.getString("error_desc");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Main.this, error_desc, Toast.LENGTH_SHORT).show();
                            }
                        });
                        Intent intent = new Intent(Main.this, UserLoginActivity.class);
                        startActivity(intent);
                        Main.this.finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Intent intent;
                        intent = new Intent(Main.this, TeacherLoginNewMainActivity.class);
                        intent.putExtra("flag", "change");
                        startActivity(intent);
                        Main.this.finish();
                    }
                } else {
                    // An empty reply shows the generic login error and opens the login screen. The
                    // splash is not finished here, because loadMainUI finishes it right after
                    // starting this thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Main.this, getResources().getString(R.string.loginErrorMsg), Toast.LENGTH_SHORT).show();
                        }
                    });
                    Intent intent = new Intent(Main.this, UserLoginActivity.class);
                    startActivity(intent);
                }
            }
        }).start();
    }

    /**
     * 读取本地保存的账号和密码，用于自动登录逻辑执行
     *
     * @return 账号到密码的映射
     */
    private HashMap<String, String> get() {
        // Each row maps an account to its password; a repeated account keeps the last password
        // read. An empty table yields an empty map.
        HashMap<String, String> list = new HashMap<String, String>();
        ImagedbUtil db = new ImagedbUtil(this);
        db.open();
        Cursor c = db.getCursor(db.getACCOUNTS(), db.getPASSWORD());
        int accountsindex = c.getColumnIndexOrThrow(db.getACCOUNTS());
        int passindex = c.getColumnIndexOrThrow(db.getPASSWORD());
        if (c.getCount() > 0) {
            do {
                String accountsvalue = c.getString(accountsindex);
                String passwordvalue = c.getString(passindex);
                list.put(accountsvalue, passwordvalue);
            } while (c.moveToNext());
        }
        // The cursor and the database are both closed before the map is returned.
        safeReleaseCursor(c);
        safeReleaseDatabase(db);
        return list;
    }

    private void safeReleaseCursor(Cursor cursor) {
        cursor.close();
    }


    private void safeReleaseDatabase(ImagedbUtil db) {
        db.close();
    }

    /**
     * Compares dotted versions part by part as integers and treats missing parts as 0. For
     * example, "1.2" against "1.10" gives -1 because 2 < 10, and "1.0" against "1" gives 0. If a
     * part reached before any difference is not an integer, it falls back to String.compareTo on
     * the whole strings.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
                int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
                if (x != y) {
                    return x < y ? -1 : 1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * 判断是否需要升级
     *
     * @return 返回true需要升级
     */
    @SuppressLint("ShowToast")
    private boolean isNeedUpdate(String versiontext) {
        boolean needUpdate = false;
        // 服务器版本号
        String version;
        // 获取升级路径
        UpdataInfoService service = new UpdataInfoService(this);

        try {

            // Any failure from here on, such as unreadable update info, lands in the catch block,
            // which still goes on to loadMainUI.
            info = service.getUpdataInfo(R.string.auto_update);
            version = info.getVersion();
            // 判断当前程序的版本是否与服务器设置的版本一致

            forceupdate = info.getForceupdate();
            httpversiontext = version;
            // Stores the APK address on the application object, where code outside this activity
            // can reach it.
            if (app != null) {
                app.downloadApkUrl = info.getApkurl();
            }
            Log.e("Main.app.downloadApkUrl", app.downloadApkUrl);
            int result = compareVersion(versiontext, version);
            // A result of 0 or more means the installed version is equal or newer. For example,
            // "2.1" against "2.0" gives 1, so no update is offered.
            if (result >= 0) {
                Log.i(TAG, "版本相同,无需升级, 进入主界面");
                loadMainUI();
            } else {
                Log.i(TAG, "版本不同,需要升级");
                needUpdate = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // 在后台线程中调用，提示需交给主线程显示
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Main.this, "获取更新信息异常", Toast.LENGTH_SHORT).show();
                }
            });
            Log.i(TAG, "获取更新信息异常, 进入主界面");
            loadMainUI();
        }
        return needUpdate;
    }

    /**
     * 进行主页面的加载
     */
    private void loadMainUI() {
        Intent intent;
        // The preferences file is named per user: the login name followed by "loginSuccess". Only
        // the stored value "1" triggers auto-login, and a missing value reads as "".
        loginSuccess = getSharedPreferences(username + "loginSuccess", Context.MODE_PRIVATE).
                getString("loginSuccess", "");
        if ("1".equals(loginSuccess)) {
            JudgePassword(username, password, equipmentUUID);
        } else {
            intent = new Intent(Main.this, UserLoginActivity.class);
            startActivity(intent);
        }
        // The splash is finished on both branches, right after the auto-login thread starts or the
        // login screen opens.
        Main.this.finish();
    }

    private String getVersion() {
        String versionName;
        try {

            PackageManager manager = this.getPackageManager();

            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

            versionName = info.versionName;

        } catch (Exception e) {
            e.printStackTrace();

            // Used when package info cannot be read. compareVersion cannot parse this text, so it
            // falls back to string comparison.
            versionName = "版本号未知";

        }

        return versionName;

    }

}
