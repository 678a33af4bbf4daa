/*
 * When created, asks for the single permission named by the intent's "type" extra. It then reports
 * the answer through MyFun.sendMessageF as event "权限<type>" and finishes.
 */
package ff.tidus.myane;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

//申请权限的透明activity，结果以事件 权限<type> 返回
public class PermissionActivity extends Activity {
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        // The request code 1 is not checked when the result arrives.
        requestPermissions(new String[]{type}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //同意为2，拒绝为1
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // An empty grantResults, as when the request is cancelled, counts as refused and sends
        // "1".
        MyFun.sendMessageF("权限" + type, granted ? "2" : "1");
        finish();
    }
}
