/*
 * Offers AIR exactly one native function. Each getFunctions call builds a new map holding a new
 * MyFun under the key "MyFun", so callers must look it up by that exact name.
 */
package ff.tidus.myane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

//交给AIR的context，只有一个函数 MyFun
public class MyContext extends FREContext {
    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("MyFun", new MyFun());
        return functions;
    }

    @Override
    public void dispose() {
    }
}
