/*
 * Plays the AIR host under Robolectric. start loads the extension class named in extension.xml,
 * creates a context and hands it an activity. call wraps strings as FREObjects and invokes
 * "MyFun". run reads the "calls" property: for example, -Dcalls="Log|hi;读取UUID" makes two calls,
 * ("Log","hi") and ("读取UUID"), and prints each result.
 */
package ff.tidus.myane;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//示例：在Robolectric下做AIR运行时的事，按 -Dcalls 调用 MyFun
//调用之间用 ; 分隔，action与参数之间用 | 分隔
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    //读 extension.xml 的 initializer，创建context并交给它activity
    static FREContext start(Activity activity) throws Exception {
        // extension.xml is resolved against the working directory.
        String xml = new String(Files.readAllBytes(new File("extension.xml").toPath()), "UTF-8");
        Matcher m = Pattern.compile("<initializer>(.+)</initializer>").matcher(xml);
        // The result of find is not checked; if no initializer tag matches, group(1) throws
        // IllegalStateException.
        m.find();
        // The initializer class needs a public no-argument constructor.
        FREExtension extension = (FREExtension) Class.forName(m.group(1)).getDeclaredConstructor().newInstance();
        extension.initialize();
        // MyExtension ignores the context type, so "" is enough.
        FREContext context = extension.createContext("");
        context.setActivity(activity);
        return context;
    }

    //以字符串参数调用 MyFun
    static FREObject call(FREContext context, String... parts) {
        FREObject[] args = new FREObject[parts.length];
        for (int i = 0; i < parts.length; i++) {
            args[i] = FREObject.newObject(parts[i]);
        }
        // If the context has no "MyFun" entry, this throws NullPointerException.
        return context.getFunctions().get("MyFun").call(context, args);
    }

    @Test
    public void run() throws Exception {
        FREContext context = start(Robolectric.buildActivity(Activity.class).setup().get());
        // An unset property gives [""], which is skipped, as are the empty pieces in "a;;b".
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) {
                continue;
            }
            // The "|" is escaped because split takes a regex. Trailing empty pieces are dropped,
            // so "Log|" gives just ["Log"].
            String[] parts = call.split("\\|");
            FREObject result = call(context, parts);
            System.out.println(parts[0] + " 返回: " + (result == null ? null : result.getAsString()));
        }
    }
}
