/*
 * Bridges calls from the FRE native-extension runtime to Android services. call reads an action
 * string from args[0], hands the remaining arguments to a handler, and returns an FREObject result
 * or null. The handlers store and read a device identifier in a hidden file on external storage,
 * report device facts as a JSON string, start permission requests through PermissionActivity, and
 * launch an APK installer or an app-market page. The last FREContext given to call is kept in the
 * static MContext and shared by every handler and by the static event helpers. Until call has run
 * once, events are dropped and activity access is unavailable.
 */
package ff.tidus.myane;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFun implements FREFunction {
    /**
     * Overwritten on every call. It is static so that static helpers such as JumpToMarket and
     * sendMessageF can reach the activity and dispatch events.
     */
    public static FREContext MContext;
    //发送事件
    public static void sendMessageF(String key, String message){
        if(MContext != null){
            // The key becomes the event code and the message becomes the event level on the
            // runtime side; delivery is asynchronous.
            MContext.dispatchStatusEventAsync(key, message);
        }
    }
    //发送V调试
    public static void LogF(String content){
        // Always goes to logcat, and is mirrored as a "log" status event once a context exists.
        Log.v("ANE--LOG：" , content);
        if(MContext != null){
            MContext.dispatchStatusEventAsync("log", content);
        }

    }
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Stored before anything else so that LogF and every handler below use the context of the
        // current call.
        MContext = context;
        //解析每个action
        String action = null;
        try{
            // args[0] must hold the action. A missing element or a non-string value throws, and
            // the call then returns null.
            action = args[0].getAsString();
        }catch (Exception e){
            LogF("ANE--获取type报错:"+e.toString());
            e.printStackTrace();
            return null;
        }
        LogF("ANE收到了type:" + action);
        if(action == null){
            return null;
        }
        // Only the UUID read, the notch query and the phone-info actions return values. Every
        // other action returns null and reports its outcome through events or the log.
        switch (action){
            case "写入UUID":{
                writeUUID(args);
                break;
            }
            case "读取UUID":{
                try {
                    // readUUIDFromFile yields an empty string when no file exists, so the caller
                    // gets "" rather than null in that case.
                    return FREObject.newObject(readUUIDFromFile());
                }catch (Exception e){
                    return null;
                }
            }
            case "获取权限":{
                onPermissionF(args);
                break;
            }
            case "安装apk":{
                onStartAPK(args);
                break;
            }
            case "获取留海":{
                return onGet留海范围();
            }
            case "打开应用市场":{
                JumpToMarket(args);
                break;
            }
            case "Log":{
                try {
                    LogF(args[1].getAsString());
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case "获得手机信息":{
                //获得手机信息，包括UUID设备号 安卓版本
                return onGet手机信息(args);
            }
            default:{
                LogF("ANE---type未匹配："+action);
                break;
            }
        }
        return null;
    }

    //写入uuid到文件
    private void writeUUID(FREObject[] args) {
        // args[1] carries the id to store; a missing or null value is ignored silently.
        String uuid = null;
        try {
            uuid = args[1].getAsString();
        }catch (Exception e){
            return;
        }
        if(uuid == null){
            return;
        }
        //当前存入 sd卡 UUID文件夹 下 .tidusuid 文件
        String uuidPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UUID/.tidusuid";
        //写入文件
        String result = writeToTXT(uuidPath,uuid);
        // writeToTXT signals success with null and failure with the exception text.
        if(result == null){
            LogF("保存uuid文件成功！");
        }else{
            LogF("保存uuid文件失败：" + result);
        }
    }

    //读取文件中uuid
    private String readUUIDFromFile() {
        //当前存入 sd卡 UUID文件夹 下 .tidusuid 文件
        String uuidPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UUID/.tidusuid";
        //读取文件
        String uuid = readFromTXT(uuidPath);
        // readFromTXT returns "" when the file is absent and null on a read error, so callers must
        // handle both.
        LogF("读到缓存的uuid=" + uuid);
        return uuid;
    }

    //获得UUID
    private String getUUID(Map<String,String> option) {
        //当前存入 sd卡 UUID文件夹 下 .tidusuid 文件
        String uuidPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UUID/.tidusuid";
        // Option keys are only tested for presence. Any non-null "无缓存" value skips both the cache
        // read and the cache write. Any non-null "老版本" value switches from ANDROID_ID to the
        // build-derived id.
        String uuidRead = null;
        if (option == null || option.get("无缓存") == null) {
            //读取文件
            uuidRead = readUUIDFromFile();
            //不为空返回
            if (uuidRead != null && uuidRead.length() > 0) {
                // A cached non-empty value wins over any freshly derived id, even when "老版本" is
                // set.
                return uuidRead;
            }
        }
        //没文件，返回生成的uuid
        //获得androidid
        uuidRead = Settings.Secure.getString(MContext.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        //生成uuid
        if (option != null && option.get("老版本") != null) {
            //用原生拼接
            int[] a = new int[13];
            // Each digit is a Build field's length mod 10, giving 13 digits; for example, a MODEL
            // of "Pixel 7" (7 chars) contributes 7.
            a[0] = Build.BOARD.length() % 10;
            a[1] = Build.BRAND.length() % 10;
            a[2] = Build.CPU_ABI.length() % 10;
            a[3] = Build.DEVICE.length() % 10;
            a[4] = Build.DISPLAY.length() % 10;
            a[5] = Build.HOST.length() % 10;
            a[6] = Build.ID.length() % 10;
            a[7] = Build.MANUFACTURER.length() % 10;
            a[8] = Build.MODEL.length() % 10;
            a[9] = Build.PRODUCT.length() % 10;
            a[10] = Build.TAGS.length() % 10;
            a[11] = Build.TYPE.length() % 10;
            a[12] = Build.USER.length() % 10; //13 digits
            String _id = "";
            for (int i = 0; i < a.length; i++) {
                _id += a[i];
            }
            String serialnumber = null;
            // Any exception is swallowed and leaves serialnumber null, so the id then starts with
            // "null:".
            try {
                //android 8及以上权限校验
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PackageManager.PERMISSION_GRANTED == MContext.getActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
                    // getSerial is used only on API 26+ with READ_PHONE_STATE granted; otherwise
                    // the legacy Build.SERIAL field is read.
                    serialnumber = Build.getSerial();
                } else {
                    serialnumber = android.os.Build.SERIAL;
                }
            } catch (Exception e) {
            }
            // The result has the form "serial:digits", for example "ABC123:6357208415392".
            uuidRead = serialnumber + ":" + _id;
        } else {
            // A null ANDROID_ID becomes "" so that the cached text and the JSON field are always
            // strings.
            if (uuidRead == null) {
                uuidRead = "";
            }
        }
        //可以不保存UUID文件
        if (option == null || option.get("无缓存") == null) {
            //写入文件
            String result = writeToTXT(uuidPath, uuidRead);
            // A failed write is only logged; the derived id is still returned.
            if (result == null) {
                LogF("保存uuid文件成功！");
            } else {
                LogF("保存uuid文件失败：" + result);
            }
        }
        return uuidRead;
    }

    //获得手机信息 包括uuid 内存等信息
    private FREObject onGet手机信息(FREObject[] args) {
        //获得activitymanager
        ActivityManager am = (ActivityManager) MContext.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        Map<String, Object> info = new HashMap<String, Object>();
        // A failure in any basic field aborts the whole query with null, before the id is looked
        // up.
        try {
            LogF("开始获取手机信息");
            //版本
            info.put("安卓版本", Build.VERSION.RELEASE);
            //应用允许内存 单位M
            info.put("memoryClass", am.getMemoryClass());
            //手机厂商
            info.put("手机厂商", Build.BRAND);
            //手机型号
            info.put("型号", Build.MODEL);
            //可用内存
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is reported in bytes.
            info.put("可用内存", mi.availMem);
        }catch (Exception e){
            LogF("ANE-onGet手机信息-报错:" + e.toString());
            return null;
        }
        try {
            //获得uuid
            Map<String,String> option = null;
            // args[1] is an optional JSON object such as {"无缓存":"1"}. Gson turns it into a map;
            // without it getUUID reads and writes the cache.
            if (args != null && args.length > 1 && args[1] != null) {
                //json解析option
                option = new Gson().fromJson(args[1].getAsString(),Map.class);
            }
            info.put("设备号",getUUID(option));
            //返回FRE
            return FREObject.newObject(new JSONObject(info).toString());
        }catch (Exception e){
            LogF("ANE-onGet手机信息-报错2:" + e.toString());
        }
        return null;
    }

    //启动安装apk
    private void onStartAPK(FREObject[] args) {
        String url = null;
        //拿部分地址
        try {
            url = args[1].getAsString();
        }catch (Exception e){
            sendMessageF("安装APK报错","0:" + e.toString());
            return;
        }
        LogF("收到APK文件地址：" + url);
        //拼接真实地址
        String apkurl = Environment.getExternalStorageDirectory() + url;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(apkurl));
        //安卓7及以上不能交出file://，改由ApkProvider提供并授权安装器读取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The same relative path becomes the content URI path under "<package>.apkprovider".
            // The read grant lets the installer open that URI.
            uri = new Uri.Builder().scheme("content").authority(MContext.getActivity().getPackageName() + ".apkprovider").path(url).build();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        //启动安装activity
        MContext.getActivity().startActivity(intent);
    }

    //获得权限，{type:xxx}
    private void onPermissionF(FREObject[] args) {
        String type = null;
        try {
            //json解析
            String jsonMsg = args[1].getAsString();
            Gson gson = new Gson();
            // Expects args[1] such as {"type":"android.permission.CAMERA"}. A missing "type" key
            // makes toString throw a NullPointerException, which is reported as "权限报错" with a "0:"
            // prefix.
            Map map = gson.fromJson(jsonMsg, Map.class);
            //拿到type
            type = map.get("type").toString();
        }catch (Exception e){
            sendMessageF("权限报错","0:" + e.toString());
            return;
        }
        //真实申请
        onRealGetPermission(type);
    }

    //申请权限,type为权限名
    private void onRealGetPermission(String type) {
        if (type == null) {
            return;
        }
        //配置版本太小直接给过
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before API 23 and when already granted, the same level "2" is sent on event code
            // "权限"+type, so the runtime cannot tell these two cases apart.
            sendMessageF("权限" + type, "2");
            return;
        }
        //已有权限直接给过
        if (PackageManager.PERMISSION_GRANTED == MContext.getActivity().checkSelfPermission(type)) {
            sendMessageF("权限" + type, "2");
            return;
        }
        LogF("ANE开始申请权限" + type);
        //需要申请权限
        try {
            //启动PermissionActivity申请权限
            Intent intent = new Intent();
            // Only a failed launch is reported here; the request outcome is not sent by this
            // method.
            intent.setClass(MContext.getActivity(), PermissionActivity.class);
            intent.putExtra("type", type);
            MContext.getActivity().startActivity(intent);
        } catch (Exception e) {
            sendMessageF("权限报错", e.toString());
        }
    }

    /**
     * Reads the signing certificate of a fixed package name and logs its public key.
     */
    public void CheckSignature(Context context) {
        byte[] sign = getSign(context);
        String publickey = getPublicKey(sign);
        Log.d("CheckSignature", "publickey = " + publickey);
    }


    /**
     * Scans every installed package with GET_SIGNATURES and returns the first signature's bytes
     * for the matching name, or null if that package is absent.
     */
    private byte[] getSign(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInformations = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for(PackageInfo packageInfo:packageInformations) {
            if(packageInfo.packageName.equals("com.example.resign_test")) {
                return packageInfo.signatures[0].toByteArray();
            }
        }
        return null;
    }

    /**
     * Parses the bytes as an X.509 certificate and returns the key's toString text, or null when
     * parsing fails.
     */
    private static String getPublicKey(byte[] psign) {
        String pubkey;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(psign));
            pubkey = c.getPublicKey().toString();
        } catch (CertificateException e) {
            pubkey = null;
            e.printStackTrace();
        }
        return pubkey;
    }

    //获得留海范围，安卓8以下返回空字符串
    private FREObject onGet留海范围() {
        // The only non-null result is an empty string, returned below API 26.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //安卓8及以上不返回
            return null;
        }
        try {
            return FREObject.newObject("");
        }catch (Exception e){
            return null;
        }
    }

    //打开应用市场
    public static void JumpToMarket(FREObject[] args) {
        String appId = null;
        String marketPackage = null;
        try{
            // args[1] is the app id and optional args[2] is a market package; any read failure
            // returns silently.
            appId = args[1].getAsString();
            if(args.length > 2) {
                marketPackage = args[2].getAsString();
            }
        }catch (Exception e){
            return;
        }
        try {
            //先尝试是否能打开market
            Uri uri = Uri.parse("market://details?id=" + appId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            //有指定市场
            if(marketPackage != null && marketPackage.length() > 0) {
                // Limits the intent to that store. If the store is missing, startActivity throws,
                // and the exception is only printed.
                intent.setPackage(marketPackage);
            }
            //在新任务中打开
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MContext.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //写入TXT文件
    public String writeToTXT(String filePath, String text) {
        // Parent folders are created first so that createNewFile does not fail on a missing
        // directory.
        createDirectory(filePath);
        File file = new File(filePath);
        //路径是文件夹则先删除再写入
        if (file.isDirectory()) {
            // delete removes only an empty directory. A non-empty one remains, and the open below
            // then fails with an IOException whose text is returned.
            file.delete();
            file = new File(filePath);
        }

        try {
            // The false result for an existing file is ignored; FileOutputStream truncates it, so
            // the old content is replaced.
            file.createNewFile(); //创建文本文件
            FileOutputStream fos = new FileOutputStream(file);
            // Closing the writer flushes it and closes fos; text is encoded with the platform
            // default charset.
            try (BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(fos))) {
                writer.write(text);
            }
            //保存成功为null
            return null;
        } catch (IOException e) {
            LogF("写入uuid文件报错");
            return e.toString();
        }
    }

    //返回文本内容
    public String readFromTXT(String filePath) {
        StringBuilder content = new StringBuilder("");
        //如果存在文件才读取
        File file = new File(filePath);
        if(file.exists()){
            LogF("uuid文件存在！");
            try {
                FileInputStream fis = new FileInputStream(file);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                    String str = "";
                    // readLine drops line terminators and the lines are joined with nothing
                    // between them, so "ab\ncd" reads back as "abcd".
                    while ((str = reader.readLine()) != null) {
                        content.append(str);
                    }
                }
            } catch (FileNotFoundException e){
                e.printStackTrace();
                return null;
            }catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // An absent file yields "" rather than null.
        return content.toString();
    }

    public void createDirectory(String filePath) {
        String dirPath = filePath;
        //判断传过来的路径是不是含有后缀名
        if(filePath.indexOf(".") != -1)
            dirPath = filePath.substring(0,filePath.lastIndexOf("/")+1);
        File file = new File(dirPath);
        // The mkdirs result is ignored; a failure only surfaces later, when the file is opened.
        if (!file.exists() && !file.isDirectory()) {
            //创建文件夹 多层文件夹
            file.mkdirs();
        }
    }


}
