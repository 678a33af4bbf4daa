/*
 * Drives MyFun along the host's own path, extension.xml → MyExtension → MyContext, with a fresh
 * Robolectric activity per test. Every call passes the action name first, then string arguments.
 * Some actions answer through their return value and others through status events, so tests read
 * context.events, often its last entries. Build.VERSION.SDK_INT is patched by reflection and
 * restored in finally, so later tests see the original level.
 */
package ff.tidus.myane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyFunTest {
    //keytool 生成的自签名证书
    private static final String CERT = "MIIBOzCB4qADAgECAgkAyhQNu1ynyRswCgYIKoZIzj0EAwIwETEPMA0GA1UEAxMGcmVzaWduMCAXDTI2MTIxNjA0MjIzOFoYDzIxMjYxMTIyMDQyMjM4WjARMQ8wDQYDVQQDEwZyZXNpZ24wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQPmllO1IUuOXUuetsq63CCqjqRbHcaRgyPKKf/d69uUbYaHo57OAANcMyFigoMfta/7s4lZo8Xgh2aHFieNi22oyEwHzAdBgNVHQ4EFgQU+0ufwIqMpcqk90cJR+HGHkfgpWswCgYIKoZIzj0EAwIDSAAwRQIhALkwnqiCe3rmxs5YmcYxtedeeCTBSu8Dl/5YrRhBFMJsAiAizK4BKz58+dDDPWttKWzpbQnDhfeJxKr1vmN1V2nafQ==";

    private FREContext context;
    private Activity activity;
    /**
     * This is where the UUID actions are expected to store the id, under the external storage
     * root.
     */
    private File uuidFile;

    @Before
    public void setUp() throws Exception {
        //与宿主一样，从 extension.xml 的 initializer 启动
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Since start reads extension.xml, tests must run from the directory that holds it.
        context = HostExample.start(activity);
        uuidFile = new File(Environment.getExternalStorageDirectory(), "UUID/.tidusuid");
    }

    /**
     * A null FREObject stays null, so assertNull can tell "no return value" apart from "".
     */
    private String call(String... args) {
        FREObject result = HostExample.call(context, args);
        return result == null ? null : result.getAsString();
    }

    @Test
    public void writesAndReadsUuid() throws Exception {
        // With no file yet, reading gives "" rather than null.
        assertEquals("", call("读取UUID"));
        call("写入UUID");
        // Writing with no value argument must not create the file.
        assertFalse(uuidFile.exists());
        call("写入UUID", "abc-123");
        assertEquals("abc-123", new String(Files.readAllBytes(uuidFile.toPath()), "UTF-8"));
        assertTrue(context.events.contains("log=保存uuid文件成功！"));
        assertEquals("abc-123", call("读取UUID"));
    }

    @Test
    public void phoneInfoCachesAndroidId() throws Exception {
        // Robolectric lets the test choose ANDROID_ID so that the expected device id is known.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        JSONObject info = new JSONObject(call("获得手机信息"));
        for (String key : new String[]{"安卓版本", "memoryClass", "手机厂商", "型号", "可用内存"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals("aid", info.get("设备号"));
        // Reading phone info also caches the id, so a later UUID read returns it.
        assertEquals("aid", call("读取UUID"));
        //有缓存时用缓存
        call("写入UUID", "cached");
        // Once a cached id exists, it wins over ANDROID_ID.
        assertEquals("cached", new JSONObject(call("获得手机信息")).get("设备号"));
    }

    @Test
    public void phoneInfoOptions() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        call("写入UUID", "cached");
        // The "无缓存" option reads ANDROID_ID directly, but the next assert shows the cache is left
        // untouched.
        assertEquals("aid", new JSONObject(call("获得手机信息", "{\"无缓存\":1}")).get("设备号"));
        assertEquals("cached", call("读取UUID"));
        uuidFile.delete();
        String id = new JSONObject(call("获得手机信息", "{\"老版本\":1}")).getString("设备号");
        // With "老版本" and no cache, the id is Build.SERIAL, then ":", then exactly thirteen digits,
        // and the next assert shows it is saved.
        assertTrue(id, id.matches(Pattern.quote(Build.SERIAL) + ":\\d{13}"));
        assertEquals(id, call("读取UUID"));
    }

    @Test
    public void permissionAskedThroughActivity() {
        String type = Manifest.permission.CAMERA;
        // Robolectric has not granted CAMERA here, so MyFun must start PermissionActivity instead
        // of answering at once.
        call("获取权限", "{\"type\":\"" + type + "\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // The same intent is used twice, once answered granted and once denied.
            ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
            PermissionActivity permissionActivity = controller.get();
            assertEquals(type, shadowOf(permissionActivity).getLastRequestedPermission().requestedPermissions[0]);
            // The callback is invoked directly, because no permission dialog runs under
            // Robolectric.
            permissionActivity.onRequestPermissionsResult(1, new String[]{type}, new int[]{result});
            assertTrue(permissionActivity.isFinishing());
        }
        // The events keep their order, so the second-to-last is the granted answer "2" and the
        // last is the denied "1".
        assertEquals("权限" + type + "=2", context.events.get(context.events.size() - 2));
        assertEquals("权限" + type + "=1", context.events.get(context.events.size() - 1));
    }

    @Test
    public void permissionGrantedOrBadJson() {
        // With the permission already granted, the answer event arrives without any activity being
        // started.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("获取权限", "{\"type\":\"" + Manifest.permission.CAMERA + "\"}");
        assertTrue(context.events.contains("权限" + Manifest.permission.CAMERA + "=2"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An argument that is not JSON ends in an event whose code begins with "权限报错" and whose
        // level begins with "0:".
        call("获取权限", "not json");
        assertTrue(context.events.get(context.events.size() - 1).startsWith("权限报错=0:"));
    }

    @Test
    public void installsApk() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            call("安装apk", "/d/a.apk");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The argument path is appended to the external storage root.
        assertEquals("file://" + Environment.getExternalStorageDirectory() + "/d/a.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        //安卓7及以上，如目标SDK 24+ 的应用，交出file://即抛异常
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        File apk = new File(Environment.getExternalStorageDirectory(), "d/a.apk");
        apk.getParentFile().mkdirs();
        // The file is given known contents so that reading through the provider can be compared.
        Files.write(apk.toPath(), "apk".getBytes());
        // Registers ApkProvider under the authority "<package>.apkprovider", which the content URI
        // must use.
        Robolectric.setupContentProvider(ApkProvider.class, activity.getPackageName() + ".apkprovider");
        call("安装apk", "/d/a.apk");
        intent = shadowOf(activity).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI goes through ApkProvider.openFile.
        assertEquals("apk", new String(activity.getContentResolver().openInputStream(intent.getData()).readAllBytes()));
        // A missing path argument ends in an "安装APK报错" event whose level begins with "0:".
        call("安装apk");
        assertTrue(context.events.get(context.events.size() - 1).startsWith("安装APK报错=0:"));
    }

    @Test
    public void notchOnlyBelow26() {
        // At the unpatched level this action returns null, while at 25 it returns "".
        assertNull(call("获取留海"));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals("", call("获取留海"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void opensMarket() {
        call("打开应用市场", "ff.app");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=ff.app", intent.getData().toString());
        // With only an app id, no market package is set and FLAG_ACTIVITY_NEW_TASK must be on.
        assertNull(intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        call("打开应用市场", "ff.app", "com.market");
        // A second argument limits the intent to that market package.
        assertEquals("com.market", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void logsAndUnknownAction() {
        // Log returns null, records event "log=hello" and writes the same text to the Android log
        // under the tag "ANE--LOG：", which ends in a full-width colon.
        assertNull(call("Log", "hello"));
        assertTrue(context.events.contains("log=hello"));
        assertEquals("hello", ShadowLog.getLogsForTag("ANE--LOG：").get(ShadowLog.getLogsForTag("ANE--LOG：").size() - 1).msg);
        assertNull(call("xyz"));
        // An unknown action returns null and is reported as a log event naming it.
        assertEquals("log=ANE---type未匹配：xyz", context.events.get(context.events.size() - 1));
    }

    @Test
    public void checksSignature() throws Exception {
        byte[] der = Base64.decode(CERT, Base64.DEFAULT);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.resign_test";
        info.signatures = new Signature[]{new Signature(der)};
        // The certificate is installed under a different package name from the activity's.
        shadowOf(activity.getPackageManager()).installPackage(info);
        ((MyFun) context.getFunctions().get("MyFun")).CheckSignature(activity);
        String key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey().toString();
        // Only the first "CheckSignature" log entry is checked: "publickey = " plus
        // PublicKey.toString() of the parsed certificate.
        assertEquals("publickey = " + key, ShadowLog.getLogsForTag("CheckSignature").get(0).msg);
    }
}
