/*
 * Entry class named in extension.xml. initialize and dispose do nothing, and every createContext
 * call returns a new MyContext, whatever contextType is passed.
 */
package ff.tidus.myane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

//ANE入口，extension.xml 中的 initializer
public class MyExtension implements FREExtension {
    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        return new MyContext();
    }

    @Override
    public void dispose() {
    }
}
